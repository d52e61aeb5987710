// Stand-in for the GIF drawable library (native code that can't load on the JVM): the GIF's
// information, read from its header.
package pl.droidsonroids.gif;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class a_2 {
    private static final int HEADER_SIZE = 10;

    /** Logical screen height. */
    public final int a;
    /** Logical screen width. */
    public final int b;

    /** Reads the header at the descriptor's position, and puts the position back. */
    public a_2(FileDescriptor fd) throws IOException {
        this(readHeader(fd));
    }

    /** Reads the header from a markable stream, and resets it. */
    public a_2(InputStream in) throws IOException {
        this(readHeader(in));
    }

    private a_2(byte[] header) throws IOException {
        String signature = new String(header, 0, 6, "US-ASCII");
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
            throw new IOException("Not a GIF");
        }
        b = (header[6] & 0xff) | (header[7] & 0xff) << 8;
        a = (header[8] & 0xff) | (header[9] & 0xff) << 8;
        if (a == 0 || b == 0) {
            throw new IOException("GIF has no size");
        }
    }

    private static byte[] readHeader(FileDescriptor fd) throws IOException {
        // Not closed: closing would close the descriptor, which the caller reads afterwards.
        FileChannel channel = new FileInputStream(fd).getChannel();
        long position = channel.position();
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
        while (header.hasRemaining() && channel.read(header) >= 0) {
        }
        channel.position(position);
        return checkLength(header.array(), header.position());
    }

    private static byte[] readHeader(InputStream in) throws IOException {
        if (!in.markSupported()) {
            throw new IOException("GIF stream does not support mark");
        }
        in.mark(HEADER_SIZE);
        byte[] header = new byte[HEADER_SIZE];
        int length = 0;
        int n;
        while (length < HEADER_SIZE && (n = in.read(header, length, HEADER_SIZE - length)) >= 0) {
            length += n;
        }
        in.reset();
        return checkLength(header, length);
    }

    private static byte[] checkLength(byte[] header, int length) throws IOException {
        if (length < HEADER_SIZE) {
            throw new IOException("Not a GIF");
        }
        return header;
    }
}
