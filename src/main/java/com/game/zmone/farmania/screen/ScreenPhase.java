package com.game.zmone.farmania.screen;

/**
 * LevelIntroScreen moves In, then Active, then Out; Out is never left. PauseScreen uses In,
 * Active and Out; it never sets Shop.
 */
public enum ScreenPhase {
	In, Out, Active, Shop
}
