/*
 * Lists the phases of a game session as plain constants with no fields or methods, so their order
 * and meaning come only from the code using them.
 */
package com.game.zmone.farmania.gameplay;

/**
 * An enum indicates current game state
 * 
 *
 */

public enum GameState {
	Loading, Prepare, InitialGame, Wait, SelectedCell, DisappearingGems, DisappearingGems1, DisappearingGems2, DisappearingEffect, FallingCell, TimeFinished,
	FinishGame, PauseGame, RefreshBoard, RefreshBoardOut, GameOver, DisappearingFall, AutoMove, AutoMovePoint, AutoMovePoint1, AutoMovePoint2, Intro, Pending, SplashTime, MissionComplete,  BeforeGameOver, BeforeFinish
}
