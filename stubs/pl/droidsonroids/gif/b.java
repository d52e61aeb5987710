// Stand-in for the GIF drawable library (native code that can't load on the JVM): the GIF
// drawable. Its frame is the GIF's first frame, decoded by the platform's BitmapFactory at the
// handle's sample size, and it draws that bitmap; advancing frames is a renderer's work, which is
// not here.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class b extends Drawable {
    /** The frame. */
    public final Bitmap e;
    /** The handle the drawable shows. */
    public final GifInfoHandle f;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /**
     * The previous drawable, the executor and the rendering flag are a renderer's settings; there
     * is no renderer here.
     */
    public b(GifInfoHandle handle, b previous, ScheduledThreadPoolExecutor executor, boolean renderingAlwaysNeeded)
            throws IOException {
        f = handle;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = handle.sampleSize;
        e = BitmapFactory.decodeStream(handle.source.open(), null, options);
        if (e == null) {
            throw new IOException("GIF frame could not be decoded");
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(e, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return e.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return e.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return f.opaque && paint.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
