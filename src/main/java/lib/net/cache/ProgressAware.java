/*
 * Declares a callback for reporting progress as a count against a total.
 */
package lib.net.cache;

public interface ProgressAware {

    public interface ProgressListener {
        void onProgress(int currentProgress, int totalCount);
    }

}
