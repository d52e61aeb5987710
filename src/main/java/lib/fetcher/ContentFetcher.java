/*
 * Loads content-scheme images through the application's ContentResolver and decodes them with the
 * caller's decoder. When the result is a BitmapResource and the image's EXIF data gives a nonzero
 * angle, it swaps in a rotated copy. The stream is closed in the finally block whether decoding
 * succeeds or throws. One shared instance serves all callers.
 */
package lib.fetcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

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

public class ContentFetcher implements Fetcher {
   private static ContentFetcher instance;
   private final Context appContext;

   private ContentFetcher(Context context) {
      // Keeps only the application context, so the shared instance does not hold on to an
      // activity.
      this.appContext = context.getApplicationContext();
   }

   /**
    * Only the context given on the first call is used; later calls return the existing instance.
    */
   public static ContentFetcher getInstance(Context context) {
      if(instance == null) {
         synchronized(ContentFetcher.class) {
            if(instance == null) {
               instance = new ContentFetcher(context);
            }
         }
      }

      return instance;
   }

   @Override
   public final Resource fetch(ImageRequest source, ProgressListener listener, Decoder decoder, DiskCache diskCache, BitmapPool pool, CancellationSignal signal) throws IOException {
      Resource resource = null;
      InputStream inputStream = null;

      try {
         // The resolver can return null here; the method then returns null without decoding.
         inputStream = this.appContext.getContentResolver().openInputStream(source.uri);
         if(inputStream != null) {
            resource = decoder.decode(inputStream, source.width, source.height, pool);
            // Apply the rotation stored in the image's EXIF data
            if(resource instanceof BitmapResource) {
               // The EXIF angle is read by URI separately from the decode stream, so the provider
               // is queried a second time.
               int rotateAngle = ExifRotation.forUri(this.appContext, source.uri);
               if(rotateAngle != 0) {
                  Bitmap decoded = (Bitmap)((BitmapResource)resource).getBitmap();
                  Matrix matrix = new Matrix();
                  matrix.postRotate((float)rotateAngle);
                  // For 90 or 270 degrees the new bitmap swaps width and height, e.g. 400×300
                  // becomes 300×400, and the new resource recomputes its byte size.
                  resource = new BitmapResource(Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, false));
               }
            }
         }
      } finally {
         IoUtils.closeQuietly(inputStream);
      }

      return resource;
   }

   @Override
   public final boolean handles(Uri uri) {
      boolean supported;
      if(uri == null) {
         supported = false;
      } else {
         // The comparison is case-sensitive: only the exact lowercase "content" is accepted.
         supported = "content".equals(uri.getScheme());
      }

      return supported;
   }

   @Override
   public final String[] getSchemes() {
      return new String[]{"content"};
   }
}
