package com.evlazo.materialwallpaper.utilities;

import android.content.DialogInterface;

/**
 * The what's-new dialog's button: it only closes the dialog.
 */
public final class VersionUtils$1 implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
