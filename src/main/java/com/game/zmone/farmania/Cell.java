/*
 * A mutable column and row pair for a grid position, compared by value through isSameAs.
 */
package com.game.zmone.farmania;

/***************************************************************************************************
	CELL STRUCTURE
***************************************************************************************************/
public class Cell {
	public int col;
	public int row;
	
	/**
	 * The no-argument form starts both fields at -1.
	 */
	public Cell()										{ col = -1; row = -1; }
	public Cell(int col, int row)						{ this.col = col; this.row = row; }	
	public boolean isSameAs(Cell c)						{ return (col == c.col && row == c.row ? true : false ); }
}
