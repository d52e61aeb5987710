/*
 * Feeds a RecyclerView with one square image cell per sticker of a StickerPack. onCreateViewHolder
 * inflates the cell and sets its preview's size and padding from the constructor values.
 * onBindViewHolder shows the error drawable and then points the preview at the sticker's URI from
 * StickerUris. getItemCount caps the list length by maxCount when that is positive.
 */
package com.evlazo.materialwallpaper.stickers;

import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.mundoapp.emoticonos.R;

public final class StickerAdapter extends RecyclerView.Adapter {

    private final int imageSize;
    private
    @DrawableRes
    final int placeholderRes;
    private int padding;
    private StickerPack stickerPack;
    private final LayoutInflater inflater;
    /**
     * Set to 0 in the constructor and not changed in this file, so getItemCount returns the full
     * sticker count.
     */
    private int maxCount;

    StickerAdapter(LayoutInflater layoutInflater, int imageSize, int padding, StickerPack stickerPack) {
        this.imageSize = imageSize;
        this.padding = padding;
        this.maxCount = 0;
        this.inflater = layoutInflater;
        this.placeholderRes = R.drawable.sticker_error;
        this.stickerPack = stickerPack;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = inflater.inflate(R.layout.sticker_image, viewGroup, false);
        StickerViewHolder stickerViewHolder = new StickerViewHolder(itemView);
        ViewGroup.LayoutParams layoutParams = stickerViewHolder.preview.getLayoutParams();
        layoutParams.height = imageSize;
        layoutParams.width = imageSize;
        stickerViewHolder.preview.setLayoutParams(layoutParams);
        // The same padding goes on all four sides, inside the imageSize square.
        stickerViewHolder.preview.setPadding(padding, padding, padding, padding);
        return stickerViewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        StickerViewHolder stickerViewHolder = (StickerViewHolder) viewHolder;
        // Setting the drawable before the URI means a reused cell starts from it rather than from
        // the previous sticker's image.
        stickerViewHolder.preview.setImageResource(placeholderRes);
        stickerViewHolder.preview.setImageURI(StickerUris.getUri(stickerPack.stickers.get(position).fileName));
    }

    @Override
    public final int getItemCount() {
        int count = stickerPack.stickers.size();
        // With 30 stickers, a maxCount of 12 gives 12 cells, while a maxCount of 0 gives all 30.
        return maxCount > 0 ? Math.min(count, maxCount) : count;
    }
}
