/*
 * Holds one grid cell for an emoticon row from a cursor. bind copies the row's id, vote count and
 * url, sets the favourite star and starts loading the image. The bar's buttons report this holder
 * to the listener given at creation; edit is the exception and opens the editor on the url
 * directly. Listeners read the public fields back from the holder, and release recycles the image
 * view when the cell is recycled.
 */
package com.evlazo.materialwallpaper.adapter;

import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mundoapp.emoticonos.R;
import com.evlazo.materialwallpaper.ImageEditor;
import com.evlazo.materialwallpaper.utilities.EmoticonoImageView;

import lib.image.loader.ImageLoader;

/**
 * One emoticon of a grid: its picture, and a bar to share it, share it on WhatsApp, mark it as a
 * favourite and edit it.
 */
public final class EmojiViewHolder extends RecyclerView.ViewHolder implements Recyclable {
    /**
     * Set by bind; the id and vote count are read back by the listener when the favourite changes.
     */
    public long imageId;
    public int votes;
    /**
     * The full url after bind, used to load, share and edit the image.
     */
    public String imageUrl;
    public final View bottomBar;
    public final View editButton;
    private final EmoticonoImageView imageView;
    private final ImageView favoriteButton;
    /**
     * The holder's own copy of the star state, toggled by the button and reset from the cursor on
     * each bind.
     */
    private boolean favorite;

    private EmojiViewHolder(View root, OnEmojiActionListener listener) {
        super(root);
        imageView = root.findViewById(R.id.image);
        bottomBar = root.findViewById(R.id.bottom_bar);
        editButton = root.findViewById(R.id.edit);
        favoriteButton = root.findViewById(R.id.favorite);
        root.findViewById(R.id.share).setOnClickListener(v -> listener.onShare(this));
        root.findViewById(R.id.share_whatsapp).setOnClickListener(v -> listener.onShareWhatsapp(this));
        favoriteButton.setOnClickListener(v -> {
            // The state is flipped and the star redrawn before the listener is told, so
            // onFavoriteChanged receives the new value.
            setFavorite(!favorite);
            listener.onFavoriteChanged(this, favorite);
        });
        editButton.setOnClickListener(v -> ImageEditor.editWithEmojiEditor(v.getContext(), imageUrl));
    }

    public static EmojiViewHolder create(ViewGroup parent, OnEmojiActionListener listener) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.emoji_item, parent, false);
        return new EmojiViewHolder(root, listener);
    }

    /**
     * Shows the cursor's current row. A local file url is loaded as it is; any other value is a
     * file name in the server's thumbnail folder.
     */
    public void bind(Cursor cursor) {
        imageId = cursor.getLong(cursor.getColumnIndex("imgid"));
        votes = cursor.getInt(cursor.getColumnIndex("votes"));
        String url = cursor.getString(cursor.getColumnIndex("imgurl"));
        imageUrl = url.startsWith("file://") ? url : "http://stickers-content-host.example/upload/mini/" + url;
        setFavorite(cursor.getInt(cursor.getColumnIndex("fav")) != 0);
        // A load starts on every bind, so a reused cell requests the url of its new row.
        ImageLoader.getInstance(itemView.getContext()).load(imageUrl).into(imageView).start();
    }

    public void setSelected(boolean selected) {
        itemView.setBackgroundColor(selected ? ContextCompat.getColor(itemView.getContext(), R.color.colorAccent) : Color.TRANSPARENT);
    }

    private void setFavorite(boolean favorite) {
        this.favorite = favorite;
        favoriteButton.setImageResource(favorite ? R.drawable.ic_star_white : R.drawable.ic_star_outline);
    }

    @Override
    public void release() {
        // Runs when the cell is recycled, so the image view is recycled before the cell is bound
        // to another row.
        imageView.recycle();
    }

    public interface OnEmojiActionListener {
        void onShare(RecyclerView.ViewHolder viewHolder);

        void onFavoriteChanged(RecyclerView.ViewHolder viewHolder, boolean isFavorite);

        void onShareWhatsapp(RecyclerView.ViewHolder viewHolder);
    }
}
