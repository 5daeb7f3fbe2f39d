package com.game.zmone.farmania.animation;

import com.game.zmone.farmania.Cell;

/**
 * Pairs a cell with the special that fires there; both fields are public and mutable.
 */
public class CellSlot {
	public int special;
	public Cell cell;
	/**
	 * 
	 * @param cell
	 * @param special 2, 3 or 4, as in Cell2.special
	 */
	public CellSlot(Cell cell, int special) {
		super();
		this.special = special;
		this.cell = cell;
	}		
	
}
