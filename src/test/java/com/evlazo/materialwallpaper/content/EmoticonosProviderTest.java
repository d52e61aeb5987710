/*
 * Tests EmoticonosProvider through a ContentResolver. The URIs covered are categories, images,
 * per-category images, favourites, latest, search and the edited-images folder, plus batch
 * rollback. setUp registers the provider before each test, and the helpers insert rows and read
 * one column back as a comma-joined string, so each assertion compares ids or names in the
 * provider's order.
 */
package com.evlazo.materialwallpaper.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EmoticonosProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(EmoticonosProvider.class, EmoticonosProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private void image(long imgid, String url, int catid, int fav) {
        ContentValues v = new ContentValues();
        v.put("imgid", imgid);
        v.put("imgurl", url);
        v.put("catid", catid);
        v.put("catname", "cat" + catid);
        v.put("fav", fav);
        resolver.insert(EmoticonosProvider.imgUri, v);
    }

    /**
     * Both values are stored as strings, whatever their original type.
     */
    private void row(Uri uri, String key, Object a, String key2, Object b) {
        ContentValues v = new ContentValues();
        v.put(key, a.toString());
        v.put(key2, b.toString());
        resolver.insert(uri, v);
    }

    /** Reads one column of every row, in order. */
    private String column(Uri uri, String column) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(c.getColumnIndexOrThrow(column)));
            return sb.toString();
        }
    }

    private static Uri with(Uri uri, String key, String value) {
        return uri.buildUpon().appendQueryParameter(key, value).build();
    }

    @Test
    public void categoriesAreListedUpdatedAndDeleted() {
        row(EmoticonosProvider.catUri, "catid", 1, "catname", "faces");
        row(EmoticonosProvider.catUri, "catid", 2, "catname", "hands");
        // A second insert for catid 1 neither adds a row nor overwrites "faces".
        row(EmoticonosProvider.catUri, "catid", 1, "catname", "again");
        assertEquals("faces,hands", column(EmoticonosProvider.catUri, "catname"));
        assertEquals("hands", column(Uri.withAppendedPath(EmoticonosProvider.catUri, "2"), "catname"));

        ContentValues v = new ContentValues();
        v.put("catname", "animals");
        // A path id targets one category, and the return value is the affected row count.
        assertEquals(1, resolver.update(Uri.withAppendedPath(EmoticonosProvider.catUri, "2"), v, null, null));
        assertEquals("faces,animals", column(EmoticonosProvider.catUri, "catname"));
        assertEquals(1, resolver.delete(Uri.withAppendedPath(EmoticonosProvider.catUri, "1"), null, null));
        assertEquals("animals", column(EmoticonosProvider.catUri, "catname"));
    }

    @Test
    public void imageListingsApplyTheirFilters() {
        // Images 2 and 3 are favourites; images 1 and 2 are in category 1 and image 3 in category
        // 2. Image 3 alone has a votes row.
        image(1, "a.png", 1, 0);
        image(2, "b.gif", 1, 1);
        image(3, "c.png", 2, 1);
        row(EmoticonosProvider.votesUri, "imgid", 3, "votes", 7);

        // Plain listings put the highest image id first.
        assertEquals("3,2,1", column(EmoticonosProvider.imgUri, "imgid"));
        assertEquals("2,1", column(Uri.withAppendedPath(EmoticonosProvider.imgCatUri, "1"), "imgid"));
        assertEquals("3,2", column(EmoticonosProvider.favUri, "imgid"));
        // Favourites are 3 (category 2) and 2 (category 1). exclude=1 drops category 1, leaving
        // image 3, whose votes come from the votes table.
        assertEquals("7", column(with(EmoticonosProvider.favUri, "exclude", "1"), "votes"));
        // LIKE patterns filter on the image URL: exclude_pattern removes matches and pattern keeps
        // only matches.
        assertEquals("2", column(with(EmoticonosProvider.favUri, "exclude_pattern", "%.png"), "imgid"));
        assertEquals("3,1", column(with(EmoticonosProvider.imgUri, "pattern", "%.png"), "imgid"));
        // Category 1 holds a.png and b.gif. Excluding %.gif leaves a.png, and a% keeps it, giving
        // "1".
        assertEquals("1", column(with(with(Uri.withAppendedPath(EmoticonosProvider.imgCatUri, "1"), "exclude_pattern", "%.gif"), "pattern", "a%"), "imgid"));
        assertEquals("b.gif", column(Uri.withAppendedPath(EmoticonosProvider.imgUri, "2"), "imgurl"));

        ContentValues v = new ContentValues();
        v.put("fav", 1);
        assertEquals(1, resolver.update(Uri.withAppendedPath(EmoticonosProvider.imgUri, "1"), v, null, null));
        assertEquals("3,2,1", column(EmoticonosProvider.favUri, "imgid"));
        // Deleting by category removes both of its images.
        assertEquals(2, resolver.delete(Uri.withAppendedPath(EmoticonosProvider.imgCatUri, "1"), null, null));
        assertEquals("3", column(EmoticonosProvider.imgUri, "imgid"));
        // One image is found by its image id, not its row id.
        image(7, "g.png", 2, 0);
        assertEquals("g.png", column(Uri.withAppendedPath(EmoticonosProvider.imgUri, "7"), "imgurl"));
    }

    @Test
    public void latestJoinsImagesNewestFirstWithinTheLimit() {
        // Each image also gets a latest row with the same id, and the latest query joins back to
        // the image URL.
        for (int i = 1; i <= 3; i++) {
            image(i, i + ".png", 1, 0);
            ContentValues v = new ContentValues();
            v.put("imgid", i);
            resolver.insert(EmoticonosProvider.latestUri, v);
        }
        assertEquals("3.png,2.png,1.png", column(EmoticonosProvider.latestUri, "imgurl"));
        // limit caps the row count after newest-first ordering.
        assertEquals("3,2", column(with(EmoticonosProvider.latestUri, "limit", "2"), "imgid"));
        assertEquals(3, resolver.delete(EmoticonosProvider.latestUri, null, null));
    }

    @Test
    public void searchRanksImagesMatchingMoreWordsFirst() {
        image(1, "a.png", 1, 0);
        image(2, "b.png", 1, 0);
        image(3, "c.png", 1, 0);
        // Image 2 has two description rows. "red" matches both "red" and "redder", and only image
        // 2 also matches "sky".
        row(EmoticonosProvider.searchUri, "imgid", 1, "description", "red");
        row(EmoticonosProvider.searchUri, "imgid", 2, "description", "redder");
        row(EmoticonosProvider.searchUri, "imgid", 2, "description", "sky");
        row(EmoticonosProvider.searchUri, "imgid", 3, "description", "green");

        // "red, sky": image 2 matches both words and outranks image 1, which matches one. Image 3
        // matches neither and is left out.
        assertEquals("2,1", column(with(EmoticonosProvider.searchUri, "q", "red, sky"), "imgid"));
        // Deleting by image id removes both of image 2's description rows.
        assertEquals(2, resolver.delete(Uri.withAppendedPath(EmoticonosProvider.searchUri, "2"), null, null));
        assertEquals("1", column(with(EmoticonosProvider.searchUri, "q", "red sky"), "imgid"));
    }

    @Test
    public void editedListsTheFolderSortedByName() throws Exception {
        // The folder must not exist yet; mkdirs returns false otherwise and the test fails.
        File dir = new File(Environment.getExternalStorageDirectory(), "EditedEmoji");
        assertTrue(dir.mkdirs());
        for (String name : Arrays.asList("b.png", "a.png")) assertTrue(new File(dir, name).createNewFile());

        assertEquals("file://" + new File(dir, "a.png").getAbsolutePath() + ",file://" + new File(dir, "b.png").getAbsolutePath(),
                column(EmoticonosProvider.editedUri, "imgurl"));
        assertEquals("0,1", column(EmoticonosProvider.editedUri, "imgid"));
    }

    @Test
    public void aFailingBatchLeavesNothingBehind() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(EmoticonosProvider.imgUri).withValue("imgid", 1).build());
        // A delete on the favourites URI throws UnsupportedOperationException, so the whole batch
        // must roll back, including the insert that ran before it.
        ops.add(ContentProviderOperation.newDelete(EmoticonosProvider.favUri).build());
        try {
            resolver.applyBatch(EmoticonosProvider.AUTHORITY, ops);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        assertEquals("", column(EmoticonosProvider.imgUri, "imgid"));

        // Without the failing delete, the same insert applies and returns one result.
        ops.remove(1);
        assertEquals(1, resolver.applyBatch(EmoticonosProvider.AUTHORITY, ops).length);
        assertEquals("1", column(EmoticonosProvider.imgUri, "imgid"));
    }
}
