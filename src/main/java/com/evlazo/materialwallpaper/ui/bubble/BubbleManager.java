/*
 * Holds the ServiceConnection its owner binds to BubblesService with. When the binding connects,
 * it keeps the service and sets bound; a disconnect clears bound. addBubble forwards to the
 * service only while bound, so a bubble added before the connection arrives is dropped. The
 * builder is the only way to construct one.
 */
package com.evlazo.materialwallpaper.ui.bubble;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Client side of {@link BubblesService}: the connection its owner binds with, and the bound
 * service once the binding reports it.
 */
public class BubbleManager {

    public final Context context;
    public boolean bound;
    public BubblesService bubblesService;
    public final ServiceConnection bubblesServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bubblesService = ((BubblesService.BubblesServiceBinder) service).getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference is kept; only bound gates addBubble.
            bound = false;
        }
    };

    private BubbleManager(Context context) {
        this.context = context;
    }

    public void addBubble(CustomBubbleLayout bubble, int x, int y) {
        if (bound) {
            bubblesService.addBubble(bubble, x, y);
        }
    }

    public static class BubbleManagerBuilder {

        public final BubbleManager bubbleManager;

        public BubbleManagerBuilder(Context context) {
            bubbleManager = new BubbleManager(context);
        }
    }
}
