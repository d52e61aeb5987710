package com.evlazo.materialwallpaper.tasks;

import android.app.ProgressDialog;

import lib.image.loader.ImageLoader;

/**
 * Cancel listener that only closes the progress dialog; no file callback fires on cancel.
 */
public final class TaskCallbacks$1 implements ImageLoader.CancelListener {
    final ProgressDialog dialog;


    public TaskCallbacks$1(ProgressDialog progressDialog) {
        this.dialog = progressDialog;
    }

    @Override
    public final void onCancel() {
        // Dialog may be null or already dismissed, so both are checked before dismissing.
        if(this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

    }
}
