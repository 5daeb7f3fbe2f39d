/*
 * Main menu: draws the title and the play, more, rate, music and effect buttons, and turns touches
 * into settings changes or screen switches. loadAssets must run first, because it sets the
 * background and the main atlas that layoutButtons and show depend on. update waits on
 * AssetManager.update and then calls show, which fetches sounds, regions and the Settings
 * preferences and starts or stops music according to the stored flag. A MenuState machine then
 * runs three eased slide-ins while the blink, pulse and cycle timers run. touchDown only records
 * which action button was hit; render performs that action on the next frame and clears it.
 */
package com.game.zmone.farmania.gameplay;

import android.app.Activity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.game.zmone.aiseo.AdsHelper;
import com.game.zmone.farmania.Easing;
import com.game.zmone.farmania.FloatingLabel;
import com.game.zmone.farmania.Game;

public class MenuScreen extends BaseScreen {

    private boolean pulseOn;
    private boolean blinkOn;


    private TextureRegion infoRegion;
    private TextureRegion blurRegion;
    private TextureRegion backgroundRegion;


    private TextureRegion musicOnRegion;
    private TextureRegion musicOffRegion;
    private TextureRegion effectOnRegion;
    private TextureRegion effectOffRegion;

    private TextureRegion titleRegion;
    private TextureRegion coinRegion;

    private boolean showInfo = false;
    private boolean effectOn;

    /**
     * Starts in Loading, so nothing is drawn and no timers run until the asset queue is finished.
     */
    private MenuState state = MenuState.Loading;

    /**
     * Field initializers run after super(game), so the inherited game field is already set here.
     * These starting y values are replaced by layoutButtons.
     */
    private FloatingLabel playButton = new FloatingLabel(game, 55, 500, 0);
    private FloatingLabel moreButton = new FloatingLabel(game, 56, 903, 0);
    private FloatingLabel rateButton = new FloatingLabel(game, 227, 893, 0);
    /**
     * Set by touchDown for play, rate or more; render acts on it once and resets it to null. While
     * it is non-null, further touches are ignored.
     */
    private FloatingLabel pressedButton = null;
    private FloatingLabel musicButton = new FloatingLabel(game, 397, 893, 0);
    private FloatingLabel effectButton = new FloatingLabel(game, 503, 893, 0);


    /**
     * Slide-in x positions. show resets them off screen, and update eases them to 338, 42 and 214.
     */
    private int slideOneX;
    private int slideTwoX;
    private int slideThreeX;


    private Vector3 touchPoint = new Vector3();


    /**
     * The timers toggle their flags in pairs. pulseOn is off for blinkDelay (3 s) and then on for
     * blinkDuration (1.3 s). blinkOn is off for pulseDelay (2 s) and then on for pulseDuration
     * (0.7 s).
     */
    private double stateElapsed = 0;
    private double transitionDuration = 0.5;
    private double blinkDuration = 1.3f;
    private double blinkDelay = 3f;
    private double blinkTimer;
    private double pulseDuration = 0.7f;
    private double pulseDelay = 2f;
    private double pulseTimer;
    private double cycleLength = 2.5f;
    private double cycleTimer;

    private TextureAtlas mainAtlas;
    private BitmapFont introFont;
    private BitmapFont scoreFont;


    private Sound clickSound;
    private Music menuMusic;
    private Preferences settings;


    public MenuScreen(Game game) {
        super(game);
    }


    @Override
    public boolean keyDown(int keycode) {
        // On Android, where Gdx.app is an Activity, the back key opens the ads exit dialog. On
        // other platforms it quits at once.
        if (keycode == Input.Keys.BACK) {
            if (Gdx.app instanceof Activity) {
                AdsHelper.showExitDialog((Activity) Gdx.app, new ExitListener(this));
            } else {
                Gdx.app.exit();
            }
        }
        return false;
    }


    private void layoutButtons() {

        playButton.setPosition(55, (int) (backgroundRegion.getRegionHeight() * 0.73));
        moreButton.setPosition(56, (int) (backgroundRegion.getRegionHeight() * 1.08));
        rateButton.setPosition(227, (int) (backgroundRegion.getRegionHeight() * 1.07));
        musicButton.setPosition(397, (int) (backgroundRegion.getRegionHeight() * 1.07));
        effectButton.setPosition(503, (int) (backgroundRegion.getRegionHeight() * 1.07));
    }

