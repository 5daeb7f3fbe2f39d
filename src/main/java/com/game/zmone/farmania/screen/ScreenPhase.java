package com.game.zmone.farmania.screen;

/**
 * LevelIntroScreen moves In, then Active, then Out; Out is never left.
 */
public enum ScreenPhase {
	In, Out, Active
}
