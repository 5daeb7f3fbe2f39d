/*
 * An ArrayList of Cell entries whose lookups compare with Cell.isSameAs instead of equals, plus a
 * readable dump.
 */
package com.game.zmone.farmania;

import java.util.ArrayList;

public class MatchList extends ArrayList {
	private boolean enabled = true;

	/**
	 * Overloads ArrayList.indexOf: only calls whose argument has static type Cell reach this
	 * search. It returns -1 when no entry matches.
	 */
	public int indexOf(Cell c) {
		for (int i = 0; i < size(); i++) {
			if (((Cell) get(i)).isSameAs(c)) {
				return i;
			}
		}
		return -1;
	}

	public boolean contains(Cell c) {
		// Any element that is not a Cell throws ClassCastException here.
		for (Cell item : (Iterable<Cell>) this) {
			if (item.isSameAs(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends each entry as (col, row) with no separator; an empty list gives just "Matches: ".
	 */
	public String toString() {
		String ret = new String("Matches: ");
		for (int i = 0; i < this.size(); i++) {
			ret = ret
					+ new String("(" + ((Cell) get(i)).col + ", " + ((Cell) get(i)).row + ")");
		}
		return ret;
	}
}
