/*
 * Binds a switch and a multiple-choice list to AccessManager. The switch stores the on flag, then
 * stops or starts ServiceVerifyOpenApps. The list shows every launchable app by its label, checked
 * from that package's stored flag, and a tap writes the row's checked state for that package. Rows
 * are built in the same order as apps, so a row position is also an index into apps.
 */
package com.evlazo.materialwallpaper.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.evlazo.materialwallpaper.model.AppItem;
import com.evlazo.materialwallpaper.preferences.AccessManager;
import com.evlazo.materialwallpaper.tasks.ServiceVerifyOpenApps;
import com.mundoapp.emoticonos.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the floating button on or off and picks the apps it shows over.
 */
public class SettingFloatingButtonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_floating_button);

        Switch active = findViewById(R.id.floating_switch);
        active.setChecked(AccessManager.isActive(this));
        active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AccessManager.setActive(SettingFloatingButtonActivity.this, isChecked);
                Intent service = new Intent(SettingFloatingButtonActivity.this, ServiceVerifyOpenApps.class);
                // Turning the button off only stops the service; the overlay permission is not
                // asked for.
                if (!isChecked) {
                    stopService(service);
                    return;
                }
                // From Android 6 on, drawing over other apps needs the user's grant, so the
                // overlay settings page for this package opens first. The service is started
                // either way, without waiting for the grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(SettingFloatingButtonActivity.this)) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                }
                startService(service);
            }
        });

        final List<AppItem> apps = AccessManager.getApplications(this);
        PackageManager pm = getPackageManager();
        List<String> names = new ArrayList<>();
        for (AppItem app : apps) {
            // An app whose info can't be found falls back to its package name, so names keeps
            // exactly one entry per app and the indexes still line up.
            try {
                names.add(pm.getApplicationLabel(pm.getApplicationInfo(app.packageName, 0)).toString());
            } catch (PackageManager.NameNotFoundException e) {
                names.add(app.packageName);
            }
        }
        final ListView list = findViewById(R.id.app_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < apps.size(); i++) {
            list.setItemChecked(i, apps.get(i).enabled);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes apps directly, and the stored value is whatever checked
                // state the list reports for that row.
                AccessManager.setEnabled(SettingFloatingButtonActivity.this, apps.get(position).packageName, list.isItemChecked(position));
            }
        });
    }
}
