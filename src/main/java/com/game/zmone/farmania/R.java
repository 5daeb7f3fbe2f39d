package com.game.zmone.farmania;

public final class R {
	/**
	 * Generated resource holder with no attribute IDs.
	 */
	public static final class attr {
		public attr() {}
	}

	/**
	 * Generated resource IDs; each must match the compiled resource table, so don't edit by hand.
	 */
	public static final class drawable {
		/**
		 * IDs run sequentially in name order from 0x7F020000, so ic_launcher, entry 40, is
		 * 0x7F020028 = 2130837544.
		 */
		public static final int gpm_adb_bg = 2130837504;
		public static final int gpm_adblue_bg = 2130837505;
		public static final int gpm_adblue_download = 2130837506;
		public static final int gpm_arrow = 2130837507;
		public static final int gpm_bgview = 2130837508;
		public static final int gpm_cancel_button = 2130837509;
		public static final int gpm_cancel_normal = 2130837510;
		public static final int gpm_cancel_pressed = 2130837511;
		public static final int gpm_close = 2130837512;
		public static final int gpm_default_adf1 = 2130837513;
		public static final int gpm_default_adf2 = 2130837514;
		public static final int gpm_default_adf3 = 2130837515;
		public static final int gpm_default_ads1 = 2130837516;
		public static final int gpm_default_ads2 = 2130837517;
		public static final int gpm_default_ads3 = 2130837518;
		public static final int gpm_dialog_blue_bg = 2130837519;
		public static final int gpm_dialog_gray_bg = 2130837520;
		public static final int gpm_download1 = 2130837521;
		public static final int gpm_download2 = 2130837522;
		public static final int gpm_download_button = 2130837523;
		public static final int gpm_download_normal = 2130837524;
		public static final int gpm_download_pressed = 2130837525;
		public static final int gpm_featured_game = 2130837526;
		public static final int gpm_featured_game_bg = 2130837527;
		public static final int gpm_featured_view_bg = 2130837528;
		public static final int gpm_frame = 2130837529;
		public static final int gpm_game = 2130837530;
		public static final int gpm_gp = 2130837531;
		public static final int gpm_icon = 2130837532;
		public static final int gpm_item_fous = 2130837533;
		public static final int gpm_item_normal = 2130837534;
		public static final int gpm_listbg = 2130837535;
		public static final int gpm_morebg = 2130837536;
		public static final int gpm_no = 2130837537;
		public static final int gpm_playnow_blue = 2130837538;
		public static final int gpm_playnow_yellow = 2130837539;
		public static final int gpm_quit_no = 2130837540;
		public static final int gpm_quit_yes = 2130837541;
		public static final int gpm_x = 2130837542;
		public static final int gpm_yes = 2130837543;
		public static final int ic_launcher = 2130837544;

		public drawable() {}
	}

	public static final class integer {
		/**
		 * Generated ID 0x7F040000; it must match the compiled resources.
		 */
		public static final int google_play_services_version = 2130968576;

		public integer() {}
	}

	public static final class string {
		/**
		 * Generated ID 0x7F030000; it must match the compiled resources.
		 */
		public static final int app_name = 2130903040;

		public string() {}
	}
}
