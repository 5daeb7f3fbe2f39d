package com.game.zmone.farmania.gameplay;

/**
 * An enum indicates the current screen's state
 * 
 *
 */

public enum ScreenState {
	/**
	 * Phases of the level select screen, driven by update and read by render.
	 */
	Loading, Wait, Fall, StarFade, TransitionLevel
}
