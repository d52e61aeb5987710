/*
 * A self-contained ad carousel that inflates R.layout.ads_slider and reads its required url and
 * default image attributes. On creation it starts AdsLoadTask, which downloads JSON from the url
 * when a network is available and otherwise falls back to the copy saved in SharedPreferences. The
 * parsed AdItems go into AdsPagerAdapter, which shows the default image as a single page while the
 * list is empty. With more than one page, slideRunnable advances the pager every 5 seconds;
 * pageChangeListener cancels it while the pager is dragged or settling and schedules it again when
 * the pager goes idle. Each ad page loads its image through ImageLoader and, if the ad has an app
 * link, opens that link on tap.
 */
package com.evlazo.materialwallpaper.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mundoapp.emoticonos.R;
import com.evlazo.materialwallpaper.AppResources;
import com.evlazo.materialwallpaper.c.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsSlider extends FrameLayout {

    /**
     * Moves to the next page and wraps from the last page to the first; with 3 pages, item 2 goes
     * to 0.
     */
    private final Runnable slideRunnable = new Runnable() {
        @Override
        public final void run() {
            int nextItem = viewPager.getCurrentItem() + 1;
            if (nextItem >= adapter.getCount()) {
                nextItem = 0;
            }
            // automatic slides use the fixed-duration scroller
            viewPager.restorePending = true;
            // restorePending tells AdsViewPager to put its original scroller back once this scroll
            // reaches idle, so user swipes keep the normal speed.
            viewPager.setScroller(viewPager.scroller);
            viewPager.setCurrentItem(nextItem, true);
        }
    };

    private CircularPagerIndicator indicator;
    /**
     * Drives the auto-slide loop. Any state other than idle removes pending slides, and reaching
     * idle, after a swipe or after an automatic slide, posts the next one 5000 ms later.
     */
    private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public final void onPageScrollStateChanged(int state) {
            switch (state)
            {
                case ViewPager.SCROLL_STATE_IDLE:
                    postDelayed(slideRunnable, 5000);
                    break;
                default:
                    removeCallbacks(slideRunnable);
                    break;
            }
        }
    };
    private AdsPagerAdapter adapter;
    private AdsViewPager viewPager;

    private String url;
    private Drawable defaultImage;

    public AdsSlider(Context context) {
        this(context, null);
    }

    public AdsSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdsSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated unattached and then added with MATCH_PARENT, so it fills the
        // slider whatever its root declares.
        View view = inflater.inflate(R.layout.ads_slider, this, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(view, params);

        // The url and the default image are both required; a missing one fails inflation.
        TypedArray ta = context.obtainStyledAttributes(attrs, AppResources.Styleable.AdsSlider, defStyle, 0);
        url = ta.getString(R.styleable.AdsSlider_url);
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException("Null url");
        }
        defaultImage = ta.getDrawable(R.styleable.AdsSlider_default_image);
        if (defaultImage == null) {
            throw new NullPointerException("Null defailt_image");
        }
        ta.recycle();

        // The pager has to be an AdsViewPager, because slideRunnable uses its package-level
        // scroller and restorePending fields.
        viewPager = view.findViewById(R.id.view_pager);

        indicator = view.findViewById(R.id.pager_indicator);
        // The indicator is linked here and from then on follows the pager's page count and scroll
        // offsets.
        indicator.setViewPager(viewPager);

        adapter = new AdsPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // In the layout editor the network load is skipped, which leaves the default image page.
        if (!isInEditMode()) {
            new AdsLoadTask(getContext()).execute();
        }
    }


    /**
     * Touch-down position that onInterceptTouchEvent uses to measure each later move.
     */
    private float downX;
    private float downY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Stops parents such as a scrolling list from taking horizontal swipes away from the
        // pager; a drag that goes more up or down than sideways is left to them.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (Math.abs(ev.getX() - downX) > Math.max(Math.abs(ev.getY() - downY),
                ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
            // For example, with a slop of 16 px, a move of 30 px sideways and 10 px down gives 30
            // > max(10, 16), so the parent is asked to stop intercepting.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * The load runs on a worker thread. The adapter and the indicator are changed only in
     * onPostExecute, which runs on the UI thread.
     */
    private final class AdsLoadTask extends AsyncTask<Void, Object, List<AdItem>> {

        private final Context context;

        AdsLoadTask(Context context) {
            this.context = context;
        }

        /**
         * Returns the parsed list, which may be empty. It returns null when neither source gives
         * JSON or the JSON does not parse.
         */
        private List<AdItem> loadAds(){
            SharedPreferences preferences = context.getSharedPreferences("ads_slider", Context.MODE_PRIVATE);

            String jsonString = null;
            if (NetworkHelper.isNetworkAvailable(context))
                jsonString = NetworkHelper.downloadString(url);

            // An empty download falls back to the JSON last saved under "ads" in the "ads_slider"
            // preferences.
            if (TextUtils.isEmpty(jsonString)) {
                jsonString = preferences.getString("ads", null);
            }


            if(!TextUtils.isEmpty(jsonString)){
                try {
                    JSONObject object = new JSONObject(jsonString);
                    JSONArray array = object.getJSONArray("anuncios");
                    List<AdItem> items = new ArrayList<>();
                    // Items with an empty img_link are dropped; a missing img_link raises
                    // JSONException, which discards the whole list and returns null. app_link is
                    // optional.
                    for (int i = 0; i < array.length(); i++) {
                        object = array.getJSONObject(i);

                        String imgLink = object.getString("img_link");
                        String appLink = object.optString("app_link");

                        if(!TextUtils.isEmpty(imgLink))
                            items.add(new AdItem(imgLink, appLink));
                    }
                    // Only JSON that reads as ads replaces the cached copy.
                    preferences.edit().putString("ads", jsonString).apply();
                    return items;
                } catch (final JSONException ignore) { }
            }
            return null;
        }

        @Override
        protected final List<AdItem> doInBackground(Void[] params) {
            return loadAds();
        }

        @Override
        protected final void onPostExecute(List<AdItem> items) {
            // The list is cleared even when the result is null, so a failed load leaves the
            // adapter empty and only the default image page shown.
            adapter.items.clear();
            if(items != null){
                adapter.items.addAll(items);
                adapter.notifyDataSetChanged();
            }
            // getCount is 1 both for the placeholder and for a single ad, so the slide loop and
            // the dots start only with two or more ads.
            if (adapter.getCount() > 1) {
                postDelayed(slideRunnable, 5000);
                indicator.setVisibility(View.VISIBLE);
            }else{
                indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Each page is a plain ImageView tagged with its AdItem, and the tag lets getItemPosition map
     * a page back to the current list.
     */
    private final class AdsPagerAdapter extends PagerAdapter {

        final ArrayList<AdItem> items = new ArrayList<>();

        @Override
        public final void destroyItem(ViewGroup parent, int position, Object object) {
            parent.removeView((View) object);
        }

        @Override
        public final int getCount() {
            // An empty list still reports one page, so there is a page for the default image.
            if (items.isEmpty()) {
                return 1;
            }
            return items.size();
        }

        @Override
        public final int getItemPosition(Object object) {
            View view = (View) object;
            // An untagged view is the placeholder page. It stays at position 0 while the list is
            // empty and is dropped with POSITION_NONE once ads exist, for example after the first
            // load calls notifyDataSetChanged.
            if (view.getTag() == null)
                return items.size() > 0 ? POSITION_NONE : 0;

            AdItem item = (AdItem)view.getTag();
            // AdItem does not override equals, so indexOf matches by identity. Pages built from an
            // older list are not found, and the pager rebuilds them.
            int index = items.indexOf(item);
            return index != -1 ? index : POSITION_NONE;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {

            ImageView view = new ImageView(container.getContext());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);

            if (items.isEmpty()) {
                view.setImageDrawable(defaultImage);
            } else {
                AdItem item = items.get(position);

                // The image is requested at 1.5 times the container's measured size; a 400 x 200
                // container asks for 600 x 300.
                lib.image.loader.ImageLoader.getInstance(getContext())
                        .load(item.imageUrl)
                        .into(view)
                        .resize(Math.round(1.5f * container.getMeasuredWidth()), Math
                                .round(1.5f * container.getMeasuredHeight()))
                        .start();

                view.setTag(item);

                if (!TextUtils.isEmpty(item.appLink)) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // The item is read from the view's tag when the click happens.
                            AdItem item = (AdItem)v.getTag();

                            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(item.appLink)));
                        }
                    });
                }
            }

            container.addView(view);

            return view;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Replaces the items with the list that saveState stored under "entries". A state that is
         * not a Bundle is ignored.
         */
        @Override
        public final void restoreState(Parcelable state, ClassLoader loader) {
            if (state instanceof Bundle) {
                Bundle bundle = (Bundle) state;

                ArrayList<AdItem> itemsArray = bundle.getParcelableArrayList("entries");
                items.clear();
                items.addAll(itemsArray);
            }
        }

        @Override
        public final Parcelable saveState() {

            Bundle bundle = new Bundle();

            bundle.putParcelableArrayList("entries", items);

            return bundle;
        }

    }

    /**
     * Parcelable so the adapter can save its list in a Bundle. writeToParcel and the Parcel
     * constructor must keep the same field order, imageUrl then appLink.
     */
    private final static class AdItem implements Parcelable {
        String imageUrl;
        String appLink;

        AdItem(String imageUrl, String appLink) {
            this.imageUrl = imageUrl;
            this.appLink = appLink;
        }

        protected AdItem(Parcel parcel) {
            imageUrl = parcel.readString();
            appLink = parcel.readString();
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imageUrl);
            dest.writeString(appLink);
        }

        public static final Parcelable.Creator<AdItem> CREATOR = new Parcelable.Creator<AdItem>() {
            @Override
            public final AdItem createFromParcel(Parcel source) {
                return new AdItem(source);
            }

            @Override
            public final AdItem[] newArray(int size) {
                return new AdItem[size];
            }
        };
    }
}
