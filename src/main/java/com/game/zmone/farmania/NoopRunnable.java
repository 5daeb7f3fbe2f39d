/*
 * A Runnable whose run does nothing; it keeps an activity reference it never reads.
 */
package com.game.zmone.farmania;

class NoopRunnable implements Runnable {
	final MainActivity activity;

	NoopRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
	}
}
