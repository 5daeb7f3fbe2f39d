/*
 * Tests of a level from its intro to the end panels, played through touches on the real
 * GameScreen. atIntro saves the level as unlocked and current, then switches straight to the game
 * state; playing also presses play and waits for the board's Wait state. Fields the screen keeps
 * private are read through GameDriver.field. Board cells become touch points through centre, and
 * path orders a chain's first three cells so that a finger drag is legal.
 */
package com.game.zmone.farmania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.game.zmone.farmania.animation.WaveAnimation;
import com.game.zmone.farmania.gameplay.GameScreen;
import com.game.zmone.farmania.gameplay.GameState;
import com.game.zmone.farmania.gameplay.LevelSelectScreen;
import com.game.zmone.farmania.gameplay.MenuScreen;
import com.game.zmone.farmania.screen.ScreenPhase;
import com.game.zmone.farmania.screen.WinScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A level's play, from its intro to the win, fail and pause panels. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	final GameDriver game;

	/**
	 * Used by the JUnit runner, which needs a public no-argument constructor; the tests build
	 * their own instance through atIntro or playing.
	 */
	public PlayTest() {
		game = null;
	}

	PlayTest(GameDriver game) {
		this.game = game;
	}

	/** Starts level n, unlocked, with the settings given, and waits for its intro. */
	static PlayTest atIntro(int n, Object... settings) {
		// Later pairs from settings are written after these and can override them.
		List<Object> all = new ArrayList<>(List.of("Active" + n, true, "CurrentLevel", n));
		all.addAll(List.of(settings));
		GameDriver.saved(all.toArray());
		PlayTest play = new PlayTest(MenuTest.atMenu());
		// Skips the level select and goes straight to the game screen.
		play.game.game().setState("StateGame");
		assertTrue(play.game.reaches(GameScreen.class, 3));
		assertTrue(play.game.until(() -> play.introPhase() == ScreenPhase.Active, 3));
		return play;
	}

	/** Starts level n and plays until the board waits for a chain. */
	static PlayTest playing(int n, Object... settings) {
		PlayTest play = atIntro(n, settings);
		// The intro panel's play button.
		play.game.tap(330, 770);
		assertTrue(play.waitFor(GameState.Wait, 5));
		return play;
	}

	GameScreen screen() {
		return (GameScreen) game.screen();
	}

	GameState state() {
		return GameDriver.field(screen(), "state");
	}

	ScreenPhase introPhase() {
		Object intro = GameDriver.field(screen(), "introScreen");
		// introScreen is null outside the intro, so the phase is null then too.
		return intro == null ? null : GameDriver.field(intro, "state");
	}

	int score() {
		return GameDriver.field(screen(), "score");
	}

	BoardGrid board() {
		return GameDriver.field(screen(), "board");
	}

	boolean waitFor(GameState state, double seconds) {
		return game.until(() -> state() == state, seconds);
	}

	static int[] centre(Cell cell) {
		// Cells are 80 wide from x = 4 and 89 tall from y = 100. Example: (0,0) maps to (44, 144)
		// and (7,7) to (604, 767).
		return new int[] { 4 + cell.col * 80 + 40, 100 + cell.row * 89 + 44 };
	}

	/** The cells of a chain of three in an order that a finger can draw. */
	static List<Cell> path(MatchList chain) {
		// Puts whichever cell touches both others in the middle: a-b-c if b does, b-a-c if a does,
		// otherwise a-c-b. Only the first three cells of the chain are used.
		Cell a = (Cell) chain.get(0), b = (Cell) chain.get(1), c = (Cell) chain.get(2);
		return touching(a, b) && touching(b, c) ? List.of(a, b, c)
				: touching(b, a) && touching(a, c) ? List.of(b, a, c) : List.of(a, c, b);
	}

	static boolean touching(Cell a, Cell b) {
		// Counts diagonals as touching; a cell also touches itself.
		return Math.abs(a.col - b.col) <= 1 && Math.abs(a.row - b.row) <= 1;
	}

	void draw(List<Cell> cells) {
		game.drag(cells.stream().map(PlayTest::centre).toArray(int[][]::new));
	}

	/** Draws a chain that the board offers and waits for play to settle. */
	List<Cell> playChain() {
		List<Cell> cells = path(board().findAnyMatch());
		draw(cells);
		// The state must leave Wait as soon as the drag ends, since each touch already drew a
		// frame.
		assertFalse(state() == GameState.Wait);
		// A timeout is not reported here; callers check the state afterwards.
		game.until(() -> state() == GameState.Wait || state() == GameState.FinishGame || state() == GameState.GameOver, 20);
		return cells;
	}

	@Test
	public void theIntroSellsBoostersAndPlayPlacesThem() {
		PlayTest play = atIntro(3, "Coin", 20);
		GameDriver game = play.game;
		// The intro has saved the help as seen, so it shows only once.
		assertFalse(game.settings().getBoolean("BoosterHelp", true));
		Object intro = GameDriver.field(play.screen(), "introScreen");
		assertTrue(GameDriver.<Boolean>field(intro, "showInfo"));
		// The first tap on play dismisses the help instead of starting.
		game.tap(330, 770);
		assertFalse(GameDriver.<Boolean>field(intro, "showInfo"));

		// Buys all three boosters: coins drop from 20 to 2 at once, while the displayed count
		// still shows 20.
		game.tap(190, 85);
		game.tap(335, 85);
		game.tap(490, 85);
		assertEquals(2, (int) GameDriver.field(intro, "coins"));
		assertEquals(20, (int) GameDriver.field(intro, "displayedCoins"));
		// A second tap on the first booster changes neither the coins nor its count.
		game.tap(190, 85);
		assertEquals(2, (int) GameDriver.field(intro, "coins"));
		assertEquals(1, (int) GameDriver.field(intro, "boomCount"));
		// Within a second, the displayed count catches up with the real one.
		game.seconds(1);
		assertEquals(2, (int) GameDriver.field(intro, "displayedCoins"));

		game.tap(330, 770);
		assertTrue(play.waitFor(GameState.Wait, 5));
		// Spent coins are saved once play starts.
		assertEquals(2, game.settings().getInteger("Coin"));
		List<Integer> specials = new ArrayList<>();
		for (Cell2[] column : play.board().getTiles()) {
			for (Cell2 tile : column) {
				// A plain pet carries special 1; a placed booster carries a higher value and an
				// attachment.
				if (tile.special > 1) {
					specials.add(tile.special);
					assertNotNull(tile.attachment);
				}
			}
		}
		specials.sort(null);
		// One of each of the three bought boosters was placed.
		assertEquals(List.of(2, 3, 4), specials);
	}

	@Test
	public void backDuringTheIntroGoesToTheLevelSelect() {
		PlayTest play = atIntro(3);
		play.game.back();
		assertTrue(play.game.reaches(LevelSelectScreen.class, 3));
	}

	@Test
	public void aChainClearsItsPetsScoresAndCostsAMove() {
		PlayTest play = playing(3);
		int moves = play.screen().movesLeft;
		List<Cell> chain = path(play.board().findAnyMatch());
		// A two-cell drag and a drag that returns to its first cell both leave the board waiting
		// and cost no move.
		play.draw(chain.subList(0, 2));
		assertEquals(GameState.Wait, play.state());
		play.draw(List.of(chain.get(0), chain.get(1), chain.get(0)));
		assertEquals(GameState.Wait, play.state());
		assertEquals(moves, play.screen().movesLeft);

		play.playChain();
		assertEquals(moves - 1, play.screen().movesLeft);
		// Three pets at 50 points each.
		assertEquals(150, play.score());
	}

	@Test
	public void anIdleBoardShowsAChainAfterFiveSeconds() {
		PlayTest play = playing(3);
		// No hint after 4.5 idle seconds; there is one by 5.5 seconds.
		play.game.seconds(4.5);
		assertEquals(null, GameDriver.field(play.screen(), "targetCells"));
		play.game.seconds(1);
		MatchList hint = GameDriver.field(play.screen(), "targetCells");
		assertEquals(3, hint.size());
		// The hinted cells form a real chain.
		assertEquals(3, play.board().findChain((Cell) hint.get(0)).size());
	}

	@Test
	public void aTextKeepsItsOwnDurationAndAFlyingPieceItsSide() {
		PlayTest play = playing(3);
		Game g = play.game.game();
		TextureAtlas icons = g.getAssetManager().get("icui.pack", TextureAtlas.class);
		// a booster's price flies for 0.7 s, whatever text is made after it
		FloatingText price = new FloatingText(g, g.getAssetManager().get("fonts/Type.fnt", BitmapFont.class), "-3", 300, 500, 10, 10, 1);
		// Created after price; it must not change the price's duration.
		new FloatingText(g, icons.findRegion("s_box20"), 300, 400, TextAnimation.ZoomInOut);
		// The first two sprites of the flying pieces are tracked for which side of x = 300 they
		// move to.
		WaveAnimation pieces = new WaveAnimation(g, icons, "s_monster1", 300, 400, false);
		Array<?> sprites = GameDriver.field(pieces, "sprites");
		List<Set<Boolean>> sides = List.of(new HashSet<>(), new HashSet<>());
		// 0.8 s is longer than the 0.7 s the price text flies.
		long end = System.nanoTime() + 800_000_000L;
		while (System.nanoTime() < end) {
			play.game.frame();
			// The animations draw in a batch of their own, opened after the frame has closed the
			// game's batch.
			g.getBatch().begin();
			price.draw();
			pieces.draw();
			g.getBatch().end();
			for (int i = 0; i < 2; i++) {
				float x = ((Sprite) sprites.get(i)).getX();
				if (x != 300) {
					sides.get(i).add(x > 300);
				}
			}
		}
		assertTrue(price.isFinished());
		// Each tracked sprite stays on one side of 300.
		assertEquals(List.of(1, 1), sides.stream().map(Set::size).collect(Collectors.toList()));
	}

	@Test
	public void aSpecialInAChainSweepsItsRow() {
		PlayTest play = playing(3);
		List<Cell> chain = path(play.board().findAnyMatch());
		// Marks the first cell of the chain as special 2.
		play.board().tileAt(chain.get(0).col, chain.get(0).row).special = 2;
		play.draw(chain);
		play.game.until(() -> play.state() == GameState.Wait, 20);
		// 50, 50 and 300 for the chain, 50 for each other pet of the last cell's row
		assertTrue(play.score() >= 450);
	}

	@Test
	public void aSecondLongChainWaitsForThePointsOfTheFirstToLand() {
		PlayTest play = playing(3);
		for (int chain = 0; chain < 2; chain++) {
			int row = 0;
			// Picks the first row of plain pets, so the chain holds no boosters or overlays.
			while (!plainRow(play.board(), row)) {
				row++;
			}
			List<Cell> cells = new ArrayList<>();
			for (int col = 0; col < 8; col++) {
				// Making the whole row one kind gives a chain of eight, drawn left to right.
				play.board().tileAt(col, row).setKind(play.board().tileAt(0, row).getKind());
				cells.add(new Cell(col, row));
			}
			play.draw(cells);
			// The first chain's points must still be flying when this waits.
			assertTrue(play.game.until(() -> GameDriver.<Boolean>field(play.screen(), "pointsReturning"), 3));
			assertTrue(play.waitFor(GameState.Wait, 5));
		}
		// When play settles, no points are still moving.
		assertTrue(((List<?>) GameDriver.field(play.screen(), "movingPoints")).isEmpty());
		// each chain of eight releases one point, from its seventh cell, and each became a special
		int specials = 0;
		for (Cell2[] column : play.board().getTiles()) {
			for (Cell2 tile : column) {
				specials += tile.special == 2 || tile.special == 3 ? 1 : 0;
			}
		}
		// Exactly one special per long chain.
		assertEquals(2, specials);
	}

	/** A row of regular pets that carries no special. */
	static boolean plainRow(BoardGrid board, int row) {
		for (int col = 0; col < 8; col++) {
			Cell2 tile = board.tileAt(col, row);
			// Rejects non-regular kinds, any special other than the plain 1, and any overlay.
			if (!BoardGrid.isRegular(tile.getKind()) || tile.special != 1 || tile.overlayState != 0) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void winningSavesTheResultAndNextLoadsTheNextLevel() {
		PlayTest play = atIntro(3, "Coin", 6);
		GameDriver game = play.game;
		// Buys the first booster before play starts.
		game.tap(190, 85);
		game.tap(330, 770);
		assertTrue(play.waitFor(GameState.Wait, 5));
		LevelConfig level = play.screen().level;
		// With star1Score at 100, the first chain, worth at least 150, completes the mission; a
		// score from 200 up to 100000 gives two stars.
		level.star1Score = 100;
		level.star2Score = 200;
		level.star3Score = 100000;
		play.screen().movesLeft = 2;
		play.playChain();
		assertEquals(GameState.FinishGame, play.state());
		// No booster remains on the board once the level is won.
		for (Cell2[] column : play.board().getTiles()) {
			for (Cell2 tile : column) {
				assertTrue(tile.special <= 1);
			}
		}
		assertEquals(play.score(), game.settings().getInteger("Score3"));
		assertEquals(2, game.settings().getInteger("Star3"));
		assertTrue(game.settings().getBoolean("Active4"));
		assertEquals(2, game.settings().getInteger("Coin"));
		assertTrue(MenuTest.adCalls().contains("showFinishAd"));

		// Waits for the win panel, then presses its next button.
		game.seconds(3.5);
		game.tap(500, 705);
		game.tap(500, 705);
		assertTrue(play.waitFor(GameState.Intro, 3));
		assertEquals(4, play.screen().level.level);
		assertEquals(4, game.settings().getInteger("CurrentLevel"));
	}

	@Test
	public void starsFollowTheSecondAndThirdScoresAndOnlyRise() {
		PlayTest play = atIntro(3);
		LevelConfig level = play.screen().level;
		// Constructing a WinScreen saves the result directly. One below the second threshold gives
		// one star.
		new WinScreen(play.game.game(), level.star2Score - 1, level, play.screen());
		assertEquals(1, play.game.settings().getInteger("Star3"));
		new WinScreen(play.game.game(), level.star3Score, level, play.screen());
		assertEquals(3, play.game.settings().getInteger("Star3"));
		// A lower later result leaves both the saved stars and the best score unchanged.
		new WinScreen(play.game.game(), level.star2Score, level, play.screen());
		assertEquals(3, play.game.settings().getInteger("Star3"));
		assertEquals(level.star3Score, play.game.settings().getInteger("Score3"));
		// Each of the three wins added coins equal to its own star count, 1, 3 and 2, whatever was
		// saved before.
		assertEquals(1 + 3 + 2, play.game.settings().getInteger("Coin"));
	}

	@Test
	public void runningOutOfMovesFailsAndRetryReplays() {
		PlayTest play = playing(3);
		// An unreachable target and a single move make the next chain end the level in failure.
		play.screen().level.star1Score = 1000000;
		play.screen().movesLeft = 1;
		play.playChain();
		assertEquals(GameState.GameOver, play.state());
		assertEquals(1, play.game.settings().getInteger("Fail3"));
		assertTrue(MenuTest.adCalls().contains("showGameOverAd"));
		play.game.seconds(1.5);
		play.game.tap(500, 705);
		assertTrue(play.waitFor(GameState.Intro, 3));
		// Retry restores the level's full 23 moves.
		assertEquals(23, play.screen().movesLeft);
	}

	@Test
	public void aTimedLevelIsLostWhenTheClockRunsOut() {
		PlayTest play = playing(4);
		// Field.set unboxes the Double into the field, which leaves half a second on the clock.
		GameDriver.set(play.screen(), "timeLeft", 0.5);
		assertTrue(play.waitFor(GameState.GameOver, 3));
		assertEquals(1, play.game.settings().getInteger("Fail4"));
	}

	@Test
	public void pauseResumesRetriesAndGoesHome() {
		PlayTest play = playing(3);
		GameDriver game = play.game;
		Music music = game.game().getAssetManager().get("sounds/background.mp3", Music.class);
		assertTrue(music.isPlaying());
		// The pause button; pausing also stops the music and shows the pause ad.
		game.tap(600, 30);
		assertEquals(GameState.PauseGame, play.state());
		assertFalse(music.isPlaying());
		assertTrue(MenuTest.adCalls().contains("showPauseAd"));
		// the app leaving and coming back while paused keeps the way back to play
		game.pauseApp();
		game.controller.resume();
		game.seconds(0.7);
		// The pause panel's resume button, pressed after the panel's 0.7 s entry.
		game.tap(316, 420);
		assertTrue(play.waitFor(GameState.Wait, 2));
		assertTrue(music.isPlaying());

		// Back opens the pause panel, and a second back closes it.
		game.back();
		assertEquals(GameState.PauseGame, play.state());
		game.back();
		assertEquals(GameState.Wait, play.state());

		game.tap(600, 30);
		game.seconds(0.7);
		// The effect and music toggles on the pause panel.
		game.tap(140, 697);
		game.tap(497, 697);
		assertFalse(game.settings().getBoolean("Effect"));
		assertFalse(game.settings().getBoolean("Music"));
		game.seconds(0.4);
		// Retry from the pause panel records a failure and returns to the intro.
		game.tap(316, 485);
		assertTrue(play.waitFor(GameState.Intro, 2));
		assertEquals(1, game.settings().getInteger("Fail3"));

		game.seconds(0.7);
		game.tap(330, 770);
		assertTrue(play.waitFor(GameState.Wait, 5));
		// Music stays off because it was switched off before the retry.
		assertFalse(music.isPlaying());
		// The app leaving during play puts the game into PauseGame.
		game.pauseApp();
		game.controller.resume();
		assertEquals(GameState.PauseGame, play.state());
		game.seconds(0.7);
		// The pause panel's home button.
		game.tap(316, 545);
		assertTrue(game.reaches(MenuScreen.class, 3));
	}
}
