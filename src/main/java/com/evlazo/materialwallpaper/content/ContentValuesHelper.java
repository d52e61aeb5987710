/*
 * Puts a string into ContentValues only when it is non-null, and reports whether it did.
 */
package com.evlazo.materialwallpaper.content;

import android.content.ContentValues;

public final class ContentValuesHelper {

    public static boolean putIfNotNull(ContentValues values, String key, String value) {
        boolean notNull = false;
        if (value != null) {
            values.put(key, value);
            notNull = true;
        }
        return notNull;
    }
}
