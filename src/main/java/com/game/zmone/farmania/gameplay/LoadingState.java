/*
 * The two phases of LoadingScreen: waiting for assets, then waiting out the minimum display time.
 */
package com.game.zmone.farmania.gameplay;

enum LoadingState {
    Loading,
    Active
}
