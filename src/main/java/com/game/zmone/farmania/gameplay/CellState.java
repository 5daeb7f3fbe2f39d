package com.game.zmone.farmania.gameplay;

/**
 * An enum indicates current cell state
 * 
 *
 */

public enum CellState {
	/**
	 * States a single cell can be in during play.
	 */
	None, Select, Fall, Match, Disappear, Explostion, Thunder, LowerTime, Special, Complete, Break, Coin, Screaming, LetGo, Die, WitchEffect, Yeah  
}
