/*
 * Builds the settings screen from an XML preference resource; PreferenceActivity saves each change
 * to the default shared preferences without further code here.
 */
package de.brivavel.android.wolmanager;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings of the tab screens, stored in the default preferences file that they read:
 * defaultscreen, time24 and defaultport.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
