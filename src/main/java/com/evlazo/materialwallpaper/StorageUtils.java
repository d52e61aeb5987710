package com.evlazo.materialwallpaper;

import android.os.Build;
import android.os.Environment;

public final class StorageUtils {
    /**
     * External storage is used when it is mounted, except on Huawei devices.
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !isHuawei();
    }

    public static final boolean isHuawei() {
        // Comparison ignores case, and a null manufacturer gives false.
        return "Huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
