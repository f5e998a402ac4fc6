/*
 * Preference screen built from R.xml.preferences. Its public key constants name the shared
 * preferences that Main reads for the port, notifications and Dropbox settings.
 */
package com.zalberia.droidoverwifipro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingActivity extends PreferenceActivity {
	
	/**
	 * The Dropbox token key is written and read by Main through saveDropBoxToken and
	 * getDropBoxToken.
	 */
	public static final String KEY_PREF_ENABLE_GOOGLE_PLAY_ICON  = "pref_key_enable_google_play_icon";
	public static final String KEY_PREF_COLLAPSE_BOOKMARKS = "pref_key_collapse_bookmarks";
	public static final String KEY_PREF_COLLAPSE_STORAGE = "pref_key_collapse_storage";
	public static final String KEY_PREF_ENABLE_NOTIFICATION = "pref_key_enable_notification";
	public static final String KEY_PREF_PORT_NUMBER = "pref_port_number";
	public static final String KEY_PREF_AUTO_PASSWORD = "pref_key_auto_password";
	public static final String KEY_PREF_DROPBOX_ENABLE = "pref_key_dropbox_enable";
	public static final String KEY_PREF_DROPBOX_TOKEN = "pref_key_dropbox_token";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Preferences loaded this way save their values to the default shared preferences, which
        // Main reads.
        addPreferencesFromResource(R.xml.preferences);
    }
}
