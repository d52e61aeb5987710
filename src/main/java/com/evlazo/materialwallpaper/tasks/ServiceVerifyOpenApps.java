/*
 * A started service that checks the foreground app every 1200 ms and shows a floating bubble while
 * an enabled app from AccessManager's list is in front. onCreate binds BubblesService through
 * BubbleManager and posts pollTask on a Handler. Each run reposts itself, and onDestroy removes
 * pending runs and unbinds. When the bubble is hidden, its position is saved as a JSON IntPair
 * under "posicion" in the "ACCESO" preferences. That position is read back when the bubble is
 * shown again, defaulting to (20, 60). A non-null bubbleLayout marks the bubble as currently
 * added.
 */
package com.evlazo.materialwallpaper.tasks;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mundoapp.emoticonos.R;
import com.evlazo.materialwallpaper.activities.WelcomeActivity;
import com.evlazo.materialwallpaper.model.AppItem;
import com.evlazo.materialwallpaper.model.IntPair;
import com.evlazo.materialwallpaper.preferences.AccessManager;
import com.evlazo.materialwallpaper.ui.bubble.BubbleManager;
import com.evlazo.materialwallpaper.ui.bubble.BubblesService;
import com.evlazo.materialwallpaper.ui.bubble.CustomBubbleLayout;

import java.lang.reflect.Type;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ServiceVerifyOpenApps extends Service {

    public Context context = this;
    public Handler handler = null;
    /**
     * Because this is static, it holds the runnable of the most recently created instance.
     */
    public static Runnable pollTask;
    /**
     * Null while no bubble is shown. It is created on the first poll that finds a listed app in
     * front and cleared when that app leaves.
     */
    CustomBubbleLayout bubbleLayout;
    private BubbleManager bubbleManager;


    @Override
    public void onCreate() {

        bubbleManager = new BubbleManager.BubbleManagerBuilder(this).bubbleManager;

        bubbleManager.context.bindService(new Intent(bubbleManager.context, BubblesService.class), bubbleManager.bubblesServiceConnection, Context.BIND_AUTO_CREATE);

        // The Handler uses the thread that runs onCreate, so every poll and bubble change happens
        // on that thread.
        handler = new Handler();

        pollTask = new Runnable() {
            @Override
            public final void run() {

                // While access is inactive nothing is checked, but the task still reposts itself
                // at the end.
                if (AccessManager.isActive(getApplicationContext())) {
                    Context context = getBaseContext();
                    String foregroundProcess = "NULL";

                    // From Lollipop on, the foreground app is taken to be the package with the
                    // latest last-used time in daily stats over the past 240000 ms (1000*60*4).
                    // When two stats share a time, the later one in the list wins the map slot.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        android.app.usage.UsageStatsManager mUsageStatsManager = (android.app.usage.UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                        long time = System.currentTimeMillis();
                        List<android.app.usage.UsageStats> stats = mUsageStatsManager.queryUsageStats(android.app.usage.UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60 * 4, time);
                        // With no stats, foregroundProcess stays "NULL", and no listed package is
                        // likely to match it.
                        if (stats != null && stats.size() > 0) {
                            SortedMap<Long, android.app.usage.UsageStats> mySortedMap = new TreeMap<>();
                            for (android.app.usage.UsageStats usageStats : stats) {
                                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                            }
                            if (!mySortedMap.isEmpty()) {
                                foregroundProcess = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                            }
                        }

                    } else {
                        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        // Before Lollipop, the package of the top activity of the most recent
                        // running task is used.
                        foregroundProcess = mActivityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                    }

                    Log.e("adapter", "Current App in foreground is: " + foregroundProcess);

                    boolean contieneServicio = false;
                    List<AppItem> appList = AccessManager.getApplications(getApplicationContext());

                    for (AppItem appItem : appList) {
                        if (appItem.enabled) {
                            // This is a substring test, so a listed "com.app" also matches a
                            // foreground "com.app.lite". Any one enabled match is enough.
                            if (foregroundProcess.contains(appItem.packageName)) {
                                contieneServicio = true;
                            }
                        }
                    }

                    if (contieneServicio) {
                        // The bubble is added once per foreground stretch, and later polls skip it
                        // while bubbleLayout is set.
                        if (bubbleLayout == null) {
                            bubbleLayout = (CustomBubbleLayout) LayoutInflater.from(ServiceVerifyOpenApps.this).inflate(R.layout.bubble_layout, null);
                            bubbleLayout.setShouldStickToWall(false);
                            bubbleLayout.setOnBubbleClickListener(new CustomBubbleLayout.OnBubbleClickListener() {
                                @Override
                                public final void onBubbleClick() {
                                    Intent intent = new Intent(ServiceVerifyOpenApps.this, WelcomeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            });


                            SharedPreferences preferences = getApplicationContext().getSharedPreferences("ACCESO", Context.MODE_PRIVATE);
                            Gson gson = new Gson();
                            Type type = new TypeToken<IntPair>() {
                            }.getType();
                            // When the key is missing the string is empty and Gson returns null,
                            // which leads to the default position below.
                            IntPair mapObjeto = gson.fromJson(preferences.getString("posicion", ""), type);

                            if (mapObjeto == null) {
                                mapObjeto = new IntPair(20, 60);
                            }

                            // Any exception from adding is swallowed, and bubbleLayout keeps its
                            // value.
                            try {

                                // Without overlay permission on Marshmallow and later, no bubble
                                // is added. bubbleLayout is still set, so nothing is retried until
                                // the app leaves the foreground.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (Settings.canDrawOverlays(ServiceVerifyOpenApps.this)) {
                                        bubbleManager.addBubble(bubbleLayout, mapObjeto.first, mapObjeto.second);
                                    }
                                } else {
                                    bubbleManager.addBubble(bubbleLayout, mapObjeto.first, mapObjeto.second);
                                }

                            } catch (Exception e) {

                            }


                        }

                    } else {
                        if (bubbleLayout != null) {
                            // The position is saved before removal so the next appearance restores
                            // where the user left the bubble.
                            IntPair intPair = new IntPair(bubbleLayout.getposX(), bubbleLayout.getposY());
                            SharedPreferences preferences = getApplicationContext().getSharedPreferences("ACCESO", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editores = preferences.edit();
                            Gson gson = new Gson();
                            String jsonString = gson.toJson(intPair);
                            editores.putString("posicion", jsonString);
                            editores.commit();
                            // Removal is only tried once the service connection is bound, but the
                            // layout is cleared either way.
                            if (bubbleManager.bound) {
                                bubbleManager.bubblesService.removeBubble(bubbleLayout);
                            }
                            bubbleLayout = null;
                        }
                    }

                }
                // Reposting from inside run keeps the loop going until onDestroy removes the
                // callback.
                handler.postDelayed(pollTask, 1200);


            }
        };

        handler.postDelayed(pollTask, 1200);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(pollTask);
        bubbleManager.context.unbindService(bubbleManager.bubblesServiceConnection);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding to this service is not supported, so it returns no binder.
        return null;
    }
}
