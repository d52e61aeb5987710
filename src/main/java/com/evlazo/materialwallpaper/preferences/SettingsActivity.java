/*
 * Fills a preference screen from R.xml.preferences; the framework saves each change to the default
 * shared preferences.
 */
package com.evlazo.materialwallpaper.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.mundoapp.emoticonos.R;

/**
 * The settings screen: the rate prompt switch.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
