package com.evlazo.materialwallpaper.stickers;

import java.util.List;

/**
 * The stickers shown by {@link EntryActivity}.
 */
public class StickerPack {

    public final List<Sticker> stickers;

    public StickerPack(List<Sticker> stickers) {
        // Holds the given list itself, so changes to that list show in the pack.
        this.stickers = stickers;
    }
}
