package com.evlazo.materialwallpaper.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by the floating button: opens the app's main screen and finishes.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts this package's own launch intent; finishing keeps this activity off the back
        // stack.
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
