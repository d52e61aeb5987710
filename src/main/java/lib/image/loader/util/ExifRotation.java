/*
 * Reads an image's EXIF orientation from a file path or a content uri and returns ExifInterface's
 * rotation in degrees. An IOException while reading becomes 0, so callers can rotate by the result
 * without handling failure.
 */
package lib.image.loader.util;

import android.content.Context;
import android.net.Uri;
import android.support.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * The clockwise rotation, in degrees, that an image's EXIF orientation asks for.
 */
public final class ExifRotation {

    public static int forPath(String path) {
        try {
            return new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }

    public static int forUri(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null, and that case also means no rotation.
            return in == null ? 0 : new ExifInterface(in).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        } finally {
            // in is still null when openInputStream threw, and closeQuietly skips a null argument.
            IoUtils.closeQuietly(in);
        }
    }
}
