/*
 * Base for every screen: it supplies empty Screen and InputProcessor methods, so a subclass
 * overrides only the hooks it uses. The frame template lives in render(float), and Game calls it
 * with libGDX's delta time in seconds. Because update runs before any drawing, state changes show
 * up in the same frame.
 */
package com.game.zmone.farmania.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.game.zmone.farmania.Game;

/**
 * A screen of the game. Each frame runs update, then draws the background, renderBackground,
 * render and drawFrontOverlay in one batch.
 */
public abstract class BaseScreen implements Screen, InputProcessor {
	protected Game game;
	protected TextureRegion background;
	protected boolean paused;

	public BaseScreen(Game game) {
		this.game = game;
	}

	/** A region over the whole of a loaded texture. */
	public static TextureRegion loadRegion(AssetManager assets, String path) {
		// AssetManager.get throws if the path has not finished loading, so this works only after
		// the screen's assets are in.
		return new TextureRegion(assets.get(path, Texture.class));
	}

	@Override
	public void render(float delta) {
		update(delta);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		SpriteBatch batch = game.getBatch();
		batch.begin();
		if (background != null) {
			// Stretched over the full 640x960 world, whatever size the texture has; screens
			// without a background leave the field null.
			batch.draw(background, 0, 0, 640, 960);
		}
		renderBackground();
		render();
		drawFrontOverlay();
		// The hooks run inside an open batch and must not call begin or end themselves.
		batch.end();
	}

	public void update(double delta) {}
	public void loadAssets() {}
	public void render() {}
	public void renderBackground() {}
	public void drawFrontOverlay() {}

	@Override public void show() {}
	@Override public void resize(int width, int height) {}
	@Override public void pause() {}
	@Override public void resume() {}
	@Override public void hide() {}
	@Override public void dispose() {}

	/**
	 * Returning false marks an event as not handled, which is the default for every screen that
	 * does not override these.
	 */
	@Override public boolean keyDown(int keycode) { return false; }
	@Override public boolean keyUp(int keycode) { return false; }
	@Override public boolean keyTyped(char character) { return false; }
	@Override public boolean touchDown(int x, int y, int pointer, int button) { return false; }
	@Override public boolean touchUp(int x, int y, int pointer, int button) { return false; }
	@Override public boolean touchDragged(int x, int y, int pointer) { return false; }
	@Override public boolean mouseMoved(int x, int y) { return false; }
	@Override public boolean scrolled(float amountX, float amountY) { return false; }
}
