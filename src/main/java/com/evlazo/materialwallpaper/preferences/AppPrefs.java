package com.evlazo.materialwallpaper.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences: the launch count and the rate prompt switch that
 * SettingsActivity shows.
 */
public final class AppPrefs {
    private static AppPrefs instance;

    private final Context context;
    public final SharedPreferences prefs;

    private AppPrefs(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppPrefs getInstance(Context context) {
        // A different context replaces the instance, so the one held is the last caller's.
        if (instance == null || instance.context != context) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    public int getLaunchCount() {
        // Zero until a count has been stored.
        return prefs.getInt("pref_launch_count", 0);
    }

    /**
     * Turns the rate prompt off, as the settings switch does.
     */
    public void resetRatePrompt() {
        // The prompt stays off until the key is set true again.
        prefs.edit().putBoolean("pref_app_rate", false).apply();
    }
}
