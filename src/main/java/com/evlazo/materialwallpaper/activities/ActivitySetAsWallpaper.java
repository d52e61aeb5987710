/*
 * Reads the image url from the intent, opens the loader's cached file for it and streams that file
 * to the wallpaper manager. Any exception along the way switches the toast to the error message.
 * The stream is closed before the toast shows and the activity finishes, and it sets no layout of
 * its own.
 */
package com.evlazo.materialwallpaper.activities;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Bundle;
import android.widget.Toast;

import com.mundoapp.emoticonos.R;

import java.io.FileInputStream;
import java.io.InputStream;

import lib.image.loader.ImageLoader;
import lib.image.loader.util.IoUtils;

/**
 * Sets the cached image of the url in WALLPAPER_IMAGE_URL as the wallpaper, says so and finishes.
 */
public class ActivitySetAsWallpaper extends Activity {

    private static final String WALLPAPER_IMAGE_URL = "WALLPAPER_IMAGE_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(WALLPAPER_IMAGE_URL);
        InputStream in = null;
        // Starts as the success message and is replaced only when a step throws.
        int message = R.string.wallpaper_set;
        try {
            in = new FileInputStream(ImageLoader.getInstance(this).getCachedFile(url));
            WallpaperManager.getInstance(this).setStream(in);
        } catch (Exception e) {
            message = R.string.wallpaper_error;
        } finally {
            IoUtils.closeQuietly(in);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }
}
