package lib.image.loader.core;

/**
 * Receives the download progress of one load as it goes.
 */
public interface ProgressListener {
    /**
     * The share of the download done so far, from 0 to 1.
     */
    void onProgress(float progress);
}
