/*
 * Robolectric tests of ActivitySlideImage, driven mostly through its menu. setUp grants storage
 * and wallpaper permissions and registers EmoticonosProvider. images inserts image, vote and
 * description rows that point at small PNG files. open builds the activity and waits until every
 * attached page shows its drawable with the spinner gone. The tests cover paging with wrap-around,
 * favourite toggling with vote counts, save, share, wallpaper and zoom hand-offs, failures with no
 * image, the star after a data change, auto play, shake paging, and hiding the edit controls.
 * Waits poll with short sleeps between looper runs, because loads finish on other threads.
 */
package com.evlazo.materialwallpaper.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlazo.materialwallpaper.content.EmoticonosProvider;
import com.mundoapp.emoticonos.R;

import lib.image.loader.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ActivitySlideImageTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted for every test, since saving writes to external storage and the wallpaper screen
        // sets the system wallpaper.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_WALLPAPER);
        // Registers the provider under its authority, so the resolver calls in images() and in the
        // activity reach it in-process.
        Robolectric.setupContentProvider(EmoticonosProvider.class, EmoticonosProvider.AUTHORITY);
    }

    /** A small PNG file written for the test; its file:// url. */
    static String png(File dir, String name) throws Exception {
        // mkdirs lets the helper write into a folder that does not exist yet, such as EditedEmoji
        // under external storage.
        dir.mkdirs();
        File file = new File(dir, name);
        // A blank 8x8 RGB image is enough to decode. The tests never compare its pixels.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return "file://" + file.getPath();
    }

    /** Image rows 1..n through the provider, each with its words as description rows. */
    static String[] images(Application app, String... descriptions) throws Exception {
        String[] urls = new String[descriptions.length];
        for (int i = 0; i < urls.length; i++) {
            // The file for row i is named img(i+1).png, so its id and name line up; the save test
            // expects img1.png as the saved name.
            urls[i] = png(app.getCacheDir(), "img" + (i + 1) + ".png");
            ContentValues v = new ContentValues();
            // Ids start at 1, so urls[0] belongs to imgid 1, urls[2] to imgid 3, and so on, which
            // favAndVotes relies on.
            v.put("imgid", i + 1);
            v.put("imgurl", urls[i]);
            v.put("catid", 1);
            app.getContentResolver().insert(EmoticonosProvider.imgUri, v);
            v = new ContentValues();
            v.put("imgid", i + 1);
            // Each image starts with 5 votes, so a favourite is expected to raise it to 6 and
            // removing the favourite brings it back to 5.
            v.put("votes", 5);
            app.getContentResolver().insert(EmoticonosProvider.votesUri, v);
            // Each space-separated word becomes its own description row; a description of "a b"
            // would insert two rows for one image.
            for (String word : descriptions[i].split(" ")) {
                v = new ContentValues();
                v.put("imgid", i + 1);
                v.put("description", word);
                app.getContentResolver().insert(EmoticonosProvider.searchUri, v);
            }
        }
        return urls;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms sleep plus 10 ms of looper time, about 5 s of wall clock,
        // before the final assert reports a timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Sleeping gives worker threads time, and idling delivers what they posted to the main
            // thread; a round needs both.
            idle(10);
        }
        // The condition is checked once more so that one never met fails right here.
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main looper for ms, in steps, so that a task that posts itself again runs on time. */
    static void idle(int ms) {
        // idle(1500) makes 150 calls of 10 ms each.
        for (int t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Opens the slide viewer and waits until its pages have loaded their images. */
    static ActivitySlideImage open(Intent intent) throws InterruptedException {
        // A spinner that starts on attach after its image came from memory animates for ever.
        ShadowChoreographer.setPaused(true);
        ActivitySlideImage a = Robolectric.buildActivity(ActivitySlideImage.class, intent).setup().get();
        await(() -> {
            // Until the menu and at least one page exist, there is nothing to check yet.
            if (a.menu == null || a.viewPager.getChildCount() == 0) return false;
            for (int i = 0; i < a.viewPager.getChildCount(); i++) {
                View page = a.viewPager.getChildAt(i);
                // A page counts as loaded only when its spinner is not VISIBLE and its ImageView
                // holds a drawable; one page failing either keeps the wait going.
                if (page.findViewById(R.id.progress).getVisibility() == View.VISIBLE
                        || ((ImageView) page.findViewById(R.id.image)).getDrawable() == null) return false;
            }
            return true;
        });
        return a;
    }

    static Intent slides(Uri uri, int position) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivitySlideImage.class)
                .putExtra("uri", uri).putExtra("position", position);
    }

    static void click(ActivitySlideImage a, int id) {
        // Fires the item by id through the menu, without touching any view.
        a.menu.performIdentifierAction(id, 0);
    }

    /** The url of the page shown, as the zoom screen is handed it. */
    static String shown(ActivitySlideImage a) {
        // The zoom intent carries the page's url, so it serves as a probe; consuming it leaves the
        // started-activity queue empty for the next check.
        click(a, R.id.menu_zoom);
        return shadowOf(a).getNextStartedActivity().getStringExtra("ZOOM_IMAGE_URL");
    }

    private String favAndVotes(int imgid) {
        // Reads category 1, where images() put every row, narrowed to one imgid.
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(EmoticonosProvider.imgCatUri, "1"),
                null, "CategoryList.imgid=?", new String[]{"" + imgid}, null)) {
            c.moveToFirst();
            // The result is, for example, "1:6" for a favourite with six votes.
            return c.getInt(c.getColumnIndex("fav")) + ":" + c.getInt(c.getColumnIndex("votes"));
        }
    }

    @Test
    public void pagesBackAndNextAndTogglesTheFavourite() throws Exception {
        String[] urls = images(app, "a", "b", "c");
        ActivitySlideImage a = open(slides(EmoticonosProvider.imgUri, 1));
        // The position extra 1 opens on the second of the three images.
        assertEquals(urls[1], shown(a));
        click(a, R.id.menu_next);
        // Two nexts from the second of three images go past the last and wrap to the first.
        click(a, R.id.menu_next);
        assertEquals(urls[0], shown(a));
        click(a, R.id.menu_back);
        // The test expects the zoom url to stay urls[2] after the pager is moved to item 0
        // directly rather than through the menu.
        a.viewPager.setCurrentItem(0);
        assertEquals(urls[2], shown(a));
        click(a, R.id.menu_back);
        assertEquals(0, a.viewPager.getCurrentItem());

        // The favourite acts on image 3, the one zoom was last handed.
        click(a, R.id.menu_fav);
        assertEquals("Added to Favorite", ShadowToast.getTextOfLatestToast());
        // The provider writes are awaited, since they land after the click returns.
        await(() -> favAndVotes(3).equals("1:6"));
        click(a, R.id.menu_fav);
        assertEquals("Removed from Favorite", ShadowToast.getTextOfLatestToast());
        await(() -> favAndVotes(3).equals("0:5"));
    }

    @Test
    public void savesSharesAndHandsTheImageToWallpaperAndZoom() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
        // One share target is registered so that the chooser and the share bar both have a match.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send,
                ShadowResolveInfo.newResolveInfo("Chat", "com.chat.app", "com.chat.app.Share"));
        String url = images(app, "a")[0];
        ActivitySlideImage a = open(slides(EmoticonosProvider.imgUri, 0));

        click(a, R.id.menu_save);
        // The saved copy keeps its source name img1.png inside the Android Wallpaper folder of
        // external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "Android Wallpaper/img1.png");
        await(() -> "Entry Saved Succesfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved.exists());

        click(a, R.id.menu_share);
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The share item starts a chooser, and the actual send intent travels as its EXTRA_INTENT.
        Intent shared = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", shared.getType());
        // The stream is offered through the app's FileProvider authority rather than as a file
        // uri.
        assertEquals("com.mundoapp.emoticonos.fileprovider",
                ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // The share bar's first child holds the target icons, and icon 0 stands for the single
        // registered target.
        ViewGroup icons = (ViewGroup) ((ViewGroup) a.findViewById(R.id.share_bar)).getChildAt(0);
        icons.getChildAt(0).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        shared = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // An icon click aims the inner send intent at that target's package directly.
        assertEquals("com.chat.app", shared.getPackage());

        click(a, R.id.menu_setaswallaper);
        Intent wallpaper = shadowOf(a).getNextStartedActivity();
        assertEquals(url, wallpaper.getStringExtra("WALLPAPER_IMAGE_URL"));
        // create() alone is enough for the wallpaper screen to set the wallpaper, show its toast
        // and finish itself. WallpaperManager loads here only because of the WallpaperDescription
        // class in the test sources.
        ActivitySetAsWallpaper w = Robolectric.buildActivity(ActivitySetAsWallpaper.class, wallpaper).create().get();
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals(app.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());
        assertTrue(w.isFinishing());

        click(a, R.id.menu_zoom);
        ActivityPinchZoom z = Robolectric.buildActivity(ActivityPinchZoom.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // The zoom screen decodes the same file url and must end up showing a drawable.
        assertNotNull(((ImageView) z.findViewById(R.id.zoom_image)).getDrawable());
    }

    @Test
    public void savingWithNoImageOrNoCacheSaysItFailed() throws Throwable {
        // No rows were inserted, so the viewer opens with no image to save, share or zoom.
        ActivitySlideImage empty = Robolectric.buildActivity(ActivitySlideImage.class,
                slides(EmoticonosProvider.imgUri, 0)).setup().get();
        await(() -> empty.menu != null);
        click(empty, R.id.menu_save);
        await(() -> "Error al guardar imagen".equals(ShadowToast.getTextOfLatestToast()));
        click(empty, R.id.menu_share);
        await(() -> "Error al intenter compartir.".equals(ShadowToast.getTextOfLatestToast()));
        click(empty, R.id.menu_zoom);
        // Only setup is exercised: the zoom screen must start on the intent an empty viewer hands
        // it.
        Robolectric.buildActivity(ActivityPinchZoom.class, shadowOf(empty).getNextStartedActivity()).setup();

        // With no external storage the loader has no cache to copy from.
        ShadowToast.reset();
        Fixtures.withoutExternalStorage(app, () -> {
            // Run directly with a url; with no external storage, the test expects the save-failed
            // toast and nothing else.
            empty.new SaveImageTask().execute("http://127.0.0.1:9/never.png");
            // Any toast ends the wait, and the reset just above makes sure that toast came from
            // this task.
            await(() -> ShadowToast.getLatestToast() != null);
        });
        assertEquals("Error al guardar imagen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStarShowsThatAFavouriteLoadedIntoTheFirstPageIsOne() throws Exception {
        // The activity opens before any rows exist, so its first page comes only from the later
        // provider change.
        ActivitySlideImage a = Robolectric.buildActivity(ActivitySlideImage.class,
                slides(EmoticonosProvider.imgUri, 0)).setup().get();
        await(() -> a.menu != null);
        images(app, "a");
        ContentValues v = new ContentValues();
        v.put("fav", 1);
        app.getContentResolver().update(Uri.withAppendedPath(EmoticonosProvider.imgUri, "1"), v, null, null);
        // The test relies on this notification to make the open viewer pick up image 1 with fav
        // set to 1.
        app.getContentResolver().notifyChange(EmoticonosProvider.contentUri, null);
        // getDrawable returns a new Drawable on each call, so the icons are compared by their
        // shared ConstantState.
        Drawable.ConstantState star = ContextCompat.getDrawable(a, R.drawable.ic_star_white).getConstantState();
        await(() -> star.equals(a.menu.getItem(0).getIcon().getConstantState()));
    }

    @Test
    public void autoPlayStopsAtTheLastImage() throws Exception {
        images(app, "a", "b", "c");
        ActivitySlideImage a = open(slides(EmoticonosProvider.imgUri, 0));
        click(a, R.id.menu_play);
        assertTrue(a.autoPlaying);
        // 1500 ms of looper time is expected to advance one page, and 4000 ms more to reach the
        // last page, where play stops itself.
        idle(1500);
        assertEquals(1, a.viewPager.getCurrentItem());
        idle(4000);
        assertEquals(2, a.viewPager.getCurrentItem());
        assertFalse(a.autoPlaying);
        assertEquals("Last Entry Auto Play Stoped", ShadowToast.getTextOfLatestToast());
        // No toast may appear in the next 3 s, which shows that the stopped play does not post
        // itself again.
        int toasts = ShadowToast.shownToastCount();
        idle(3000);
        assertEquals(toasts, ShadowToast.shownToastCount());

        // Play pressed on the last image refuses to start and says so.
        click(a, R.id.menu_play);
        assertFalse(a.autoPlaying);
        assertEquals("Currently Last Entry!! Not Start Auto Play", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyEveryOtherShakeAdvances() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        images(app, "a", "b", "c");
        ActivitySlideImage a = open(slides(EmoticonosProvider.imgUri, 0));
        // Starting at 0, the three shakes are expected to leave the pager at 1, 1 and 2: the first
        // and third move it, the second does not.
        int[] expected = {1, 1, 2};
        for (int position : expected) {
            // The shakes are spaced 250 ms apart in wall time, each with 20 on the x axis.
            Thread.sleep(250);
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{20, 0, 0}).build());
            assertEquals(position, a.viewPager.getCurrentItem());
        }
    }

    @Test
    public void editButtonOffersTheEditorApp() throws Exception {
        images(app, "a");
        ActivitySlideImage a = open(slides(EmoticonosProvider.imgUri, 0));
        // No editor package is installed in this test, so the edit button is expected to raise the
        // install prompt dialog.
        a.findViewById(R.id.edit).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void editedScreenHidesEditAndFavourite() throws Exception {
        // The editedUri screen is fed the two PNGs written into EditedEmoji under external
        // storage, not provider rows.
        File dir = new File(Environment.getExternalStorageDirectory(), "EditedEmoji");
        png(dir, "e1.png");
        png(dir, "e2.png");
        ActivitySlideImage a = open(slides(EmoticonosProvider.editedUri, 0)
                .putExtra("show_fav", false).putExtra("show_edit", false));
        assertEquals(View.GONE, a.findViewById(R.id.edit).getVisibility());
        assertFalse(a.menu.getItem(0).isVisible());
        // Auto play runs to the end here, and the favourite item must still stay hidden
        // afterwards.
        click(a, R.id.menu_play);
        idle(4000);
        assertFalse(a.autoPlaying);
        assertFalse(a.menu.getItem(0).isVisible());
    }
}
