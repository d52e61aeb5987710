/*
 * Wraps a decoded Bitmap as a loader Resource and works out its memory footprint once, in the
 * constructor, so getByteSize is only a field read. getDrawable wraps the same bitmap for display,
 * and getBitmap hands it back untyped for callers that cast it, as the fetchers do before
 * rotating.
 */
package lib.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import lib.image.loader.core.Resource;

public final class BitmapResource extends Resource {
   private Bitmap bitmap;
   private int byteSize;

   public BitmapResource(Bitmap bitmap) {
      this.bitmap = bitmap;
      // A null bitmap leaves byteSize at 0, and getBitmap then returns null.
      if(this.bitmap != null) {
         if(VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            // On KitKat and later this is the full allocation, which can be larger than the pixel
            // data when a bigger pooled bitmap was reused for decoding.
            this.byteSize = this.bitmap.getAllocationByteCount();
         } else if(VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB_MR1) {
            this.byteSize = this.bitmap.getByteCount();
         } else {
            // Fallback for the oldest platforms: bytes per row times rows.
            this.byteSize = this.bitmap.getRowBytes() * this.bitmap.getHeight();
         }
      }

   }

   @Override
   public final int getByteSize() {
      return this.byteSize;
   }

   @Override
   public final Drawable getDrawable(Resources resources) {
      return new BitmapDrawable(resources, bitmap);
   }

   @Override
   public final boolean isRecyclable() {
      return true;
   }

   @Override
   public final Object getBitmap() {
      return this.bitmap;
   }
}
