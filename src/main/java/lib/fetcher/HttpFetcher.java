/*
 * Downloads http and https images through the shared ImageFetcher and can turn its byte counts
 * into a 0-to-1 progress value. When the request asks for disk caching and a cache is given, the
 * download is first written to the disk LRU cache under a key built from the URL, and decoding
 * then reads the cached copy. Cancellation is checked only once, before any network work. The
 * decoder runs only if its handles check accepts the stream; otherwise the result is null.
 */
package lib.fetcher;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import lib.image.loader.cache.DiskCache;
import lib.image.loader.core.BitmapPool;
import lib.image.loader.core.CancellationSignal;
import lib.image.loader.core.Decoder;
import lib.image.loader.core.Fetcher;
import lib.image.loader.core.ImageRequest;
import lib.image.loader.core.ProgressListener;
import lib.image.loader.core.Resource;
import lib.image.loader.util.CacheKeys;
import lib.image.loader.util.IoUtils;
import lib.image.loader.util.LruDiskCache;
import lib.net.cache.ImageFetcher;
import lib.net.cache.ProgressAware;

public class HttpFetcher implements Fetcher {
   /**
    * getSchemes returns this same array, and handles reads it as well.
    */
   private static final String[] SCHEMES = new String[]{"http", "https"};
   /**
    * Volatile so the double-checked creation in getInstance publishes a fully built instance.
    */
   private static volatile HttpFetcher instance;
   private final ImageFetcher imageFetcher;

   private HttpFetcher(Context context) {
      this.imageFetcher = ImageFetcher.getInstance(context);
   }

   public static HttpFetcher getInstance(Context context) {
      if(instance == null) {
         synchronized(HttpFetcher.class) {
            if(instance == null) {
               instance = new HttpFetcher(context);
            }
         }
      }

      return instance;
   }

   @Override
   public final Resource fetch(ImageRequest imageRequest, ProgressListener listener, Decoder decoder, DiskCache diskCache, BitmapPool pool, CancellationSignal signal) throws IOException, InterruptedException {
      InputStream inputStream = null;
      if(signal != null) {
         signal.throwIfCanceled();
      }

      // The key comes from the full URL string, so URLs that differ only in their query map to
      // different entries.
      String key = CacheKeys.forUrl(imageRequest.uri.toString());
      Uri uri = imageRequest.uri;
      boolean cache = imageRequest.cacheOnDisk;

      try {
         if(listener == null) {
            inputStream = this.imageFetcher.fetch(uri.toString(), null);
         } else {
            inputStream = this.imageFetcher.fetch(uri.toString(), new ProgressAware.ProgressListener() {
               @Override
               public final void onProgress(int totalRead, int totalSize) {
                  // Float division turns byte counts into a fraction: 512 of 2048 gives 0.25.
                  listener.onProgress((float)totalRead / (float)totalSize);
               }
            });
         }

         Resource resource = null;
         if(inputStream != null) {
            // Store the download on disk, then decode from the stored copy
            if(cache && diskCache != null) {
               if(key != null && inputStream != null) {
                  // Holding the cache's lock keeps concurrent fetches from editing the same cache
                  // at once.
                  synchronized(diskCache.lock) {
                     if(diskCache.diskLruCache != null) {
                        OutputStream outputStream = null;

                        try {
                           LruDiskCache.Snapshot snapshot = diskCache.diskLruCache.get(key);
                           // An entry already exists, so only its stream is closed and the fresh
                           // download is not written.
                           if(snapshot == null) {
                              LruDiskCache.Editor editor = diskCache.diskLruCache.edit(key);
                              if(editor != null) {
                                 outputStream = editor.newOutputStream();

                                 try {
                                    IoUtils.copy(inputStream, outputStream);
                                    editor.commit();
                                 } catch (Exception e) {
                                    // Aborting discards the partly written entry before the error
                                    // is rethrown, so no truncated entry is committed.
                                    editor.abort();
                                    throw e;
                                 }
                              }
                           } else {
                              snapshot.streams[0].close();
                           }
                        } finally {
                           IoUtils.closeQuietly(outputStream);
                        }
                     }
                  }
               }

               // The network stream is closed before the variable is reused for the cached copy.
               inputStream.close();
               // Reassigning means the finally block closes the cache stream rather than the
               // network stream.
               inputStream = diskCache.getStream(key);
               // Nothing stored: the edit was refused or the disk cache is not open.
               if(inputStream == null) {
                  // With no stored entry the request fails instead of decoding from the network
                  // stream, which is already closed.
                  throw new IOException("Not cached: " + uri);
               }
            }

            // With StreamBitmapDecoder this needs a FileInputStream or a markable stream;
            // otherwise handles throws IllegalArgumentException.
            if(decoder.handles(inputStream)) {
               resource = decoder.decode(inputStream, imageRequest.width, imageRequest.height, pool);
            }
         }

         return resource;
      } finally {
         // Runs on every exit, including when the cancellation check or the download throws.
         IoUtils.closeQuietly(inputStream);
      }
   }

   @Override
   public final boolean handles(Uri uri) {
      boolean supported;
      if(uri == null) {
         supported = false;
      } else {
         supported = Arrays.asList(SCHEMES).contains(uri.getScheme());
      }

      return supported;
   }

   @Override
   public final String[] getSchemes() {
      return SCHEMES;
   }
}
