/*
 * Callback passed to AdsHelper.showExitDialog by the menu's back-key handler; onExit ends the
 * libGDX application through Gdx.app.exit.
 */
package com.game.zmone.farmania.gameplay;

import com.badlogic.gdx.Gdx;
import com.game.zmone.aiseo.callback.ExitCallback;

class ExitListener implements ExitCallback {
    final MenuScreen menuScreen;

    ExitListener(MenuScreen menuScreen) {
        this.menuScreen = menuScreen;
    }

    @Override
    public void onExit() {
        Gdx.app.exit();
    }
}
