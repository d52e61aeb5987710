/*
 * Downloads one image url into the directory that FileUtils.getCacheDir gives for "editor", with
 * an indeterminate progress dialog on screen while it runs, and hands the saved path to a callback
 * on the UI thread. The dialog is built in the constructor, shown in onPreExecute and dismissed in
 * onPostExecute. If a file with the same name is already in the directory, it is reused and
 * nothing is fetched. The callback gets the full path on success, an empty string when the
 * download fails, and null when no url was given.
 */
package com.evlazo.materialwallpaper.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import lib.image.loader.util.IoUtils;

public final class ImageDownloadTask2 extends AsyncTask {

    private ProgressDialog progressDialog;
    ImageDownloadCallback callback;
    Context context;

    public ImageDownloadTask2(Context context, ImageDownloadCallback callback) {
        this.context = context;
        this.callback = callback;
        progressDialog = new ProgressDialog(context);
    }
    private String downloadImage(String... args) {
        String urlString = args[0];
        URL url;
        int count;
        if (urlString == null) {
            return null;
        }

        File myDir = lib.image.loader.util.FileUtils.getCacheDir(context, "editor");
        File file;
        String image_path;
        image_path = myDir.getPath()+"/";

        if (!myDir.exists()) {
            myDir.mkdir();
        }

        String fileName = urlString.substring(urlString.lastIndexOf('/') + 1);
        File myFile = new File(myDir.getPath() + "/" + fileName);
        // The empty-name check matters for urls that end in '/'. Their name is "", which would
        // point at the directory itself, and the directory always exists.
        if (myFile.exists() && !fileName.isEmpty()) {
            Log.d("TAG","El archivo ya existe");
            return image_path+fileName;
        }
        file = new File(fileName);

        BufferedInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            url = new URL(urlString);

            long startTime = System.currentTimeMillis();
            Log.i("IMAGE DOWNLOAD", "image download beginning: " + urlString);
            URLConnection ucon = url.openConnection();

            // Both values are in milliseconds: 20 seconds allowed between reads and 600 seconds to
            // connect.
            ucon.setReadTimeout(20000);
            ucon.setConnectTimeout(600000);
            InputStream is = ucon.getInputStream();
            inStream = new BufferedInputStream(is, 1024 * 5);
            // image_path+file joins the directory path with the relative File built from fileName,
            // which gives the same path that is returned below.
            outStream = new FileOutputStream(image_path+file);
            byte[] buff = new byte[5 * 1024];

            // Copies in 5 KB chunks until read returns -1 at the end of the stream. The
            // closeQuietly calls in finally run again on streams that are already closed.
            while ((count = inStream.read(buff)) != -1) {
                outStream.write(buff, 0, count);
            }
            outStream.flush();
            outStream.close();
            inStream.close();

            long endTime = System.currentTimeMillis();
            Log.i("IMAGE DOWNLOAD", "download completed in " + ((endTime - startTime) / 1000) + " sec");
            return image_path+fileName;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // A partial download is removed, so a later call does not take it for a cached image.
            if (outStream != null) {
                myFile.delete();
            }
        } finally {
            IoUtils.closeQuietly(inStream);
            IoUtils.closeQuietly(outStream);
        }
        // This line is reached only after an exception, so "" marks a failed download, distinct
        // from the null returned for a missing url.
        return "";
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The varargs from execute() arrive as an Object[], so the url is taken out of it.
        return downloadImage((String) params[0]);
    }

    @Override
    protected final void onPostExecute(Object imageFile) {
        final String path = (String) imageFile;
        if (path != null && !path.isEmpty()) {
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The callback runs after the dialog is dismissed and may receive "" or null, so it has to
        // check the value.
        if(callback != null){
            callback.onImageDownloaded(path);
        }
    }

    @Override
    protected final void onPreExecute() {
        progressDialog.setTitle("Editar");
        progressDialog.setMessage("Descargando imagen...");
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    public interface ImageDownloadCallback {
        void onImageDownloaded(String imagePath);
    }
}
