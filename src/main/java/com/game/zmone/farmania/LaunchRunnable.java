/*
 * When run, asks AdsHelper to show ads in the activity's adLayout container.
 */
package com.game.zmone.farmania;

import com.game.zmone.aiseo.AdsHelper;

class LaunchRunnable implements Runnable {
	final MainActivity activity;

	LaunchRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AdsHelper.showAds(activity, activity.adLayout);
	}
}
