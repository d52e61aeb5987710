package lib.common.core.share;

import android.app.Activity;

import com.evlazo.materialwallpaper.tasks.ShareImageTask;

public final class ShareHelper {

    /**
     * Shares the cached image of the url, only with the given app when a package is named.
     */
    public static void shareImage(Activity activity, String url, String packageName) {
        // Starts the task with the url and returns at once.
        new ShareImageTask(activity, packageName).execute(url);
    }
}
