/*
 * Shows the panel for a failed level and waits for the player to retry or go home. The constructor
 * loads its art, sounds and fonts, picks the out-of-time or out-of-moves message and adds one to
 * the level's stored fail count. Each render call advances a state machine using the frame delta.
 * In slides the panel on, IncreasePoint counts the score up, and Active waits. Out slides the
 * panel away, then restarts the level or switches to the menu. handleTouch only records which
 * button was hit, and render starts the slide-out.
 */
package com.game.zmone.farmania.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.game.zmone.farmania.Cell;
import com.game.zmone.farmania.Easing;
import com.game.zmone.farmania.FloatingLabel;
import com.game.zmone.farmania.FloatingText;
import com.game.zmone.farmania.Game;
import com.game.zmone.farmania.GoalMode;
import com.game.zmone.farmania.LevelConfig;
import com.game.zmone.farmania.SpriteEffect;
import com.game.zmone.farmania.TextAnimation;
import com.game.zmone.farmania.gameplay.GameScreen;

public class GameOverScreen {
	private PanelState state;
	/**
	 * Seconds spent in the current timed phase, shared by In, IncreasePoint and Out; it is reset
	 * to 0 at each switch so every phase gets the full duration.
	 */
	private double elapsed = 0;
	private double duration = 0.5; // seconds
	private GameScreen levelController;
	private Game game;
	private LevelConfig level;
	private TextureAtlas mainUiAtlas;
	private TextureAtlas iconAtlas;
	private TextureRegion background;
	private TextureRegion failBackground;
	/**
	 * col is the x offset animated by the slides and row is the fixed y; every widget is placed
	 * relative to both.
	 */
	private Cell position;
	private SpriteEffect titleImage;
	private FloatingText messageText;

	private FloatingLabel retryButton;
	private FloatingLabel homeButton;
	private FloatingLabel pressedButton;
	private Sound selectSound;

	private BitmapFont scoreFont;
	private BitmapFont levelFont;

	private boolean effectsEnabled;
	private Sound gameOverSound;
	/**
	 * Best stored score for this level, drawn next to the score from this run.
	 */
	private int savedScore;
	private Preferences preferences;
	private int targetScore;

	/**
	 * score is the score the count-up ends on. Building this panel also bumps the stored fail count
	 * for the level.
	 */
	public GameOverScreen(Game game, int score, LevelConfig level, GameScreen levelController) {
		super();
		this.game = game;
		targetScore = score;
		this.level = level;
		this.levelController = levelController;

		AssetManager assetManager = game.getAssetManager();
		mainUiAtlas = assetManager.get("mainui.pack", TextureAtlas.class);
		iconAtlas = assetManager.get("icui.pack", TextureAtlas.class);

		background = GameScreen.loadRegion(assetManager, "images/bg.jpg");
		// Crops a 512 by 768 pixel area from the origin and flips it on the y axis;
		// renderBackground stretches it to 640 by 960.
		background.setRegion(0, 0, 512, 768);
		background.flip(false, true);

		failBackground = GameScreen.loadRegion(assetManager, "images/failbg.png");
		failBackground.setRegion(0, 0, 512, 484);
		failBackground.flip(false, true);

		position = new Cell(126, 157);

		scoreFont = assetManager.get("fonts/score1.fnt", BitmapFont.class);
		levelFont = assetManager.get("fonts/level.fnt", BitmapFont.class);

		titleImage = new SpriteEffect(game, iconAtlas, "type1over", 403, 756, 0.5f);
		titleImage.setPosition(98, 109);

		// Out-of-time is chosen only for a score goal with a time limit above 0; every other case
		// shows out-of-moves. Its y is row plus 51% of the 484-pixel fail background, so (int)(484
		// * 0.51) = 246.
		if (this.level.goalMode == GoalMode.Score && this.level.timeLimit > 0)
			messageText = new FloatingText(game, mainUiAtlas.findRegion("txt_outoftime"), position.col + 298,
					(int) (failBackground.getRegionHeight() * 0.51) + position.row, TextAnimation.ZoomInOut);
		else
			messageText = new FloatingText(game, mainUiAtlas.findRegion("txt_outofmove"), position.col + 298,
					(int) (failBackground.getRegionHeight() * 0.51) + position.row, TextAnimation.ZoomInOut);

		gameOverSound = assetManager.get("sounds/game_over.ogg", Sound.class);
		selectSound = assetManager.get("sounds/select.ogg", Sound.class);

		TextureAtlas btnAtlas = assetManager.get("btnui.pack", TextureAtlas.class);

		TextureAtlas.AtlasRegion btnRegion;

		btnRegion = btnAtlas.findRegion("btn_home");
		homeButton = new FloatingLabel(game, position.col - 50, position.row + 512, 0);
		homeButton.setRegion(btnRegion, 151, 79);

		btnRegion = btnAtlas.findRegion("btn_retry2");
		retryButton = new FloatingLabel(game, position.col + 299, position.row + 512, 0);
		retryButton.setRegion(btnRegion, 151, 79);

		pressedButton = null;

		preferences = levelController.settings;

		effectsEnabled = preferences.getBoolean("Effect", true);

		savedScore = preferences.getInteger("Score" + this.level.level, 0);

		// The key is Fail followed by the level number, e.g. Fail7 for level 7, and the flush
		// writes the new count at once.
		int nfail = preferences.getInteger("Fail" + level.level, 0);
		preferences.putInteger("Fail" + level.level, nfail + 1);
		preferences.flush();

		state = PanelState.In;
	}

