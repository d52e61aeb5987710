/*
 * Hands clients a binder that returns this service, and places CustomBubbleLayout views straight
 * into the window manager it fetches in onCreate. addBubble sets the layout's position, gives it
 * the window manager, adds it and records it. removeBubble removes only bubbles that were
 * recorded, and onDestroy removes every bubble still recorded.
 */
package com.evlazo.materialwallpaper.ui.bubble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that holds the bubbles in the window manager, over other apps; the bubbles it
 * still holds go when it is destroyed.
 */
public class BubblesService extends Service {

    private final BubblesServiceBinder binder = new BubblesServiceBinder();
    private final List<CustomBubbleLayout> bubbles = new ArrayList<>();
    private WindowManager windowManager;

    public class BubblesServiceBinder extends Binder {
        public BubblesService getService() {
            return BubblesService.this;
        }
    }

    @Override
    public void onCreate() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void addBubble(CustomBubbleLayout bubble, int x, int y) {
        bubble.params.x = x;
        bubble.params.y = y;
        bubble.windowManager = windowManager;
        // The bubble is recorded only after addView returns, so one the window manager rejects is
        // not removed again later.
        windowManager.addView(bubble, bubble.params);
        bubbles.add(bubble);
    }

    public void removeBubble(CustomBubbleLayout bubble) {
        // Checking the list first keeps a bubble that was never added here away from removeView.
        if (bubbles.remove(bubble)) {
            windowManager.removeView(bubble);
        }
    }

    @Override
    public void onDestroy() {
        for (CustomBubbleLayout bubble : bubbles) {
            windowManager.removeView(bubble);
        }
        bubbles.clear();
    }
}
