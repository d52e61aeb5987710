package com.evlazo.materialwallpaper.stickers;

import android.net.Uri;

/**
 * Uris of the sticker files, which ship in the app's assets under stickers/.
 */
public final class StickerUris {

    static final String FOLDER = "stickers";

    public static Uri getUri(String fileName) {
        return Uri.parse("asset:///" + FOLDER + "/" + fileName);
    }
}