    @Override
    public void show() {

        // Resets timers, any pending press and the slide positions, so every show replays the
        // slide-in from off screen.
        stateElapsed = 0;
        blinkTimer = 0.0;
        pulseTimer = 0.0;
        cycleTimer = 0.0;
        pulseOn = false;
        blinkOn = false;
        pressedButton = null;
        slideOneX = -251;
        slideTwoX = -253;
        slideThreeX = -398;
        AssetManager assets = game.getAssetManager();
        // AssetManager.get throws if an asset is not loaded yet, so these lookups must wait until
        // the loading queue has drained.
        clickSound = assets.get("sounds/click.ogg", Sound.class);
        menuMusic = assets.get("sounds/menu_background.mp3", Music.class);
        settings = Gdx.app.getPreferences("Settings");
        TextureAtlas game_ui = assets.get("btnui.pack", TextureAtlas.class);
        musicOnRegion = game_ui.findRegion("s2");
        effectOnRegion = game_ui.findRegion("v2");
        musicOffRegion = game_ui.findRegion("s");
        effectOffRegion = game_ui.findRegion("v");


        // mainAtlas is set in loadAssets; show relies on that call having happened first.
        titleRegion = mainAtlas.findRegion("title");

        playButton.setRegion(mainAtlas.findRegion("btn_campain"), 220, 216);


        moreButton.setRegion(game_ui.findRegion("more"), 119, 56);
        rateButton.setRegion(game_ui.findRegion("rate"), 119, 56);


        // A missing Music key counts as on. Playback is started or stopped to match, and play is
        // skipped if the track is already running so it does not restart.
        boolean music = settings.getBoolean("Music", true);
        if (!music) {
            musicButton.setRegion(musicOffRegion, 65, 48);
            if (menuMusic.isPlaying()) {
                menuMusic.stop();
            }
        } else {
            musicButton.setRegion(musicOnRegion, 65, 48);
            if (!menuMusic.isPlaying()) {
                menuMusic.setLooping(true);
                menuMusic.play();
            }
        }
        effectOn = settings.getBoolean("Effect", true);
        if (!effectOn) {
            effectButton.setRegion(effectOffRegion, 72, 48);
        } else {
            effectButton.setRegion(effectOnRegion, 72, 48);
        }


        // On the third launch, offer the one-time coin bonus popup
        int launchCount = settings.getInteger("LaunchCount", 0);
        // The popup appears only when LaunchCount equals exactly 3 and the rate bonus has not been
        // claimed yet.
        if (launchCount == 3) {
            boolean bonusShare = settings.getBoolean("Home_Bonus_Share", false);
            if (!bonusShare) {
                showInfo = true;
                infoRegion = loadRegion(assets, "images/infobg.png");
                // Crops the image to its top 640x187 area and flips it to match the flipped atlas
                // regions.
                infoRegion.setRegion(0, 0, 640, 187);
                infoRegion.flip(false, true);

                blurRegion = mainAtlas.findRegion("blur");
                coinRegion = mainAtlas.findRegion("coin");
                introFont = assets.get("fonts/intruction.fnt", BitmapFont.class);
                scoreFont = assets.get("fonts/score1.fnt", BitmapFont.class);

            }
        }



        // Registering here routes keyDown and touchDown to this menu once assets are ready.
        Gdx.input.setInputProcessor(this);

    }

