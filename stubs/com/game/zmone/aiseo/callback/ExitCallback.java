package com.game.zmone.aiseo.callback;

/** Stand-in for the ads library's exit-dialog callback. */
public interface ExitCallback {
	void onExit();
}
