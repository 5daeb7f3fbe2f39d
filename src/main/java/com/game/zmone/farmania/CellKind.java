/*
 * Lists cell kinds; Cell2.typeFromId maps numeric level ids onto them.
 */
package com.game.zmone.farmania;

public enum CellKind {
	sqEmpty, Type1, Type2, Type3, Type4, Type5, Type6, 
	monster3, fall2, fall1, monster1,monster2,icon_poulpe2,
	Hole,locker,locker2,box2
}