    @Override
    public void update(double deltaSec) {

        if (state == MenuState.Loading) {
            // show runs only after the queue finishes, because its get calls need loaded assets.
            if (game.getAssetManager().update()) {
                show();
                stateElapsed = 0;
                state = MenuState.TransitionIn;
            }
        } else {
            if (state == MenuState.TransitionIn) {
                stateElapsed += deltaSec;
                // Each slide lasts transitionDuration (0.5 s). The start of -251 plus the change
                // of 589 reaches the 338 that is snapped in when the phase ends.
                if (stateElapsed < transitionDuration) {
                    slideOneX = (int) Easing.easeOut(stateElapsed, -251f, 589f, transitionDuration);
                } else {
                    // The first frame at or past 0.5 s fixes the final position and resets the
                    // clock for the next phase, so the three slides take about 1.5 s in total.
                    slideOneX = 338;
                    stateElapsed = 0;
                    state = MenuState.TransitionIn2;
                }
            } else if (state == MenuState.TransitionIn2) {
                stateElapsed += deltaSec;
                if (stateElapsed < transitionDuration) {
                    // Goes from -253 with a change of 295 to the final 42.
                    slideTwoX = (int) Easing.easeOut(stateElapsed, -253f, 295f, transitionDuration);
                } else {
                    slideTwoX = 42;
                    stateElapsed = 0;
                    state = MenuState.TransitionIn3;
                }
            } else if (state == MenuState.TransitionIn3) {
                stateElapsed += deltaSec;
                if (stateElapsed < transitionDuration) {
                    // Goes from -398 with a change of 612 to the final 214.
                    slideThreeX = (int) Easing.easeOut(stateElapsed, -398f, 612f, transitionDuration);
                } else {
                    slideThreeX = 214;
                    stateElapsed = 0;
                    state = MenuState.Active;
                }
            } else if (state == MenuState.Active) {
            } else if (state == MenuState.RateGame) {
            }

            // Timers run in every state once loading is done
            if (!pulseOn) {
                blinkTimer += deltaSec;
                // Resetting to 0 rather than subtracting the overshoot stretches each period by
                // that frame's leftover time.
                if (blinkTimer >= blinkDelay) {
                    pulseOn = true;
                    blinkTimer = 0;
                }
            } else {
                blinkTimer += deltaSec;
                if (blinkTimer >= blinkDuration) {
                    pulseOn = false;
                    blinkTimer = 0;
                }
            }
            if (!blinkOn) {
                pulseTimer += deltaSec;
                if (pulseTimer >= pulseDelay) {
                    blinkOn = true;
                    pulseTimer = 0;
                }
            } else {
                pulseTimer += deltaSec;
                if (pulseTimer >= pulseDuration) {
                    blinkOn = false;
                    pulseTimer = 0;
                }
            }

            // cycleTimer wraps every 2.5 s.
            cycleTimer += deltaSec;
            if (cycleTimer >= cycleLength) {
                cycleTimer = 0;
            }
        }
    }

    @Override
    public void loadAssets() {
        AssetManager assets = game.getAssetManager();
        // Crops the menu background to 512x831 and flips it. Its height feeds layoutButtons.
        backgroundRegion = loadRegion(assets, "images/menubg.jpg");
        backgroundRegion.setRegion(0, 0, 512, 831);
        backgroundRegion.flip(false, true);
        background = backgroundRegion;
        // get requires mainui.pack to be loaded already, so this call depends on LoadingScreen's
        // queue having finished.
        mainAtlas = assets.get("mainui.pack", TextureAtlas.class);
        layoutButtons();
    }

    @Override
    public void hide() {
        // Stops the menu track when the screen is left, so it does not play over the next screen.
        if (menuMusic.isPlaying()) {
            menuMusic.stop();
        }
    }

