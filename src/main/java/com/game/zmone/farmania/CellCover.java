/*
 * Lists cover kinds for a cell; Cell2.setCover assigns only None and icon_ice.
 */
package com.game.zmone.farmania;

public enum CellCover {
	None, icon_ice, ground, brick, larva
}
