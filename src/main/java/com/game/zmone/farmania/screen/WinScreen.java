/*
 * Level-complete panel: the constructor settles all saved results at once, unlocking the next
 * level below 120, keeping the best score and best star count, resetting the fail counter, adding
 * one coin per star and flagging a first-time share tip, then flushes prefs. render steps through
 * WinState: the panel slides in, the score counts up, a pause follows, then coin ticks fire one
 * per star. onTouch only records the pressed button; render starts the slide-out afterwards and,
 * when it ends, loads the next level, restarts or returns to the menu.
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
import com.game.zmone.farmania.LevelConfig;
import com.game.zmone.farmania.TextAnimation;
import com.game.zmone.farmania.gameplay.GameScreen;

public class WinScreen {
	
	private Game game;
	private LevelConfig levelInfo;
	private int score;
	private GameScreen levelController;
	
	// resource -------------
	private TextureRegion background;
	private TextureRegion winBackground;
	private Cell panelPosition;
	private BitmapFont scoreFont;
	private BitmapFont levelFont;
	private BitmapFont coinFont;
	
	private TextureRegion starActive1;
	private TextureRegion starActive2;
	private TextureRegion coinRegion;
	private TextureRegion moveBaseRegion;
	private FloatingText highScoreBadge;
	
	private Sound winSound;
	private Sound selectSound;
	private Sound coinSound;
	
	private FloatingLabel homeButton;
	private FloatingLabel retryButton;
	private FloatingLabel nextButton;
	
	/**
	 * Set by onTouch for next, retry or home; render turns it into the Out phase and clears it
	 * when the slide ends.
	 */
	private FloatingLabel pressedButton;
	
	private Preferences prefs;
	private boolean effectOn;
	
	/**
	 * Coins counted up during Active, from 0 to stars; drawn beside the score.
	 */
	private int earnedCoins = 0;
	/**
	 * Number of coin ticks already fired; it gates each tick so it happens once and in order.
	 */
	private int starsShown = 0;
	private boolean bonusDone = false;
	/**
	 * True only when this win is a new record and Share_Win was not yet saved; the next touch
	 * clears it instead of pressing a button.
	 */
	private boolean shareTipShown = false;

	private int bestScore;
	private boolean newRecord;
	
	private int stars;
	/**
	 * Coin balance before this win, raised by one per tick so the display ends at the saved total.
	 */
	private int coins;
	
	private TextureRegion infoBackground;
	private TextureRegion blurRegion;
	private BitmapFont introFont;
		
	private WinState state;	
	
	// appearing and disappearing ------------
	private double elapsed = 0;
	private double duration = 0.5;

	
	public WinScreen( Game game, int score, LevelConfig level, GameScreen levelController ) {;
		this.game = game;
		this.score = score;
		this.levelInfo = level;
		this.levelController = levelController;
		
		AssetManager manager = this.game.getAssetManager();
		TextureAtlas mainUiAtlas = manager.get("mainui.pack", TextureAtlas.class);
		TextureAtlas btnAtlas = manager.get("btnui.pack", TextureAtlas.class);
		
		background = GameScreen.loadRegion(manager, "images/bg.jpg");
		background.setRegion(0, 0, 512, 835);
		background.flip(false, true);		
		
		winBackground = GameScreen.loadRegion(manager, "images/winbg.png");
		winBackground.setRegion(0, 0, 512, 482);
		winBackground.flip(false, true);
		
		// Starts at col -640, the same value the In phase eases from.
		panelPosition = new Cell(-640, 157);
		scoreFont = manager.get("fonts/score1.fnt", BitmapFont.class);
		levelFont = manager.get("fonts/level.fnt", BitmapFont.class);
		coinFont = manager.get("fonts/mission.fnt", BitmapFont.class);
		
		starActive1 = mainUiAtlas.findRegion("starwin1_active");
		starActive2 = mainUiAtlas.findRegion("starwin2_active");	
		coinRegion = mainUiAtlas.findRegion("coin");
		moveBaseRegion = mainUiAtlas.findRegion("movebase");
		
		// The badge y is 0.51 of the panel art's height below row, e.g. 482 * 0.51 = 245.82,
		// truncated to 245, plus 157 gives 402.
		highScoreBadge = new FloatingText(this.game
				, mainUiAtlas.findRegion("high_score")
				, panelPosition.col + 298
				, (int) (this.winBackground.getRegionHeight() * 0.51) + panelPosition.row
				, TextAnimation.ZoomInOut);
		
		winSound = manager.get("sounds/win.ogg", Sound.class);
		selectSound = manager.get("sounds/select.ogg", Sound.class);
		coinSound = manager.get("sounds/coin.ogg", Sound.class);
			
		TextureAtlas.AtlasRegion region = btnAtlas.findRegion("btn_home");			
		homeButton = new FloatingLabel(this.game, panelPosition.col - 50, panelPosition.row + 512, 0);
		homeButton.setRegion(region, 151, 79);
		
		region = btnAtlas.findRegion("btn_retry2");			
		retryButton = new FloatingLabel(this.game, panelPosition.col + 105, panelPosition.row + 512, 0);
		retryButton.setRegion(region, 151, 79);
		
		region = btnAtlas.findRegion("btn_next");			
		nextButton = new FloatingLabel(this.game, panelPosition.col + 299, panelPosition.row + 422, 0);
		nextButton.setRegion(region, 151, 79);
		
		// Level 120 has no next button: it is parked at (-100, -100) and layoutButtons leaves it
		// there.
		if (this.levelInfo.level == 120) {
			nextButton.setPosition( -100, -100);
		}
		
		pressedButton = null;		
		
		prefs = levelController.settings;
		effectOn = prefs.getBoolean("Effect", true);
		
		// Unlocks the next level by writing "Active" plus its number, e.g. "Active8" after level
		// 7; nothing is unlocked past 120.
		if (this.levelInfo.level < 120)
			prefs.putBoolean("Active" + (levelInfo.level + 1), true);
		
		bestScore = prefs.getInteger("Score" + levelInfo.level, 0);
		newRecord = false;
		// Strictly greater: tying the stored best is not a new record, so neither the badge nor
		// the share tip appears.
		if (score > bestScore) {
			newRecord = true;
			bestScore = score;
			prefs.putInteger("Score" + levelInfo.level, score);
		}
		
		// calc star archived
		stars = 1;
		if (score < levelInfo.star3Score) {
			if (score >= levelInfo.star2Score)
				stars = 2;
		}
		else			
			stars = 3;
		
		//check previous, save current
		int currentStars = prefs.getInteger("Star" + levelInfo.level, 0);
		// Only raises the saved star count, so replaying with a worse result keeps the earlier
		// best.
		if (currentStars < stars)
			prefs.putInteger("Star" + levelInfo.level, stars);
			
		//reset fail count of this level
		prefs.getInteger("Fail" + level.level, 0);
		// A win clears the fail counter that PauseScreen's retry increments.
		prefs.putInteger("Fail" + level.level, 0);
		
		//calc coin;
		coins = prefs.getInteger("Coin", 0);
		// Saves the new balance now while coins keeps the old one, e.g. 10 stored coins and 3
		// stars save 13 and the counter animates 10, 11, 12, 13.
		prefs.putInteger("Coin", coins + stars);
		
		boolean shareWin = prefs.getBoolean("Share_Win", false);
		if (!shareWin && newRecord) {
			prefs.putBoolean("Share_Win", true);
			this.shareTipShown = true;
			
			// Tip art and font are loaded only in this case; the tip drawing in render is gated on
			// the same flag.
			this.infoBackground = GameScreen.loadRegion(manager, "images/infobg.png");
			this.infoBackground.setRegion(0, 0, 512, 187);
			this.infoBackground.flip(false, true);
			
			this.blurRegion = mainUiAtlas.findRegion("blur");
			this.introFont = manager.get("fonts/intruction.fnt", BitmapFont.class);
		}
		
		// One flush commits every write above together.
		prefs.flush();
		
		state = WinState.In;
	}//end of constructor
	
	
	/**
	 * Re-derives positions from panelPosition on each animated frame; the badge moves only when it
	 * will be shown, and the next button stays parked on level 120.
	 */
	private void layoutButtons() {
		homeButton.setPosition(panelPosition.col - 50, panelPosition.row + 512);
		retryButton.setPosition(panelPosition.col + 125, panelPosition.row + 512);
		
		if (this.newRecord)		
			highScoreBadge.setPosition(panelPosition.col + 298, (int)(this.winBackground.getRegionHeight()* 0.51) 
					+ panelPosition.row);
		
		if (this.levelInfo.level != 120) {
			nextButton.setPosition(panelPosition.col + 299, panelPosition.row + 512);		
		}
	}

	public void onTouch(int x, int y) {		
		
		// While the tip flag is set, a touch only clears it and presses no button.
		if (this.shareTipShown) {
			this.shareTipShown = false;
		}
		else {
			if (nextButton.isHit(x, y)) {
				this.pressedButton = nextButton;
			}
			else {
				if (retryButton.isHit(x, y)) {
					this.pressedButton = retryButton;				
				}
				else {
					if (homeButton.isHit(x, y)) {
						this.pressedButton = homeButton;
					}
				}
			}
		}
		
		if (this.pressedButton != null) {
			if (effectOn)
				selectSound.play();
		}
	}
	
		
	public void render(SpriteBatch batch) {

		if (state == WinState.In) {
			elapsed += Gdx.graphics.getDeltaTime();
			if (elapsed <= duration) {
	
				// Eases col with start -640 and change 766 toward 126; when finished, the score
				// count-up begins and the win sound plays if the Music preference is on.
				panelPosition.col = (int) Easing.ease(elapsed, -640, 640 + 126, duration);
			}
			else {
				panelPosition.col = 126;
				elapsed = 0;
				this.state = WinState.IncreasePoint;
				if (prefs.getBoolean("Music", true))
					winSound.play();
			}
			
			layoutButtons();
		}
		else if (state == WinState.Out){
			elapsed += Gdx.graphics.getDeltaTime();
			
			if (elapsed <= duration) {
	
				panelPosition.col = (int) Easing.ease(elapsed, 126, 640, duration);
			}
			else {
				panelPosition.col = -514;
				
				// Runs a single time at the end of the slide, since pressedButton is cleared right
				// after; next saves CurrentLevel as level + 1 before calling initLevel.
				if (this.pressedButton == nextButton) {
					
					if (this.levelInfo.level != 120) {
						this.prefs.putInteger("CurrentLevel", levelInfo.level + 1);
						this.prefs.flush();
						this.levelController.initLevel();	
					}
					else {
						this.game.setState("StateMenu");
					}						
				}
				else if (this.pressedButton == retryButton) {
					this.levelController.initLevel();
				}
				else if (this.pressedButton == homeButton) {					
					this.game.setState("StateMenu");
				}				
				
				this.pressedButton = null;
			}
			
			layoutButtons();
		}
		
		// Panel drawn at col - 126 so a col of 126 puts it at x = 0, stretched to 640x580.
		batch.draw(winBackground,  panelPosition.col - 126, panelPosition.row, 640, 580);
		
		if (state == WinState.In) {
			
			batch.setColor(new Color(1, 1, 1, (float) (elapsed / duration)));
			batch.setColor(new Color(1, 1, 1, 1));
		}
		
		int showPoint = 0;
		if (state == WinState.IncreasePoint) {
			elapsed += Gdx.graphics.getDeltaTime();
			if (elapsed <= duration) {
				
				// Counts the shown score up linearly with time, e.g. a score of 3000 at elapsed
				// 0.25 of 0.5 s shows 1500; past duration it shows the full score and moves to
				// DrawStar.
				showPoint = (int) Math.round(elapsed * this.score / duration);
			}
			else {
				showPoint = (int) this.score;
				elapsed = 0;
				this.state = WinState.DrawStar;
			}
			
			
		}
		else if (state == WinState.In){
			showPoint = 0;
		}
		else {
			showPoint = score;
		}
			
		//level name
		this.levelFont.getData().setScale(1.5f);
		this.levelFont.draw(batch, String.valueOf(this.levelInfo.level), panelPosition.col + 275, panelPosition.row + 55);
		
		// best score
		this.scoreFont.getData().setScale(0.7f);
		this.scoreFont.draw(batch, String.valueOf(this.bestScore), panelPosition.col + 359, 
				this.winBackground.getRegionHeight()* 0.55f + panelPosition.row );
		
		// your score
		this.scoreFont.draw(batch, String.valueOf(showPoint), panelPosition.col + 359, 
				panelPosition.row + this.winBackground.getRegionHeight()* 0.62f );
		
		//high score
		if (this.newRecord && (state == WinState.DrawStar || state == WinState.Active)) {
			highScoreBadge.draw();
		}
		
		// Holds DrawStar for 1.2 s before Active; elapsed restarts at zero for the coin ticks.
		if (state == WinState.DrawStar) {
			elapsed += Gdx.graphics.getDeltaTime();
			
			if (elapsed >= 1.2f) {
				elapsed = 0;
				state = WinState.Active;
			}
		}
		
		if (state == WinState.Active) {
			elapsed += Gdx.graphics.getDeltaTime();
			
			int startX = (int) (panelPosition.col + 230 - 70*(stars / 2.0));
			
			// One tick per star at 0.3, 0.6 and 0.9 s into Active, limited by stars; starsShown
			// makes them fire in order and once, e.g. with 2 stars the ticks stop after 0.6 s with
			// earnedCoins at 2.
			if (this.starsShown == 0 && elapsed > 0.3f) {
				earnedCoins++;
				this.starsShown++;
				this.coins++;
				if (this.effectOn)
					coinSound.play();
			}
			
			if (stars >= 2 && this.starsShown == 1 && elapsed > 0.6f) {
				this.starsShown++;
				earnedCoins++;
				this.coins++;

				if (this.effectOn)
					coinSound.play();
			}
			
			if (stars >= 3 && this.starsShown == 2 && elapsed > 0.9f) {
				this.starsShown++;
				this.coins++;
				earnedCoins++;

				if (this.effectOn)
					coinSound.play();
			}
		}
		
		// Earned-coin count beside the score, placed 0.678 of the panel art's height below row.
		this.scoreFont.draw(batch, String.valueOf(earnedCoins),panelPosition.col + 350, 
				panelPosition.row + this.winBackground.getRegionHeight()* 0.678f);

		// Coin balance badge above and left of the panel, moving with it.
		batch.draw(this.moveBaseRegion, panelPosition.col - 120, panelPosition.row - 135, 130, 100);
		batch.draw(this.coinRegion, panelPosition.col - 90, panelPosition.row - 125, 58, 53);
		this.coinFont.draw(batch, new String("" + this.coins), panelPosition.col - 42, panelPosition.row - 85);

		// Stars are drawn from the computed count from the first frame, independent of the coin
		// ticks.
		if (this.stars == 1) {
			batch.draw(starActive1, panelPosition.col + 310 + 28, panelPosition.row + 143 + 28);
			
		}
		else if (this.stars == 2) {
			batch.draw(starActive1, panelPosition.col + 310 + 28, panelPosition.row + 143 + 28);
			batch.draw(starActive1, panelPosition.col + 185 + 28, panelPosition.row + 143 + 28);
		}
		else if (this.stars == 3) {
			batch.draw(starActive1, panelPosition.col + 310 + 28, panelPosition.row + 143 + 28);
			batch.draw(starActive1, panelPosition.col + 185 + 28, panelPosition.row + 143 + 28);
			batch.draw(starActive2, panelPosition.col + 225 + 44, panelPosition.row + 117 + 42);
		}
		
		
		nextButton.render();
		retryButton.render();
		homeButton.render();

		
		// The exit starts here, after the buttons are drawn; the Out check stops elapsed from
		// resetting on every frame.
		if (this.pressedButton != null && this.pressedButton.isVisible() && this.state != WinState.Out) {
			this.elapsed = 0;
			this.state = WinState.Out;
		}
		
		// Once Active, the share tip covers the whole 640x960 screen with the blur region, then
		// the info panel, coin icon and prompt text.
		if (this.shareTipShown && this.state == WinState.Active) {
			int offsetY = panelPosition.row - 62;
			
			batch.draw(this.blurRegion, 0, 0, 640, 960);
			batch.draw(this.infoBackground, 10, offsetY + 30, 624, 228);
			
			batch.draw(this.coinRegion, 64, offsetY + 74, 70, 73);
			
			
			introFont.getData().setScale(0.88f);
			introFont.draw(batch, "Earn 1 coin every time", 232, offsetY + 80);
			introFont.getData().setScale(1f);
			
			String message2 = "Tap to continue";
			GlyphLayout bounds = new GlyphLayout(scoreFont, message2);
			// Centres the prompt by subtracting its measured width from the 640-wide screen and
			// halving.
			scoreFont.draw(batch, message2, (640 - bounds.width) / 2.0f, 810);
		}
		
	}//end of render
	
	/**
	 * Fills a 640x960 area with the backdrop, which doesn't move with the panel.
	 */
	public void renderBackground( SpriteBatch batch ) {
		batch.draw(background, 0, 0, 640, 960);
	}
	
	
	
	
	
}
