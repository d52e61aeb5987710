/*
 * Tests the recent, favourite and edited grids of MainActivity. The tests cover sort order across
 * recreation, what the image slideshow receives, multi-select and single sharing, and favourite
 * toggling. start() builds the activity, selects a tab and waits until the expected number of
 * holders is bound. started() polls because the intents are sent from asynchronous work, and
 * shared() unwraps a chooser into the list of shared URIs. The tall screen qualifier keeps every
 * grid item bound.
 */
package com.evlazo.materialwallpaper.favorites;

import static com.evlazo.materialwallpaper.favorites.TestData.holders;
import static com.evlazo.materialwallpaper.favorites.TestData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evlazo.materialwallpaper.activities.ActivitySlideImage;
import com.evlazo.materialwallpaper.activities.MainActivity;
import com.evlazo.materialwallpaper.adapter.EmojiViewHolder;
import com.evlazo.materialwallpaper.content.EmoticonosProvider;
import com.mundoapp.emoticonos.R;

import lib.image.loader.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GridsTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Runs before any activity is built, together with the permission grants the grids need.
        Fixtures.forgetFileProviderRoots();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_WALLPAPER);
    }

    private void start(int tab, int items) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(tab);
        // Loads are asynchronous, so the test polls until the grid has exactly this many holders.
        waitFor(() -> holders(activity).size() == items);
    }

    private EmojiViewHolder item(int position) {
        return (EmojiViewHolder) holders(activity).get(position);
    }

    /** The next screen started, waiting for tasks that start it. */
    private Intent started() throws Exception {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the first non-null intent, because
        // getNextStartedActivity consumes it.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private void assertOpens(int position, Uri uri, String order) throws Exception {
        item(position).itemView.performClick();
        Intent intent = started();
        assertEquals(ActivitySlideImage.class.getName(), intent.getComponent().getClassName());
        assertEquals(position, intent.getIntExtra("position", -1));
        assertEquals(uri, intent.getParcelableExtra("uri"));
        assertEquals(order, intent.getStringExtra("order"));
    }

    private void sort(int menuItem, long firstImage) throws Exception {
        shadowOf(activity).clickMenuItem(menuItem);
        // Done only when the new order shows the given image first.
        waitFor(() -> item(0).imageId == firstImage);
    }

    /** The shared images of a chooser, with the package it is limited to. */
    private static List<Uri> shared(Intent chooser, String packageName) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(packageName, send.getPackage());
        // A single image arrives as SEND with one stream extra; several arrive as SEND_MULTIPLE
        // with a list.
        if (Intent.ACTION_SEND.equals(send.getAction())) {
            List<Uri> one = new ArrayList<>();
            one.add(send.getParcelableExtra(Intent.EXTRA_STREAM));
            return one;
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Depth-first search of the view tree for the action-bar button with this menu id. Returns
     * null if none is found.
     */
    private static View actionItem(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = actionItem(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void recentGridSortsOpensTheViewerAndSharesAtMostTenSelected() throws Exception {
        // Votes in another order than the ids: 7, 2, 9, ... 0 for images 1 to 12.
        for (int id = 1; id <= 12; id++) TestData.image(id, 1, id * 7 % 12, false);
        start(R.id.drawer_recent, 12);
        assertEquals(12, item(0).imageId);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // Adapter item ids are image ids, so position 1 in newest-first order is image 11.
        assertEquals(11, grid.getAdapter().getItemId(1));

        sort(R.id.order_votes, 5);
        // The order chosen outlives a rotation.
        activity = controller.recreate().get();
        waitFor(() -> holders(activity).size() == 12 && item(0).imageId == 5);
        // The viewer gets the latest URI plus the SQL order string matching the current sort.
        assertOpens(0, EmoticonosProvider.latestUri, "votes DESC, CategoryList.imgid DESC");
        sort(R.id.order_recents, 12);
        assertOpens(3, EmoticonosProvider.latestUri, "CategoryList.imgid DESC");

        // A long click starts selection and eleven clicks add the rest, selecting 12 images.
        // Sharing sends only 10, as content URIs from the app's file provider.
        assertTrue(item(0).itemView.performLongClick());
        for (int i = 1; i < 12; i++) item(i).itemView.performClick();
        actionItem(activity.getWindow().getDecorView(), R.id.menu_share).performClick();
        List<Uri> images = shared(started(), null);
        assertEquals(10, images.size());
        assertEquals("content", images.get(0).getScheme());
        assertEquals("com.mundoapp.emoticonos.fileprovider", images.get(0).getAuthority());
    }

    /**
     * Reads one image's fav flag and vote count by image id.
     */
    private static int[] favAndVotes(long imgid) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(EmoticonosProvider.imgUri, String.valueOf(imgid)), null, null, null, null)) {
            c.moveToFirst();
            return new int[]{c.getInt(c.getColumnIndex("fav")), c.getInt(c.getColumnIndex("votes"))};
        }
    }

    @Test
    public void anItemSharesAndTogglesItsFavouriteWhichTheFavouritesGridThenShows() throws Exception {
        // Image 1 is a favourite with 3 votes and image 2 is not, with 5, so the favourites grid
        // starts with one item.
        TestData.image(1, 1, 3, true);
        TestData.image(2, 1, 5, false);
        start(R.id.drawer_favorite, 1);
        assertEquals(1, item(0).imageId);
        assertOpens(0, EmoticonosProvider.favUri, null);

        item(0).itemView.findViewById(R.id.share).performClick();
        assertEquals(1, shared(started(), null).size());
        // The second share button limits the chooser's send intent to one package.
        item(0).itemView.findViewById(R.id.share_whatsapp).performClick();
        assertEquals(1, shared(started(), "com.whatsapp").size());

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.drawer_recent);
        waitFor(() -> holders(activity).size() == 2 && item(0).imageId == 2);
        // Favouriting image 2 from the recent grid sets fav to 1 and raises its votes from 5 to 6.
        // The favourites grid then shows two items.
        item(0).itemView.findViewById(R.id.favorite).performClick();
        waitFor(() -> favAndVotes(2)[0] == 1);
        assertEquals(6, favAndVotes(2)[1]);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.drawer_favorite);
        waitFor(() -> holders(activity).size() == 2);
    }

    @Test
    public void editedGridHidesTheItemBarAndOpensTheViewerWithoutFavouriteOrEdit() throws Exception {
        File edited = new File(Environment.getExternalStorageDirectory(), "EditedEmoji");
        TestData.png(edited, "a.png");
        TestData.png(edited, "b.png");
        start(R.id.drawer_edited, 2);

        // Edited items hide the whole bottom bar but keep the edit button's space, since INVISIBLE
        // still lays it out.
        assertEquals(View.GONE, item(0).bottomBar.getVisibility());
        assertEquals(View.INVISIBLE, item(0).editButton.getVisibility());
        item(1).itemView.performClick();
        Intent intent = started();
        assertEquals(EmoticonosProvider.editedUri, intent.getParcelableExtra("uri"));
        assertEquals(1, intent.getIntExtra("position", -1));
        // Default true makes these fail unless the extras are present and false.
        assertFalse(intent.getBooleanExtra("show_fav", true));
        assertFalse(intent.getBooleanExtra("show_edit", true));
    }
}
