package com.game.zmone.farmania;

/**
 * Generated resource holder with no attribute IDs.
 */
public final class R$attr {
        public R$attr() {}
}
