// Stand-in for the GIF drawable library (native code that can't load on the JVM): the source a
// GIF is read from, a file descriptor or a markable stream.
package pl.droidsonroids.gif;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;

public final class h {
    private final FileDescriptor fd;
    private final InputStream stream;

    h(FileDescriptor fd) {
        this.fd = fd;
        this.stream = null;
    }

    h(InputStream stream) {
        this.fd = null;
        this.stream = stream;
    }

    /** Opens a handle on the GIF: reads its header; a source that is not a GIF fails. */
    public GifInfoHandle a() throws IOException {
        if (fd != null) {
            new a_2(fd);
        } else {
            new a_2(stream);
        }
        return new GifInfoHandle(this);
    }

    /**
     * The GIF's data: the descriptor's from its position (left open for its owner), or the stream.
     */
    InputStream open() {
        return fd != null ? Channels.newInputStream(new FileInputStream(fd).getChannel()) : stream;
    }
}
