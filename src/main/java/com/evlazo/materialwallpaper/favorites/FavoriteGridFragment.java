/*
 * Lists the rows that getUri() returns, favUri here, in a three-column grid fed by a CursorLoader
 * and an ImageAdapter. Because getUri() is overridable, a subclass can point both the query and
 * the opened slideshow at another listing. A tap opens ActivitySlideImage at that row with the
 * same uri and sort order. A long press enters selection mode with an action mode that downloads
 * the chosen urls and shares them in one intent. Menu items restart loader 0 with a new ORDER BY,
 * and onLoadFinished copies the loader's order back into sortOrder. Item callbacks vote or share
 * single images, and scrolling shows or hides the OverlayController overlay.
 */
package com.evlazo.materialwallpaper.favorites;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mundoapp.emoticonos.R;
import com.evlazo.materialwallpaper.activities.ActivitySlideImage;
import com.evlazo.materialwallpaper.activities.MainActivity;
import com.evlazo.materialwallpaper.adapter.EmojiViewHolder;
import com.evlazo.materialwallpaper.adapter.ImageAdapter;
import com.evlazo.materialwallpaper.content.EmoticonosProvider;
import com.evlazo.materialwallpaper.c.NetworkHelper;
import com.evlazo.materialwallpaper.c.VoteTask;
import com.evlazo.materialwallpaper.tasks.ImageDownloadTask;
import com.evlazo.materialwallpaper.ui.GridSpacingDecoration;
import com.evlazo.materialwallpaper.ui.ScrollVisibilityListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lib.common.core.OverlayController;
import lib.common.core.share.ShareHelper;

/**
 * The raw LoaderCallbacks type makes onLoadFinished take an Object. The code casts it to Cursor
 * and the loader to CursorLoader, matching what onCreateLoader builds.
 */
