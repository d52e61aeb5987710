package lib.image.loader.util;

import android.os.Handler;
import android.os.Looper;

public final class UiThread {
    /**
     * Bound to the main looper when the class loads, so post works from any thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs the runnable on the main looper.
     */
    public static void post(Runnable runnable) {
        handler.post(runnable);
    }
}
