/*
 * Phases of the game-over panel, from slide-in through score count-up, waiting and slide-out.
 */
package com.game.zmone.farmania.screen;

// --------------------------------------------------------
// Class Definition
// --------------------------------------------------------

public enum PanelState {
	Transition, IncreasePoint, Active, In, Out
}
