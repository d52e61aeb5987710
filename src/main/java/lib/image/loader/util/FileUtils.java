package lib.image.loader.util;

import android.content.Context;

import java.io.File;

/**
 * Named subfolders of the app's cache directories.
 */
public final class FileUtils {

    public static File getCacheDir(Context context, String name) {
        // The folder is not created here; callers make it before use.
        return new File(context.getCacheDir(), name);
    }

    /**
     * Null when there is no external storage.
     */
    public static File getExternalCacheDir(Context context, String name) {
        // getExternalCacheDir is null when external storage is unavailable.
        File dir = context.getExternalCacheDir();
        return dir == null ? null : new File(dir, name);
    }

    public static long getUsableSpace(File dir) {
        return dir.getUsableSpace();
    }
}
