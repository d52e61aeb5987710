/*
 * Tests the category tab of MainActivity. Each category section shows a title, its six newest
 * images and a "more" row under an ad slider. Clicking an image opens the slideshow at that
 * image's place within its category, and clicking "more" loads the rest of that section only. The
 * very tall screen qualifier lets every row be bound, so rows() can describe the whole list.
 */
package com.evlazo.materialwallpaper.favorites;

import static com.evlazo.materialwallpaper.favorites.TestData.holders;
import static com.evlazo.materialwallpaper.favorites.TestData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evlazo.materialwallpaper.activities.ActivitySlideImage;
import com.evlazo.materialwallpaper.activities.MainActivity;
import com.evlazo.materialwallpaper.adapter.EmojiViewHolder;
import com.evlazo.materialwallpaper.adapter.MoreViewHolder;
import com.evlazo.materialwallpaper.content.EmoticonosProvider;
import com.evlazo.materialwallpaper.ui.AdsSlider;
import com.mundoapp.emoticonos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CategoryFragmentTest {

    private static void category(int catid, String name, int images) throws Exception {
        ContentValues v = new ContentValues();
        v.put("catid", catid);
        v.put("catname", name);
        // Image ids are catid * 100 + i: category 1 gets 101 to 108 and category 2 gets 201 and
        // 202.
        for (int i = 1; i <= images; i++) TestData.image(catid * 100 + i, catid, 0, false);
        RuntimeEnvironment.getApplication().getContentResolver().insert(EmoticonosProvider.catUri, v);
    }

    /** Each row of the list: the slider, a title, an image id, "more" or loading. */
    private static String rows(MainActivity activity) {
        StringBuilder sb = new StringBuilder();
        for (RecyclerView.ViewHolder holder : holders(activity)) {
            sb.append(sb.length() > 0 ? " " : "");
            // The slider is recognised by its view type and titles by their TextView; any other
            // holder would fail the cast.
            if (holder.itemView instanceof AdsSlider) sb.append("ads");
            else if (holder instanceof EmojiViewHolder) sb.append(((EmojiViewHolder) holder).imageId);
            else if (holder instanceof MoreViewHolder) sb.append("more");
            else sb.append(((TextView) holder.itemView).getText());
        }
        return sb.toString();
    }

    @Test
    public void sectionsShowTheFirstImagesOpenTheViewerAndLoadTheRestOnMore() throws Exception {
        category(1, "Faces", 8);
        category(2, "Hands", 2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_WALLPAPER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.drawer_category);

        // Faces shows its six newest images of eight, and Hands shows both of its images. Each
        // section still ends with a "more" row.
        String firstImages = "ads Faces 108 107 106 105 104 103 more Hands 202 201 more";
        waitFor(() -> rows(activity).equals(firstImages));
        List<RecyclerView.ViewHolder> holders = holders(activity);
        // Positions: 0 ads, 1 Faces, 2 to 7 images, 8 more, 9 Hands, 10 is 202, 11 is 201. Image
        // 201 is therefore index 1 within category 2.
        holders.get(11).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySlideImage.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.parse(EmoticonosProvider.imgCatUri + "/2"), intent.getParcelableExtra("uri"));
        assertEquals(1, intent.getIntExtra("position", -1));

        // Holder 8 is Faces' "more". It adds 102 and 101 to Faces and leaves Hands unchanged.
        holders.get(8).itemView.performClick();
        waitFor(() -> rows(activity).startsWith("ads Faces 108 107 106 105 104 103 102 101 more Hands"));
        assertTrue(rows(activity).endsWith("Hands 202 201 more"));
    }
}
