/*
 * Phases of WinScreen.render, moving In, IncreasePoint, DrawStar, Active, then Out.
 */
package com.game.zmone.farmania.screen;

public enum WinState {
	Transition, IncreasePoint, DrawStar, Active, In, Out;
}
