package com.game.zmone.farmania;

public final class R$integer {
        /**
         * Generated ID 0x7F040000; it must match the compiled resources.
         */
        public static final int google_play_services_version = 2130968576;

        public R$integer() {}
}
