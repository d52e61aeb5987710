package com.evlazo.materialwallpaper.tasks;

import android.app.ProgressDialog;

import lib.image.loader.ImageLoader;
import lib.image.loader.core.Resource;

/**
 * Completion listener: closes the dialog, then reports the path given at construction, not a path
 * from the result.
 */
public final class TaskCallbacks$2 implements ImageLoader.SuccessListener {
    final ProgressDialog dialog;
    final TaskCallbacks.FileCallback callback;
    final String path;


    public TaskCallbacks$2(ProgressDialog progressDialog, TaskCallbacks.FileCallback fileCallback, String filePath) {
        this.dialog = progressDialog;
        this.callback = fileCallback;
        this.path = filePath;
    }

    @Override
    public final void onSuccess(Resource result) {
        if(this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        // Runs even when the dialog was null; callback must not be null.
        this.callback.onFileReady(this.path);
    }
}
