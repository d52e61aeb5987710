package com.evlazo.materialwallpaper.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.evlazo.materialwallpaper.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import lib.image.loader.ImageLoader;
import lib.image.loader.util.FileUtils;
import lib.image.loader.util.IoUtils;

/**
 * Copies cached images into a temporary folder and returns their local file URIs.
 */
public class ImageDownloadTask extends AsyncTask<Void, Void, ArrayList<Uri>> {

    private final List<String> urls;//cada elemento, contiene el nombre de la imagen o la URL
    private final Context context;

    public ImageDownloadTask(Context context, List<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    protected ArrayList<Uri> doInBackground(Void... voids) {
        return downloadFiles();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(ArrayList<Uri> uris) {
        deliverResult(uris);
    }

    /**
     * The default passes the list to AsyncTask's own onPostExecute, so the result goes nowhere
     * unless a subclass overrides this.
     */
    protected void deliverResult(ArrayList<Uri> uris) {
        super.onPostExecute(uris);
    }


    private ArrayList<Uri> downloadFiles() {

        String name = null;
        String thumb = null;
        ArrayList<Uri> result = new ArrayList<>();

        // The folder is in internal cache by default and in external cache when external storage
        // is writable.
        File dest = FileUtils.getCacheDir(context, "tmp");
        if (StorageUtils.isExternalStorageWritable()) {
            dest = FileUtils.getExternalCacheDir(context, "tmp");
        }
        if (!dest.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dest.mkdirs();
        }
        // Iterate over collection.
        for (String url : urls) {

            //se arma la URL de la imagen completa y de la miniatura
            if (url.startsWith("http://stickers-content-host.example/upload/mini/")) {

                String realurl;
                // For a thumbnail URL, the full image is the same name directly under upload: an
                // entry ending upload/mini/a.png looks for upload/a.png, with the entry itself as
                // the thumbnail.
                realurl = url.substring(49);//quito el prefijo hasta la carpeta mini
                name = "http://stickers-content-host.example/upload/" + realurl;
                thumb = url;

            } else {
                //sino si no contiene la ruta, entonces se la agrego
                if (url.startsWith("http://stickers-content-host.example/upload/") || url.startsWith("file://")) {
                    name = url;
                    thumb = name;
                } else {
                    // A bare name such as a.png becomes upload/a.png for the full image and
                    // upload/mini/a.png for the thumbnail.
                    name = "http://stickers-content-host.example/upload/" + url;
                    thumb = "http://stickers-content-host.example/upload/mini/" +url;
                }
            }

            // The copy is named by the raw entry's last segment, so entries with the same file
            // name in different folders map to one file.
            File file = new File(dest,Uri.parse(url).getLastPathSegment());
            File cachedFile = ImageLoader.getInstance(this.context).getCachedFile(name);

            // Falls back to the cached thumbnail when the full image is not cached.
            if (cachedFile == null || !cachedFile.exists()) {
                cachedFile = ImageLoader.getInstance(this.context).getCachedFile(thumb);
            }

            // A file already in the folder is reused and not overwritten. Nothing is copied when
            // neither image is cached.
            if (!file.exists() && cachedFile != null && cachedFile.exists()) {
                FileInputStream in = null;
                FileOutputStream out = null;
                try {
                    in = new FileInputStream(cachedFile);
                    out = new FileOutputStream(file);

                    IoUtils.copy(in, out);
                } catch (Exception e) {
                    // Attempt to delete file.
                    file.delete();
                    // Nulling the file after deleting the partial copy keeps this entry out of the
                    // result.
                    file = null;


                } finally {
                    IoUtils.closeQuietly(in);
                    IoUtils.closeQuietly(out);
                }
            }

            if (file !=null) {
                if (file.exists()) {
                    // The result follows input order but holds only existing files, so it can be
                    // shorter than urls.
                    result.add(Uri.parse("file://"+file.toString()));
                }
            }
        }
        return result;
    }
}
