// Stand-in for the GIF drawable library (native code that can't load on the JVM): the builder of
// a GIF drawable; its caller reads the fields and makes the drawable itself.
package pl.droidsonroids.gif;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class c {
    /** Source. */
    public h a;
    /** Previous drawable. */
    public b b;
    /** Executor for frame rendering. */
    public ScheduledThreadPoolExecutor c;
    /** Whether rendering is always needed. */
    public boolean d;
    /** Options. */
    public f e = new f();

    public c a(f options) {
        e = options;
        return this;
    }

    /** Asks for rendering even when not drawn: sets {@link #d}. */
    public c b() {
        d = true;
        return this;
    }

    public c a(FileDescriptor fd) {
        a = new h(fd);
        return this;
    }

    public c a(InputStream stream) {
        a = new h(stream);
        return this;
    }
}
