/*
 * Robolectric tests of ImageEditor.editWithEmojiEditor and ImageDownloadTask2 that use local
 * HttpServer instances. With no editor package installed, a dialog appears, and its positive
 * button starts a VIEW intent whose id parameter names that package. With the package installed,
 * the image is downloaded and handed over as a content uri whose bytes must equal the served PNG.
 * A response broken off mid-body must report an empty path and leave no file in the editor cache
 * folder.
 */
package com.evlazo.materialwallpaper;

import static lib.image.loader.Fixtures.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.evlazo.materialwallpaper.tasks.ImageDownloadTask2;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lib.image.loader.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageEditorTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets a freshly set-up
     * activity.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Before
    public void setUp() {
        Fixtures.forgetFileProviderRoots();
    }

    @Test
    public void withoutEditorAppPromptsToInstallIt() {
        ImageEditor.editWithEmojiEditor(activity, "http://127.0.0.1:9/e.png");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button reaches its listener through a main-looper message, so the looper must
        // idle before the started activity shows up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.mundoapp.emojieditor", intent.getData().getQueryParameter("id"));
    }

    @Test
    public void aDownloadCutShortLeavesNoFileBehind() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 selects chunked transfer, so the client gets no content length to
            // compare against and finds the body short only when the stream breaks.
            exchange.sendResponseHeaders(200, 0);
            // Only the first 20 bytes of the 10x10 PNG are sent, so any file left behind would be
            // a truncated image.
            exchange.getResponseBody().write(Fixtures.png(10, 10), 0, 20);
            exchange.getResponseBody().flush();
            // Throwing out of the handler ends the exchange without the closing chunk, which the
            // client sees as a broken download.
            throw new IOException("connection lost");
        });
        server.start();
        List<String> paths = new ArrayList<>();
        try {
            new ImageDownloadTask2(activity, paths::add).execute(Fixtures.url(server, "/cut.png"));
            // The task finishes asynchronously, so the test polls until the callback has added a
            // path.
            waitFor(() -> !paths.isEmpty());
        } finally {
            server.stop(0);
        }
        // The test expects the failed download to be reported to the callback as an empty path.
        assertEquals("", paths.get(0));
        // The partial bytes must not survive as editor/cut.png in the cache directory.
        assertFalse(new File(activity.getCacheDir(), "editor/cut.png").exists());
    }

    @Test
    public void withEditorAppDownloadsThenSendsEditIntent() throws Exception {
        PackageInfo editor = new PackageInfo();
        editor.packageName = "com.mundoapp.emojieditor";
        // Registering a package under that name is all the test does to make the editor count as
        // installed.
        shadowOf(activity.getPackageManager()).installPackage(editor);
        byte[] png = Fixtures.png(10, 10);
        HttpServer server = Fixtures.serve(Map.of("/edit.png", png));
        try {
            ImageEditor.editWithEmojiEditor(activity, Fixtures.url(server, "/edit.png"));
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        } finally {
            server.stop(0);
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mundoapp.emojieditor.EDIT_IMAGE", intent.getAction());
        Uri uri = intent.getParcelableExtra("uri");
        // The other app gets a content uri rather than a file path, and reading it back through
        // the resolver must yield exactly the served bytes.
        assertEquals("content", uri.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }
}
