/*
 * Checks that the sticker entry screen shows one grid cell for each file in the "stickers" asset
 * folder, and that each cell draws its own sticker. Native graphics mode makes drawing produce
 * real pixels. The test compares the centre pixel of each decoded asset with the centre pixel of
 * its drawn cell. Each cell is redrawn in a loop that runs the main looper until the pixels match
 * or ten seconds pass.
 */
package com.evlazo.materialwallpaper.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mundoapp.emoticonos.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsThePackStickersInAGrid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the app a fresh, empty native library folder from the temporary folder rule before
        // the activity is created.
        app.getApplicationInfo().nativeLibraryDir = folder.newFolder().getPath();
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.sticker_grid);
        String[] files = app.getAssets().list("stickers");
        // More than one asset is required, so the count check and the per-cell loop cover several
        // items.
        assertTrue(files.length > 1);
        assertEquals(files.length, grid.getAdapter().getItemCount());
        assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);

        for (int i = 0; i < files.length; i++) {
            Bitmap sticker = BitmapFactory.decodeStream(app.getAssets().open("stickers/" + files[i]));
            // Only the centre pixel is compared, because the cell may draw the sticker at a
            // different size than the asset.
            int expected = sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2);
            View cell = grid.getLayoutManager().findViewByPosition(i);
            Bitmap shown = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
            long deadline = System.currentTimeMillis() + 10000;
            // The do-while draws at least once per cell. The sleep gives background work time and
            // idleFor runs main-looper posts due within 100 ms. The loop stops on a match or at
            // the real-time deadline, and the assertion below then reports any mismatch.
            do {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                cell.draw(new Canvas(shown));
            } while (shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) != expected
                    && System.currentTimeMillis() < deadline);
            assertEquals(expected, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }
    }
}
