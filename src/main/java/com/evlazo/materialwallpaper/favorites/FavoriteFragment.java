/*
 * Shows the rows of EmoticonosProvider.editedUri in a three-column grid: a CursorLoader queries
 * them and onLoadFinished hands the cursor to an ImageAdapter. A tap opens ActivitySlideImage at
 * that item. A long press starts selection mode and an action mode whose share item downloads the
 * selected urls and sends them all in one multi-image share intent. The options menu picks one of
 * two sort orders by restarting loader 0 with the order in its args, and sortOrder keeps that
 * choice for the slideshow. Per-item callbacks start a VoteTask or share a single image, and a
 * scroll listener shows or hides the OverlayController overlay.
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
 * LoaderCallbacks is implemented without a type argument, so onLoadFinished receives an Object and
 * must cast it to the Cursor that the CursorLoader from onCreateLoader yields.
 */
public final class FavoriteFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private ImageAdapter adapter;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    TextView emptyView;
    NetworkHelper networkHelper;

    /**
     * Holds the ORDER BY text last picked in the options menu, or null before any pick. The loader
     * gets its order from the restart args; this copy is only forwarded to the slideshow.
     */
    private String sortOrder;

    /**
     * Non-null from a long press until onDestroyActionMode runs. The selection listener checks it,
     * so title updates and finishes are skipped when no mode is showing.
     */
    private ActionMode actionMode;
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared before clearSelection. If clearing the selection notifies
            // onSelectionCleared, the null check there then skips finishing a mode that is already
            // ending.
            actionMode = null;
            adapter.clearSelection();
            adapter.selectionMode = false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the mode start with the share menu; returning false would cancel
            // it.
            mode.getMenuInflater().inflate(R.menu.action_send_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, so it is not
            // refreshed.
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
                        // The fragment may be detached by the time the download ends. In that case
                        // getHost() is null and getContext or startActivity would fail, so the
                        // result is dropped, as is a null result.
                        if (getHost() == null || result == null)
                            return;

                        // From API 24 on, file URIs are shared as content URIs through the FileProvider
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            for (int i = 0; i < result.size(); i++) {
                                Uri uri = result.get(i);
                                // Each entry is replaced in place: the file path becomes a content
                                // URI under the app's provider authority. FileProvider throws if
                                // the file lies outside the paths that provider is configured to
                                // serve.
                                Uri contentUri = FileProvider.getUriForFile(getContext(), "com.mundoapp.emoticonos.fileprovider", new File(uri.getPath()));
                                result.set(i, contentUri);
                            }
                        }

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        sendIntent.setType("image/*");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, result);
                        // The chooser asks the user to pick a target every time and shows the
                        // given title.
                        startActivity(Intent.createChooser(sendIntent, "Share Entry"));
                    }
                }.execute();
                // Returning true consumes the click. The mode stays open while the download runs
                // in the background.
                return true;
            } else {
                return false;
            }
        }
    };
    private final ScrollVisibilityListener scrollListener = new ScrollVisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean visible) {
            // OverlayController is looked up for the current activity on every visibility change,
            // not cached.
            if (visible) {
                OverlayController.get(getActivity()).show();
            } else {
                OverlayController.get(getActivity()).hide();
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The null args from initLoader leave orderBy null, so the provider's default order
        // applies. restartLoader passes the chosen order under the key "order".
        String orderBy = args != null ? args.getString("order") : null;
        return new CursorLoader(getContext(), EmoticonosProvider.editedUri, null, null, null, orderBy);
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
        adapter.setBottomBarVisible(false);
        adapter.clickListener = new ImageAdapter.ImageClickListener() {
            @Override
            public void onImageClick(RecyclerView.ViewHolder viewHolder) {
                Intent intent = new Intent(getContext(), ActivitySlideImage.class);
                // The adapter position is passed through toDataPosition before it is sent as the
                // slideshow's start position.
                intent.putExtra("position", ImageAdapter.toDataPosition(viewHolder.getAdapterPosition()));
                intent.putExtra("uri", EmoticonosProvider.editedUri);
                // The slideshow gets the same uri and order as this grid, so the position points
                // at the same row there, and its favorite and edit controls are off.
                intent.putExtra("show_fav", false);
                intent.putExtra("show_edit", false);
                // When no order has been picked the extra is left out, and the slideshow falls
                // back to its own default.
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

                // The cast requires the host to be MainActivity. After the first select the count
                // is 1, so the title shows the singular plural form.
                actionMode = ((MainActivity) getActivity()).startSupportActionMode(actionModeCallback);
                actionMode.setTitle(getResources().getQuantityString(R.plurals.selection, FavoriteFragment.this.adapter.getSelectedCount(), FavoriteFragment.this.adapter.getSelectedCount()));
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
                    // Finishing runs onDestroyActionMode, which clears the selection and leaves
                    // selection mode.
                    actionMode.finish();
                }
            }
        };

        adapter.emojiActionListener = new EmojiViewHolder.OnEmojiActionListener() {
            @Override
            public void onFavoriteChanged(RecyclerView.ViewHolder vholder, boolean isFavorite) {
                if (vholder instanceof EmojiViewHolder) {
                    EmojiViewHolder viewHolder = (EmojiViewHolder) vholder;
                    // The holder's current vote count and the new favorite state go to the task
                    // together.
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
                    // Same as onShare, but the second argument names a fixed target app package
                    // instead of null.
                    ShareHelper.shareImage(getActivity(), holder.imageUrl, "com.whatsapp");
                }
            }
        };

        layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setAutoMeasureEnabled(true);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // The grid has 3 columns. View type 0 takes one cell, so three fit per row. Type 1
                // spans all 3 cells as a full-width row. Any other type falls back to one cell.
                switch (adapter.getItemViewType(i)) {
                    case 0:
                        return 1;
                    case 1:
                        return 3;
                }
                return 1;
            }
        });
        // 0f times any density is 0, so the decoration is built with zero spacing.
        recyclerView.addItemDecoration(new GridSpacingDecoration((int) (0f * getResources().getDisplayMetrics().density)));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        // Loader id 0 with null args starts in the default order. restartLoader later reuses id 0,
        // so the old query is replaced rather than added to.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    public void onLoadFinished(Loader loader, Object o) {
        Cursor data = (Cursor) o;
        // The empty text shows only when the query returns zero rows.
        emptyView.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
        adapter.swapCursor(data);
    }

    public void onLoaderReset(Loader loader) {

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        String order;
        switch (item.getItemId()) {
            case R.id.order_votes:
                // Sorts by votes, highest first. Rows with equal votes, for example two rows at 5,
                // then fall back to the higher CategoryList.imgid first.
                order = "votes DESC, CategoryList.imgid DESC";
                break;
            case R.id.order_recents:
                order = "CategoryList.imgid DESC";
                break;
            default:
                // Any other menu item goes to the default handling, so the activity or other
                // fragments can take it.
                return super.onOptionsItemSelected(item);
        }
        sortOrder = order;
        Bundle args = new Bundle();
        args.putString("order", sortOrder);
        // restartLoader discards the current loader and calls onCreateLoader with these args. The
        // new cursor then arrives through onLoadFinished.
        getLoaderManager().restartLoader(0, args, this);
        return true;
    }

    public void onResume() {
        super.onResume();
        // The overlay is hidden on every resume, whatever state the scroll listener last set.
        OverlayController.get(getActivity()).hide();
    }
}
