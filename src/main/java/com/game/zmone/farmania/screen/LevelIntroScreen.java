/*
 * Shows the pre-level panel with the level number, the mission for the level's goal mode, and
 * three boosters the player can buy with stored coins. The constructor reads coins and settings
 * from preferences, decides whether to show the booster help overlay and loads assets. Each render
 * call advances the In, Active and Out phases using the frame delta, draws the panel, and plays
 * the -6 texts, each of which takes coins off the displayed count when it finishes. handleTouch
 * spends coins at once and records a press on play. render then saves the coins, slides the panel
 * out and passes the bought booster counts to startLevel.
 */
package com.game.zmone.farmania.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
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
import com.game.zmone.farmania.gameplay.GameScreen;

import java.util.ArrayList;

public class LevelIntroScreen {

	/**
	 * Coins per booster; a purchase needs at least this many, so 6 coins buy one booster and 5 buy
	 * none.
	 */
	private final int boosterCost = 6;
	private double elapsed;
	private double duration;

	// ----------------------------------------------------------
	// Properties
	// ----------------------------------------------------------
	private LevelConfig level;
	private Game game;
	private GameScreen levelController;

	/**
	 * coins is the real balance, lowered at purchase time and saved when play is pressed.
	 * displayedCoins is the drawn value and only catches up as each coin text finishes.
	 */
	private int coins;
	private int displayedCoins;

	private TextureRegion coinRegion;

	private TextureAtlas mainUiAtlas;
	private TextureAtlas iconAtlas;
	private TextureRegion background;

	private Cell position;

	private FloatingLabel playButton;
	private FloatingLabel pressedButton;
	private Sound selectSound;

	private BitmapFont levelFont;
	private BitmapFont missionFont;
	private BitmapFont typeFont;

	private TextureRegion missionBoosterRegion;

	private ScreenPhase state;
	private Sound coinSound;

	private FloatingLabel boomButton;
	private FloatingLabel thunderHorizontalButton;
	private FloatingLabel thunderVerticalButton;

	private BitmapFont buttonFont;
	/**
	 * These mirror each button's count; they are refreshed on purchase and drawn beside the
	 * buttons.
	 */
	private int boomCount = 0;
	private int thunderHorizontalCount = 0;
	private int thunderVerticalCount = 0;

	private Preferences preferences;
	private boolean effectsEnabled;
	private int starCount;

	/**
	 * Holds FloatingText items only; render casts each entry back to that type.
	 */
	private ArrayList floatingTexts; // FloatingText

	private TextureRegion tipBackground;
	private TextureRegion infoBackground;
	private TextureRegion blurRegion;
	/**
	 * After the constructor this flag can only go from true to false, which is why the overlay's
	 * assets are loaded only when it starts true.
	 */
	private boolean showInfo = false;
	private BitmapFont scoreFont;
	private BitmapFont instructionFont;

