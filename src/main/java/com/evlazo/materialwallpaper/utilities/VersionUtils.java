package com.evlazo.materialwallpaper.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

public final class VersionUtils {
    /**
     * The installed version code of this app, or 0 when the package manager cannot tell it.
     */
    public static int getVersionCode(Context context) {
        try {
            // Flags 0: only the basic package info is needed to read versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The what's-new dialog's button: it only closes the dialog.
     */
    public static final class DismissClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // which is ignored: every button just closes.
            dialog.dismiss();
        }
    }

    /**
     * Stores the current version code once the what's-new dialog is gone, so it shows once a version.
     */
    public static final class StoreVersionOnDismiss implements DialogInterface.OnDismissListener {
        final Context context;

        public StoreVersionOnDismiss(Context context) {
            this.context = context;
        }

        @Override
        public final void onDismiss(DialogInterface dialog) {
            // Whatever decides to show the dialog must read this same file and key. apply writes
            // in the background.
            context.getSharedPreferences("emoticonos", Context.MODE_PRIVATE).edit()
                    .putInt("versionCode", VersionUtils.getVersionCode(context)).apply();
        }
    }
}
