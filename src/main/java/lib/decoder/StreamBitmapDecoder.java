package lib.decoder;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Build.VERSION;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lib.image.loader.core.BitmapPool;
import lib.image.loader.core.Decoder;
import lib.image.loader.core.Resource;
import lib.image.loader.util.MarkableInputStream;
import lib.image.loader.util.SampleSizes;

/**
 * Decodes JPEG or PNG streams to a bitmap, downsampling toward the requested size and reusing
 * pooled bitmaps when possible.
 */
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
      // format and quality are fixed here and not used by decode.
      this.quality = 70;
   }

   @Override
   public final Resource<Bitmap> decode(InputStream inputStream, int width, int height, BitmapPool options) throws IOException {
      Options optionsJustBounds = new Options();
      optionsJustBounds.inMutable = true;
      optionsJustBounds.inJustDecodeBounds = true;
      // First pass only reads the image size
      if(inputStream instanceof FileInputStream) {
         BitmapFactory.decodeFileDescriptor(((FileInputStream)inputStream).getFD(), null, optionsJustBounds);
      } else {
         if(!inputStream.markSupported()) {
            throw new IllegalArgumentException("No markable stream");
         }

         // Marks with no read limit so the bounds pass can read the whole header and the stream
         // can still be rewound.
         inputStream.mark(Integer.MAX_VALUE);
         BitmapFactory.decodeStream(inputStream, null, optionsJustBounds);
         inputStream.reset();
      }

      optionsJustBounds.inJustDecodeBounds = false;
      // Sample size comes from the real size found by the bounds pass, so the bounds pass must run
      // first.
      optionsJustBounds.inSampleSize = SampleSizes.compute(optionsJustBounds.outWidth, optionsJustBounds.outHeight, width, height);
      if(options != null) {
         // The reuse check reads outWidth, outHeight and inSampleSize, so it must be built after
         // those are set.
         optionsJustBounds.inBitmap = options.get(Bitmap.class, new BitmapReuseCheck(optionsJustBounds));
      }

      Bitmap outBitmap;
      if(inputStream instanceof FileInputStream) {
         outBitmap = BitmapFactory.decodeFileDescriptor(((FileInputStream)inputStream).getFD(), null, optionsJustBounds);
      } else {
         outBitmap = BitmapFactory.decodeStream(inputStream, null, optionsJustBounds);
      }

      return new BitmapResource(outBitmap);
   }

   @Override
   public final boolean handles(InputStream stream) throws IOException {
      InputStream bufferedStream;
      if(stream instanceof FileInputStream) {
         // File streams are wrapped so they can be marked and rewound after the sniff.
         bufferedStream = new MarkableInputStream((FileInputStream)stream);
      } else {
         if(!stream.markSupported()) {
            throw new IllegalArgumentException("stream is not markable");
         }

         bufferedStream = stream;
      }

      bufferedStream.mark(Integer.MAX_VALUE);
      byte[] buffer = new byte[4];
      boolean hasPng = false;
      // Fewer than four bytes are read only as far as the stream allows; the PNG test may then
      // look at zeroed bytes.
      int bytesRead = bufferedStream.read(buffer);
      // JPEG starts with FF D8, PNG with 89 'P' 'N' 'G'
      if(bytesRead >= 2) {
         boolean hasJpeg = buffer[0] == -1 && buffer[1] == -40;
         if(!hasJpeg && buffer[0] == -119 && buffer[1] == 80 && buffer[2] == 78 && buffer[3] == 71) {
            hasPng = true;
         } else {
            hasPng = hasJpeg;
         }
      }

      // Rewinds so the decoder sees the stream from its first byte.
      bufferedStream.reset();
      return hasPng;
   }

   public static final class BitmapReuseCheck implements BitmapPool.ReusePredicate {
      private final Options options;

      public BitmapReuseCheck(Options opts) {
         this.options = opts;
      }

      @Override
      public final boolean canReuse(Object object) {
         Bitmap bitmap = (Bitmap)object;
         boolean notReusable = false;
         boolean config;
         // Before API 19 a pooled bitmap is only reusable at exactly the decoded size with no
         // downsampling.
         if(VERSION.SDK_INT < 19) {
            config = notReusable;
            if(bitmap.getWidth() == this.options.outWidth) {
               config = notReusable;
               if(bitmap.getHeight() == this.options.outHeight) {
                  config = notReusable;
                  if(this.options.inSampleSize == 1) {
                     config = true;
                  }
               }
            }
         } else {
            // Rounds up like the decoder, e.g. width 1001 with sample size 2 gives 501.
            int newWidth = (this.options.outWidth + (this.options.inSampleSize - 1)) / this.options.inSampleSize;
            int newHeight = (this.options.outHeight + (this.options.inSampleSize - 1)) / this.options.inSampleSize;
            // Bytes per pixel of the candidate's config
            int newByteCount;
            if(bitmap.getConfig() == Config.ARGB_8888) {
               newByteCount = 4;
            } else if(bitmap.getConfig() == Config.RGB_565) {
               newByteCount = 2;
            } else if(bitmap.getConfig() == Config.ARGB_4444) {
               newByteCount = 2;
            } else {
               newByteCount = 1;
            }

            // Bytes needed for the decoded image, e.g. 501 x 300 at ARGB_8888 is 601200.
            newWidth *= newHeight * newByteCount;
            // A strictly smaller requirement than the candidate's allocation is needed; an exact
            // match is refused.
            if(newWidth < bitmap.getAllocationByteCount()) {
               config = true;
            } else {
               config = false;
            }
         }

         return config;
      }
   }
}
