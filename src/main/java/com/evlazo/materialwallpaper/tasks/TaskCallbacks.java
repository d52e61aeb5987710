package com.evlazo.materialwallpaper.tasks;

/**
 * Aggregates callbacks for Task related callbacks.
 */
public final class TaskCallbacks {

    /**
     * Notifies the listener when there is a new file path to be returned.
     */
    public interface FileCallback {

        /**
         * Receives the local path of the file once the download completes.
         */
        void onFileReady(String fileName);
    }
}
