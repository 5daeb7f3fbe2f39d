/*
 * Lists the bonus effects a cell can carry; every new Cell2 starts with None.
 */
package com.game.zmone.farmania;

public enum BonusEffect {
	None, Time, ThunderV, ThunderH, Thunder, Explosion
}
