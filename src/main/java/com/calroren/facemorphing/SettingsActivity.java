package com.calroren.facemorphing;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings that Prefs reads: minimum face size, open the last project, use the system camera.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole screen comes from the preferences XML; there is no layout of its own.
        addPreferencesFromResource(R.xml.preferences);
    }
}
