/*
 * Moves a floating overlay window with the finger and turns a touch without movement into a click.
 * A touch-down records the window position and the raw touch point. Once a move passes the system
 * touch slop, params shifts by the same offset and is pushed to windowManager. windowManager is
 * not assigned here and must be set before any drag, since both moving and snapping use it.
 */
package com.evlazo.materialwallpaper.ui.bubble;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The floating bubble: dragged to move, tapped to report a click. Its window position is in
 * params; with stick to wall on, a drag ends at the nearer side of the screen.
 */
public class CustomBubbleLayout extends FrameLayout {

    public interface OnBubbleClickListener {
        void onBubbleClick();
    }

    /**
     * The window uses the application overlay type from Android O on and the phone type before
     * that, is not focusable so key input stays with other windows, and has a translucent pixel
     * format.
     */
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    WindowManager windowManager;
    private OnBubbleClickListener onBubbleClickListener;
    private boolean shouldStickToWall = true;
    private int initialX, initialY;
    private float initialTouchX, initialTouchY;
    private boolean moved;

    public CustomBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Top-left gravity makes params.x and params.y offsets from the screen's top-left corner,
        // which the drag offsets and the edge snap rely on.
        params.gravity = Gravity.TOP | Gravity.LEFT;
    }

    public void setOnBubbleClickListener(OnBubbleClickListener listener) {
        onBubbleClickListener = listener;
    }

    public void setShouldStickToWall(boolean shouldStickToWall) {
        this.shouldStickToWall = shouldStickToWall;
    }

    public int getposX() {
        return params.x;
    }

    public int getposY() {
        return params.y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = params.x;
                initialY = params.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - initialTouchX);
                int dy = (int) (event.getRawY() - initialTouchY);
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // The OR-assign keeps moved true once the slop is crossed, so a drag that returns
                // near its start still moves the view and does not end as a click; with slop 16,
                // dx 20 and then dx 5 both place the view.
                moved |= Math.abs(dx) > slop || Math.abs(dy) > slop;
                if (moved) {
                    params.x = initialX + dx;
                    params.y = initialY + dy;
                    windowManager.updateViewLayout(this, params);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    if (onBubbleClickListener != null) {
                        onBubbleClickListener.onBubbleClick();
                    }
                } else if (shouldStickToWall) {
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    // Snaps by the view's centre and leaves y as it is: with screen 1080 and width
                    // 100, x 400 gives centre 450 < 540 so x becomes 0, and x 600 gives 650 so x
                    // becomes 980.
                    params.x = params.x + getWidth() / 2 < screenWidth / 2 ? 0 : screenWidth - getWidth();
                    windowManager.updateViewLayout(this, params);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