public class FavoriteGridFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private ImageAdapter adapter;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    TextView emptyView;
    NetworkHelper networkHelper;

    /**
     * Null until an order is chosen, or until a loaded CursorLoader reports one. It is forwarded
     * to the slideshow so its rows line up with this grid.
     */
    private String sortOrder;
    /**
     * Set by a long press and reset in onDestroyActionMode. While it is null, selection callbacks
     * neither retitle nor finish anything.
     */
    private ActionMode actionMode;
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Nulled before clearSelection, so a notification from clearing that reaches
            // onSelectionCleared does not finish the mode a second time.
            actionMode = null;
            adapter.clearSelection();
            adapter.selectionMode = false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_send_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu inflated in onCreateActionMode is left as is.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.menu_share) {
                List<String> selectedUrls = adapter.getSelectedUrls();
                new ImageDownloadTask(getContext(), selectedUrls) {
                    @Override
                    protected void onPostExecute(ArrayList<Uri> result) {
                        super.onPostExecute(result);
                        // A download that outlives the fragment's attachment, or yields null, ends
                        // here without sharing.
                        if (getHost() == null || result == null)
                            return;

                        // From API 24 on, file URIs are shared as content URIs through the FileProvider
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            for (int i = 0; i < result.size(); i++) {
                                Uri uri = result.get(i);
                                // Each entry is swapped in place for a content URI from the app's
                                // FileProvider authority. getUriForFile throws if the file is
                                // outside the provider's configured paths.
                                Uri contentUri = FileProvider.getUriForFile(getContext(), "com.mundoapp.emoticonos.fileprovider", new File(uri.getPath()));
                                result.set(i, contentUri);
                            }
                        }

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        sendIntent.setType("image/*");
                        // All URIs travel in one EXTRA_STREAM list under ACTION_SEND_MULTIPLE, so
                        // every selected image goes in a single share.
                        sendIntent.putExtra(Intent.EXTRA_STREAM, result);
                        startActivity(Intent.createChooser(sendIntent, "Share Entry"));
                    }
                }.execute();
                // The click is consumed, and the action mode stays open; only the user or a
                // cleared selection finishes it.
                return true;
            } else {
                return false;
            }
        }
    };
    private final ScrollVisibilityListener scrollListener = new ScrollVisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                OverlayController.get(getActivity()).show();
            } else {
                OverlayController.get(getActivity()).hide();
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for this fragment's order menu to be inflated and for its item clicks to be
        // delivered.
        setHasOptionsMenu(true);
    }

    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // initLoader passes null args, which gives a null orderBy and the provider's default
        // order. A menu pick restarts the loader with the order under "order".
        String orderBy = args != null ? args.getString("order") : null;
        return new CursorLoader(getContext(), getUri(), null, null, null, orderBy);
    }

    /** The listing this grid shows; the recent screen shows another. */
    protected Uri getUri() {
        // onCreateLoader and onImageClick both read this, so the grid and the slideshow it opens
        // query the same listing even when a subclass overrides it.
        return EmoticonosProvider.favUri;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_order, menu);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_favorite, container, false);
        emptyView = view.findViewById(R.id.textView1);
        networkHelper = new NetworkHelper(getActivity());
        recyclerView = view.findViewById(R.id.recycler_view);
        adapter = new ImageAdapter(getContext());
        adapter.clickListener = new ImageAdapter.ImageClickListener() {
            @Override
            public void onImageClick(RecyclerView.ViewHolder viewHolder) {
                Intent intent = new Intent(getContext(), ActivitySlideImage.class);
                // The position is mapped through toDataPosition before the slideshow receives it
                // as its start item.
                intent.putExtra("position", ImageAdapter.toDataPosition(viewHolder.getAdapterPosition()));
                intent.putExtra("uri", getUri());
                // The order extra is sent only once a sort has been chosen or restored from the
                // loader.
                if (sortOrder != null) {
                    intent.putExtra("order", sortOrder);
                }
                startActivity(intent);
            }

            @Override
            public void onImageLongClick(ImageAdapter adapter, RecyclerView.ViewHolder item) {
                adapter.selectionMode = true;
                adapter.selectionLimit = 10;
                adapter.select(item);

                // The cast fails unless the host activity is MainActivity. With one item just
                // selected, the count and the plural quantity are both 1.
                actionMode = ((MainActivity) getActivity()).startSupportActionMode(actionModeCallback);
                actionMode.setTitle(getResources().getQuantityString(R.plurals.selection, FavoriteGridFragment.this.adapter.getSelectedCount(), FavoriteGridFragment.this.adapter.getSelectedCount()));
            }
        };
        adapter.selectionListener = new ImageAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                if (actionMode != null) {
                    actionMode.setTitle(getResources().getQuantityString(R.plurals.selection, adapter.getSelectedCount(), adapter.getSelectedCount()));
                }
            }

            @Override
            public void onSelectionCleared() {
                if (actionMode != null) {
                    // Finishing leads to onDestroyActionMode, which clears the selection state on
                    // the adapter.
                    actionMode.finish();
                }
            }
        };

        adapter.emojiActionListener = new EmojiViewHolder.OnEmojiActionListener() {
            @Override
            public void onFavoriteChanged(RecyclerView.ViewHolder vholder, boolean isFavorite) {
                if (vholder instanceof EmojiViewHolder) {
                    EmojiViewHolder viewHolder = (EmojiViewHolder) vholder;
                    // The task receives the image id, its current vote count and whether it is now
                    // a favorite.
                    new VoteTask(getContext(), viewHolder.imageId, viewHolder.votes, isFavorite).execute();
                }
            }

            @Override
            public void onShare(RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof EmojiViewHolder) {
                    EmojiViewHolder holder = (EmojiViewHolder) viewHolder;
                    ShareHelper.shareImage(getActivity(), holder.imageUrl, null);
                }
            }

            @Override
            public void onShareWhatsapp(RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof EmojiViewHolder) {
                    EmojiViewHolder holder = (EmojiViewHolder) viewHolder;
                    // Shares like onShare, but targets one fixed app package instead of leaving
                    // the choice open.
                    ShareHelper.shareImage(getActivity(), holder.imageUrl, "com.whatsapp");
                }
            }

        };

        layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setAutoMeasureEnabled(true);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // With 3 columns, type 0 fills one cell, three per row, and type 1 fills all 3 as
                // a full-width row. Unknown types get one cell.
                switch (adapter.getItemViewType(i)) {
                    case 0:
                        return 1;
                    case 1:
                        return 3;
                }
                return 1;
            }
        });
        // Multiplying 0f by the density gives 0 for every screen, so the spacing passed in is 0.
        recyclerView.addItemDecoration(new GridSpacingDecoration((int) (0f * getResources().getDisplayMetrics().density)));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        // Id 0 is the only loader. Starting it with null args means the default order until a menu
        // pick restarts it.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    public void onLoadFinished(Loader loader, Object o) {
        Cursor data = (Cursor) o;
        // The "empty" text appears only for a cursor with zero rows and is hidden otherwise.
        emptyView.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
        // A loader kept over a rotation keeps the chosen order, which this new instance takes on.
        sortOrder = ((CursorLoader) loader).getSortOrder();
        adapter.swapCursor(data);
    }

    public void onLoaderReset(Loader loader) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        String order;
        switch (item.getItemId()) {
            case R.id.order_votes:
                // Highest votes first. A tie, for example two rows with 5 votes each, is broken by
                // the higher CategoryList.imgid.
                order = "votes DESC, CategoryList.imgid DESC";
                break;
            case R.id.order_recents:
                // Orders purely by CategoryList.imgid, the highest first.
                order = "CategoryList.imgid DESC";
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        sortOrder = order;
        Bundle args = new Bundle();
        args.putString("order", sortOrder);
        // Restarting replaces loader 0 with one built from these args, and the re-sorted cursor
        // comes back through onLoadFinished.
        getLoaderManager().restartLoader(0, args, this);
        return true;
    }

    public void onResume() {
        super.onResume();
        // Each resume starts with the overlay hidden, until scrolling reports it visible again.
        OverlayController.get(getActivity()).hide();
    }
}
