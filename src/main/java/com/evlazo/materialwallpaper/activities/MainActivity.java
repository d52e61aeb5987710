/*
 * Hosts the main screen, with a toolbar holding a search field and a bottom navigation bar that
 * swaps four tagged fragments into R.id.content. A tap goes through onNavigationItemSelected to
 * showFragment, which reuses the fragment found by its tag or builds a new one and replaces the
 * container. The fragment lifecycle callback works the other way, reselecting the matching bottom
 * item whenever one of those fragments starts, for example after back pops the stack. onCreate
 * also asks for missing storage and wallpaper permissions, counts launches to offer a rating
 * dialog, and posts a delayed what's-new check. The action mode from startSupportActionMode is
 * kept so that a tab switch can finish it.
 */
package com.evlazo.materialwallpaper.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mundoapp.emoticonos.R;
import com.onesignal.OneSignal;
import com.evlazo.materialwallpaper.favorites.CategoryFragment;
import com.evlazo.materialwallpaper.favorites.FavoriteFragment;
import com.evlazo.materialwallpaper.favorites.FavoriteGridFragment;
import com.evlazo.materialwallpaper.favorites.RecentWallpapersFragment;
import com.evlazo.materialwallpaper.preferences.AppPrefs;
import com.evlazo.materialwallpaper.preferences.SettingsActivity;
import com.evlazo.materialwallpaper.stickers.EntryActivity;
import com.evlazo.materialwallpaper.utilities.VersionUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * These four tags name each tab's fragment both in the fragment manager and on the back stack,
     * so showFragment, onNavigationItemSelected and the lifecycle callback must all use the same
     * values.
     */
    private static final String FRAGMENT_RECENT = "fragment_recent";
    private static final String FRAGMENT_FAVORITE = "fragment_favorite";
    private static final String FRAGMENT_CATEGORY = "fragment_category";
    private static final String FRAGMENT_EDITED = "fragment_edited";

    private SearchView searchView;
    private BottomNavigationView bottomNavigation;
    /**
     * Set in startSupportActionMode and cleared in onDestroyActionMode, so it is non-null only
     * while a contextual mode is on screen.
     */
    private ActionMode actionMode;
    // Posts the what's-new check; onDestroy drops it so it never shows on a finished screen.
    private final Handler whatsNewHandler = new Handler();
    /**
     * Registered at the end of onCreate with recursive set to false, so only fragments held
     * directly by this activity's manager are reported, and child fragments never move the bottom
     * selection.
     */
    private final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentStarted(FragmentManager fm, Fragment f) {
            // A fragment added without a tag gives null here, which matches none of the constants
            // and so falls through to the return.
            String tag = f.getTag();
            int menuId;
            // A tag that matches none of the FRAGMENT_* tags leaves the bottom selection unchanged.
            if (FRAGMENT_RECENT.equals(tag))
                menuId = R.id.drawer_recent;
            else if (FRAGMENT_FAVORITE.equals(tag))
                menuId = R.id.drawer_favorite;
            else if (FRAGMENT_CATEGORY.equals(tag))
                menuId = R.id.drawer_category;
            else if (FRAGMENT_EDITED.equals(tag))
                menuId = R.id.drawer_edited;
            else
                return;
            // setSelectedItemId calls back into onNavigationItemSelected and then showFragment. That call
            // returns early because the started fragment is already in R.id.content, so no second
            // transaction or loop follows.
            bottomNavigation.setSelectedItemId(menuId);
        }
    };

    // Wraps the callback so the stored action mode is cleared once it is destroyed
    @Override
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        // The wrapper passes every event on to the caller's callback, and the mode it returns is
        // stored so showFragment can finish it later.
        actionMode = super.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(mode);
                // Cleared after delegating, so a later showFragment doesn't call finish on a mode
                // that has already ended.
                actionMode = null;
            }
        });
        return actionMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.ic_logo);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        // Each result is compared against PERMISSION_GRANTED, and only the permissions still
        // missing are collected, so the system dialog asks just for those.
        int hasWRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasSetWall = ContextCompat.checkSelfPermission(this, Manifest.permission.SET_WALLPAPER);

        List<String> permissions = new ArrayList<>();
        if (hasWRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasSetWall != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.SET_WALLPAPER);

        // When both permissions are already granted the list is empty and no request is made;
        // otherwise the request uses code 1.
        if (!permissions.isEmpty())
            ActivityCompat.requestPermissions(this,
                    permissions.toArray(new String[permissions.size()]),
                    1);

        // Once OneSignal has its ids, the handler writes the user id, plus the registration id or
        // a notice that subscribing failed, into the debug_view text.
        OneSignal.IdsAvailableHandler idsAvailableHandler = (userId, registrationId) -> {
            String status = "OneSignal UserID:\n" + userId + "\n\n";

            if (registrationId != null)
                status += "Google Registration Id:\n" + registrationId;
            else
                status += "Google Registration Id:\nCould not subscribe for push";

            ((TextView) findViewById(R.id.debug_view)).setText(status);
        };
        OneSignal.idsAvailable(idsAvailableHandler);
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // shown fragment itself. Passing false keeps this first tab off the back stack, so back
        // from it falls through to the activity.
        if (savedInstanceState == null)
            showFragment(FRAGMENT_RECENT, false);

        // Count this launch
        AppPrefs prefs = AppPrefs.getInstance(this.getApplicationContext());
        // Read, add one, then write: commit saves synchronously, so the getLaunchCount call below
        // already sees the new value. For example, a stored 2 becomes 3, and the rating dialog
        // appears on this launch.
        int previousLaunchCount = prefs.getLaunchCount();
        SharedPreferences.Editor editor = prefs.prefs.edit();
        editor.putInt("pref_launch_count", previousLaunchCount + 1);
        editor.commit();

        boolean ratePrompt = AppPrefs.getInstance(this.getApplicationContext()).prefs.getBoolean("pref_app_rate", true);
        int launchCount = AppPrefs.getInstance(this.getApplicationContext()).getLaunchCount();
        // The dialog is shown only when the count is exactly 3 and pref_app_rate is true or unset,
        // so launches four and later don't show it while the count keeps rising.
        if (ratePrompt && launchCount == 3) {

            String title = getString(R.string.rate_app_title);
            String message = getString(R.string.rate_app_message);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setPositiveButton(getString(R.string.dialog_app_rate), (dialogInterface, i) -> {
                        openStorePage(MainActivity.this);
                        AppPrefs.getInstance(this.getApplicationContext()).resetRatePrompt();
                    })
                    .setNegativeButton(getString(R.string.dialog_your_feedback), (dialogInterface, i) -> {
                        sendFeedback(MainActivity.this);
                        AppPrefs.getInstance(this.getApplicationContext()).resetRatePrompt();
                    })
                    .setNeutralButton(getString(R.string.dialog_ask_later), (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        SharedPreferences.Editor askLaterEditor = AppPrefs.getInstance(this.getApplicationContext()).prefs.edit();
                        // Removing the key rather than writing a number lets the count start again
                        // from whatever getLaunchCount returns for a missing value, so the == 3
                        // check can match on a later launch.
                        askLaterEditor.remove("pref_launch_count");
                        askLaterEditor.commit();
                    })
                    .setMessage(message)
                    .setTitle(title);

            dialog.create().show();
        }

        // Show the what's-new dialog when the stored version code differs from the current one
        whatsNewHandler.postDelayed(() -> {

            // Runs 2000 ms after onCreate on the handler created with the activity, so it still
            // finds the version prefs and can build a dialog on this screen.
            Context context = MainActivity.this;

            SharedPreferences versionPrefs = context.getSharedPreferences("emoticonos", Context.MODE_PRIVATE);
            int currentVersionCode = VersionUtils.getVersionCode(context);

            // The current code is used as the default, so when no versionCode is stored the
            // comparison is equal and no dialog appears. Only a stored value that differs, say 5
            // against a current 6, shows it.
            boolean isVersionChanged = versionPrefs.getInt("versionCode", currentVersionCode) != currentVersionCode;

            if (isVersionChanged) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

                builder.setPositiveButton(android.R.string.ok, new VersionUtils.DismissClickListener());
                builder.setOnDismissListener(new VersionUtils.StoreVersionOnDismiss(context));
                builder.setTitle(R.string.whats_new);
                builder.setMessage(R.string.whats_new_content);
                builder.show();

            }
        }, 2000);

        // Registered after the first showFragment call. It is paired with the unregister call in
        // onDestroy.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Takes a View so it can be bound as a click handler; the view itself is not used, and it
     * always opens EntryActivity.
     */
    public void stick(View v) {
        startActivity(new Intent(this, EntryActivity.class));
    }

    /**
     * Looks up both the fragment now in the container and the one saved under the tag, and builds
     * a new instance for the tag only when none is saved.
     */
    private void showFragment(final String tag, boolean addToBackStack) {

        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (fragment == null) {
            Log.i("MainActivity", "fragment not found!");

            if (FRAGMENT_RECENT.equals(tag)) {
                fragment = new RecentWallpapersFragment();
            } else if (FRAGMENT_FAVORITE.equals(tag)) {
                fragment = new FavoriteGridFragment();
            } else if (FRAGMENT_CATEGORY.equals(tag)) {
                fragment = new CategoryFragment();
            } else if (FRAGMENT_EDITED.equals(tag)) {
                fragment = new FavoriteFragment();
            }
        }
        // Compared by identity: if the wanted fragment is already in the container, nothing is
        // committed. This is what ends the round trip from the lifecycle callback through
        // setSelectedItemId.
        if (content == fragment) return;


        FragmentManager fm = getSupportFragmentManager();
        // The tag is given to replace so that a later findFragmentByTag returns this same
        // instance.
        FragmentTransaction fragmentTransaction = fm.beginTransaction().replace(R.id.content, fragment, tag);

        if (addToBackStack) {
            // Each entry is named by its tag. Pressing back pops it, the earlier fragment starts
            // again, and the lifecycle callback moves the bottom selection back to its tab.
            fragmentTransaction.addToBackStack(tag);
        }

        // Allowing state loss lets a switch go through even after the state has been saved, at the
        // cost that such a transaction may not survive a restore.
        fragmentTransaction.commitAllowingStateLoss();

        // Ends any contextual mode left over from the tab being replaced.
        if (actionMode != null) actionMode.finish();
    }

    @Override
    public void onBackPressed() {
        // The first back press collapses an open search field, and only a later press reaches the
        // default handling, which pops the back stack or finishes.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Most cases only build an intent and break to the shared startActivity at the end. The
        // rate case starts its own activity because it needs a fallback, and unknown ids return
        // false so the framework can handle them.
        switch (item.getItemId()) {
            case R.id.drawer_setting:
                intent = new Intent(getBaseContext(), SettingsActivity.class);
                break;
            case R.id.ads:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.smileyspro"));
                break;
            case R.id.floating_button:
                intent = new Intent(this, SettingFloatingButtonActivity.class);
                break;
            case R.id.drawer_more:
                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_more_apps)));
                break;
            case R.id.drawer_rate:
                final String packageName = getPackageName();
                try {
                    // The market: scheme targets a store app. If none is installed, startActivity
                    // throws ActivityNotFoundException, and a fixed web store page is opened
                    // instead.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException anfe) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.smileys"));
                }
                startActivity(intent);
                return true;
            default:
                return false;
        }
        startActivity(intent);
        return true;
    }

    /**
     * Static so that code holding only a Context, such as the rating dialog's button, can open the
     * fixed store page.
     */
    public static void openStorePage(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.smileys")));
    }

    /**
     * Builds an email addressed to the fixed feedback address, with a subject and a body that
     * carry the OS release, app version, brand, model and manufacturer.
     */
    public static void sendFeedback(Context context) {

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        intent.putExtra(android.content.Intent.EXTRA_CC, "");
        try {
            // getPackageInfo can throw NameNotFoundException, and that or any failure in starting
            // the chooser goes to the catch below.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;

            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback for Your Android App");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n" +
                    "----------------------------------" + "\n" +
                    " Device OS: Android " + "\n" +
                    " Device OS version: " + Build.VERSION.RELEASE + "\n" +
                    " App Version: " + version + "\n" +
                    " Device Brand: " + Build.BRAND + "\n" +
                    " Device Model: " + Build.MODEL + "\n" +
                    " Device Manufacturer: " + Build.MANUFACTURER);
            // The message/rfc822 type limits the chooser to apps that handle email.
            intent.setType("message/rfc822");
            context.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
        } catch (Exception e) {
            // A failure is only logged, so no email screen appears and the caller is not told.
            Log.d("OpenFeedback", e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // Stored so onBackPressed can collapse it; it stays null when the menu item has no action
        // view, and the setup below is then skipped.
        searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            // The searchable info points submissions at SearchResultsActivity.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(
                    new ComponentName(this, SearchResultsActivity.class)));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning true marks the submit as handled, so queries under three
                    // characters are dropped. For example, "ab" gives true and nothing is sent,
                    // while "abc" gives false and the SearchView sends its search to
                    // SearchResultsActivity.
                    return query.length() < 3;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves text changes to the SearchView's default handling.
                    return false;
                }
            });
        }
        return true;
    }

    // Bottom navigation item selection
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The four fragment tabs break to showFragment, while the other items start an activity
        // and return true. Returning true also lets the bottom bar mark the item as selected, and
        // unknown ids return false.
        String tag;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.drawer_recent:
                tag = FRAGMENT_RECENT;
                break;
            case R.id.drawer_favorite:
                tag = FRAGMENT_FAVORITE;
                break;
            case R.id.drawer_category:
                tag = FRAGMENT_CATEGORY;
                break;
            case R.id.drawer_edited:
                tag = FRAGMENT_EDITED;
                break;
            case R.id.drawer_more:
                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_more_apps)));
                startActivity(intent);
                return true;
            case R.id.drawer_rate:
                final String packageName = getPackageName();
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException anfe) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.smileys"));
                }
                startActivity(intent);
                return true;
            case R.id.drawer_setting:
                intent = new Intent(getBaseContext(), SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.ads:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.smileyspro"));
                startActivity(intent);
                return true;
            case R.id.drawer_stickers:
                intent = new Intent(this, EntryActivity.class);
                startActivity(intent);
                return true;
            default:
                return false;
        }

        // Added to the back stack, so back undoes each tab change in turn.
        showFragment(tag, true);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every callback and message posted to this handler, including the
        // pending what's-new check.
        whatsNewHandler.removeCallbacksAndMessages(null);
        // Pairs with the registration at the end of onCreate, so the callback no longer reaches
        // this activity's bottom navigation once it is destroyed.
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
    }
}
