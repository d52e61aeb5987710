// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): an ad request that
// asks for nothing, since no ads are loaded.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        /** Adds a test device; no ads are requested here, so it is not kept. */
        public Builder a(String testDevice) {
            return this;
        }

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
