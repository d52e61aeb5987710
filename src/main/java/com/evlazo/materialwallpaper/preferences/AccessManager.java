/*
 * Keeps the floating button settings in one private preferences file. The on flag sits under its
 * own key, and each package name is itself the key of that app's flag. getApplications queries the
 * launcher activities and pairs each package with its stored flag, which is false if it was never
 * set.
 */
package com.evlazo.materialwallpaper.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.evlazo.materialwallpaper.model.AppItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Floating button settings, kept in the "ACCESO" preferences: whether it is on, and per package
 * whether it shows over that app.
 */
public final class AccessManager {

    private static final String KEY_ACTIVE = "activo";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ACCESO", Context.MODE_PRIVATE);
    }

    public static boolean isActive(Context context) {
        // Off until the switch first stores a value.
        return prefs(context).getBoolean(KEY_ACTIVE, false);
    }

    public static void setActive(Context context, boolean active) {
        prefs(context).edit().putBoolean(KEY_ACTIVE, active).apply();
    }

    public static void setEnabled(Context context, String packageName, boolean enabled) {
        prefs(context).edit().putBoolean(packageName, enabled).apply();
    }

    public static List<AppItem> getApplications(Context context) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppItem> apps = new ArrayList<>();
        // A package with several launcher activities appears once for each activity, each time
        // with the same flag.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            apps.add(new AppItem(packageName, prefs(context).getBoolean(packageName, false)));
        }
        return apps;
    }
}
