/*
 * Keeps one process-wide instance, built on the application context, that reads the active network
 * and holds a gate that downloads wait on. The gate's shared acquire passes only while the active
 * NetworkInfo reports connected. Each connectivity broadcast calls releaseShared, which wakes the
 * queued waiters. Each waiter then tests the connection again and either proceeds or queues again.
 */
package lib.net.image.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.locks.AbstractQueuedSynchronizer;

/**
 * Knows whether the device is online, and holds back downloads while it is not.
 */
public final class ConnectivityUtils {
    private static ConnectivityUtils instance;

    private final ConnectivityManager manager;
    public final NetworkGate networkGate = new NetworkGate();

    private ConnectivityUtils(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A change of connectivity lets the waiting downloads look again.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Releasing wakes the threads parked in acquireShared so they call
                // tryAcquireShared again against the new network state.
                networkGate.sync.releaseShared(1);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized ConnectivityUtils getInstance(Context context) {
        if (instance == null) {
            // The static instance and its receiver last for the whole process, so only the
            // application context is kept, not the caller's.
            instance = new ConnectivityUtils(context.getApplicationContext());
        }
        return instance;
    }

    public static boolean isConnected(NetworkInfo info) {
        return info != null && info.isConnected();
    }

    public NetworkInfo getNetworkInfo() {
        return manager.getActiveNetworkInfo();
    }

    public final class NetworkGate {
        /**
         * Its shared acquire passes while there is a connection and waits otherwise.
         */
        public final AbstractQueuedSynchronizer sync = new AbstractQueuedSynchronizer() {
            @Override
            protected int tryAcquireShared(int arg) {
                return isConnected(getNetworkInfo()) ? 1 : -1;
            }

            @Override
            protected boolean tryReleaseShared(int arg) {
                // The gate has no state of its own to change, because acquire reads the network
                // every time. Returning true always lets a release wake the waiters.
                return true;
            }
        };
    }
}
