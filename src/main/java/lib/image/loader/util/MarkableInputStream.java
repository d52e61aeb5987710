package lib.image.loader.util;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Makes a file stream markable: reset puts the file position back, so a decoder that reads the
 * file descriptor afterwards starts at the mark too.
 */
public final class MarkableInputStream extends FilterInputStream {
    private final FileChannel channel;
    private long mark;

    public MarkableInputStream(FileInputStream in) {
        super(in);
        this.channel = in.getChannel();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readLimit) {
        try {
            // readLimit is ignored: the mark is a file position, so any amount may be read before
            // reset.
            mark = channel.position();
        } catch (IOException e) {
            // mark cannot throw IOException, so a failing position becomes unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        // The channel shares its position with the wrapped stream, so both read on from the mark.
        channel.position(mark);
    }
}
