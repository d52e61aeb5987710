/*
 * VoteTask is run against a local HTTP server that records each request URI and answers with a
 * server error. The test then checks both the vote URL that was sent and the favourite flag and
 * vote count stored for the image. voteServer() must run before the task so that the proxy port
 * points at the server, and tearDown restores the old port and stops the server.
 */
package com.evlazo.materialwallpaper.c;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evlazo.materialwallpaper.content.EmoticonosProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoteTaskTest {

    private HttpServer server;
    /**
     * Saved at construction so tearDown can put back the port that voteServer overwrites.
     */
    private final String proxyPort = System.getProperty("http.proxyPort");

    @After
    public void tearDown() {
        System.setProperty("http.proxyPort", proxyPort);
        server.stop(0);
    }

    /** The vote server is reached through the proxy setting (pom.xml) that points at this machine. */
    private String[] voteServer() throws Exception {
        String[] request = new String[1];
        // Port 0 lets the system choose a free port, which is read back after start().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request[0] = exchange.getRequestURI().toString();
            // Status 500 with length -1 sends no body, so the local vote update must happen even
            // though the server fails.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return request;
    }

    /** Each image row as imgid:fav:votes; a duplicated Votes row would list the image twice. */
    private static String votesAndFav(Context context) {
        try (Cursor c = context.getContentResolver().query(EmoticonosProvider.imgUri, null, null, null, null)) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) sb.append(c.getLong(1)).append(':').append(c.getInt(5)).append(':').append(c.getInt(6)).append(' ');
            return sb.toString().trim();
        }
    }

    @Test
    public void votesAreSentThenReplacedLocally() throws Exception {
        String[] request = voteServer();
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(EmoticonosProvider.class, EmoticonosProvider.AUTHORITY);
        ContentValues v = new ContentValues();
        v.put("imgid", 5);
        context.getContentResolver().insert(EmoticonosProvider.imgUri, v);

        // Image 5 is posted with votes 3 and the flag set. The request carries inc=0, and the row
        // becomes fav 1 with votes 4.
        new VoteTask(context, 5, 3, true).execute().get(10, TimeUnit.SECONDS);
        assertEquals("http://votes.example/actualizar-votos.php?id=5&inc=0", request[0]);
        assertEquals("5:1:4", votesAndFav(context));

        // A second vote still leaves a single row (5:1:5), which shows that the votes row was
        // replaced rather than duplicated.
        new VoteTask(context, 5, 4, true).execute().get(10, TimeUnit.SECONDS);
        assertEquals("5:1:5", votesAndFav(context));

        // Clearing the flag with 0 votes leaves fav 0 and votes 0.
        new VoteTask(context, 5, 0, false).execute().get(10, TimeUnit.SECONDS);
        assertEquals("5:0:0", votesAndFav(context));
    }
}
