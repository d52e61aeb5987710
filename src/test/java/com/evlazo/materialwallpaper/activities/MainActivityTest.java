/*
 * Robolectric tests that drive MainActivity through its bottom navigation, options menu and
 * start-up dialogs, checking which fragment is shown and which intents are started. start() grants
 * the storage and wallpaper permissions and runs the full activity lifecycle. Most checks idle the
 * main looper, or poll with waitFor, so that fragment transactions and background loads finish
 * before anything is asserted. launch() and whatsNew() compare the latest dialog before and after
 * one launch, so each returns only a dialog created by that launch. Launch counts and stored
 * versions stay in shared preferences between launches within one test, and the rate and
 * what's-new tests depend on that.
 */
package com.evlazo.materialwallpaper.activities;

import static com.evlazo.materialwallpaper.favorites.TestData.content;
import static com.evlazo.materialwallpaper.favorites.TestData.holders;
import static com.evlazo.materialwallpaper.favorites.TestData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlazo.materialwallpaper.adapter.EmojiViewHolder;
import com.evlazo.materialwallpaper.favorites.CategoryFragment;
import com.evlazo.materialwallpaper.favorites.FavoriteFragment;
import com.evlazo.materialwallpaper.favorites.FavoriteGridFragment;
import com.evlazo.materialwallpaper.favorites.RecentWallpapersFragment;
import com.evlazo.materialwallpaper.favorites.TestData;
import com.evlazo.materialwallpaper.preferences.SettingsActivity;
import com.evlazo.materialwallpaper.stickers.EntryActivity;
import com.mundoapp.emoticonos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, whose package manager and preferences are the same ones the
     * activities under test read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Permissions are granted before the activity is built, so its create step already sees them.
     * setup() drives the activity through create, start, resume and visible.
     */
    private static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.SET_WALLPAPER);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Used only on explicit intents; an implicit intent has no component and this call would
     * throw.
     */
    private static String component(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void opensOnTheRecentTabWithTheLatestImagesAndThePushIds() throws Exception {
        // Arguments are image id, category id, votes and favourite flag, as the other tests use
        // them. Image 2 is the newer one, so it must come first.
        TestData.image(1, 1, 0, false);
        TestData.image(2, 1, 0, false);
        MainActivity activity = start();

        assertNotNull(activity.getSupportActionBar());
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.drawer_recent, navigation.getSelectedItemId());
        assertTrue(content(activity) instanceof RecentWallpapersFragment);
        // The grid fills asynchronously, so the test polls until both rows are bound rather than
        // asserting right away.
        waitFor(() -> holders(activity).size() == 2);
        EmojiViewHolder newest = (EmojiViewHolder) holders(activity).get(0);
        assertEquals(2, newest.imageId);
        // A non-null drawable shows that the thumbnail load finished, not just that the holder was
        // bound.
        waitFor(() -> ((ImageView) newest.itemView.findViewById(R.id.image)).getDrawable() != null);

        String ids = ((TextView) activity.findViewById(R.id.debug_view)).getText().toString();
        // The user-id line may be any non-empty text, but the registration line must be exactly
        // the failure message.
        assertTrue(ids, ids.matches("OneSignal UserID:\n.+\n\nGoogle Registration Id:\nCould not subscribe for push"));
    }

    @Test
    public void tabsSwitchInPlaceBackReturnsAndStickersOpenThePack() throws Exception {
        MainActivity activity = start();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);

        // Parallel arrays: selecting tabs[i] must leave screens[i] as the content fragment.
        int[] tabs = {R.id.drawer_favorite, R.id.drawer_category, R.id.drawer_edited};
        Class<?>[] screens = {FavoriteGridFragment.class, CategoryFragment.class, FavoriteFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            navigation.setSelectedItemId(tabs[i]);
            // Idling the main looper lets the fragment transaction commit before content() is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], content(activity).getClass());
        }
        // After three switches, back returns to the previous tab (category, not recent), moves the
        // navigation selection with it, and starts no activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CategoryFragment.class, content(activity).getClass());
        assertEquals(R.id.drawer_category, navigation.getSelectedItemId());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The stickers tab opens EntryActivity instead of swapping fragments. The view tagged
        // "overlay" opens it too, and the category fragment stays in place both times.
        navigation.setSelectedItemId(R.id.drawer_stickers);
        assertEquals(EntryActivity.class.getName(), component(shadowOf(activity).getNextStartedActivity()));
        activity.getWindow().getDecorView().findViewWithTag("overlay").performClick();
        assertEquals(EntryActivity.class.getName(), component(shadowOf(activity).getNextStartedActivity()));
        assertEquals(CategoryFragment.class, content(activity).getClass());
    }

    @Test
    public void optionsMenuOpensSettingsLinksAndRatesInTheStoreElseOnTheWeb() {
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.drawer_setting);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), component(settings));
        // Builds the settings screen from the very intent the menu sent, to check that it contains
        // the rating preference.
        PreferenceActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertNotNull(screen.findPreference("pref_app_rate"));

        shadowOf(activity).clickMenuItem(R.id.ads);
        // The ads item opens a fixed store listing, and the more-apps item opens whatever URL the
        // play_more_apps string holds.
        assertEquals("http://play.google.com/store/apps/details?id=com.example.smileyspro", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.floating_button);
        assertEquals(SettingFloatingButtonActivity.class.getName(), component(shadowOf(activity).getNextStartedActivity()));
        shadowOf(activity).clickMenuItem(R.id.drawer_more);
        assertEquals(activity.getString(R.string.play_more_apps), shadowOf(activity).getNextStartedActivity().getDataString());

        // Only resolvable intents start from here on: first a browser, then also a store app.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With only the web URL resolvable, rating falls back to the browser. Once the market URI
        // also resolves, the store link wins.
        String web = "http://play.google.com/store/apps/details?id=com.example.smileys";
        String store = "market://details?id=" + activity.getPackageName();
        resolvable(web);
        shadowOf(activity).clickMenuItem(R.id.drawer_rate);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
        resolvable(store);
        shadowOf(activity).clickMenuItem(R.id.drawer_rate);
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers a dummy activity for ACTION_VIEW on this exact URL, so that checkActivities
     * accepts starting it. The package and class names are arbitrary.
     */
    private void resolvable(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    /** One launch: the rate prompt it shows, if any. */
    private static AlertDialog launch() {
        // Idling first lets dialogs posted by earlier launches appear before "before" is taken.
        // Only create() runs here, and identity comparison returns null when no new dialog
        // appeared.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(MainActivity.class).create();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        return prompt == before ? null : prompt;
    }

    /**
     * Trace: launches 1 and 2 show nothing, launch 3 shows the prompt and launch 4 does not. After
     * "later", launches 5 and 6 are quiet and 7 prompts again. Feedback and rate each stop further
     * prompts.
     */
    @Test
    public void ratePromptComesOnExactlyTheThirdLaunchAndItsButtonsAct() {
        assertNull(launch());
        assertNull(launch());
        AlertDialog prompt = launch();
        assertEquals(context.getString(R.string.rate_app_message), shadowOf(prompt).getMessage().toString());
        assertNull(launch());

        // Later: the count starts over, so the prompt returns on the third launch from here.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertNull(launch());
        assertNull(launch());
        prompt = launch();
        assertNotNull(prompt);

        // Feedback: an e-mail chooser, and no more prompts.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The chooser is started from the button's handler, so the looper must run before it is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", mail.getType());
        // Only the first recipient is checked.
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Choosing feedback turns pref_app_rate off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_app_rate", true));
        // Setting the count to 2 and re-enabling rating makes the next launch count as the third,
        // so the prompt appears again for the rate button.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_launch_count", 2)
                .putBoolean("pref_app_rate", true).commit();

        // Rate: the store page.
        launch().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://play.google.com/store/apps/details?id=com.example.smileys",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // The count is again one short of three, yet no prompt appears, so rating also switched
        // prompts off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_launch_count", 2).commit();
        assertNull(launch());
    }

    /** One launch, two seconds on: the what's-new dialog it shows, if any. */
    private static Dialog whatsNew() {
        // Unlike launch(), this runs the full setup and then advances the looper clock two
        // seconds, because the dialog appears only after that delay.
        Dialog before = ShadowDialog.getLatestDialog();
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == before ? null : dialog;
    }

    @Test
    public void whatsNewShowsWhenTheStoredVersionDiffersAndDismissingStoresTheCurrentOne() {
        // Turning the rate prompt off keeps it from being mistaken for the what's-new dialog.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_app_rate", false).commit();
        // With no stored versionCode, no dialog appears. Storing 0 makes it differ from the
        // current version.
        assertNull(whatsNew());
        context.getSharedPreferences("emoticonos", Context.MODE_PRIVATE).edit().putInt("versionCode", 0).commit();
        // A screen left within the two seconds shows nothing; the next launch still does.
        Dialog before = ShadowDialog.getLatestDialog();
        // Destroying the activity inside the two-second delay must cancel the pending dialog.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(before, ShadowDialog.getLatestDialog());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) whatsNew();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.whats_new_content),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Dismissing writes the current version code, so the following launch shows nothing.
        assertEquals(1, context.getSharedPreferences("emoticonos", Context.MODE_PRIVATE).getInt("versionCode", 0));
        assertNull(whatsNew());
    }
}
