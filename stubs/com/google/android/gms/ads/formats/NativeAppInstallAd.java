// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): an app-install native
// ad, with the assets the app shows; no ads are loaded, so nothing makes one.
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd extends NativeAd {
    /** The ad's video controller; its caller only asks for it, so it has no type of its own here. */
    public abstract Object getVideoController();

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract NativeAd.Image getIcon();

    /** The store rating, or null when there is none. */
    public abstract Double getStarRating();
}
