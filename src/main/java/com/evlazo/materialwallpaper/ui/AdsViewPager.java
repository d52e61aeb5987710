/*
 * A ViewPager whose internal scroller can be swapped, so automatic page changes run at a fixed
 * speed while swipes keep the default behaviour. It reaches ViewPager's private mScroller by
 * reflection. initScroller keeps the original scroller and builds a 600 ms linear
 * FixedDurationScroller; a caller installs that one through setScroller and sets restorePending,
 * and pageListener puts the original back the next time the pager goes idle. While disabled, the
 * pager neither intercepts nor handles touches.
 */
package com.evlazo.materialwallpaper.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class AdsViewPager extends ViewPager {

    /**
     * LinearInterpolator keeps no state, so one static instance is shared by all pagers.
     */
    private static Interpolator interpolator = new LinearInterpolator();
    Scroller scroller;
    private Scroller originalScroller;
    boolean restorePending;
    
    private final OnPageChangeListener pageListener = new SimpleOnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // The scroller is restored only after a scroll flagged by restorePending, so a user
            // swipe that ends idle leaves it as it is.
            if (state == ViewPager.SCROLL_STATE_IDLE && restorePending) {
                setScroller(originalScroller);
                restorePending = false;
            }
        }
    };

    public AdsViewPager(Context context) {
        super(context);
        initScroller();
    }

    public AdsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    private void initScroller() {
        scroller = new FixedDurationScroller(getContext(), interpolator);
        // Read before any swap, so this holds ViewPager's own scroller. If reflection fails it is
        // null, and setScroller's null check then skips every restore.
        originalScroller = getScroller();
        addOnPageChangeListener(pageListener);
    }
    
    private Scroller getScroller() {
        try {
            // Reflection relies on the support library's field name. NoSuchFieldException,
            // IllegalArgumentException and IllegalAccessException are swallowed and give null.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            return (Scroller) scrollerField.get(this);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    void setScroller(Scroller scroller) {
        // A null scroller leaves the current one in place.
        if(scroller == null) {
            return;
        }
        
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }

    private static final class FixedDurationScroller extends Scroller {
        /**
         * Duration in milliseconds, used for every scroll in place of whatever duration ViewPager
         * asks for.
         */
        private int duration = 600;

        public FixedDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }
}
