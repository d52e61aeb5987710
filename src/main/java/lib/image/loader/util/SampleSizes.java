package lib.image.loader.util;

public final class SampleSizes {

    /**
     * The largest power of two that keeps the image at least the requested size; 1 when no size
     * is requested.
     */
    public static int compute(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // Example: 1000x800 toward 200x200 gives 4 (250x200); 8 would give 125x100, below the
            // request.
            while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }
}
