package com.evlazo.materialwallpaper.model;

/**
 * A launchable app and whether the floating button shows while it is in front.
 */
public class AppItem {

    public final String packageName;
    /**
     * Read from preferences when the item is built, so a later change needs a new item.
     */
    public final boolean enabled;

    public AppItem(String packageName, boolean enabled) {
        this.packageName = packageName;
        this.enabled = enabled;
    }
}
