/*
 * The phases of MenuScreen: asset wait, three staggered slide-ins, then the idle menu.
 */
package com.game.zmone.farmania.gameplay;

public enum MenuState {
    Loading, TransitionIn, TransitionIn2, TransitionIn3, Active, RateGame, Help
}
