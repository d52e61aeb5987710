/*
 * Row holder for a native app-install ad. create inflates the ad layout, whose root must be a
 * NativeAppInstallAdView because bind casts itemView to that type. bind registers the asset views
 * with the ad view, fills them from the ad, hands the ad to the view and then reveals the card.
 * Ads of any other type leave the row as it was inflated.
 */
package com.evlazo.materialwallpaper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.mundoapp.emoticonos.R;

public final class NativeAdViewHolder extends RecyclerView.ViewHolder implements Recyclable {
    private NativeAdViewHolder(View root) {
        super(root);
    }

    public static NativeAdViewHolder create(ViewGroup parent) {
        Context ctx = parent.getContext();
        int layout = R.layout.ad_app_install;

        View root = LayoutInflater.from(ctx).inflate(layout, parent, false);
        return new NativeAdViewHolder(root);
    }

    public final void bind(NativeAd nativeAd) {
        if (nativeAd instanceof NativeAppInstallAd) {
            NativeAppInstallAd ad = (NativeAppInstallAd) nativeAd;
            NativeAppInstallAdView adView = (NativeAppInstallAdView) this.itemView;

            // Get the video controller for the ad.
            ad.getVideoController();

            // Set other ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
            // Together with the headline call above, these registrations tell the ad view which
            // child shows which asset; the getters used below return these same views.
            adView.setBodyView(adView.findViewById(R.id.appinstall_body));
            adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
            adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
            adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));

            ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());

            ((TextView) adView.getBodyView()).setText(ad.getBody());

            ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
            ((ImageView) adView.getIconView()).setImageDrawable(
                    ad.getIcon().getDrawable());

            // A missing rating hides the stars with INVISIBLE, which keeps their space so the
            // layout does not shift. VISIBLE is set explicitly in the other branch because a
            // reused holder may have hidden the stars earlier.
            if (ad.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView())
                        .setRating(ad.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            // This method tells the Google Mobile Ads SDK that you have finished populating your
            // native ad view with this native ad.
            adView.setNativeAd(ad);
            // The card is revealed only after every asset is filled and the ad is attached to the
            // view.
            itemView.findViewById(R.id.card_view).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void release() {
    }
}
