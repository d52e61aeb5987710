package com.evlazo.materialwallpaper.stickers;

/**
 * One sticker of a pack: an image file in the pack's assets folder.
 */
public class Sticker {

    public final String fileName;

    /**
     * The name is relative to the stickers folder; StickerUris builds its uri.
     */
    public Sticker(String fileName) {
        this.fileName = fileName;
    }
}