	// ----------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------
	public LevelIntroScreen(Game game, GameScreen levelController, LevelConfig level) {
		super();

		this.elapsed = 0;
		this.duration = 0.5; // seconds

		this.level = level;
		this.game = game;
		this.levelController = levelController;

		preferences = levelController.settings;

		effectsEnabled = preferences.getBoolean("Effect", true);

		starCount = preferences.getInteger("Star" + this.level.level, 0);

		displayedCoins = coins = preferences.getInteger("Coin", 0);

		// Help is only offered from level 3 on; on lower levels showInfo keeps its false default.
		if (this.level.level > 2) {
			showInfo = preferences.getBoolean("BoosterHelp", true);
			// With more than 6 coins the stored flag is cleared, so the help shows once. With 6 or
			// fewer the help is hidden now but the flag stays true, so 6 coins hides it and a
			// later visit with 7 shows it. A flag that is already false stays hidden.
			if (coins > boosterCost || !showInfo) {
				if (showInfo) {
					preferences.putBoolean("BoosterHelp", false);
					preferences.flush();
				}
			} else
				showInfo = false;
		}

		floatingTexts = new ArrayList();

		AssetManager assetManager = this.game.getAssetManager();

		mainUiAtlas = assetManager.get("mainui.pack", TextureAtlas.class);
		iconAtlas = assetManager.get("icui.pack", TextureAtlas.class);

		// These assets are used in render only while showInfo is true, and showInfo never turns
		// true again after this point.
		if (showInfo) {
			infoBackground = GameScreen.loadRegion(assetManager, "images/infobg.png");
			infoBackground.setRegion(0, 0, 512, 187);
			infoBackground.flip(false, true);
			blurRegion = mainUiAtlas.findRegion("blur");

			scoreFont = assetManager.get("fonts/score1.fnt", BitmapFont.class);
			instructionFont = assetManager.get("fonts/intruction.fnt", BitmapFont.class);
		}

		background = GameScreen.loadRegion(assetManager, "images/bg.jpg");
		background.setRegion(0, 0, 512, 835);
		background.flip(false, true);

		tipBackground = GameScreen.loadRegion(assetManager, "images/tipbg.png");
		tipBackground.setRegion(0, 0, 512, 494);
		tipBackground.flip(false, true);

		// Starts off-screen at x -640, the value the In slide eases from.
		position = new Cell(-640, 157);

		selectSound = assetManager.get("sounds/select.ogg", Sound.class);
		coinSound = assetManager.get("sounds/coin.ogg", Sound.class);

		TextureAtlas.AtlasRegion btnRegion;
		btnRegion = mainUiAtlas.findRegion("btn_play");
		playButton = new FloatingLabel(this.game, position.col + 78, position.row + 487, 0);
		playButton.setRegion(btnRegion, 254, 251);

		missionBoosterRegion = mainUiAtlas.findRegion("mission_booster");
		coinRegion = mainUiAtlas.findRegion("coin");

		buttonFont = assetManager.get("fonts/score7.fnt", BitmapFont.class);

		btnRegion = iconAtlas.findRegion("btn_boom");
		boomButton = new FloatingLabel(this.game, position.col + 45, position.row - 101, 0);
		boomButton.setRegion(btnRegion);
		boomButton.setFont(buttonFont);
		boomButton.setHitMargin(25);

		btnRegion = iconAtlas.findRegion("btn_thunderh");
		thunderHorizontalButton = new FloatingLabel(this.game, position.col + 179, position.row - 101,
				0);
		thunderHorizontalButton.setRegion(btnRegion);
		thunderHorizontalButton.setFont(buttonFont);
		thunderHorizontalButton.setHitMargin(25);

		btnRegion = iconAtlas.findRegion("btn_thunderv");
		thunderVerticalButton = new FloatingLabel(this.game, position.col + 335, position.row - 101,
				0);
		thunderVerticalButton.setRegion(btnRegion);
		thunderVerticalButton.setFont(buttonFont);

		thunderVerticalButton.setHitMargin(25);

		pressedButton = null;

		levelFont = assetManager.get("fonts/level.fnt", BitmapFont.class);
		missionFont = assetManager.get("fonts/mission.fnt", BitmapFont.class);
		typeFont = assetManager.get("fonts/Type.fnt", BitmapFont.class);

		elapsed = 0;
		state = ScreenPhase.In;
	}

	/**
	 * Rebuilds the widget positions from position so they follow the slide; the boosters sit at
	 * row - 101, at x col plus 35, 179 and 335.
	 */
	private void layout() {
		playButton.setPosition(position.col + 78, position.row + 487);
		boomButton.setPosition(position.col + 35, position.row - 101);
		thunderHorizontalButton.setPosition(position.col + 179, position.row - 101);
		thunderVerticalButton.setPosition(position.col + 335, position.row - 101);
	}

