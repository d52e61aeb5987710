package com.evlazo.materialwallpaper.utilities;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Stores the current version code once the what's-new dialog is gone, so it shows once a version.
 */
public final class VersionUtils$2 implements DialogInterface.OnDismissListener {
    final Context context;

    public VersionUtils$2(Context context) {
        this.context = context;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        context.getSharedPreferences("emoticonos", Context.MODE_PRIVATE).edit()
                .putInt("versionCode", VersionUtils.getVersionCode(context)).apply();
    }
}
