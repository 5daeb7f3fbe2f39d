/*
 * Owns the shared camera, batch and asset manager and forwards the libGDX lifecycle calls to the
 * current screen. Screens ask for a switch through setState, which only records the name; render
 * acts on it before drawing. A switch requested mid-frame therefore never tears down a screen
 * while it is still running that frame. The launch count is saved in the Settings preferences
 * before the loading screen is created.
 */
package com.game.zmone.farmania;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;
import com.game.zmone.farmania.gameplay.BaseScreen;
import com.game.zmone.farmania.gameplay.GameScreen;
import com.game.zmone.farmania.gameplay.LevelSelectScreen;
import com.game.zmone.farmania.gameplay.LoadingScreen;
import com.game.zmone.farmania.gameplay.MenuScreen;

/**
 * The libGDX application: one camera over a 640x960 world with y growing downward, one batch, one
 * asset manager, and the current screen. setState("StateMenu", "StateLevel" or "StateGame")
 * switches screens at the start of the next frame.
 */
public class Game implements ApplicationListener {
	public static Platform platform;

	private OrthographicCamera camera;
	private SpriteBatch batch;
	private AssetManager assetManager;
	private BaseScreen screen;
	private String nextState;

	@Override
	public void create() {
		camera = new OrthographicCamera();
		camera.setToOrtho(true, 640, 960);
		batch = new SpriteBatch();
		// Set once only: the camera never moves, so the combined matrix stays valid for every
		// frame.
		batch.setProjectionMatrix(camera.combined);
		assetManager = new AssetManager();
		// Back reaches the screens' keyDown instead of closing the activity.
		Gdx.input.setCatchKey(Input.Keys.BACK, true);

		Preferences settings = Gdx.app.getPreferences("Settings");
		// Incremented and flushed on every create, so the first launch stores 1 and the menu can
		// read the total straight away.
		settings.putInteger("LaunchCount", settings.getInteger("LaunchCount", 0) + 1);
		settings.flush();

		screen = new LoadingScreen(this);
		// The loading screen is built directly, not through setState, because render needs a
		// screen from its first frame.
		screen.loadAssets();
	}

	public void setState(String state) {
		nextState = state;
	}

	@Override
	public void render() {
		if (nextState != null) {
			// The old screen is hidden and disposed before the next one is built, so it can
			// release its resources first.
			screen.hide();
			screen.dispose();
			if (nextState.equals("StateMenu")) {
				screen = new MenuScreen(this);
			} else if (nextState.equals("StateLevel")) {
				screen = new LevelSelectScreen(this);
			} else {
				screen = new GameScreen(this);
			}
			// Cleared before loadAssets, so a setState call made from inside loadAssets survives
			// until the next frame.
			nextState = null;
			screen.loadAssets();
		}
		screen.render(Gdx.graphics.getDeltaTime());
	}

	@Override
	public void resize(int width, int height) {
		screen.resize(width, height);
	}

	@Override
	public void pause() {
		screen.pause();
	}

	@Override
	public void resume() {
		screen.resume();
	}

	@Override
	public void dispose() {
		screen.dispose();
	}

	public SpriteBatch getBatch() {
		return batch;
	}

	public AssetManager getAssetManager() {
		return assetManager;
	}

	/** Screen pixels to game coordinates. */
	public void unproject(Vector3 point) {
		camera.unproject(point);
	}
}