	/**
	 * While the help overlay is up in Active, a touch only dismisses it. Otherwise play, boom,
	 * horizontal thunder and vertical thunder are tested in that order, and the first hit wins.
	 * Once the panel slides out, the coins are saved and touches are dropped.
	 */
	public void handleTouch(int x, int y) {
		// Touches are ignored once sliding out, so no purchase can change the counts that
		// startLevel receives.
		if (state == ScreenPhase.Out)
			return;
		if (showInfo && state == ScreenPhase.Active)
			showInfo = false;
		else if (!playButton.isHit(x, y)) {
			if (!boomButton.isHit(x, y)) {
				if (!thunderHorizontalButton.isHit(x, y)) {
					if (thunderVerticalButton.isHit(x, y)) {
						// Every booster follows the same buy rule. With fewer than 6 coins only
						// the select sound plays. Otherwise 6 coins come off, the button count
						// rises by one and a -6 text starts. With 10 coins one buy leaves 4, and a
						// second buy is refused.
						if (this.coins < boosterCost) {
							if (this.effectsEnabled)
								selectSound.play();
						} else {
							this.coins -= boosterCost;
							if (this.effectsEnabled)
								coinSound.play();
							thunderVerticalButton.increment();
							thunderVerticalCount = thunderVerticalButton.getCount();
							// The last argument is 1; when a finished text's points is 1, the
							// render loop takes boosterCost off displayedCoins.
							floatingTexts.add(new FloatingText(game, typeFont, "-" + boosterCost, position.col + 335,
									position.row + 442, position.col + 9, position.row - 76, 1));
						}
					}
				} else {
					if (this.coins < boosterCost) {
						if (this.effectsEnabled)
							selectSound.play();
					} else {
						this.coins -= boosterCost;
						if (this.effectsEnabled)
							coinSound.play();
						thunderHorizontalButton.increment();
						thunderHorizontalCount = thunderHorizontalButton.getCount();
						floatingTexts.add(new FloatingText(game, typeFont, "-" + boosterCost, position.col + 209,
								position.row + 442, position.col + 9, position.row - 76, 1));
					}
				}
			} else {
				if (this.coins < boosterCost) {
					if (this.effectsEnabled)
						selectSound.play();
				} else {
					this.coins -= boosterCost;
					if (this.effectsEnabled)
						coinSound.play();
					boomButton.increment();
					boomCount = boomButton.getCount();
					floatingTexts.add(new FloatingText(game, typeFont, "-" + boosterCost, position.col + 85,
							position.row + 442, position.col + 9, position.row - 76, 1));
				}
			}
		} else {
			pressedButton = playButton;
		}

		if (pressedButton != null) {
			if (effectsEnabled)
				selectSound.play();

		}

	}

