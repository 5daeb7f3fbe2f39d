/*
 * Lists level goal modes; LevelConfig reads one by its exact name.
 */
package com.game.zmone.farmania;

public enum GoalMode {
	Score,CellType,Fall, 
	Kill,Block,
	Brew
}
