package com.evlazo.materialwallpaper.favorites;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.evlazo.materialwallpaper.activities.MainActivity;
import com.evlazo.materialwallpaper.content.EmoticonosProvider;
import com.mundoapp.emoticonos.R;

import lib.image.loader.Fixtures;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Data for the screens, inserted through the provider, and waits on the main looper. */
public final class TestData {
    /** Writes a small PNG and gives its file:// url. */
    public static String png(File dir, String name) throws IOException {
        // The folder may not exist yet, as in a fresh test app. An existing one is fine.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Fixtures.png(4, 4));
        }
        return "file://" + file.getAbsolutePath();
    }

    /** Inserts image imgid (a PNG) of category catid, with its votes, among the latest ones. */
    public static void image(int imgid, int catid, int votes, boolean fav) throws IOException {
        // Registers the provider under its authority so the resolver below reaches it. This runs
        // again on every call.
        Robolectric.setupContentProvider(EmoticonosProvider.class, EmoticonosProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put("imgid", imgid);
        v.put("imgurl", png(RuntimeEnvironment.getApplication().getFilesDir(), imgid + ".png"));
        v.put("catid", catid);
        v.put("catname", "cat" + catid);
        v.put("fav", fav);
        resolver.insert(EmoticonosProvider.imgUri, v);
        v = new ContentValues();
        v.put("imgid", imgid);
        resolver.insert(EmoticonosProvider.latestUri, v);
        // v still holds imgid, so the votes row carries both imgid and votes. The latest row above
        // has only imgid.
        v.put("votes", votes);
        resolver.insert(EmoticonosProvider.votesUri, v);
    }

    /** Runs the main looper until the condition holds; loaders and tasks work on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 10 s deadline fails the test through the assert instead of looping forever.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idleFor moves the looper clock ahead 50 ms so delayed messages run. The sleep gives
            // other threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * The fragment currently in R.id.content. This is null if none is shown.
     */
    public static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The laid out holders of the shown screen's list, in adapter order. */
    public static List<RecyclerView.ViewHolder> holders(MainActivity activity) {
        RecyclerView list = content(activity).getView().findViewById(R.id.recycler_view);
        List<RecyclerView.ViewHolder> holders = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // This is null for positions that are not laid out, and they are skipped. The list can
            // be shorter than the item count.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null) holders.add(holder);
        }
        return holders;
    }
}
