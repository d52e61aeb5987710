package com.evlazo.materialwallpaper.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import lib.image.loader.ImageLoader;
import lib.image.loader.util.FileUtils;
import lib.image.loader.util.IoUtils;

import com.evlazo.materialwallpaper.StorageUtils;
import com.evlazo.materialwallpaper.utilities.BitmapUtils;

public final class ShareImageTask extends AsyncTask {

    Context context;
    String mimeType;
    String packageName;

    public ShareImageTask(Context context, String packageName)
    {
        this.context = context;
        this.packageName = packageName;
    }
    private Uri prepareShareUri(String... params) {

        // The external tmp directory is used when external storage is writable; otherwise the
        // internal one is kept.
        File cacheDir = FileUtils.getCacheDir(this.context, "tmp");

        if (StorageUtils.isExternalStorageWritable()) {
            cacheDir = FileUtils.getExternalCacheDir(this.context, "tmp");
        }

        if(!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        String url = params[0];
        String urlMini;
        String urlBase;
        if (url.startsWith("http://stickers-content-host.example/upload/mini/")) {
            urlMini = url;
            // 49 is the length of the "mini" prefix
            urlBase = "http://stickers-content-host.example/upload/"+url.substring(49);
        } else if (url.startsWith("http://stickers-content-host.example/upload/") || url.startsWith("file://")) {
            // Full upload urls and local file urls are used unchanged for both cache lookups.
            urlMini = urlBase = url;
        } else {
            // A bare name such as "abc.png" gets the upload prefix for the full image and the
            // upload prefix plus "mini/" for the small one.
            urlBase = "http://stickers-content-host.example/upload/" + url;
            urlMini = "http://stickers-content-host.example/upload/mini/" + url;
        }

        // The tmp file is named after the last path segment of the url as given, so sharing the
        // same image again reuses the earlier copy.
        File localFile = new File(cacheDir, Uri.parse(url).getLastPathSegment());
        File cachedFile = ImageLoader.getInstance(context).getCachedFile(urlBase);

        if (cachedFile == null || !cachedFile.exists()){
            cachedFile = ImageLoader.getInstance(context).getCachedFile(urlMini);
        }
        // If there is no cached copy and the tmp file is absent, nothing is copied. The
        // FileInputStream below then throws, the catch clears localFile, and the task returns
        // null.
        if (!localFile.exists() && cachedFile != null && cachedFile.exists()) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(cachedFile);
                outputStream = new FileOutputStream(localFile);
                IoUtils.copy(inputStream, outputStream);
            } catch (Exception ignore) {
                // A failed copy leaves no partial file in the tmp directory.
                localFile.delete();
                localFile = null;
            } finally {
                IoUtils.closeQuietly(inputStream);
                IoUtils.closeQuietly(outputStream);
            }
        }

        if (localFile != null) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(localFile);
                mimeType = BitmapUtils.getMimeType(inputStream);
                // A file for which BitmapUtils.getMimeType returns null is deleted, so a later
                // share does not reuse it.
                if (mimeType == null) {
                    localFile.delete();
                    localFile = null;
                }
            } catch (Exception ignore) {
                localFile.delete();
                localFile = null;
            } finally {
                IoUtils.closeQuietly(inputStream);
            }
        }

        if (localFile != null) {
            return Uri.parse("file://" + localFile.getPath());
        }

        return null;
    }


    @Override
    protected final Object doInBackground(Object[] params) {
        return prepareShareUri((String)params[0]);
    }

    @Override
    protected final void onPostExecute(Object result) {
        final Uri fileUri = (Uri) result;
        if (fileUri != null) {
            final Intent intent = new Intent(Intent.ACTION_SEND);

            Uri newUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File newFile = new File(fileUri.getPath());
                newUri = FileProvider.getUriForFile(context, "com.mundoapp.emoticonos.fileprovider", newFile);
            } else {
                newUri = fileUri;
            }

            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, newUri);
            // With a package name set, the chooser offers only that app's targets.
            if (packageName != null) {
                intent.setPackage(packageName);
            }
            context.startActivity(Intent.createChooser(intent, "Share Entry"));
        }
        else {
            Toast.makeText(context, "Error al intenter compartir.", Toast.LENGTH_LONG).show();
        }
    }

}
