/*
 * Pause overlay for a level: the constructor loads the panel art and builds five buttons placed
 * relative to panelPosition, then render slides the panel in, onTouch records a choice, and render
 * slides the panel out before acting on it. onTouch only stores continue, retry or home in
 * selectedButton; render notices it after drawing, switches to the Out phase and, when the slide
 * ends, restarts the level, returns to the menu or resumes. The sound and music toggles write to
 * the level controller's Preferences at once and never start the exit.
 */
package com.game.zmone.farmania.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.game.zmone.farmania.Cell;
import com.game.zmone.farmania.Easing;
import com.game.zmone.farmania.FloatingLabel;
import com.game.zmone.farmania.Game;
import com.game.zmone.farmania.gameplay.GameScreen;

public class PauseScreen {
	
	private Game game;
	private GameScreen levelController;
	private int level;
	
	// resource -------------
	private TextureAtlas atlas;
	private TextureRegion background;
	private TextureRegion pauseBackground;
	/**
	 * Anchor of the panel; only col changes during the slides, and every button offset and the
	 * panel's x position are derived from it.
	 */
	private Cell panelPosition;
	private Sound selectSound;
	
	// buttons -----
	private FloatingLabel continueButton;
	private FloatingLabel retryButton;
	private FloatingLabel homeButton;
	
	private TextureRegion soundOnRegion;
	private TextureRegion soundMuteRegion;
	private FloatingLabel soundButton;
	
	private TextureRegion musicOnRegion;
	private TextureRegion musicMuteRegion;
	private FloatingLabel musicButton;
	
	private Preferences prefs;
	/**
	 * Cached "Effect" preference; it decides whether the select sound plays and which sound icon
	 * is shown.
	 */
	private boolean effectOn;
	/**
	 * Non-null only for continue, retry or home, from the touch until the end of the slide-out;
	 * the toggles clear it within the same call.
	 */
	private FloatingLabel selectedButton;
	
	private ScreenPhase state;
	
	// appearing and disappearing ------------
	private double elapsed = 0;
	/**
	 * Seconds for each slide, in or out; elapsed counts up to it and is reset to zero when a phase
	 * ends.
	 */
	private double duration = 0.5;

	
	/**
	 * Reads both saved toggle states so the icons match them before the first frame; a missing key
	 * counts as on.
	 */
	public PauseScreen( Game game, GameScreen levelController, int level ) {;
		this.level = level;
		
		this.game = game;
		this.levelController = levelController;
		
		AssetManager manager = this.game.getAssetManager();
		atlas = manager.get("mainui.pack", TextureAtlas.class);
		background = GameScreen.loadRegion(manager, "images/bg.jpg");
		background.setRegion(0, 0, 512, 768);
		background.flip(false, true);		
		
		pauseBackground = GameScreen.loadRegion(manager, "images/pausebg.png");
		pauseBackground.setRegion(0, 0, 512, 387);
		pauseBackground.flip(false, true);
		
		// Resting position; render recomputes col from the easing on every In frame, so 126 is
		// only the final value.
		panelPosition = new Cell(126, 157);
		selectSound = manager.get("sounds/select.ogg", Sound.class);
		
		
		TextureAtlas.AtlasRegion region = atlas.findRegion("btn_continue");			
		continueButton = new FloatingLabel(this.game, panelPosition.col + 110, panelPosition.row + 245, 0);
		continueButton.setRegion(region, 160, 39);
		
		region = atlas.findRegion("btn_retry");			
		retryButton = new FloatingLabel(this.game, panelPosition.col + 110, panelPosition.row + 308, 0);
		retryButton.setRegion(region, 160, 39);
		
		region = atlas.findRegion("btn_home2");			
		homeButton = new FloatingLabel(this.game, panelPosition.col + 110, panelPosition.row + 368, 0);
		homeButton.setRegion(region, 160, 39);
		
		TextureAtlas btnUiAtlas = manager.get("btnui.pack", TextureAtlas.class);
		soundOnRegion = btnUiAtlas.findRegion("btn_sound");
		soundMuteRegion = btnUiAtlas.findRegion("btn_sound_mute");
		soundButton = new FloatingLabel(this.game, panelPosition.col -25, panelPosition.row + 500, 0);
		
		musicOnRegion = btnUiAtlas.findRegion("btn_music");
		musicMuteRegion = btnUiAtlas.findRegion("btn_music_mute");
		musicButton = new FloatingLabel(this.game, panelPosition.col + 331, panelPosition.row + 500, 0);
		
		selectedButton = null;
		// Uses the level controller's settings object rather than opening its own Preferences.
		prefs = levelController.settings;
		effectOn = prefs.getBoolean("Effect", true);
		
		if (!effectOn)
			soundButton.setRegion(soundMuteRegion, 80, 80);
		else
			soundButton.setRegion(soundOnRegion, 80, 80);
		
		
		boolean musicOn = prefs.getBoolean("Music", true);
		if (!musicOn) {			
			musicButton.setRegion(musicMuteRegion, 80, 80);
		}
		else {
			musicButton.setRegion(musicOnRegion, 80, 80);
		}
		
		state = ScreenPhase.In;
		
		
	}//end of constructor
	
