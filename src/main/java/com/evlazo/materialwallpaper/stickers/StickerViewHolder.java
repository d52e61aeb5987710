/*
 * Holds one sticker cell's preview view, found once by id so StickerAdapter can size and bind it
 * without looking it up again.
 */
package com.evlazo.materialwallpaper.stickers;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.mundoapp.emoticonos.R;

@SuppressWarnings("WeakerAccess")
public final class StickerViewHolder extends RecyclerView.ViewHolder {

    public SimpleDraweeView preview;

    StickerViewHolder(View itemView) {
        super(itemView);
        preview = itemView.findViewById(R.id.sticker_preview);
    }
}
