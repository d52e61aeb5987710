package com.evlazo.materialwallpaper.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionUtils {
    /**
     * The installed version code of this app, or 0 when the package manager cannot tell it.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
