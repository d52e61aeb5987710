// Stand-in for the GIF drawable library (native code that can't load on the JVM): a drawable
// callback that passes each call on to the callbacks it holds weakly.
package pl.droidsonroids.gif;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public final class k implements Drawable.Callback {
    public final CopyOnWriteArrayList<a_2> a = new CopyOnWriteArrayList<>();

    @Override
    public void invalidateDrawable(Drawable who) {
        for (a_2 ref : a) {
            Drawable.Callback callback = ref.get();
            if (callback != null) {
                callback.invalidateDrawable(who);
            }
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        for (a_2 ref : a) {
            Drawable.Callback callback = ref.get();
            if (callback != null) {
                callback.scheduleDrawable(who, what, when);
            }
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        for (a_2 ref : a) {
            Drawable.Callback callback = ref.get();
            if (callback != null) {
                callback.unscheduleDrawable(who, what);
            }
        }
    }

    /** A weak reference to a callback, equal to another by referent. */
    public static final class a_2 extends WeakReference<Drawable.Callback> {
        public a_2(Drawable.Callback callback) {
            super(callback);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof a_2 && ((a_2) o).get() == get();
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(get());
        }
    }
}