	/**
	 * Called every frame. In eases the panel on and then enters Active; Out eases it off and then
	 * calls startLevel once if play was pressed.
	 */
	public void render(SpriteBatch batch) {
		if (state == ScreenPhase.In) {
			elapsed += Gdx.graphics.getDeltaTime();
			if (elapsed <= duration) {
				position.col = (int) Easing.ease(elapsed, -640f, 766f, duration);
			} else {
				position.col = 126;
				elapsed = 0;
				state = ScreenPhase.Active;
			}
			layout();
		} else if (state == ScreenPhase.Out) {
			elapsed += Gdx.graphics.getDeltaTime();
			if (elapsed <= duration) {
				position.col = (int) Easing.ease(elapsed, 126f, 640f, duration);
			} else {
				position.col = -514;

				// Clearing pressedButton afterwards keeps startLevel from running again on later
				// frames.
				if (pressedButton == playButton) {
					levelController.startLevel(boomButton.getCount(), thunderHorizontalButton.getCount(),
							thunderVerticalButton.getCount());
				}
				pressedButton = null;
			}
			layout();
		}

		batch.draw(tipBackground, position.col - 126, position.row, 640, 580);

		// Measures the level number so it can be centred within a 620-wide span starting at col.
		GlyphLayout bounds = new GlyphLayout(levelFont, String.valueOf(level.level));
		levelFont.getData().setScale(1.5f);
		levelFont.draw(batch, String.valueOf(level.level), position.col + (620 - bounds.width) / 2, position.row + 50);

		batch.draw(missionBoosterRegion, position.col - 126, position.row - 156, 640, 130);

		String strTurn = "You have " + level.moveLimit + " moves!";
		String strTime = "You have " + level.timeLimit + " seconds!";

		// Each goal mode has its own mission drawer; a mode not listed here draws no mission text.
		if (level.goalMode == GoalMode.Score)
			drawScoreMission(batch, strTurn, strTime);
		else if (level.goalMode == GoalMode.Block)
			drawBlockMission(batch, strTurn);
		else if (level.goalMode == GoalMode.Kill)
			drawRemoveMission(batch, strTurn);
		else if (level.goalMode == GoalMode.CellType)
			drawSweepMission(batch, strTurn);
		else if (level.goalMode == GoalMode.Fall)
			drawFallMission(batch, strTurn);
		else if (level.goalMode == GoalMode.Brew)
			drawBrewMission(batch, strTurn);

		playButton.render();

		boomButton.render();
		thunderHorizontalButton.render();
		thunderVerticalButton.render();

		missionFont.draw(batch, new String("" + boomCount), position.col + 125, position.row - 96);
		missionFont.draw(batch, new String("" + thunderHorizontalCount), position.col + 269, position.row - 96);
		missionFont.draw(batch, new String("" + thunderVerticalCount), position.col + 425, position.row - 96);

		// The count shows displayedCoins, not coins, so the number drops only as each -6 text
		// completes.
		batch.draw(coinRegion, position.col - 80, position.row - 125);
		missionFont.draw(batch, new String("" + displayedCoins), position.col - 35, position.row - 95);

		// Only play starts the slide-out. The coin balance is written and flushed at that point,
		// and only once, because the state check blocks a repeat after Out begins.
		if (pressedButton != null && pressedButton.isVisible() && state != ScreenPhase.Out) {
			if (pressedButton == playButton) {
				elapsed = 0;
				state = ScreenPhase.Out;
				preferences.putInteger("Coin", coins);
				preferences.flush();
			}

		}

		batch.setColor(new Color(1, 1, 1, 1));

		// Update, render floating texts
		int i = 0;
		int txtNum = floatingTexts.size();
		while (i < txtNum) {
			if (((FloatingText) (floatingTexts.get(i))).isFinished() == false) {
				((FloatingText) floatingTexts.get(i)).draw();
			} else {
				if (((FloatingText) floatingTexts.get(i)).points == 1) {
					this.displayedCoins -= boosterCost;
				}
				floatingTexts.remove(i);
				i--;
				txtNum--;
			}
			i++;
		}

		// Drawn last so the blur and help box cover the panel; the coin icon is redrawn on top at
		// 57 by 58 so it stays visible through the blur.
		if (showInfo && state == ScreenPhase.Active) {
			int y = position.row + 92;
			batch.draw(blurRegion, 0, 0, 640, 960);
			batch.draw(infoBackground, 10, 30 + y, 624, 228);

			batch.draw(coinRegion, position.col - 80, position.row - 125, 57, 58);

			instructionFont.getData().setScale(0.78f);
			instructionFont.draw(batch, "you can use coin to buy boosters.", 222, 60 + y);
			instructionFont.draw(batch, "With boosters you can pass level easily.", 222, 95 + y);
			instructionFont.draw(batch, "Each booster cost " + boosterCost + " coins.", 222, 130 + y);
			instructionFont.getData().setScale(1.0f);

			bounds = new GlyphLayout(scoreFont, "Tap to continue");
			scoreFont.draw(batch, "Tap to continue", (640 - bounds.width) / 2, 710);
		}

	}

	public void renderBackground(SpriteBatch batch) {
		batch.draw(background, 0, 0, 640, 960);
	}

	// ------------------------------------------------------------------------
	// Mission rendering
	// ------------------------------------------------------------------------

	private void drawScoreMission(SpriteBatch batch, String strTurn, String strTime) {
		// A score goal uses star1Score as its target. With a time limit above 0 the second line
		// shows seconds, e.g. timeLimit 60 gives "You have 60 seconds!".
		String strMission = "Get " + level.star1Score + " points!";
		strTurn = level.timeLimit > 0 ? strTime : strTurn;
		missionFont.draw(batch, strMission, position.col + 190, position.row + 224);
		missionFont.draw(batch, strTurn, position.col + 190, position.row + 262);

	}

	private void drawSweepMission(SpriteBatch batch, String strTurn) {
		String str1 = "Clear all " + level.cellTypeTarget + " ";
		missionFont.draw(batch, str1, position.col + 275, position.row + 222);
		missionFont.draw(batch, "gray cells!", position.col + 270, position.row + 252);
		missionFont.draw(batch, strTurn, position.col + 198, position.row + 300);
		TextureRegion region;
		region = iconAtlas.findRegion("celltype1");
		batch.draw(region, position.col + 190, position.row + 225, 60, 67);
	}

