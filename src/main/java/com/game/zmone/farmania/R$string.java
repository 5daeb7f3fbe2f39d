package com.game.zmone.farmania;

public final class R$string {
        /**
         * Generated ID 0x7F030000; it must match the compiled resources.
         */
        public static final int app_name = 2130903040;

        public R$string() {}
}
