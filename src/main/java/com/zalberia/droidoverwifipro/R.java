package com.zalberia.droidoverwifipro;

public final class R {
	public static final class xml {
		public static final int preferences = 0x7f040000;
	}
	public static final class string {
		public static final int app_name = 0x7f060000;
		public static final int menu_settings = 0x7f060001;
		public static final int pref_general_title = 0x7f060002;
		public static final int pref_title_auto_password = 0x7f060003;
		public static final int pref_auto_password = 0x7f060004;
		public static final int setting_menu_name = 0x7f060005;
		public static final int pref_port_number_summary = 0x7f060006;
		public static final int pref_title_enable_notification = 0x7f060008;
		public static final int pref_enable_notification = 0x7f060007;
		public static final int pref_title_google_play_icon = 0x7f06000a;
		public static final int pref_enable_google_play_icon = 0x7f060009;
		public static final int pref_title_collapse_bookmarks = 0x7f06000b;
		public static final int pref_collapse_bookmarks = 0x7f06000c;
		public static final int pref_title_collapse_storage = 0x7f06000d;
		public static final int pref_collapse_storage = 0x7f06000e;
		public static final int pref_summary_dropbox_enable = 0x7f06000f;
		public static final int pref_title_dropbox_enable = 0x7f060010;
	}
	public static final class menu {
		public static final int activity_main = 0x7f080000;
	}
	public static final class layout {
		public static final int activity_main = 0x7f030000;
		public static final int listview_endpoint_row = 0x7f030001;
	}
	public static final class id {
		public static final int toggleButton1 = 0x7f090000;
		public static final int textViewDisplayIp = 0x7f090001;
		public static final int textView3 = 0x7f090002;
		public static final int buttonTryPro = 0x7f090003;
		public static final int textLabelPin = 0x7f090005;
		public static final int textView4 = 0x7f090004;
		public static final int button = 0x7f090006;
		public static final int name = 0x7f090007;
		public static final int address = 0x7f090008;
		public static final int menu_settings = 0x7f090009;
	}
	public static final class drawable {
		public static final int ic_launcher = 0x7f020000;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f050000;
		public static final int activity_vertical_margin = 0x7f050001;
	}
	public static final class attr {
	}
	public static final class array {
		public static final int port_number = 0x7f070000;
		public static final int port_number_values = 0x7f070001;
	}
}
