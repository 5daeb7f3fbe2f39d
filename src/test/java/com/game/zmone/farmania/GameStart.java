/*
 * Entry point that plays a scripted session and prints a trace instead of asserting. Each step is
 * read, echoed and dispatched to a GameDriver helper, and the current screen and its state field
 * are reported after every step. During "wait", the report runs after every frame, so short-lived
 * states are caught too. Lines are printed only when the reported value changes.
 */
package com.game.zmone.farmania;

import com.badlogic.gdx.Gdx;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the game under Robolectric and plays the script given as -Dscript, steps
 * separated by ';': "wait S" (seconds), "tap X Y", "drag X1,Y1 X2,Y2 ..." (game coordinates),
 * "back", "pause" and "resume" (the app), "yes" or "no" (the open dialog). It prints each screen
 * and state the game goes through, the ads calls, and at the end the saved settings.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	/**
	 * The last reported screen and state; it starts empty, so the first report always prints.
	 */
	private String shown = "";

	@Test
	public void run() {
		ShadowLog.setLoggable("AdsHelper", android.util.Log.INFO);
		// Routes Android log output to stdout, so the AdsHelper calls appear in the trace.
		ShadowLog.stream = System.out;
		GameDriver game = new GameDriver();
		// With no script, the game just runs for four seconds. String.split drops a trailing empty
		// step, but an empty step in the middle reaches the default branch and throws.
		for (String step : System.getProperty("script", "wait 4").split(";")) {
			String[] words = step.trim().split("\\s+");
			System.out.println("> " + step.trim());
			switch (words[0]) {
			case "wait":
				long end = System.nanoTime() + (long) (Double.parseDouble(words[1]) * 1e9);
				while (System.nanoTime() < end) {
					game.frame();
					report(game);
				}
				break;
			case "tap":
				game.tap(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
				break;
			case "drag":
				// Each word after "drag" is one X,Y point, with the first point as the touch-down.
				int[][] points = new int[words.length - 1][];
				for (int i = 1; i < words.length; i++) {
					String[] xy = words[i].split(",");
					points[i - 1] = new int[] { Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) };
				}
				game.drag(points);
				break;
			case "back":
				game.back();
				break;
			case "pause":
				game.pauseApp();
				break;
			case "resume":
				game.controller.resume();
				break;
			case "yes":
			case "no":
				// button1 is the positive button and button2 the negative one; the frame
				// afterwards lets the game see the choice.
				ShadowDialog.getLatestDialog().findViewById(words[0].equals("yes") ? android.R.id.button1 : android.R.id.button2).performClick();
				game.frame();
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
			report(game);
		}
		System.out.println("finishing: " + game.activity.isFinishing());
		// The TreeMap sorts the settings by name, so the output is in a stable order.
		System.out.println("Settings: " + new TreeMap<String, Object>((Map<String, Object>) Gdx.app.getPreferences("Settings").get()));
	}

	private void report(GameDriver game) {
		Object screen = game.screen();
		String now = screen == null ? "none" : screen.getClass().getSimpleName();
		try {
			// GameDriver.field throws for a screen that has no state field; the catch keeps just
			// the class name.
			now += " " + GameDriver.field(screen, "state");
		} catch (RuntimeException e) {
			// a screen without a state field
		}
		if (!now.equals(shown)) {
			System.out.println("screen: " + now);
			shown = now;
		}
	}
}
