package lib.image.loader.core;

/**
 * Set once nobody waits for a load any more; fetchers check it before costly work.
 */
public final class CancellationSignal {
    /**
     * Volatile so that a cancel from another thread is seen by the fetching thread without
     * locking.
     */
    private volatile boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public void throwIfCanceled() throws InterruptedException {
        if (canceled) {
            throw new InterruptedException("Canceled");
        }
    }
}
