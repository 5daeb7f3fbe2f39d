/*
 * Launch and main menu tests, each run on a fresh Robolectric activity. Ad calls are checked
 * through the AdsHelper log messages, and settings are read back through Gdx preferences. atMenu
 * is shared with the other test classes as the starting point for reaching the menu.
 */
package com.game.zmone.farmania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.WindowManager;

import com.badlogic.gdx.audio.Music;
import com.game.zmone.farmania.gameplay.LevelSelectScreen;
import com.game.zmone.farmania.gameplay.LoadingScreen;
import com.game.zmone.farmania.gameplay.MenuScreen;
import com.game.zmone.farmania.gameplay.MenuState;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Launch, the main menu's buttons and toggles, and the way out. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	static List<String> adCalls() {
		// Each AdsHelper log message names one ad call.
		return ShadowLog.getLogsForTag("AdsHelper").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	static GameDriver atMenu() {
		GameDriver game = new GameDriver();
		// Eight seconds covers the loading screen, which the launch test shows takes at least two
		// seconds.
		assertTrue(game.reaches(MenuScreen.class, 8));
		assertTrue(game.until(() -> GameDriver.field(game.screen(), "state") == MenuState.Active, 3));
		return game;
	}

	@Test
	public void launchShowsTheLoadingScreenThenTheMenuWithItsMusic() {
		long start = System.nanoTime();
		GameDriver game = new GameDriver();
		assertTrue((game.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The ad lifecycle calls are already logged when setup returns.
		assertTrue(adCalls().containsAll(List.of("onCreate", "attachBanner", "prepare", "start", "onStart", "onResume")));
		assertTrue(game.reaches(LoadingScreen.class, 5));
		assertTrue(game.reaches(MenuScreen.class, 5));
		assertTrue(System.nanoTime() - start >= 2e9);
		assertTrue(game.game().getAssetManager().get("sounds/menu_background.mp3", Music.class).isPlaying());
		// The first launch stores a LaunchCount of 1.
		assertEquals(1, game.settings().getInteger("LaunchCount"));
	}

	@Test
	public void buttonsAndTogglesActAndSave() {
		GameDriver game = atMenu();
		Music music = game.game().getAssetManager().get("sounds/menu_background.mp3", Music.class);
		// The music toggle; a second tap turns it back on.
		game.tap(420, 910);
		assertFalse(game.settings().getBoolean("Music"));
		assertFalse(music.isPlaying());
		game.tap(420, 910);
		assertTrue(game.settings().getBoolean("Music"));
		assertTrue(music.isPlaying());
		// The sound effects toggle.
		game.tap(530, 910);
		assertFalse(game.settings().getBoolean("Effect"));

		// The rate button; the half-second wait after each tap lets its response run before the
		// next one.
		game.tap(280, 915);
		game.seconds(0.5);
		game.tap(280, 915);
		game.seconds(0.5);
		assertEquals(10, game.settings().getInteger("Coin"));
		assertTrue(game.settings().getBoolean("Home_Bonus_Share"));
		assertEquals(2, adCalls().stream().filter("showRate"::equals).count());

		// The more-apps button.
		game.tap(110, 920);
		game.seconds(0.5);
		assertTrue(adCalls().contains("showMoreApps"));

		game.tap(165, 715);
		assertTrue(game.reaches(LevelSelectScreen.class, 3));
		// Back from the level select returns to the menu.
		game.back();
		assertTrue(game.reaches(MenuScreen.class, 3));
	}

	@Test
	public void theThirdLaunchOffersCoinsUntilATap() {
		// create adds one, so this run counts as the third launch.
		GameDriver.saved("LaunchCount", 2);
		GameDriver game = atMenu();
		assertTrue(GameDriver.<Boolean>field(game.screen(), "showInfo"));
		// While the offer is showing, a tap on the play button only dismisses it, and the menu
		// stays.
		game.tap(165, 715);
		game.seconds(0.5);
		assertFalse(GameDriver.<Boolean>field(game.screen(), "showInfo"));
		assertTrue(game.screen() instanceof MenuScreen);
	}

	@Test
	public void backAsksBeforeQuitting() {
		GameDriver game = atMenu();
		game.back();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Declining keeps the activity running; the frame after the click lets the game act on it.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		game.frame();
		assertFalse(game.activity.isFinishing());

		game.back();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		game.frame();
		assertTrue(game.activity.isFinishing());
	}
}
