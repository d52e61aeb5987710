package lib.image.loader.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a stream into a resource, sampled toward the requested size.
 */
public interface Decoder<T> {
    /**
     * The size is a target for sampling, not the exact size of the result.
     */
    Resource<T> decode(InputStream inputStream, int width, int height, BitmapPool pool) throws IOException;

    /**
     * Whether the stream holds data this decoder reads; the stream is left at its start.
     */
    boolean handles(InputStream inputStream) throws IOException;
}
