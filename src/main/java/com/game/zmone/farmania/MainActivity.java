/*
 * Hosts the libGDX game in an Android activity and stacks an ad banner container over the game
 * view, bottom-centred in one relative layout. onCreate sets the platform, makes the window
 * full-screen, builds the views, starts a background thread, then calls AdsHelper in order:
 * onCreate, attachBanner, prepare, start. Each lifecycle callback forwards to AdsHelper. Back
 * presses go to Chartboost first when it is active. JSON results post a runnable to the UI thread.
 */
package com.game.zmone.farmania;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.chartboost.sdk.Chartboost;
import com.game.zmone.aiseo.AdsHelper;
import com.game.zmone.aiseo.callback.JsonResultListener;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AndroidApplication
		implements JsonResultListener {
	private static final List<String> permissions = Arrays.asList("publish_actions");

	private final int adType = 0;

	private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";

	private final String separator = "@__@";

	private final String teamName = "SampleStudio";

	private final String pathPrefix = "12/";

	private final int version = 1;

	protected Handler uiHandler = new ActivityHandler(this);

	private Handler handler;

	LinearLayout adLayout;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned before the Game instance is created below.
		Game.platform = Platform.Android;

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useAccelerometer = false;
		config.useCompass = false;
		// Keeps the screen from dimming while the game runs.
		config.useWakelock = true;

		RelativeLayout layout = new RelativeLayout(this);

		// Must come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clearing FLAG_FORCE_NOT_FULLSCREEN keeps FLAG_FULLSCREEN from being overridden.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		View gameView = initializeForView(new Game(), config);

		adLayout = new LinearLayout(this);
		// The game view is added first, so the ad layout added later draws on top of it.
		layout.addView(gameView);
		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		layout.addView(adLayout, adLayoutParams);

		setContentView(layout);

		// Created on the main thread, so it posts to the main looper.
		this.handler = new Handler();
		startBackgroundTask();

		init();

		AdsHelper.onCreate(this);

		// The banner needs adLayout already placed, so this runs after setContentView and before
		// prepare and start.
		AdsHelper.attachBanner(this, adLayout);

		AdsHelper.prepare(this);

		AdsHelper.start(this);
	}

	private void init() {
	}

	private void startBackgroundTask() {
		// The thread reference is not kept, so it is never joined or interrupted.
		Thread backgroundThread = new Thread(new NoopRunnable(this));
		backgroundThread.start();
	}

	@Override
	public void onJsonResult(JSONObject json) {
		// runOnUiThread runs the runnable at once on the UI thread, or queues it from any other
		// thread.
		runOnUiThread(new LaunchRunnable(this));
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		try {
			// Short-circuit skips Chartboost when inactive; true means it consumed the press. Any
			// exception falls through to the default back handling.
			if (AdsHelper.chartboostActive && Chartboost.onBackPressed()) {
				return;
			}
		} catch (Exception e) {
		}
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		AdsHelper.onResume(this);
		// Also runs on the first resume after onCreate, so attachBanner is called twice at
		// startup.
		AdsHelper.attachBanner(this, adLayout);
	}

	@Override
	public void onPause() {
		// AdsHelper pauses before super, while onStop calls super first.
		AdsHelper.onPause(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		AdsHelper.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AdsHelper.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdsHelper.onStop(this);
	}

}
