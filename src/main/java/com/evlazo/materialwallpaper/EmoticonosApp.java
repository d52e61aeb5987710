package com.evlazo.materialwallpaper;

import android.app.Application;

import com.evlazo.materialwallpaper.utilities.gif.GifDecoder;

import lib.image.loader.ImageLoader;

/**
 * The app: GIF emoticons decode through GifDecoder in the image loader.
 */
public final class EmoticonosApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity is created, so every image load in the process can decode GIFs.
        ImageLoader.getInstance(this).addDecoder(new GifDecoder());
    }
}
