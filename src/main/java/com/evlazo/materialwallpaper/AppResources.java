package com.evlazo.materialwallpaper;

import com.mundoapp.emoticonos.R;

/**
 * Attribute arrays of the app's custom views, indexed as the views read them.
 */
public final class AppResources {

    public static final class Styleable {
        public static final int[] AdsSlider = R.styleable.AdsSlider;
        public static final int[] CircularPagerIndicator = R.styleable.CircularPagerIndicator;
    }

    public static final class RecyclableImageViewStyleable {
        public static final int[] RecyclableImageView = R.styleable.RecyclableImageView;
    }
}
