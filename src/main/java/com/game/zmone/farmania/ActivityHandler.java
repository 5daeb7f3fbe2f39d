/*
 * An Android Handler tied to the main activity. Its handleMessage switch has no case for any
 * message code, so every message is ignored.
 */
package com.game.zmone.farmania;

import android.os.Handler;
import android.os.Message;

class ActivityHandler extends Handler {
	final MainActivity activity;

	ActivityHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		default:
			break;
		}
	}
}
