package com.evlazo.materialwallpaper.tasks;

import android.app.ProgressDialog;

import lib.image.loader.ImageLoader;

/**
 * Error listener that only closes the progress dialog; the file callback is never called on error.
 */
public final class TaskCallbacks$3 implements ImageLoader.ErrorListener {
    final ProgressDialog val$dialog;

    public TaskCallbacks$3(ProgressDialog progressDialog) {
        this.val$dialog = progressDialog;
    }

    @Override
    public final void onError() {
        // Guards against a null or already hidden dialog.
        if (this.val$dialog != null && this.val$dialog.isShowing()) {
            this.val$dialog.dismiss();
        }

    }
}
