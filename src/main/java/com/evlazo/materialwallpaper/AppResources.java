package com.evlazo.materialwallpaper;

import com.mundoapp.emoticonos.R;

/**
 * Attribute arrays of the app's custom views, indexed as the views read them.
 */
public final class AppResources {

    public static final class Styleable {
        /**
         * Same array as R.styleable.AdsSlider, so the indexes the slider reads are the generated
         * ones.
         */
        public static final int[] AdsSlider = R.styleable.AdsSlider;
        // The design library declares strokeColor and strokeWidth too, which puts them first in
        // R.styleable.CircularPagerIndicator; this array keeps the order the indicator reads.
        public static final int[] CircularPagerIndicator = {R.attr.circlePadding, R.attr.circleRadius,
                R.attr.fillColor, R.attr.fillColorSelected, R.attr.strokeColor, R.attr.strokeWidth};
    }

    public static final class RecyclableImageViewStyleable {
        public static final int[] RecyclableImageView = R.styleable.RecyclableImageView;
    }
}
