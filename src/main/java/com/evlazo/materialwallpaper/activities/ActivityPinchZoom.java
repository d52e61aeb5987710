package com.evlazo.materialwallpaper.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.evlazo.materialwallpaper.utilities.ZoomableImageView;
import com.mundoapp.emoticonos.R;

import java.io.File;

import lib.image.loader.ImageLoader;

/**
 * Shows the cached image of the url in ZOOM_IMAGE_URL for pinch zoom and panning.
 */
public class ActivityPinchZoom extends Activity {

    /**
     * The extra key callers must use for the image url.
     */
    private static final String ZOOM_IMAGE_URL = "ZOOM_IMAGE_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinch_zoom);
        String url = getIntent().getStringExtra(ZOOM_IMAGE_URL);
        // The cache is only asked when a url came with the intent.
        File file = url != null ? ImageLoader.getInstance(this).getCachedFile(url) : null;
        // ZoomableImageView needs a bitmap; no url or an image that is not cached leaves the screen
        // empty.
        Bitmap bitmap = file != null ? BitmapFactory.decodeFile(file.getPath()) : null;
        // A cached file that fails to decode also leaves the screen empty.
        if (bitmap != null) {
            ((ZoomableImageView) findViewById(R.id.zoom_image)).setImageBitmap(bitmap);
        }
    }
}
