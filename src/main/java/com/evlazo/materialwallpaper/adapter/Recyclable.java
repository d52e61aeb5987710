package com.evlazo.materialwallpaper.adapter;

/**
 * A view holder that drops what it holds when its view is recycled.
 */
public interface Recyclable {
    /**
     * Must leave the holder ready to be bound to another item.
     */
    void release();
}
