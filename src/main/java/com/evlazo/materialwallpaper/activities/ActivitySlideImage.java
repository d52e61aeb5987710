/*
 * Shows the images of a content-provider query in a swipeable pager, one page per cursor row. A
 * loader fills the cursor, and each page loads its image by URL through the image loader, with a
 * progress ring. From the options menu the current image can be saved, shared, zoomed, set as
 * wallpaper or marked as a favorite. Pages can also advance on a timer or when the device is
 * shaken. Share and save run as background tasks that copy the image loader's cached file, so an
 * image that is not cached fails with a toast.
 */
package com.evlazo.materialwallpaper.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mundoapp.emoticonos.R;
import com.evlazo.materialwallpaper.ImageEditor;
import com.evlazo.materialwallpaper.StorageUtils;
import com.evlazo.materialwallpaper.content.EmoticonosProvider;
import com.evlazo.materialwallpaper.ui.ShareBar;
import com.evlazo.materialwallpaper.utilities.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import lib.image.loader.ImageLoader;
import lib.image.loader.core.ProgressListener;
import lib.image.loader.core.Resource;
import lib.image.loader.util.FileUtils;
import lib.image.loader.util.IoUtils;

public class ActivitySlideImage extends AppCompatActivity implements SensorEventListener,
    LoaderManager.LoaderCallbacks {
  ViewPager viewPager;
  Handler handler;
  Runnable autoPlayRunnable;
  Menu menu;
  AdView adView;
  private ShareBar shareBar;
  private SlidePagerAdapter adapter;
  private Uri listUri;
  private int initialPosition;
  private FloatingActionButton editButton;
  private boolean showFavorite;
  /**
   * Set once any favorite toggle is sent, so that onStop notifies observers of the provider URI a
   * single time instead of once per tap.
   */
  private boolean favoriteChanged;
  private SensorManager sensorManager;
  /**
   * Time of the last accepted shake, in milliseconds; shakes less than 200 ms after it are
   * ignored.
   */
  private long lastShakeTime;
  private boolean shakeSwitch = false;
  private InterstitialAd interstitialAd;
  boolean autoPlaying = false;
  /**
   * Guards the jump to initialPosition so it happens only on the first cursor delivery and later
   * reloads keep the page the user is on.
   */
  private boolean initialPositionSet = false;

  /**
   * Used as extra keys when starting the wallpaper and zoom activities, so those activities must
   * read the same key strings.
   */
  private static final String WALLPAPER_IMAGE_URL = "WALLPAPER_IMAGE_URL";
  private static final String ZOOM_IMAGE_URL = "ZOOM_IMAGE_URL";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.image_slider);
    Intent intent = getIntent();
    initialPosition = intent.getIntExtra("position", 0);
    listUri = intent.getParcelableExtra("uri");
    // The extras position, uri, show_fav, show_edit and order set up this screen; a missing uri
    // leaves the loader with no query target.
    showFavorite = intent.getBooleanExtra("show_fav", true);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    int permissionWallpaper = ContextCompat.checkSelfPermission(this, Manifest.permission.SET_WALLPAPER);
    int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    List<String> permissionsNeeded = new ArrayList<>();

    if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
      permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    if (permissionWallpaper != PackageManager.PERMISSION_GRANTED) {
      permissionsNeeded.add(Manifest.permission.SET_WALLPAPER);
    }
    // Only permissions not yet granted are requested, under request code 1; the rest of onCreate
    // goes on without waiting for the user's answer.
    if (!permissionsNeeded.isEmpty()) {
      ActivityCompat.requestPermissions(
          this,
          permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
          1);
    }
    adView = findViewById(R.id.adView);
    AdRequest request =
            new AdRequest.Builder().a("15AE3F133ABF5F55B60B8138AA40D78D").a();
    adView.loadAd(request);
    editButton = findViewById(R.id.edit);
    editButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Reads the URL at the current page when the click happens, so it is null while the
            // cursor is not loaded yet, and then the editor is not opened.
            String path = adapter.getImageUrl(viewPager.getCurrentItem());
            if (path != null) {
              ImageEditor.editWithEmojiEditor(
                  ActivitySlideImage.this,
                  path);
            }
          }
        }
    );
    editButton.setVisibility(intent.getBooleanExtra("show_edit", true) ? View.VISIBLE : View.GONE);
    String intersitialUnitId = getString(R.string.full_screen_ad_unit_id);
    interstitialAd = new InterstitialAd(this);
    interstitialAd.setAdUnitId(intersitialUnitId);
    AdRequest adRequest =
            new AdRequest.Builder().a("15AE3F133ABF5F55B60B8138AA40D78D").a();
    interstitialAd.loadAd(adRequest);
    viewPager = findViewById(R.id.image_slider);
    handler = new Handler();
    adapter = new SlidePagerAdapter();
    viewPager.setAdapter(adapter);
    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    // Starting the shake clock at creation time means a shake in the first 200 ms is ignored.
    lastShakeTime = System.currentTimeMillis();
    viewPager.addOnPageChangeListener(
        new ViewPager.OnPageChangeListener() {
          @Override
          public void onPageScrollStateChanged(int state) {}

          @Override
          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

          @Override
          public void onPageSelected(int i) {
            // Each page change refreshes the star icon from the new page's cached entry.
            updateFavoriteIcon();
          }
        });

    shareBar = findViewById(R.id.share_bar);
    shareBar.setOnIconClickListener(
        new ShareBar.OnIconClickListener() {
          @Override
          public void onIconClick(String packageName) {
            // A share bar icon passes a package name, so the share intent targets that app; the
            // menu share passes null instead.
            new ActivitySlideImage.ShareImageTask(packageName)
                    .execute(adapter.getImageUrl(viewPager.getCurrentItem()));
          }
        });


    String columnToOrder = intent.getStringExtra("order");
    if (columnToOrder == null) {
      // Default sort when the caller gives none: newest image id first, assuming that column
      // exists in the queried URI.
      columnToOrder = "CategoryList.imgid DESC";
    }
    Bundle args = new Bundle();
    args.putString("order", columnToOrder);
    // Loader id 0 with the sort in args; onCreateLoader reads it back from the bundle.
    getSupportLoaderManager().initLoader(0, args, this);
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    String order = null;
    if (args != null) {
      order = args.getString("order");
    }
    return new CursorLoader(this, listUri, null, null, null, order);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.photo_menu, menu);
    this.menu = menu;
    // The menu is only known from here on; calls to updateFavoriteIcon before this return early.
    updateFavoriteIcon();
    return true;
  }

  @Override
  public void onDestroy() {
    adView.c();
    // Removes the pending auto-play step so it cannot run against a destroyed activity.
    handler.removeCallbacks(autoPlayRunnable);
    sensorManager.unregisterListener(this);
    super.onDestroy();
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    // The new cursor replaces the old one in the adapter; because getItemPosition returns
    // POSITION_NONE, notifyDataSetChanged rebuilds every page.
    Cursor cursor = (Cursor) data;
    adapter.cursor = cursor;
    adapter.notifyDataSetChanged();
    if (!initialPositionSet) {
      // Must follow notifyDataSetChanged: before it the adapter count was 0, and the pager would
      // clamp the requested position.
      viewPager.setCurrentItem(initialPosition, false);
      initialPositionSet = true;
    }
    // No page change is reported when the pager already stands at the start position.
    updateFavoriteIcon();
    // The share bar is hidden when the query returns no rows, because there is no image to share.
    shareBar.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_save:
        new ActivitySlideImage.SaveImageTask().execute(adapter.getImageUrl(viewPager.getCurrentItem()));
        return true;
      case R.id.menu_setaswallaper:
        Intent wallpaperActivity = new Intent(this, ActivitySetAsWallpaper.class);
        wallpaperActivity.putExtra(WALLPAPER_IMAGE_URL, adapter.getImageUrl(viewPager.getCurrentItem()));
        startActivity(wallpaperActivity);
        showInterstitialAd();
        return true;
      case R.id.menu_share:
        showInterstitialAd();
        new ActivitySlideImage.ShareImageTask(null).execute(adapter.getImageUrl(viewPager.getCurrentItem()));
        return true;
      case R.id.menu_zoom:
        Intent pinchZoomActivity = new Intent(this, ActivityPinchZoom.class);
        pinchZoomActivity.putExtra(ZOOM_IMAGE_URL, adapter.getImageUrl(viewPager.getCurrentItem()));
        startActivity(pinchZoomActivity);
        showInterstitialAd();
        return true;
      case R.id.menu_fav:
        // Toggles the favorite flag in the cached entry. The vote task gets the vote count as it
        // was before the local increment or decrement. The star is menu item 0.
        SlidePagerAdapter.ImageEntry entry = adapter.getEntry(viewPager.getCurrentItem());
        if (entry != null) {
          if (entry.favorite) {
            entry.favorite = false;
            updateFavorite(entry.imageId, entry.votes, entry.favorite);
            entry.votes--;
            Toast.makeText(this, "Removed from Favorite", Toast.LENGTH_SHORT).show();
            menu.getItem(0).setIcon(ContextCompat.getDrawable(ActivitySlideImage.this, R.drawable.ic_star_outline));
          } else {
            entry.favorite = true;
            updateFavorite(entry.imageId, entry.votes, entry.favorite);
            entry.votes++;
            Toast.makeText(this, "Added to Favorite", Toast.LENGTH_SHORT).show();
            menu.getItem(0).setIcon(ContextCompat.getDrawable(ActivitySlideImage.this, R.drawable.ic_star_white));
          }
        }
        return true;
      case R.id.menu_back:
        int position = viewPager.getCurrentItem();
        position--;
        // Clamped at the first page: from page 0, position becomes -1 and Math.max turns it back
        // into 0.
        viewPager.setCurrentItem(Math.max(position, 0));
        return true;
      case R.id.menu_next:
        position = viewPager.getCurrentItem();
        position++;
        // Clamped at the last page: with 5 pages on page 4, position 5 becomes Math.min(5, 4) = 4.
        viewPager.setCurrentItem(Math.min(position, viewPager.getAdapter().getCount() - 1));
        return true;
      case R.id.menu_play:
        // The play item is menu item 2; its icon shows play while stopped and stop while running.
        if (autoPlaying) {
          handler.removeCallbacks(autoPlayRunnable);
          menu.getItem(2).setIcon(ContextCompat.getDrawable(ActivitySlideImage.this, R.drawable.ic_play));
          autoPlaying = false;
        } else {
          // Auto-play is not started on the last page, because its first step would have nowhere
          // to go.
          if (viewPager.getCurrentItem() == (viewPager.getAdapter().getCount() - 1)) {
            Toast.makeText(this, "Currently Last Entry!! Not Start Auto Play", Toast.LENGTH_SHORT).show();
          } else {
            startAutoPlay();
            menu.getItem(2).setIcon(ContextCompat.getDrawable(ActivitySlideImage.this, R.drawable.ic_stop));
            autoPlaying = true;
          }
        }
        return true;
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The accelerometer is registered only between onResume and onPause, so shakes move pages only
    // while the screen is in the foreground.
    sensorManager.unregisterListener(this);
    adView.b();
  }

  @Override
  protected void onResume() {
    super.onResume();
    adView.a();
    sensorManager.registerListener(
        this,
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        SensorManager.SENSOR_DELAY_NORMAL);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
      return;
    }
    float[] values = event.values;

    float ax = values[0];
    float ay = values[1];
    float az = values[2];
    long curTime = System.currentTimeMillis();
    // The squared magnitude divided by g squared is 1.0 for a phone lying still (0, 0, 9.81); the
    // threshold of 2 needs a total acceleration of at least about 1.41 g.
    double accelerationSquared =
        (ax * ax + ay * ay + az * az)
            / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
    if (accelerationSquared >= 2 && (curTime - lastShakeTime >= 200)) {
      lastShakeTime = curTime;

      // Only every second detected shake advances the pager.
      if (!shakeSwitch) {
        int position = viewPager.getCurrentItem();
        position++;
        // Clamps at the last page, so shaking on the last page leaves the pager where it is.
        if (position >= viewPager.getAdapter().getCount()) {
          position = viewPager.getAdapter().getCount() - 1;
        }
        viewPager.setCurrentItem(position);
      }
      shakeSwitch = !shakeSwitch;
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (favoriteChanged) {
      // Tells observers of the provider URI that favorites changed, so other lists can reload them
      // after this screen stops.
      getContentResolver().notifyChange(EmoticonosProvider.contentUri, null);
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {}

  /**
   * Sends the vote change in the background and marks that a notification is due in onStop.
   */
  private void updateFavorite(long imageId, int votes, boolean addToFavorite) {
    new com.evlazo.materialwallpaper.c.VoteTask(this, imageId, votes, addToFavorite).execute();
    favoriteChanged = true;
  }

  private void showInterstitialAd() {
    if (interstitialAd.a.a()) {
      interstitialAd.a();
    }
  }

  private void updateFavoriteIcon() {
    if (menu == null) {
      return;
    }
    // The favorite item is hidden altogether when the caller passed show_fav=false.
    menu.getItem(0).setVisible(showFavorite);
    if (!showFavorite) {
      return;
    }
    SlidePagerAdapter.ImageEntry entry = adapter.getEntry(viewPager.getCurrentItem());
    // Entry is null until the cursor has a row at the current position, and then the icon is left
    // as it is.
    if (entry != null) {
      menu.getItem(0).setIcon(ContextCompat.getDrawable(ActivitySlideImage.this, entry.favorite ? R.drawable.ic_star_white : R.drawable.ic_star_outline));
    }
  }

  /**
   * Each step posts itself 1500 ms ahead. run first calls startAutoPlay again, which schedules the
   * next step and stores it in autoPlayRunnable, and then moves one page.
   */
  public final void startAutoPlay() {
    autoPlayRunnable =
        new Runnable() {
          @Override
          public void run() {
            startAutoPlay();
            int position = viewPager.getCurrentItem() + 1;
            // On reaching the end, removeCallbacks removes the step just scheduled by
            // startAutoPlay, which ends the chain. The play icon is reset, and the pager stays on
            // the last page.
            if (position == adapter.getCount()) {
              position = adapter.getCount() - 1;
              handler.removeCallbacks(autoPlayRunnable);
              Toast.makeText(ActivitySlideImage.this, "Last Entry Auto Play Stoped", Toast.LENGTH_SHORT).show();
              menu.getItem(2).setIcon(ContextCompat.getDrawable(ActivitySlideImage.this, R.drawable.ic_play));
              autoPlaying = false;
              menu.getItem(0).setVisible(showFavorite);
              menu.getItem(2).setVisible(true);
              menu.getItem(0).setVisible(showFavorite);
              menu.getItem(4).setVisible(true);
            }
            viewPager.setCurrentItem(position);
          }
        };
    handler.postDelayed(autoPlayRunnable, 1500);
  }

  /**
   * Copies the current image from the loader cache into a tmp cache folder, checks that it has an
   * image type, and shares it through ACTION_SEND. The mime type found in the background is kept
   * in a field for onPostExecute.
   */
  final class ShareImageTask extends AsyncTask {
    String packageName;
    String mimeType;

    ShareImageTask(String packageName) {
      this.packageName = packageName;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // No URL, such as before the cursor loads, gives a null result and the error toast.
      if (params[0] == null) {
        return null;
      }
      Uri uri = null;
      File tempFile = null;
      FileInputStream in = null;
      FileOutputStream out = null;
      File outputDir = FileUtils.getCacheDir(ActivitySlideImage.this, "tmp");
      // External cache is preferred when external storage is writable; otherwise the app's
      // internal cache is used.
      if (StorageUtils.isExternalStorageWritable()) {
        outputDir = FileUtils.getExternalCacheDir(ActivitySlideImage.this, "tmp");
      }
      if (!outputDir.exists()) {
        outputDir.mkdirs();
      }
      Uri imageUri = Uri.parse(params[0].toString());
      // The temp file is named after the URL's last path segment, so two URLs with the same file
      // name share one temp file.
      tempFile = new File(outputDir, imageUri.getLastPathSegment());
      File cachedFile = ImageLoader.getInstance(ActivitySlideImage.this).getCachedFile(params[0].toString());
      // An existing temp file is reused without copying. If it does not exist and nothing is
      // cached, tempFile still points to a missing file, and the open below throws and clears it.
      if (!tempFile.exists() && cachedFile != null) {
        try {
          in = new FileInputStream(cachedFile);
          out = new FileOutputStream(tempFile);
          IoUtils.copy(in, out);
        } catch (Exception e) {
          tempFile.delete();
          tempFile = null;
        } finally {
          IoUtils.closeQuietly(in);
          IoUtils.closeQuietly(out);
        }
      }
      if (tempFile != null) {
        try {
          in = new FileInputStream(tempFile);
          // A file whose type cannot be detected is deleted and not shared.
          mimeType = BitmapUtils.getMimeType(in);
          if (mimeType == null) {
            tempFile.delete();
            tempFile = null;
          }
        } catch (Exception e) {
          tempFile.delete();
          tempFile = null;
        } finally {
          IoUtils.closeQuietly(in);
        }
      }
      if (tempFile != null) {
        uri = Uri.parse("file://" + tempFile.getPath());
      }
      return uri;
    }

    @Override
    protected void onPostExecute(Object o) {
      Uri uri = (Uri) o;
      if (uri != null) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri u;
        // From Android N on, a file URI cannot be handed to other apps, so the file is wrapped in
        // a content URI from the FileProvider with this authority. Older versions send the file
        // URI directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          u = FileProvider.getUriForFile(ActivitySlideImage.this, "com.mundoapp.emoticonos.fileprovider", new File(uri.getPath()));
        } else {
          u = uri;
        }
        shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, u);
        if (packageName != null) {
          // Setting the package limits the chooser to that one app.
          shareIntent.setPackage(packageName);
        }
        startActivity(Intent.createChooser(shareIntent, "Share Entry"));
      } else {
        Toast.makeText(ActivitySlideImage.this, "Error al intenter compartir.", Toast.LENGTH_LONG)
            .show();
      }
    }
  }

  /**
   * Maps cursor rows to pages. Each page loads its image lazily, and rows are read as ImageEntry
   * objects cached by position.
   */
  private final class SlidePagerAdapter extends PagerAdapter {
    Cursor cursor;
    private LayoutInflater inflater;
    /**
     * The cache is keyed by pager position and is not emptied when onLoadFinished swaps the
     * cursor, so favorite and vote edits made in memory stay for that position.
     */
    private SparseArrayCompat<ImageEntry> entryCache = new SparseArrayCompat();

    SlidePagerAdapter() {
      inflater = getLayoutInflater();
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
      return v.equals(o);
    }

    @Override
    public int getItemPosition(Object object) {
      // Reports every page as changed, so notifyDataSetChanged destroys and rebuilds all live
      // pages.
      return POSITION_NONE;
    }

    @Override
    public int getCount() {
      if (cursor != null) {
        return cursor.getCount();
      }
      return 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
      final View view = inflater.inflate(R.layout.viewpager_item, container, false);
      assert view != null;
      final ImageView imageView = view.findViewById(R.id.image);
      final CircularProgressView progressView = view.findViewById(R.id.progress);
      progressView.setVisibility(View.VISIBLE);

      ImageLoader.Request request = ImageLoader.getInstance(ActivitySlideImage.this).load(getImageUrl(position));
      request.progressListener =
          new ProgressListener() {
            @Override
            public void onProgress(float progress) {
              // The ring starts indeterminate and switches to determinate on the first positive
              // progress report.
              if (progress > 0 && progressView.isIndeterminate()) {
                progressView.stopAnimation();
                progressView.setIndeterminate(false);
              }
              // The progress value is multiplied by 100, so a reported 0.42 is shown as 42.
              progressView.setProgress(progress * 100.0f);
            }
          };
      request.successListener =
          new ImageLoader.SuccessListener() {
            @Override
            public void onSuccess(Resource result) {
              progressView.setVisibility(View.GONE);
            }
          };
      request.errorListener =
          new ImageLoader.ErrorListener() {
            @Override
            public void onError() {
              // On error the ring becomes INVISIBLE, so it still takes up layout space, unlike
              // GONE on success.
              progressView.setVisibility(View.INVISIBLE);
              Toast.makeText(ActivitySlideImage.this, "Error al cargar imagen", Toast.LENGTH_SHORT).show();
            }
          };
      request.placeholder = ResourcesCompat.getDrawable(getResources(), android.R.color.transparent, null);
      request.placeholderResId = 0;
      // Images are requested at up to 1000 by 1000 pixels.
      request.resize(1000, 1000).into(imageView).start();
      container.addView(view, 0);
      return view;
    }

    public String getImageUrl(int position) {
      // Returns null for positions at or past the row count, including when no cursor is loaded.
      if (cursor == null || cursor.getCount() <= position) {
        return null;
      }

      cursor.moveToPosition(position);
      int index = cursor.getColumnIndex("imgurl");

      String url = cursor.getString(index);
      // Local file URLs and null are returned unchanged; any other value is a relative name joined
      // to a fixed base address, so "a.jpg" becomes that base followed by "a.jpg".
      if (url == null || url.startsWith("file://")) {
        return url;
      } else {
        return "http://images.example/upload/" + url;
      }
    }

    /**
     * Same bounds rule as getImageUrl. The row is read only on first access; later calls return
     * the same object, whose fields callers may change.
     */
    ImageEntry getEntry(int position) {
      if (cursor == null || cursor.getCount() <= position) {
        return null;
      }

      ImageEntry entry = entryCache.get(position);
      if (entry == null) {
        cursor.moveToPosition(position);
        entry = new ImageEntry();
        entry.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        entry.imageId = cursor.getLong(cursor.getColumnIndex("imgid"));
        entry.imageUrl = cursor.getString(cursor.getColumnIndex("imgurl"));
        // The fav column is read as an integer, and any non-zero value counts as a favorite.
        entry.favorite =
            (cursor.getInt(cursor.getColumnIndex("fav")) != 0);
        entry.votes = cursor.getInt(cursor.getColumnIndex("votes"));
        entryCache.put(position, entry);
      }
      return entry;
    }


    final class ImageEntry {
      long id;
      long imageId;
      String imageUrl;
      int votes;
      boolean favorite;
    }
  }

  /**
   * Copies the current image's cached file into an "Android Wallpaper" folder on external storage
   * and reports the result with a toast.
   */
  public final class SaveImageTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] params) {
      String url = (String) params[0];
      if (url == null) {
        return null;
      }
      File outputDir =
          new File(
              Environment.getExternalStorageDirectory(),
              "/Android Wallpaper/");
      if (!outputDir.exists()) {
        outputDir.mkdirs();
      }

      // The saved file takes the text after the last slash of the URL, so saving the same name
      // twice writes over the earlier file.
      File file = new File(outputDir, url.substring(url.lastIndexOf('/') + 1));
      File inputFile = ImageLoader.getInstance(ActivitySlideImage.this).getCachedFile(url);

      FileInputStream in = null;
      FileOutputStream out = null;
      if (inputFile != null) {
        try {
          in = new FileInputStream(inputFile);
          out = new FileOutputStream(file);
          IoUtils.copy(in, out);
        } catch (Exception e) {
          file.delete();
          // A failed copy removes the partial file and returns null, so the error toast is shown.
          file = null;
        } finally {
          IoUtils.closeQuietly(in);
          IoUtils.closeQuietly(out);
        }
      } else {
        // An image that is not in the loader cache is not downloaded again here; the save just
        // fails.
        file = null;
      }
      return file;
    }

    @Override
    protected void onPostExecute(Object data) {
      // A non-null result is the written file; null covers a missing URL, an uncached image and a
      // failed copy.
      File outputFile = (File) data;
      if (outputFile != null) {
        Toast.makeText(ActivitySlideImage.this, "Entry Saved Succesfully", Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(ActivitySlideImage.this, "Error al guardar imagen", Toast.LENGTH_SHORT).show();
      }
    }
  }
}
