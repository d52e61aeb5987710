/*
 * Decodes an input stream into a GifDrawableResource that wraps a b, and detects the format from
 * the stream's first bytes. decode first builds an a_2 on the stream, or on its file descriptor
 * for a FileInputStream, and passes two of its values with the requested width and height to
 * SampleSizes.compute. It then puts that sample size into a c builder, points the builder at the
 * same source and builds the b from the builder's fields. handles marks the stream, reads three
 * bytes and resets it.
 */
package com.evlazo.materialwallpaper.utilities.gif;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import lib.image.loader.core.BitmapPool;
import lib.image.loader.core.Decoder;
import lib.image.loader.core.Resource;
import lib.image.loader.util.MarkableInputStream;
import lib.image.loader.util.SampleSizes;

import pl.droidsonroids.gif.GifInfoHandle;
import pl.droidsonroids.gif.a_2;
import pl.droidsonroids.gif.b;
import pl.droidsonroids.gif.c;
import pl.droidsonroids.gif.f;
import pl.droidsonroids.gif.h;

public final class GifDecoder implements Decoder<b> {
    /**
     * Each source branch has a twin further down that gives the builder the same kind of source as
     * the a_2, so a change to one branch must be made to both.
     */
    @Override
    public final Resource<b> decode(InputStream inputStream, int width, int height, BitmapPool options) throws IOException {
        final c gifBuilder = new c();
        a_2 gifInfo;
        if (inputStream instanceof FileInputStream) {
            final FileDescriptor fd = ((FileInputStream)inputStream).getFD();
            gifInfo = new a_2(fd);
        }
        else {
            gifInfo = new a_2(inputStream);
        }
        // Any result outside 1 to Character.MAX_VALUE falls back to 1; for example 65536 would
        // become char 0 after the cast, and 0 or a negative value would also be meaningless.
        int sampleSize = SampleSizes.compute(gifInfo.b, gifInfo.a, width, height);
        // the sample size is stored as a char
        if (sampleSize <= 0 || sampleSize > Character.MAX_VALUE) {
            sampleSize = 1;
        }
        final f gifOptions = new f();
        gifOptions.a = (char)sampleSize;
        // gifBuilder.b() runs between setting the options and setting the source; the sample size
        // later passed to setOptions is read back from the builder's e field, not from gifOptions.
        gifBuilder.a(gifOptions);
        gifBuilder.b();
        if (inputStream instanceof FileInputStream) {
            gifBuilder.a(((FileInputStream)inputStream).getFD());
        }
        else {
            gifBuilder.a(inputStream);
        }
        // A builder whose source field is still null ends decoding here, before any handle is
        // made.
        if (gifBuilder.a == null) {
            throw new NullPointerException("Source is not set");
        }
        final h source = gifBuilder.a;
        final b previous = gifBuilder.b;
        final ScheduledThreadPoolExecutor executor = gifBuilder.c;
        final boolean renderingAlwaysNeeded = gifBuilder.d;
        final f builderOptions = gifBuilder.e;
        // The handle taken from the source gets the sample size and the flag through the static
        // setOptions before the b is constructed on it.
        final GifInfoHandle handle = source.a();
        final char inSampleSize = builderOptions.a;
        final boolean opaque = builderOptions.b;
        GifInfoHandle.setOptions(handle.a, inSampleSize, opaque);
        final b drawable = new b(handle, previous, executor, renderingAlwaysNeeded);
        final GifInfoHandle infoHandle = drawable.f;
        // Holding the drawable's f handle as the monitor keeps this call from interleaving with
        // any other block synchronized on that handle; '\0' passes a loop count of zero.
        synchronized (infoHandle) {
            GifInfoHandle.setLoopCount(infoHandle.a, '\0');
        }
        return new GifDrawableResource(drawable);
    }

    /**
     * A FileInputStream is wrapped in a MarkableInputStream; any other stream must support mark
     * already or an IllegalArgumentException is thrown.
     */
    @Override
    public final boolean handles(InputStream inputStream) throws IOException {
        if (inputStream instanceof FileInputStream) {
            inputStream = new MarkableInputStream((FileInputStream)inputStream);
        }
        else if (!inputStream.markSupported()) {
            throw new IllegalArgumentException("stream is not markable");
        }
        inputStream.mark(Integer.MAX_VALUE);
        final byte[] header = new byte[3];
        // A stream shorter than three bytes leaves zeros in the header and so fails the check.
        inputStream.read(header);
        // checks for the "GIF" header
        final boolean isGif = header[0] == 71 && header[1] == 73 && header[2] == 70;
        // Returns the marked stream to the position it had before the header read.
        inputStream.reset();
        return isGif;
    }
}
