package com.game.zmone.aiseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.LinearLayout;

import com.game.zmone.aiseo.callback.ExitCallback;

/**
 * Stand-in for the ads library: no ad service is contacted and nothing is shown, except the exit
 * dialog. Each call is logged under the tag "AdsHelper" so that a run shows what the game asked
 * for.
 */
public class AdsHelper {
	public static boolean chartboostActive = false;

	private static void log(String call) {
		Log.i("AdsHelper", call);
	}

	public static void onCreate(Activity activity) { log("onCreate"); }
	public static void attachBanner(Activity activity, LinearLayout layout) { log("attachBanner"); }
	public static void prepare(Activity activity) { log("prepare"); }
	public static void start(Activity activity) { log("start"); }
	public static void onResume(Activity activity) { log("onResume"); }
	public static void onPause(Activity activity) { log("onPause"); }
	public static void onStart(Activity activity) { log("onStart"); }
	public static void onStop(Activity activity) { log("onStop"); }
	public static void onDestroy(Activity activity) { log("onDestroy"); }
	public static void showAds(Activity activity, LinearLayout layout) { log("showAds"); }
	public static void showGameOverAd(Activity activity) { log("showGameOverAd"); }
	public static void showPauseAd(Activity activity) { log("showPauseAd"); }
	public static void showFinishAd(Activity activity) { log("showFinishAd"); }
	public static void showMoreApps(Activity activity) { log("showMoreApps"); }
	public static void showRate(Activity activity) { log("showRate"); }

	/** A plain dialog asking whether to quit; yes calls the callback's onExit, no closes it. */
	public static void showExitDialog(final Activity activity, final ExitCallback callback) {
		log("showExitDialog");
		activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
				.setMessage("Quit the game?")
				.setPositiveButton("Yes", (dialog, which) -> callback.onExit())
				.setNegativeButton("No", (dialog, which) -> dialog.dismiss())
				.show());
	}
}
