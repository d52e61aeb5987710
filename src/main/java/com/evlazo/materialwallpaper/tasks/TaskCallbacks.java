/*
 * Groups ImageLoader listeners that close a ProgressDialog when a load ends. The cancel and error
 * listeners only dismiss the dialog if it is showing. The success listener dismisses it and then
 * passes its stored file path to a FileCallback. A null dialog is tolerated, but the success
 * listener needs a non-null callback.
 */
package com.evlazo.materialwallpaper.tasks;

import android.app.ProgressDialog;

import lib.image.loader.ImageLoader;
import lib.image.loader.core.Resource;

/**
 * Aggregates callbacks for Task related callbacks.
 */
public final class TaskCallbacks {

    /**
     * Notifies the listener when there is a new file path to be returned.
     */
    public interface FileCallback {

        void onFileReady(String fileName);
    }

    public static final class DialogCancelListener implements ImageLoader.CancelListener {
        final ProgressDialog dialog;


        public DialogCancelListener(ProgressDialog progressDialog) {
            this.dialog = progressDialog;
        }

        @Override
        public final void onCancel() {
            // The isShowing check skips dismissing a dialog that is already off screen.
            if(this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

        }
    }

    public static final class DialogSuccessListener implements ImageLoader.SuccessListener {
        final ProgressDialog dialog;
        final TaskCallbacks.FileCallback callback;
        final String path;


        public DialogSuccessListener(ProgressDialog progressDialog, TaskCallbacks.FileCallback fileCallback, String filePath) {
            this.dialog = progressDialog;
            this.callback = fileCallback;
            this.path = filePath;
        }

        @Override
        public final void onSuccess(Resource result) {
            if(this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            // The callback runs after the dismissal and gets the path given to the constructor,
            // not anything taken from the Resource.
            this.callback.onFileReady(this.path);
        }
    }

    public static final class DialogErrorListener implements ImageLoader.ErrorListener {
        final ProgressDialog dialog;

        public DialogErrorListener(ProgressDialog progressDialog) {
            this.dialog = progressDialog;
        }

        @Override
        public final void onError() {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

        }
    }
}
