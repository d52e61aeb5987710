/*
 * Static helpers that download a URL's body as text and check whether any network is connected.
 * downloadString reads the body only on a 200 response and disconnects whenever a connection was
 * opened. isNetworkAvailable uses the per-Network API from Lollipop on and the older NetworkInfo
 * array before that.
 */
package com.evlazo.materialwallpaper.c;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkHelper {

    Context context;

    public NetworkHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the body decoded with the platform default charset. It returns null when the status
     * is not 200 or when anything throws, such as a malformed URL or an I/O error; the exception
     * is only printed, so callers must treat null as failure.
     */
    public static String downloadString(String url_string) {
        String result = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(url_string);
            urlConnection = (HttpURLConnection) url.openConnection();
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                int d;
                // Copies one byte per read call into an in-memory buffer, so the whole body is
                // held in memory before it is decoded.
                while ((d = in.read()) != -1)
                    bout.write(d);

                result = new String(bout.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // urlConnection is still null here if the URL was malformed or openConnection threw,
            // so nothing is disconnected in that case.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return result;
    }

    /**
     * Returns true at the first network whose state is CONNECTED, and false if none is.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // On API 21 and up it asks for the NetworkInfo of each Network handle and skips any that
        // come back null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = connectivityManager.getAllNetworks();
            NetworkInfo networkInfo;
            for (Network mNetwork : networks) {
                networkInfo = connectivityManager.getNetworkInfo(mNetwork);
                if (networkInfo != null) {
                    if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        return true;
                    }
                }
            }
        } else {
            // The pre-Lollipop branch guards against a null manager and a null array, and logs the
            // type name of the connected network before returning.
            if (connectivityManager != null) {
                NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
                if (networks != null) {
                    for (NetworkInfo networkInfo : networks) {
                        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            Log.d("Network", "NETWORKNAME: " + networkInfo.getTypeName());
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