    @Override
    public void render() {
        SpriteBatch batch = game.getBatch();
        Gdx.gl.glClearColor(0, 0, 0, 1);

        // Nothing is drawn until loading completes and show has filled in the regions.
        if (state == MenuState.Loading) {

        } else {
            batch.draw(titleRegion, 0, 58, 640, 288);
            playButton.render();

            effectButton.render();
            musicButton.render();
            moreButton.render();
            rateButton.render();

            // The popup overlay is drawn after the buttons, so it covers them.
            if (showInfo) {

                batch.draw(blurRegion, 0, 0, 640, 960);
                batch.draw(infoRegion, 10, 420, 640, 198);
                batch.draw(coinRegion, 64, 474, 70, 73);

                // The font comes from the shared AssetManager, so its scale is restored to 1 after
                // drawing to avoid affecting other users.
                introFont.getData().setScale(0.9f);
                introFont.draw(batch, "Earn 10 coins now", 222, 480);
                introFont.getData().setScale(1f);

                // Measures the text so it can be centred in the 640-wide layout. For example, a
                // width of 300 gives x = 170.
                GlyphLayout bounds = new GlyphLayout(scoreFont, "Tap to continue");
                scoreFont.draw(batch, "Tap to continue", (640f - bounds.width) / 2, 710);
            }

            // The action runs one frame after the touch, and only if the pressed label reports
            // itself visible.
            if (pressedButton != null && pressedButton.isVisible()) {
                if (pressedButton == playButton) {
                    game.setState("StateLevel");
                } else if (pressedButton == moreButton) {
                    if (Gdx.app instanceof Activity) {
                        AdsHelper.showMoreApps((Activity) Gdx.app);
                    }
                } else if (pressedButton == rateButton) {
                    if (Gdx.app instanceof Activity) {
                        AdsHelper.showRate((Activity) Gdx.app);
                    }
                }
                // Clearing the press makes the action fire once and lets touchDown accept input
                // again.
                pressedButton = null;
            }


        }


    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        // Only the left button or primary touch is handled; the method always returns false.
        if (button == Input.Buttons.LEFT) {

            touchPoint.x = x;
            touchPoint.y = y;
            // Hit tests use the point after game.unproject, not the raw screen position.
            game.unproject(touchPoint);

            if (pressedButton == null) {
                if (showInfo) {
                    // Any touch closes the popup and is consumed, so no button is hit by the same
                    // touch.
                    showInfo = false;
                } else {
                    if (musicButton.isHit((int) touchPoint.x, (int) touchPoint.y)) {
                        // Toggles on actual playback, not on the stored flag, and saves the new
                        // state immediately with flush.
                        if (!menuMusic.isPlaying()) {
                            settings.putBoolean("Music", true);
                            settings.flush();
                            musicButton.setRegion(musicOnRegion, 65, 48);
                            menuMusic.setLooping(true);
                            menuMusic.play();
                        } else {
                            settings.putBoolean("Music", false);
                            settings.flush();
                            musicButton.setRegion(musicOffRegion, 65, 48);
                            menuMusic.stop();
                        }
                    } else if (effectButton.isHit((int) touchPoint.x, (int) touchPoint.y)) {
                        // Flips the effect flag, stores it under Effect and swaps the button image
                        // to match.
                        effectOn = !effectOn;
                        settings.putBoolean("Effect", effectOn);
                        settings.flush();
                        if (!effectOn) {
                            effectButton.setRegion(effectOffRegion, 72, 48);
                        } else {
                            effectButton.setRegion(effectOnRegion, 72, 48);
                        }

                    } else if (playButton.isHit((int) touchPoint.x, (int) touchPoint.y)) {
                        pressedButton = playButton;
                    } else if (rateButton.isHit((int) touchPoint.x, (int) touchPoint.y)) {
                        pressedButton = rateButton;
                        // Rating grants 10 coins only once; for example, Coin 0 becomes 10, and
                        // Home_Bonus_Share blocks further grants and the launch popup.
                        boolean bonusShare = settings.getBoolean("Home_Bonus_Share", false);
                        if (!bonusShare) {
                            int coin = settings.getInteger("Coin", 0);
                            settings.putInteger("Coin", coin + 10);
                            settings.putBoolean("Home_Bonus_Share", true);
                            settings.flush();
                        }
                    } else if (moreButton.isHit((int) touchPoint.x, (int) touchPoint.y)) {
                        pressedButton = moreButton;
                    }
                }
                // The click sounds only for play, rate and more, not for the toggles, and only
                // while effects are on.
                if (pressedButton != null && effectOn) {
                    clickSound.play();
                }
            }
        }

        return false;
    }

    @Override
    public void resume() {
        // Going back to Loading makes update call show again, which replays the slide-in. settings
        // is still null before the first show, and in that case music is left alone.
        state = MenuState.Loading;
        if (settings != null) {
            boolean music = settings.getBoolean("Music", true);
            if (music) {
                if (!menuMusic.isPlaying()) {
                    menuMusic.setLooping(true);
                    menuMusic.play();
                }
            }
        }
    }

    @Override
    public void dispose() {
        // Only references are cleared; the sound and music came from the AssetManager, which still
        // holds them.
        clickSound = null;
        menuMusic = null;
        musicOnRegion = null;
        musicOffRegion = null;
        effectOnRegion = null;
        effectOffRegion = null;

        settings = null;
        effectButton.setRegion(null);
        musicButton.setRegion(null);
        playButton.setRegion(null);
        moreButton.setRegion(null);
    }

    @Override
    public void pause() {
    }
}
