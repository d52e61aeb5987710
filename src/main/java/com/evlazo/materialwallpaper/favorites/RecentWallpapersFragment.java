package com.evlazo.materialwallpaper.favorites;

import android.net.Uri;

import com.evlazo.materialwallpaper.content.EmoticonosProvider;

/**
 * The favourites grid on the latest images.
 */
public final class RecentWallpapersFragment extends FavoriteGridFragment {
    /**
     * Only the source uri differs from the base grid.
     */
    @Override
    protected Uri getUri() {
        return EmoticonosProvider.latestUri;
    }
}
