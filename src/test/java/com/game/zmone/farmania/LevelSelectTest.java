/*
 * Robolectric test of the level select screen, driven by real touches from the menu. It reads the
 * screen's fields by reflection to check the star list, that a tap on a locked level selects
 * nothing, and that drag length decides whether a page turns.
 */
package com.game.zmone.farmania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.game.zmone.farmania.gameplay.GameScreen;
import com.game.zmone.farmania.gameplay.LevelSelectScreen;
import com.game.zmone.farmania.gameplay.ScreenState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The level select: pages, locks, and picking a level. */
@RunWith(RobolectricTestRunner.class)
public class LevelSelectTest {

	@Test
	public void lockedLevelsRefuseAndDragsTurnPages() {
		GameDriver game = MenuTest.atMenu();
		// The menu's play button.
		game.tap(165, 715);
		assertTrue(game.reaches(LevelSelectScreen.class, 3));
		// Taps count only once the screen has settled into Wait.
		assertTrue(game.until(() -> GameDriver.field(game.screen(), "state") == ScreenState.Wait, 3));
		List<?> stars = GameDriver.field(game.screen(), "starCounts");
		assertEquals(120, stars.size());
		// Level 1 is open with 0 stars; -1 marks level 2 as locked.
		assertEquals(0, stars.get(0));
		assertEquals(-1, stars.get(1));

		// level 2 is locked: the tap is dropped and the next ones still count
		game.tap(318, 230);
		game.seconds(0.5);
		assertNull(GameDriver.field(game.screen(), "selectedCell"));

		// A 300-pixel drag to the left turns to the second page, which starts at x = 640.
		game.drag(new int[] { 600, 500 }, new int[] { 450, 500 }, new int[] { 300, 500 });
		game.seconds(0.5);
		assertEquals(640, (int) GameDriver.field(game.screen(), "scrollX"));
		// An 80-pixel drag to the right is too short, so the page stays.
		game.drag(new int[] { 100, 500 }, new int[] { 160, 500 }, new int[] { 180, 500 });
		game.seconds(0.5);
		assertEquals(640, (int) GameDriver.field(game.screen(), "scrollX"));
		// A 300-pixel drag to the right goes back to the first page.
		game.drag(new int[] { 100, 500 }, new int[] { 250, 500 }, new int[] { 400, 500 });
		game.seconds(0.5);
		assertEquals(0, (int) GameDriver.field(game.screen(), "scrollX"));

		game.tap(118, 230);
		assertTrue(game.reaches(GameScreen.class, 3));
		// Choosing level 1 saves it as the current level before play starts.
		assertEquals(1, game.settings().getInteger("CurrentLevel"));
	}
}
