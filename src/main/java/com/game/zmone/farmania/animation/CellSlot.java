package com.game.zmone.farmania.animation;

import com.game.zmone.farmania.Cell;

/**
 * Pairs a cell with its index; both fields are public and mutable.
 */
public class CellSlot {
	public int index;
	public Cell cell;
	/**
	 * 
	 * @param cell
	 * @param i cell's index
	 */
	public CellSlot(Cell cell, int i) {
		super();
		this.index = i;
		this.cell = cell;
	}		
	
}
