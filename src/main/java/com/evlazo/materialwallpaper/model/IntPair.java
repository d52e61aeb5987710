package com.evlazo.materialwallpaper.model;

/**
 * Two ints, stored as JSON with Gson (the bubble's position).
 */
public class IntPair {

    /**
     * Gson writes and reads these public fields by their names.
     */
    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