	private void drawFallMission(SpriteBatch batch, String strTurn) {
		String str1 = null;
		String str2 = null;
		// There are three layouts. Two positive counts give two lines with stacked fall2 and fall1
		// icons. One positive count gives a single 80 by 89 icon. With neither positive nothing is
		// drawn, not even the moves line.
		if (level.boatCount > 0 && level.keyCount > 0) {
			str1 = "Collect " + level.boatCount;
			str2 = "Collect " + level.keyCount;

			missionFont.draw(batch, str1, position.col + 265, position.row + 212);
			missionFont.draw(batch, "magic baskets!", position.col + 260, position.row + 237);

			TextureRegion region;
			region = iconAtlas.findRegion("fall2");
			batch.draw(region, position.col + 190, position.row + 215, 60, 65);

			region = iconAtlas.findRegion("fall1");
			batch.draw(region, position.col + 195, position.row + 270, 60, 65);

			missionFont.draw(batch, str2, position.col + 265, position.row + 267);
			missionFont.draw(batch, "magic eggs!", position.col + 260, position.row + 292);

			missionFont.draw(batch, strTurn, position.col + 200, position.row + 325);
		} else {
			if (level.boatCount <= 0) {
				if (level.keyCount > 0) {
					str1 = "Collect " + level.keyCount;
					missionFont.draw(batch, str1, position.col + 275, position.row + 222);
					missionFont.draw(batch, "magic eggs!", position.col + 270, position.row + 252);
					missionFont.draw(batch, strTurn, position.col + 198, position.row + 300);

					TextureRegion region;
					region = iconAtlas.findRegion("fall1");
					batch.draw(region, position.col + 190, position.row + 225, 80, 89);
				}
			} else {
				str1 = "Collect " + level.boatCount;
				missionFont.draw(batch, str1, position.col + 275, position.row + 222);
				missionFont.draw(batch, "magic baskets!", position.col + 270, position.row + 252);
				missionFont.draw(batch, strTurn, position.col + 198, position.row + 300);

				TextureRegion region;
				region = iconAtlas.findRegion("fall2");
				batch.draw(region, position.col + 190, position.row + 225, 80, 89);
			}

		}
	}

	private void drawRemoveMission(SpriteBatch batch, String strTurn) {
		String str1 = "Drive off all " + level.monsterTarget;
		missionFont.draw(batch, str1, position.col + 285, position.row + 222);
		missionFont.draw(batch, "enemy!", position.col + 280, position.row + 252);
		missionFont.draw(batch, strTurn, position.col + 198, position.row + 300);

		TextureRegion region;
		region = iconAtlas.findRegion("monster1");
		// blood2 is drawn at the same spot after monster1, so it sits on top.
		batch.draw(region, position.col + 190, position.row + 225);

		region = iconAtlas.findRegion("blood2");
		batch.draw(region, position.col + 190, position.row + 225);
	}

	private void drawBrewMission(SpriteBatch batch, String strTurn) {
		TextureRegion region;
		String str1 = "Destroy " + level.brewTarget;
		missionFont.draw(batch, str1, position.col + 275, position.row + 222);
		missionFont.draw(batch, "enemy's brew!", position.col + 270, position.row + 255);
		missionFont.draw(batch, strTurn, position.col + 198, position.row + 300);

		region = iconAtlas.findRegion("Type3");
		batch.draw(region, position.col + 190, position.row + 225);

		// brew_full is drawn after Type3, offset by 5 and 22 from it, so it overlays the first
		// icon.
		region = iconAtlas.findRegion("brew_full");
		batch.draw(region, position.col + 195, position.row + 247);
	}

	private void drawBlockMission(SpriteBatch batch, String strTurn) {
		TextureRegion region;
		String str1 = "Destroy all " + level.blockTarget;
		missionFont.draw(batch, str1, position.col + 275, position.row + 222);
		missionFont.draw(batch, "cages!", position.col + 270, position.row + 252);
		missionFont.draw(batch, strTurn, position.col + 198, position.row + 300);

		region = iconAtlas.findRegion("Type5_block");
		batch.draw(region, position.col + 190, position.row + 225, 70, 78);

		// chain1 is drawn over Type5_block at the same place and size.
		region = iconAtlas.findRegion("chain1");
		batch.draw(region, position.col + 190, position.row + 225, 70, 78);
	}

}