	/**
	 * Rebuilds the widget positions from position so they follow col during the slides; at rest
	 * col 126 puts home at x 76 and retry at x 425.
	 */
	private void layout() {
		homeButton.setPosition(position.col - 50, position.row + 512);
		retryButton.setPosition(position.col + 299, position.row + 512);
		messageText.setPosition(position.col + 298, (int) (failBackground.getRegionHeight() * 0.51) + position.row);
	}

	public void handleTouch(int x, int y) {
		// Retry is tested first, so a touch inside both takes retry; a miss on both leaves
		// pressedButton as it was.
		if (!retryButton.isHit(x, y)) {
			if (homeButton.isHit(x, y))
				pressedButton = homeButton;

		} else {
			pressedButton = retryButton;

		}

		if (pressedButton != null) {
			if (effectsEnabled)
				selectSound.play();
		}
	}

	public void render(SpriteBatch batch) {
		if (state == PanelState.In) {
			elapsed += Gdx.graphics.getDeltaTime();
			if (elapsed <= duration) {
				// -640 and 766 sum to 126, the rest value snapped to once elapsed passes duration.
				position.col = (int) Easing.ease(elapsed, -640f, 766f, duration);
			} else {
				position.col = 126;
				elapsed = 0;
				state = PanelState.IncreasePoint;

				// The game-over sound fires once, when the panel lands, and only if Music is on
				// (on by default).
				if (preferences.getBoolean("Music", true))
					gameOverSound.play();
			}
			layout();
		} else if (state == PanelState.Out) {
			elapsed += Gdx.graphics.getDeltaTime();
			if (elapsed <= duration) {
				position.col = (int) Easing.ease(elapsed, 126f, 640f, duration);
			} else {
				position.col = -514;

				// Runs on the first frame past duration; clearing pressedButton below keeps either
				// branch from running again while the panel stays at -514.
				if (pressedButton == retryButton) {
					levelController.initLevel();
				} else if (pressedButton == homeButton) {
					game.setState("StateMenu");
				}
				pressedButton = null;
			}

			layout();
		}

		// Drawn at col - 126, so the 640-wide panel starts at x 0 when col rests at 126 and at x
		// -766 when the slide-in begins.
		batch.draw(failBackground, position.col - 126, position.row, 640, 580);

		// Stays 0 during In, so the current score reads 0 until the count-up starts.
		double score = 0;
		if (state != PanelState.In) {
			if (state == PanelState.IncreasePoint) {
				elapsed += Gdx.graphics.getDeltaTime();
				if (elapsed <= duration) {
					// Linear count-up: with targetScore 1200 and 0.25 of 0.5 seconds elapsed,
					// round(1200 * 0.25 / 0.5) = 600.
					score = (int) Math.round(targetScore * elapsed / duration);
				} else {
					score = targetScore;
					elapsed = 0;
					state = PanelState.Active;
				}
			} else
				score = targetScore;
		}

		messageText.draw();

		// The scale is set right before drawing because the font objects come from the asset
		// manager and keep the last scale set on them.
		levelFont.getData().setScale(1.5f);
		levelFont.draw(batch, String.valueOf(level.level), position.col + 275, position.row + 58);

		scoreFont.getData().setScale(0.7f);
		// Both score lines sit at fractions of the 484-pixel height: 0.55 gives 266.2 and 0.62
		// gives 300.08 pixels past row.
		scoreFont.draw(batch, String.valueOf(savedScore), position.col + 359, failBackground.getRegionHeight() * 0.55f
				+ position.row);
		scoreFont.draw(batch, String.valueOf((int) score), position.col + 359, position.row
				+ failBackground.getRegionHeight() * 0.62f);

		retryButton.render();
		homeButton.render();

		// A press switches to Out from any other state, including In or IncreasePoint, so the
		// count-up can be cut short; resetting elapsed gives the slide-out its full duration.
		if (pressedButton != null && pressedButton.isVisible() && state != PanelState.Out) {
			elapsed = 0;
			state = PanelState.Out;

		}

		// Leaves an opaque white tint on the batch for whatever is drawn after the panel.
		batch.setColor(new Color(1, 1, 1, 1));

	}

	public void renderBackground(SpriteBatch batch) {
		batch.draw(background, 0, 0, 640, 960);
	}

}
