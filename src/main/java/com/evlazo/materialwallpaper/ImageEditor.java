/*
 * Opens an image from a URL in an external emoji editor app. It first asks the package manager
 * whether the editor package is installed; if it is not, it shows a dialog whose positive button
 * opens the store listing, and stops. Otherwise it hands the URL to ImageDownloadTask2, and the
 * callback wraps the received path in a content URI, grants the editor access to it and launches
 * the editor's edit action.
 */
package com.evlazo.materialwallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import com.evlazo.materialwallpaper.tasks.ImageDownloadTask2;

import java.io.File;
import java.util.List;

public final class ImageEditor {
    public static void editWithEmojiEditor(final Context context, String url) {
        boolean emojiEditorInstalled;
        try {
            // getPackageInfo throws NameNotFoundException for a missing package, so the catch, not
            // the null test, is the usual not-installed path.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.mundoapp.emojieditor", 0);
            emojiEditorInstalled = packageInfo != null;
        } catch (PackageManager.NameNotFoundException ignored) {
            emojiEditorInstalled = false;
        }

        if (!emojiEditorInstalled) {
            new AlertDialog.Builder(context)
                    .setPositiveButton("Instalar", (dialog, which) -> {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.mundoapp.emojieditor")));
                        dialog.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.dismiss())
                    .setTitle("Editor emoji")
                    .setMessage("Para editar el emoji necesitas una app extra. ¿Quieres instalarla ahora?")
                    .show();
            // Nothing is downloaded while the editor is missing, and nothing in this method
            // resumes the edit after installation.
            return;
        }

        ImageDownloadTask2 tarea = new ImageDownloadTask2(context, path -> {
            // A FileProvider content URI is passed instead of the raw path, because the other app
            // reaches the file only through the grant flags and explicit grants below.
            Uri uri =
                    FileProvider.getUriForFile(context,
                            "com.mundoapp.emoticonos.fileprovider", new java.io.File(path));

            Intent emojiIntent = new Intent("com.mundoapp.emojieditor.EDIT_IMAGE");
            // Setting the package limits the action to the editor app, so no other app declaring
            // the same action can receive it.
            emojiIntent.setPackage("com.mundoapp.emojieditor");
            emojiIntent.putExtra("uri", uri);
            emojiIntent.putExtra("realPath", false);
            emojiIntent.putExtra("no_ads", true);
            emojiIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emojiIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Besides the intent flags, each activity that resolves the intent gets an explicit
            // read and write grant on the URI, keyed by its package name.
            List<ResolveInfo> resInfoList =
                    context.getPackageManager().queryIntentActivities(emojiIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(
                        packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            context.startActivity(emojiIntent);
        });
        tarea.execute(url);
    }
}
