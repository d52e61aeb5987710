/*
 * Decodes JPEG or PNG streams into BitmapResources in two passes. A bounds-only pass reads the
 * image size, then a full decode is subsampled toward the requested size, optionally into a pooled
 * bitmap accepted by BitmapReuseCheck. handles sniffs the first bytes and rewinds, so the decode
 * that follows starts from byte zero. A stream that is not a FileInputStream must support
 * mark/reset, because both methods read ahead and then rewind it.
 */
package lib.decoder;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lib.image.loader.core.BitmapPool;
import lib.image.loader.core.Decoder;
import lib.image.loader.core.Resource;
import lib.image.loader.util.MarkableInputStream;
import lib.image.loader.util.SampleSizes;

public final class StreamBitmapDecoder implements Decoder<Bitmap> {
   private static final CompressFormat DEFAULT_FORMAT;
   private final CompressFormat format;
   private final int quality;

   static {
      DEFAULT_FORMAT = CompressFormat.JPEG;
   }

   public StreamBitmapDecoder() {
      this(DEFAULT_FORMAT);
   }

   private StreamBitmapDecoder(CompressFormat format) {
      this.format = format;
      this.quality = 70;
   }

   @Override
   public final Resource<Bitmap> decode(InputStream inputStream, int width, int height, BitmapPool pool) throws IOException {
      // Asks for a mutable result so the bitmap can later be handed to a pool and reused as an
      // inBitmap target.
      Options decodeOptions = new Options();
      decodeOptions.inMutable = true;
      decodeOptions.inJustDecodeBounds = true;
      // First pass only reads the image size
      if(inputStream instanceof FileInputStream) {
         // File streams are read through their descriptor, so no mark/reset is done on them.
         BitmapFactory.decodeFileDescriptor(((FileInputStream)inputStream).getFD(), null, decodeOptions);
      } else {
         if(!inputStream.markSupported()) {
            throw new IllegalArgumentException("No markable stream");
         }

         // The largest mark limit lets the bounds pass read as far as it needs and still reset to
         // the start for the real decode.
         inputStream.mark(Integer.MAX_VALUE);
         BitmapFactory.decodeStream(inputStream, null, decodeOptions);
         inputStream.reset();
      }

      decodeOptions.inJustDecodeBounds = false;
      // Uses outWidth/outHeight filled in by the bounds pass, so that pass must run first.
      decodeOptions.inSampleSize = SampleSizes.compute(decodeOptions.outWidth, decodeOptions.outHeight, width, height);
      if(pool != null) {
         // The predicate holds this same Options object, so it sees the inSampleSize just set and
         // must be built after it.
         decodeOptions.inBitmap = pool.get(Bitmap.class, new BitmapReuseCheck(decodeOptions));
      }

      Bitmap outBitmap;
      if(inputStream instanceof FileInputStream) {
         outBitmap = BitmapFactory.decodeFileDescriptor(((FileInputStream)inputStream).getFD(), null, decodeOptions);
      } else {
         outBitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
      }

      // If decoding fails and returns null, the result is a BitmapResource with no bitmap and a
      // byte size of 0.
      return new BitmapResource(outBitmap);
   }

   @Override
   public final boolean handles(InputStream stream) throws IOException {
      InputStream bufferedStream;
      if(stream instanceof FileInputStream) {
         // FileInputStream has no mark support of its own, so it is wrapped to allow the
         // peek-and-reset below.
         bufferedStream = new MarkableInputStream((FileInputStream)stream);
      } else {
         if(!stream.markSupported()) {
            throw new IllegalArgumentException("stream is not markable");
         }

         bufferedStream = stream;
      }

      bufferedStream.mark(Integer.MAX_VALUE);
      byte[] buffer = new byte[4];
      boolean isJpegOrPng = false;
      // The read may return fewer than 4 bytes, or -1 at end of stream, hence the check for at
      // least 2.
      int bytesRead = bufferedStream.read(buffer);
      // JPEG starts with FF D8, PNG with 89 'P' 'N' 'G'
      if(bytesRead >= 2) {
         // Bytes are signed in Java: -1 is 0xFF, -40 is 0xD8 and -119 is 0x89. After a 2-byte
         // read, slots 2 and 3 stay 0 and cannot match the PNG test.
         boolean hasJpeg = buffer[0] == -1 && buffer[1] == -40;
         if(!hasJpeg && buffer[0] == -119 && buffer[1] == 80 && buffer[2] == 78 && buffer[3] == 71) {
            isJpegOrPng = true;
         } else {
            isJpegOrPng = hasJpeg;
         }
      }

      // Rewinds so the sniffed bytes are read again by decode.
      bufferedStream.reset();
      return isJpegOrPng;
   }

   /**
    * Decides whether a pooled bitmap can receive the pending decode, using the size and sample
    * values held in the shared Options.
    */
   public static final class BitmapReuseCheck implements BitmapPool.ReusePredicate {
      private final Options options;

      public BitmapReuseCheck(Options opts) {
         this.options = opts;
      }

      @Override
      public final boolean canReuse(Object object) {
         Bitmap bitmap = (Bitmap)object;
         boolean reusable;
         // Before KitKat a candidate must match the source size exactly and the decode must not be
         // subsampled.
         if(VERSION.SDK_INT < VERSION_CODES.KITKAT) {
            reusable = false;
            if(bitmap.getWidth() == this.options.outWidth) {
               reusable = false;
               if(bitmap.getHeight() == this.options.outHeight) {
                  reusable = false;
                  if(this.options.inSampleSize == 1) {
                     reusable = true;
                  }
               }
            }
         } else {
            // Rounds up: a width of 1000 with sample size 3 gives (1000 + 2) / 3 = 334.
            int newWidth = (this.options.outWidth + (this.options.inSampleSize - 1)) / this.options.inSampleSize;
            int newHeight = (this.options.outHeight + (this.options.inSampleSize - 1)) / this.options.inSampleSize;
            // Bytes per pixel of the candidate's config
            int bytesPerPixel;
            if(bitmap.getConfig() == Config.ARGB_8888) {
               bytesPerPixel = 4;
            } else if(bitmap.getConfig() == Config.RGB_565) {
               bytesPerPixel = 2;
            } else if(bitmap.getConfig() == Config.ARGB_4444) {
               bytesPerPixel = 2;
            } else {
               // Any other config, or a null one, is counted as 1 byte per pixel.
               bytesPerPixel = 1;
            }

            // newWidth now holds the needed byte count, e.g. 334 × 250 × 4 = 334000.
            newWidth *= newHeight * bytesPerPixel;
            // The need must be strictly smaller than the allocation, so an exact fit is rejected.
            if(newWidth < bitmap.getAllocationByteCount()) {
               reusable = true;
            } else {
               reusable = false;
            }
         }

         return reusable;
      }
   }
}
