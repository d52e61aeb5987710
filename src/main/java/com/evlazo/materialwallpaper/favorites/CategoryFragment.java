/*
 * Builds one adapter from stacked sections: a fixed slider header, then a CategorySection per
 * category. A categories loader reads the provider's category list. For each category id not yet
 * seen, it adds a section and starts a loader with that same id, limited to the first six images.
 * Each section's cursor arrives through onLoadFinished, and a change reported by any section
 * redraws the whole adapter through the shared observer. A "more" click restarts that category's
 * loader without the limit, and an image click opens the slide viewer at that image.
 */
package com.evlazo.materialwallpaper.favorites;

import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mundoapp.emoticonos.R;
import com.evlazo.materialwallpaper.activities.ActivitySlideImage;
import com.evlazo.materialwallpaper.adapter.CategorySection;
import com.evlazo.materialwallpaper.adapter.EmojiViewHolder;
import com.evlazo.materialwallpaper.c.VoteTask;
import com.evlazo.materialwallpaper.content.EmoticonosProvider;
import com.evlazo.materialwallpaper.utilities.BaseRecyclerAdapter;
import com.evlazo.materialwallpaper.utilities.ViewSection;

import lib.common.core.share.ShareHelper;

/**
 * The categories: the ads slider, then one section per category with its first images and a
 * "more" row that loads the rest.
 */
public final class CategoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, CategorySection.CategoryListener {
    /**
     * The one loader id that is not a category id; onCreateLoader and the callbacks use it to tell
     * the categories loader from the section loaders.
     */
    private static final int CATEGORIES_LOADER = -1;
    /**
     * The row cap for a section until "more" is tapped, which fills two rows of the three-column
     * grid.
     */
    private static final int FIRST_IMAGES = 6;

    private BaseRecyclerAdapter<RecyclerView.ViewHolder> adapter;
    /** The sections by category id, which is also the id of the loader that fills each. */
    private final SparseArray<CategorySection> sections = new SparseArray<>();
    /**
     * Shared by all sections: a change in any one of them redraws the whole adapter, because the
     * positions of the sections after it may shift.
     */
    private final DataSetObserver sectionObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_favorite, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        adapter = new BaseRecyclerAdapter<>();
        adapter.addAdapter(new ViewSection<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_header, parent, false)) { };
            }

            @Override
            public void onBindItemView(RecyclerView.ViewHolder holder) {
            }
        });
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Images take one cell; the slider, titles, "more" and loading rows a whole row.
                return adapter.getItemViewType(position) == 0 ? 1 : 3;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // A new view gets a new adapter, so sections from an earlier view are dropped and rebuilt
        // when the categories cursor arrives.
        sections.clear();
        getLoaderManager().initLoader(CATEGORIES_LOADER, null, this);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == CATEGORIES_LOADER) {
            return new CursorLoader(getContext(), EmoticonosProvider.catUri, null, null, null, null);
        }
        Uri uri = Uri.withAppendedPath(EmoticonosProvider.imgCatUri, String.valueOf(id));
        // Null args mark a section's first load; onMoreClick passes an empty bundle to get all
        // rows.
        if (args == null) {
            uri = uri.buildUpon().appendQueryParameter("limit", String.valueOf(FIRST_IMAGES)).build();
        }
        return new CursorLoader(getContext(), uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() != CATEGORIES_LOADER) {
            // A category loader is started only after its section has been put in sections, so
            // this lookup finds it.
            sections.get(loader.getId()).swapCursor(data);
            return;
        }
        // A cursor handed on again (a new view on the same loader) is read from its start.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            int catid = data.getInt(data.getColumnIndexOrThrow("catid"));
            // A category that already has a section keeps it along with its loader, so a repeated
            // delivery adds nothing.
            if (sections.get(catid) != null)
                continue;
            CategorySection section = new CategorySection(getContext(), catid,
                    data.getString(data.getColumnIndexOrThrow("catname")), sectionObserver, this);
            sections.put(catid, section);
            adapter.addAdapter(section);
            // Started with null args, so the first load of the section is the limited one.
            getLoaderManager().initLoader(catid, null, this);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The section may already be gone after sections is cleared for a new view, so the null
        // check skips it.
        if (loader.getId() != CATEGORIES_LOADER && sections.get(loader.getId()) != null)
            sections.get(loader.getId()).swapCursor(null);
    }

    @Override
    public void onItemClick(CategorySection section, RecyclerView.ViewHolder holder) {
        Intent intent = new Intent(getContext(), ActivitySlideImage.class);
        // The section's first row is its title, so the image row is one less than its place.
        intent.putExtra("position", adapter.findSubAdapter(holder.getAdapterPosition()).second - 1);
        // The viewer gets the whole category with no limit; the position still matches, because
        // the shown rows are the first rows of that list.
        intent.putExtra("uri", Uri.withAppendedPath(EmoticonosProvider.imgCatUri, String.valueOf(section.sectionId)));
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(RecyclerView.ViewHolder holder) {
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public void onMoreClick(CategorySection section) {
        // Any arguments mean the whole category, without the limit.
        getLoaderManager().restartLoader(section.sectionId, new Bundle(), this);
    }

    @Override
    public void onShare(RecyclerView.ViewHolder holder) {
        ShareHelper.shareImage(getActivity(), ((EmojiViewHolder) holder).imageUrl, null);
    }

    @Override
    public void onFavoriteChanged(RecyclerView.ViewHolder holder, boolean isFavorite) {
        EmojiViewHolder viewHolder = (EmojiViewHolder) holder;
        // The vote count that bind read from the row is sent along with the new favourite state.
        new VoteTask(getContext(), viewHolder.imageId, viewHolder.votes, isFavorite).execute();
    }

    @Override
    public void onShareWhatsapp(RecyclerView.ViewHolder holder) {
        // Same as onShare, but with a fixed package passed as the share target.
        ShareHelper.shareImage(getActivity(), ((EmojiViewHolder) holder).imageUrl, "com.whatsapp");
    }
}
