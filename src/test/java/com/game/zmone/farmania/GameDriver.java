package com.game.zmone.farmania;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.game.zmone.farmania.host.GpuStandIn;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs MainActivity under Robolectric and plays the GL thread's part: it hands libGDX the GPU
 * stand-in, starts the game and draws frames in real time. Touches and keys go through the game's
 * view as a user's do, in 640x960 game coordinates.
 */
public class GameDriver {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final AndroidGraphics graphics;
	private final GL10 gl10 = GpuStandIn.gl10();
	private final View view;

	/** Saves the settings given (name, value, ...) before the game starts. */
	public static void saved(Object... settings) {
		// Writes to the same "Settings" shared preferences that libGDX's Preferences uses on
		// Android, so the values are present when create reads them.
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit();
		for (int i = 0; i < settings.length; i += 2) {
			// Any value that is not a Boolean must be an Integer, or the cast throws.
			if (settings[i + 1] instanceof Boolean) {
				editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			} else {
				editor.putInt((String) settings[i], (Integer) settings[i + 1]);
			}
		}
		// commit writes synchronously, so the values are stored before the activity is built.
		editor.commit();
	}

	public GameDriver() {
		// Gives every media source a 100 ms duration, so the shadowed MediaPlayer can prepare and
		// play the game's music.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		graphics = (AndroidGraphics) Gdx.graphics;
		view = graphics.getView();
		graphics.setGL20(GpuStandIn.gl20());
		graphics.onSurfaceChanged(gl10, 640, 960);
	}

	public void frame() {
		try {
			// A short sleep keeps getDeltaTime above zero, so animations and timers advance in
			// real time.
			Thread.sleep(15);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		graphics.onDrawFrame(gl10);
		// Runs what was posted to the main looper, such as dialogs and runnables, after the frame.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void seconds(double seconds) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (System.nanoTime() < end) {
			frame();
		}
	}

	/** Draws frames until the condition holds; false if it does not within the time given. */
	public boolean until(BooleanSupplier condition, double seconds) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		// The condition is checked before each frame, so a condition that already holds returns
		// true without drawing.
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			frame();
		}
		return true;
	}

	/** The screen that takes the input now. */
	public Object screen() {
		// Every screen is also the input processor, so the processor shows which screen is
		// current; it is null before one is set.
		return Gdx.input.getInputProcessor();
	}

	public boolean reaches(Class<?> screen, double seconds) {
		return until(() -> screen.isInstance(screen()), seconds);
	}

	public void tap(int x, int y) {
		drag(new int[] { x, y });
	}

	/** Touches down on the first point, moves through the others and lifts on the last. */
	public void drag(int[]... points) {
		// Every event of one gesture shares one down time, as MotionEvent expects.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			touch(down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, points[i]);
		}
		// The lift repeats the last point, so a tap is a down and an up at one spot, taking two
		// frames.
		touch(down, MotionEvent.ACTION_UP, points[points.length - 1]);
	}

	private void touch(long down, int action, int[] point) {
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, point[0], point[1], 0));
		frame();
	}

	public void back() {
		// Both halves of the key press are sent, so a handler on either one sees it.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frame();
	}

	/** Pauses the activity, drawing frames meanwhile as libGDX waits for one. */
	public void pauseApp() {
		// controller.pause on this thread blocks until libGDX draws a frame, so a second thread
		// keeps drawing until the pause returns.
		Thread gl = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				graphics.onDrawFrame(gl10);
			}
		});
		gl.start();
		controller.pause();
		gl.interrupt();
		try {
			gl.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public Game game() {
		return (Game) activity.getApplicationListener();
	}

	public Preferences settings() {
		return Gdx.app.getPreferences("Settings");
	}

	/** A field of the object given, by name. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			return (T) declared(owner, name).get(owner);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object owner, String name, Object value) {
		try {
			declared(owner, name).set(owner, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field declared(Object owner, String name) {
		// Walks up the class chain, so fields declared in BaseScreen are found on any screen; the
		// nearest declaration wins.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// IllegalArgumentException is a RuntimeException, which lets callers probe for an optional
		// field with a single catch.
		throw new IllegalArgumentException(name);
	}
}
