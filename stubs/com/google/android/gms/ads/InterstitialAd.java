// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): a full-screen ad that
// is never loaded, so showing it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    /** The ad's state; {@code a.a()} says whether an ad is loaded. */
    public final State a = new State();

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    /** Shows the loaded ad: there is none. */
    public void a() {
    }

    public static final class State {
        /** Whether an ad is loaded: never, as no ads are served here. */
        public boolean a() {
            return false;
        }
    }
}
