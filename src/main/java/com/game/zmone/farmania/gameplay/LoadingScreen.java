/*
 * Splash screen that shows a loading image while the game's atlases, music, sounds, backgrounds
 * and fonts load into the shared AssetManager. The constructor loads its own small atlas
 * synchronously, so the splash image exists before anything else is queued. loadAssets only queues
 * the remaining files, and update pumps AssetManager.update once per frame. A two-phase
 * LoadingState machine keeps the splash up for at least the two-second duration before switching
 * the game to the menu state. resume drops back to the Loading phase so the queue is polled again.
 */
package com.game.zmone.farmania.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader.BitmapFontParameter;
import com.badlogic.gdx.assets.loaders.TextureAtlasLoader.TextureAtlasParameter;
import com.badlogic.gdx.assets.loaders.TextureLoader.TextureParameter;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.game.zmone.farmania.Game;

public class LoadingScreen extends BaseScreen {
    private TextureRegion loadingRegion;
    /**
     * Seconds spent on this screen; during the Loading phase it is capped at duration.
     */
    private double elapsed;
    /**
     * Minimum time in seconds the splash stays up, counting both phases.
     */
    private double duration;
    private LoadingState state;


    public LoadingScreen(Game game) {
        super(game);
        AssetManager assets = this.game.getAssetManager();
        TextureAtlasParameter atlasParameter = new TextureAtlasParameter();
        // Regions are flipped vertically, the same setting used for every atlas queued in
        // loadAssets.
        atlasParameter.flip = true;
        assets.load("load.pack", TextureAtlas.class, atlasParameter);
        // Blocks until the queue, including load.pack, is loaded, so the get on the next line
        // finds the atlas.
        assets.finishLoading();
        TextureAtlas atlas = assets.get("load.pack", TextureAtlas.class);
        loadingRegion = atlas.findRegion("loading");
        // The splash image becomes the inherited background.
        background = loadingRegion;

        elapsed = 0.0;
        duration = 2.0;
        state = LoadingState.Loading;
    }

    /**
     * Input is ignored while loading; returning false reports each event as unhandled.
     */
    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        return false;
    }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(this);
    }

    @Override
    public void update(double deltaSec) {

        // Loading phase: advance the clock and wait for AssetManager.update to report that every
        // queued asset is loaded.
        if (state == LoadingState.Loading) {
            elapsed += deltaSec;
            // Capping elapsed means slow loading does not add a second wait. If assets take 3 s,
            // elapsed stops at 2.0, and the first Active frame pushes it past duration.
            if (elapsed >= duration) {
                elapsed = duration;
            }
            if (game.getAssetManager().update()) {
                // show is called again so this screen stays the input processor once loading
                // finishes.
                show();
                state = LoadingState.Active;
            }
        } else if (state == LoadingState.Active) {
            // Active phase waits out the rest of the minimum time. If assets finish at 0.5 s, the
            // menu is requested when elapsed reaches 2.0 s.
            elapsed += deltaSec;
            if (elapsed >= duration) {
                game.setState("StateMenu");
            }
        }

    }

    @Override
    public void loadAssets() {
        AssetManager assets = game.getAssetManager();
        TextureAtlasParameter atlasParameter = new TextureAtlasParameter();
        atlasParameter.flip = true;
        assets.load("icui.pack", TextureAtlas.class, atlasParameter);
        assets.load("mainui.pack", TextureAtlas.class, atlasParameter);
        assets.load("effectui.pack", TextureAtlas.class, atlasParameter);

        assets.load("btnui.pack", TextureAtlas.class, atlasParameter);


        assets.load("sounds/background.mp3", Music.class);
        assets.load("sounds/background2.mp3", Music.class);
        assets.load("sounds/menu_background.mp3", Music.class);
        assets.load("sounds/match.ogg", Sound.class);
        assets.load("sounds/dis.ogg", Sound.class);
        assets.load("sounds/win.ogg", Sound.class);
        assets.load("sounds/game_over.ogg", Sound.class);
        assets.load("sounds/select.ogg", Sound.class);
        assets.load("sounds/lowerTime.ogg", Sound.class);
        assets.load("sounds/click.ogg", Sound.class);
        assets.load("sounds/thunder.ogg", Sound.class);
        assets.load("sounds/explosion.ogg", Sound.class);
        assets.load("sounds/fall.ogg", Sound.class);
        assets.load("sounds/complete.ogg", Sound.class);
        assets.load("sounds/special.ogg", Sound.class);
        assets.load("sounds/coin.ogg", Sound.class);
        assets.load("sounds/screaming.ogg", Sound.class);
        assets.load("sounds/screaming_die.ogg", Sound.class);
        assets.load("sounds/let_go.ogg", Sound.class);
        assets.load("sounds/yeah.ogg", Sound.class);
        assets.load("sounds/break.ogg", Sound.class);


        // Images - Backgrounds
        TextureParameter param = new TextureParameter();
        // Linear filtering smooths the background images when they are scaled.
        param.minFilter = TextureFilter.Linear;
        param.magFilter = TextureFilter.Linear;
        assets.load("images/bg.jpg", Texture.class, param);
        assets.load("images/tipbg.png", Texture.class, param);
        assets.load("images/failbg.png", Texture.class, param);
        assets.load("images/pausebg.png", Texture.class, param);
        assets.load("images/winbg.png", Texture.class, param);
        assets.load("images/infobg.png", Texture.class, param);
        assets.load("images/menubg.jpg", Texture.class, param);
        assets.load("images/levelbg.jpg", Texture.class, param);
        assets.load("images/gamebg.jpg", Texture.class, param);

        // fonts
        BitmapFontParameter fontParam = new BitmapFontParameter();
        // Fonts are flipped like the atlases so glyphs draw the same way up as the regions.
        fontParam.flip = true;
        fontParam.minFilter = TextureFilter.Linear;
        fontParam.magFilter = TextureFilter.Linear;
        assets.load("fonts/score1.fnt", BitmapFont.class, fontParam);

        assets.load("fonts/score3.fnt", BitmapFont.class, fontParam);
        assets.load("fonts/score4.fnt", BitmapFont.class, fontParam);
        assets.load("fonts/score6.fnt", BitmapFont.class, fontParam);

        assets.load("fonts/score7.fnt", BitmapFont.class, fontParam);
        assets.load("fonts/score8.fnt", BitmapFont.class, fontParam);
        assets.load("fonts/Type.fnt", BitmapFont.class, fontParam);

        assets.load("fonts/mission.fnt", BitmapFont.class, fontParam);
        assets.load("fonts/intruction.fnt", BitmapFont.class, fontParam);
        assets.load("fonts/level.fnt", BitmapFont.class, fontParam);
        assets.load("fonts/combo.fnt", BitmapFont.class, fontParam);
        assets.load("fonts/move.fnt", BitmapFont.class, fontParam);


    }

    @Override
    public void render() {
        game.getBatch();
        Gdx.gl.glClearColor(1, 1, 1, 1);
    }

    @Override
    public void resume() {
        // Returning to Loading makes update poll the asset manager again before moving on; elapsed
        // is not reset.
        state = LoadingState.Loading;
    }

    @Override
    public void dispose() {
        loadingRegion = null;
        // Only the splash atlas is unloaded; everything queued in loadAssets stays in the shared
        // manager for the menu and later screens.
        game.getAssetManager().unload("load.pack");

    }
}