	/**
	 * Recomputes every button position from panelPosition on each animated frame; the offsets must
	 * equal the constructor's so the buttons don't jump when a slide starts.
	 */
	private void layoutButtons() {
		continueButton.setPosition(panelPosition.col + 110, panelPosition.row + 245);
		retryButton.setPosition(panelPosition.col + 110, panelPosition.row + 308);
		homeButton.setPosition(panelPosition.col + 110, panelPosition.row + 368);
		soundButton.setPosition(panelPosition.col -25, panelPosition.row + 500);
		musicButton.setPosition(panelPosition.col + 331, panelPosition.row + 500);
	}

	public void onTouch(int x, int y) {
		
		// Once retry, home or continue is chosen, later touches are dropped.
		if (this.selectedButton != null)
			return;
		if (this.retryButton.isHit(x, y)) {
			this.selectedButton = this.retryButton;
			
			// Counts a retry from the pause menu as a failed attempt, stored under "Fail" plus the
			// level number, e.g. "Fail7"; WinScreen sets it back to zero on a win.
			int countFail = this.prefs.getInteger("Fail" + level, 0);
			countFail++;		
			this.prefs.putInteger("Fail" + level, countFail);
			this.prefs.flush();
		}
		else if (this.homeButton.isHit(x, y)) {
			this.selectedButton = this.homeButton;
		}
		else if (this.continueButton.isHit(x, y)) {
			this.selectedButton = this.continueButton;			
		}
		else if (this.soundButton.isHit(x, y)){
			
			// The flag is flipped before the click below is played, so switching effects off is
			// silent and switching them on plays the click.
			this.effectOn = !this.effectOn;
			this.prefs.putBoolean("Effect", this.effectOn);
			this.prefs.flush();
			
			if (!this.effectOn)
				this.soundButton.setRegion(this.soundMuteRegion, 89, 89);
			else
				this.soundButton.setRegion(this.soundOnRegion, 89, 89);	
			
			this.selectedButton = this.soundButton;
		}
		else if (this.musicButton.isHit(x, y)){
			
			// Music state is read from prefs on each tap rather than cached, then inverted and
			// flushed.
			boolean musicOn = this.prefs.getBoolean("Music", true);
			if (!musicOn) {
				this.prefs.putBoolean("Music", true);
				this.prefs.flush();				
				this.musicButton.setRegion(this.musicOnRegion, 89, 89);
			}
			else {
				this.prefs.putBoolean("Music", false);
				this.prefs.flush();	
				this.musicButton.setRegion(this.musicMuteRegion, 89, 89);
			}
			this.selectedButton = this.musicButton;
		}
	
		
		if (this.selectedButton != null) {
			if (this.effectOn)
				this.selectSound.play();
			
			// Toggles act at once and must not trigger the slide-out, so their selection is
			// dropped after the sound.
			if (this.selectedButton == this.soundButton || this.selectedButton == this.musicButton) {
				this.selectedButton = null;
			}
		}
		
	}
	
		
	public void render(SpriteBatch batch) {
		
		if (this.state == ScreenPhase.In) {
			elapsed += Gdx.graphics.getDeltaTime();
			
			if (elapsed <= duration) {
	
				// Eases col with start -640 and change 766 (640 + 126) over duration; past
				// duration col is pinned to 126 and the screen becomes Active.
				this.panelPosition.col = (int) Easing.ease(elapsed, -640, 640 + 126, duration);
			}
			else {
				this.panelPosition.col = 126;
				elapsed = 0;
				this.state = ScreenPhase.Active;
			}
			
			layoutButtons();
		}
		else if (this.state == ScreenPhase.Out){
			elapsed += Gdx.graphics.getDeltaTime();
			
			if (elapsed <= duration) {
	
				// Eases col away from 126; once duration has passed, the panel is parked at -514
				// and the chosen action runs a single time, because selectedButton is cleared
				// right after.
				this.panelPosition.col = (int) Easing.ease(elapsed, 126, 640, duration);
			}
			else {
				this.panelPosition.col = -514;
				
				if (this.selectedButton == this.retryButton) {
					this.levelController.initLevel();
				}				
				else if (this.selectedButton == this.homeButton) {
					this.game.setState("StateMenu");
				}
				else if (this.selectedButton == this.continueButton) {
					this.levelController.resumeGame();
				}
				
				this.selectedButton = null;
			}
			
			layoutButtons();
		}
		
		// Drawn at col - 126, so the resting col of 126 puts the panel at x = 0; the height 640 *
		// 660 / 768 is integer math and equals 550.
		batch.draw(pauseBackground,  panelPosition.col - 126, panelPosition.row + 100, 640, 640 * 660/768);	
		
		this.retryButton.render();
		this.homeButton.render();
		this.continueButton.render();
		
		this.soundButton.render();
		this.musicButton.render();
		
		// The exit starts here rather than in onTouch; the Out check keeps elapsed from being
		// reset on every frame of the slide-out.
		if (this.selectedButton != null && this.selectedButton.isVisible() && this.state != ScreenPhase.Out) {
			this.elapsed = 0;
			this.state = ScreenPhase.Out;
		}
	}

	
	/**
	 * Fills a 640x960 area with the backdrop, which doesn't move with the panel.
	 */
	public void renderBackground( SpriteBatch batch ) {
		batch.draw(background, 0, 0, 640, 960);
	}
	
	
	
	
	
}
