package com.evlazo.materialwallpaper;

import android.os.Build;

public final class StorageUtils {
    public static final boolean isHuawei() {
        // Comparison ignores case, and a null manufacturer gives false.
        return "Huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
