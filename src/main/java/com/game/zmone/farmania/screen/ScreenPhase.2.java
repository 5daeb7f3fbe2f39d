package com.game.zmone.farmania.screen;

/**
 * PauseScreen uses In, Active and Out; it never sets Shop.
 */
public enum ScreenPhase {
	In, Out, Active, Shop
}
