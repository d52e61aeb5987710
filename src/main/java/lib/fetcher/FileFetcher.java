/*
 * Loads file-scheme images by opening the URI's path as a FileInputStream and passing it to the
 * caller's decoder. A BitmapResource result is replaced by a copy rotated to the EXIF angle read
 * from the same path. The stream is closed in the finally block on success or failure, and one
 * shared instance is created lazily.
 */
package lib.fetcher;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;

import lib.image.loader.cache.DiskCache;
import lib.image.loader.core.BitmapPool;
import lib.image.loader.core.CancellationSignal;
import lib.image.loader.core.Decoder;
import lib.image.loader.core.Fetcher;
import lib.image.loader.core.ImageRequest;
import lib.image.loader.core.ProgressListener;
import lib.image.loader.core.Resource;
import lib.decoder.BitmapResource;
import lib.image.loader.util.ExifRotation;
import lib.image.loader.util.IoUtils;

public class FileFetcher implements Fetcher {
   /**
    * Public and not volatile; normal access goes through getInstance.
    */
   public static FileFetcher instance;

   /**
    * Protected rather than private, so subclasses can create their own instances.
    */
   protected FileFetcher() {
   }

   public static FileFetcher getInstance() {
      if(instance == null) {
         synchronized(FileFetcher.class) {
            if(instance == null) {
               instance = new FileFetcher();
            }
         }
      }

      return instance;
   }

   @Override
   public final Resource fetch(ImageRequest source, ProgressListener listener, Decoder decoder, DiskCache diskCache, BitmapPool pool, CancellationSignal signal) throws IOException {
      Resource resource = null;
      FileInputStream fileStream = null;

      try {
         // Opening a missing or unreadable path throws an IOException to the caller; the finally
         // block then closes null, since nothing was opened.
         fileStream = new FileInputStream(source.uri.getPath());
         // A FileInputStream here lets StreamBitmapDecoder decode through the file descriptor
         // without needing mark/reset.
         resource = decoder.decode(fileStream, source.width, source.height, pool);
         // Apply the rotation stored in the image's EXIF data
         if(resource instanceof BitmapResource) {
            int rotateAngle = ExifRotation.forPath(source.uri.getPath());
            if(rotateAngle != 0) {
               Bitmap decoded = (Bitmap)((BitmapResource)resource).getBitmap();
               Matrix matrix = new Matrix();
               matrix.postRotate((float)rotateAngle);
               // The filter flag is false, so the pixels are rotated without smoothing.
               resource = new BitmapResource(Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, false));
            }
         }
      } finally {
         IoUtils.closeQuietly(fileStream);
      }

      return resource;
   }

   @Override
   public final boolean handles(Uri uri) {
      boolean supported;
      if(uri == null) {
         supported = false;
      } else {
         // Only the exact lowercase "file" scheme matches.
         supported = "file".equals(uri.getScheme());
      }

      return supported;
   }

   @Override
   public final String[] getSchemes() {
      return new String[]{"file"};
   }
}
