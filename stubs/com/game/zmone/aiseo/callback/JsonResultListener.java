package com.game.zmone.aiseo.callback;

import org.json.JSONObject;

/** Stand-in for the ads library's listener for its JSON answers. */
public interface JsonResultListener {
	void onJsonResult(JSONObject json);
}
