/*
 * Builds its icons once, in the constructor. It asks the package manager for each activity that
 * accepts an ACTION_SEND with an image type and adds a square icon for it, labelled for
 * accessibility. A tap hands that activity's package name to whatever listener is set at that
 * moment, and apps installed later do not appear.
 */
package com.evlazo.materialwallpaper.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of the apps that take an image through ACTION_SEND; tapping one reports its package.
 */
public class ShareBar extends HorizontalScrollView {

    private OnIconClickListener listener;

    public interface OnIconClickListener {
        void onIconClick(String packageName);
    }

    public ShareBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout icons = new LinearLayout(context);
        addView(icons);
        PackageManager pm = context.getPackageManager();
        // 48 density-independent pixels converted to physical pixels, for example 144 on a screen
        // of density 3.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
        for (ResolveInfo info : pm.queryIntentActivities(send, 0)) {
            // Two matching activities in one package give two icons that report the same package
            // name.
            final String packageName = info.activityInfo.packageName;
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(info.loadIcon(pm));
            icon.setContentDescription(info.loadLabel(pm));
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onIconClick(packageName);
                }
            });
            icons.addView(icon, new LinearLayout.LayoutParams(size, size));
        }
    }

    public void setOnIconClickListener(OnIconClickListener listener) {
        this.listener = listener;
    }
}
