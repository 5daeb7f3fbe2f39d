package com.game.zmone.farmania.animation;

/**
 * An animation that is drawn with draw until isFinished returns true.
 */
public interface Animation {
	boolean isFinished();
	void draw();
}
