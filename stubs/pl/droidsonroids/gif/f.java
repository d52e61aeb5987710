// Stand-in for the GIF drawable library (native code that can't load on the JVM): decoding
// options.
package pl.droidsonroids.gif;

public final class f {
    /** Sample size: the frame is this many times smaller in each dimension. */
    public char a = 1;
    /** Whether the frame is opaque. */
    public boolean b;
}
