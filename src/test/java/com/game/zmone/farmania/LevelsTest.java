/*
 * Tests of the level data and goal rules. One test plays the first level's tutorial through the
 * real screens; one loads all 120 stage files through LevelConfig; one calls GameScreen's private
 * isMissionComplete by reflection after editing the board and the level counters. The goal test
 * reuses a single GameScreen and calls initLevel after changing CurrentLevel.
 */
package com.game.zmone.farmania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Preferences;
import com.game.zmone.farmania.gameplay.GameScreen;
import com.game.zmone.farmania.gameplay.GameState;
import com.game.zmone.farmania.gameplay.LevelSelectScreen;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stage files as the game reads them, the tutorial, and each goal's completion rule. */
@RunWith(RobolectricTestRunner.class)
public class LevelsTest {

	@Test
	public void theFirstLevelsTutorialPlaysThroughToTheWin() {
		GameDriver game = MenuTest.atMenu();
		game.tap(165, 715);
		assertTrue(game.reaches(LevelSelectScreen.class, 3));
		// Gives the level select time to settle before the tap.
		game.seconds(1.6);
		game.tap(118, 230);
		assertTrue(game.reaches(GameScreen.class, 3));
		PlayTest play = new PlayTest(game);
		game.seconds(0.7);
		// The intro panel's play button.
		game.tap(330, 770);
		assertTrue(play.waitFor(GameState.Wait, 5));
		LevelConfig level = play.screen().level;
		assertTrue(level.hasSpecial);
		// Loops over a copy, so the loop is not disturbed if play changes level.shapeGroups.
		for (Object step : new ArrayList<>(level.shapeGroups)) {
			List<Cell> cells = new ArrayList<>();
			// MatchList elements come back as Object and are cast to Cell.
			for (Object cell : (MatchList) step) {
				cells.add((Cell) cell);
			}
			play.draw(cells);
			assertTrue(play.waitFor(GameState.Wait, 10));
		}
		assertFalse(level.hasSpecial);
		// Eight moves remain once the tutorial chains have been drawn.
		assertEquals(8, play.screen().movesLeft);
		// Plays any chain the board offers until the level leaves Wait.
		while (play.state() == GameState.Wait) {
			play.playChain();
		}
		assertEquals(GameState.FinishGame, play.state());
		assertTrue(game.settings().getInteger("Star1") >= 1);
		// The win also unlocks level 2.
		assertTrue(game.settings().getBoolean("Active2"));
	}

	@Test
	public void stageFilesGiveEachLevelItsGoalCountsAndTutorial() {
		// A GameDriver is created only to start libGDX, so LevelConfig can read files through Gdx.
		new GameDriver();
		List<?> modes = LevelConfig.loadLevelNames();
		assertEquals(120, modes.size());
		LevelConfig level = new LevelConfig();
		for (int n = 1; n <= 120; n++) {
			// One LevelConfig is reused for all 120 levels, so loadLevel must overwrite everything
			// it keeps.
			level.loadLevel(null, n);
			assertEquals(n, level.level);
			assertEquals(modes.get(n - 1), level.goalMode.name());
			// Star thresholds must rise strictly.
			assertTrue(level.star1Score < level.star2Score && level.star2Score < level.star3Score);
			assertTrue(level.maxItem <= 5);
		}

		level.loadLevel(null, 13);
		assertEquals(GoalMode.Fall, level.goalMode);
		// the egg that the layout holds is counted in the target but not placed again
		assertEquals(level.keyTotal + 1, level.keyCount);
		assertTrue(level.hasSpecial && level.tapToContinue);
		assertEquals(1, level.shapeGroups.size());
		assertTrue(((MatchList) level.shapeGroups.get(0)).contains(new Cell(3, 0)));
		assertEquals("fall1", level.spriteNames.get(0));

		// Stale counters are set first to show that loading a level resets them.
		level.fall1Collected = 2;
		level.blocksCleared = 2;
		level.loadLevel(null, 2);
		assertEquals(0, level.fall1Collected);
		assertEquals(0, level.blocksCleared);
		assertEquals(3, level.shapeGroups.size());
		assertEquals(0.75f, level.tipTextScale, 0);
		assertFalse(level.tapToContinue);
	}

	@Test
	public void eachGoalIsCompleteOnlyWhenItsWorkIsDone() throws ReflectiveOperationException {
		PlayTest play = PlayTest.atIntro(3);
		GameScreen screen = play.screen();
		Preferences settings = play.game.settings();
		// isMissionComplete is private and is reached through reflection.
		Method complete = GameScreen.class.getDeclaredMethod("isMissionComplete");
		complete.setAccessible(true);

		// One point below the first star threshold is not enough, and the threshold itself is.
		GameDriver.set(screen, "score", screen.level.star1Score - 1);
		assertFalse((Boolean) complete.invoke(screen));
		GameDriver.set(screen, "score", screen.level.star1Score);
		assertTrue((Boolean) complete.invoke(screen));

		// the first two levels also spend every move
		settings.putInteger("CurrentLevel", 1);
		settings.flush();
		screen.initLevel();
		GameDriver.set(screen, "score", screen.level.star1Score);
		assertFalse((Boolean) complete.invoke(screen));
		screen.movesLeft = 0;
		assertTrue((Boolean) complete.invoke(screen));

		for (GoalMode mode : new GoalMode[] { GoalMode.CellType, GoalMode.Block, GoalMode.Brew, GoalMode.Fall, GoalMode.Kill }) {
			// Finds the first level whose goal name matches the mode.
			int n = 1;
			while (!mode.name().equals(LevelConfig.loadLevelNames().get(n - 1))) {
				n++;
			}
			settings.putInteger("CurrentLevel", n);
			settings.flush();
			screen.initLevel();
			assertFalse(mode.name(), (Boolean) complete.invoke(screen));
			BoardGrid board = play.board();
			// Removes covers, chain levels, charges, monsters and falling items, so the board
			// holds no remaining goal work.
			for (int col = 0; col < 8; col++) {
				for (int row = 0; row < 8; row++) {
					Cell2 tile = board.tileAt(col, row);
					tile.setCover(0);
					tile.chainLevel = 0;
					tile.charge = 0;
					if (board.isMonster(col, row) || tile.isFalling()) {
						board.clearTile(col, row);
					}
				}
			}
			// monster2s and fall items still to come
			screen.level.monster2Total = 1;
			screen.level.keyTotal = 1;
			// While monster2s or fall items are still due, only the Kill and Fall goals stay
			// incomplete.
			assertEquals(mode.name(), mode != GoalMode.Kill && mode != GoalMode.Fall, complete.invoke(screen));
			screen.level.monster2Total = 0;
			screen.level.boatTotal = 0;
			screen.level.keyTotal = 0;
			assertTrue(mode.name(), (Boolean) complete.invoke(screen));
		}
	}
}
