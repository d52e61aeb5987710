/*
 * Runs the shared image loader end to end under Robolectric. Most tests start a load through
 * load(), which asks for 100 x 50 in one ImageView and appends progress fractions and the strings
 * "success", "error" and "cancel" to one list. They then poll that list with waitFor before
 * checking the view, the disk cache or the fetcher. The sources are a local HTTP server, file and
 * content URLs, a server that starts late, a context with no external storage, a GIF, and loads
 * that are cancelled. Any server a test starts is stopped after it.
 */
package lib.image.loader;

import static lib.image.loader.Fixtures.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.evlazo.materialwallpaper.EmoticonosApp;
import com.evlazo.materialwallpaper.utilities.gif.GifDrawableWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lib.image.loader.core.ImageRequest;
import lib.image.loader.core.Resource;
import lib.net.cache.HttpStatusException;
import lib.net.cache.ImageFetcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ImageLoader loader = ImageLoader.getInstance(context);
    private final ImageView view = new ImageView(context);
    /**
     * Holds Float progress values and status strings in the order they arrive, so tests can check
     * which event came first and which came last.
     */
    private final List<Object> events = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        Fixtures.forgetFileProviderRoots();
    }

    @After
    public void stop() {
        // Stays null in tests that start no server, so only a started server is stopped.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a load of the url into the view, its events going to the list. */
    private void load(String url) {
        // The 100 x 50 target is what the GIF test's intrinsic size depends on.
        ImageLoader.Request request = loader.load(url).resize(100, 50).into(view);
        // The listeners are attached after into(view) but before start(), so no event can come
        // before a listener is there to record it.
        request.progressListener = events::add;
        request.successListener = resource -> events.add("success");
        request.errorListener = () -> events.add("error");
        request.cancelListener = () -> events.add("cancel");
        request.start();
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    // Under Robolectric, BitmapFactory closes a file stream's descriptor after its bounds pass
    // (the JVM's FileInputStream owns it), so sizes are not checked here.
    private Bitmap shown() {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void httpShowsPictureWithProgressThenCachesIt() throws Exception {
        byte[] png = Fixtures.png(400, 200);
        server = Fixtures.serve(Map.of("/a.png", png));
        String url = Fixtures.url(server, "/a.png");
        load(url);
        waitFor(() -> events.contains("success"));
        // The first event must be progress 0. The last is taken to be "success", so the one before
        // it must be the final progress, 1.
        assertEquals(0f, events.get(0));
        assertEquals(1f, events.get(events.size() - 2));
        assertNotNull(shown());
        // The cached file must hold exactly the served bytes.
        assertArrayEquals(png, Files.readAllBytes(loader.getCachedFile(url).toPath()));
    }

    @Test
    public void fileAndContentUrlsShowTheirPictures() throws Exception {
        File file = file("f.png", Fixtures.png(200, 100));
        load("file://" + file.getPath());
        waitFor(() -> events.contains("success"));
        assertNotNull(shown());

        // Clears the first picture and its events, so the second check sees only the content URL's
        // result.
        view.setImageDrawable(null);
        events.clear();
        // The authority must match the app's declared FileProvider, or getUriForFile has no root
        // for the file.
        load(FileProvider.getUriForFile(context, "com.mundoapp.emoticonos.fileprovider", file("c.png", Fixtures.png(100, 50))).toString());
        waitFor(() -> events.contains("success"));
        assertNotNull(shown());
    }

    @Test
    public void httpErrorStatusReachesErrorListener() throws Exception {
        server = Fixtures.serve(Map.of());
        load(Fixtures.url(server, "/missing.png"));
        waitFor(() -> events.contains("error"));
        assertFalse(events.contains("success"));
        // The loader reports only "error", but calling the fetcher directly shows that the
        // unmapped path surfaces as HttpStatusException.
        assertThrows(HttpStatusException.class, () -> ImageFetcher.getInstance(context).fetch(Fixtures.url(server, "/missing.png"), null));
    }

    @Test
    public void httpRetriesUntilTheServerAnswers() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there
        // until the server is started on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        load("http://127.0.0.1:" + port + "/late.png");
        // the first attempt finds nothing listening; the next one, 2 s on, gets the picture
        Thread.sleep(500);
        server = Fixtures.serve(port, Map.of("/late.png", Fixtures.png(100, 50)));
        // Waits for either outcome, so a failed retry ends the wait instead of running it out,
        // then requires that it was a success.
        waitFor(() -> events.contains("success") || events.contains("error"));
        assertTrue(events.contains("success"));
    }

    @Test
    public void withoutExternalStorageNothingIsCachedAndHttpLoadsFailRatherThanWait() throws Exception {
        Context noExternal = Fixtures.noExternalStorage(context);
        // Built by reflection over the no-storage context instead of through getInstance, so this
        // loader and fetcher are separate from the shared ones.
        ImageLoader offline = ReflectionHelpers.callConstructor(ImageLoader.class, ClassParameter.from(Context.class, noExternal));
        ImageFetcher fetcher = ReflectionHelpers.callConstructor(ImageFetcher.class, ClassParameter.from(Context.class, noExternal));
        server = Fixtures.serve(Map.of("/n.png", Fixtures.png(100, 50)));
        String url = Fixtures.url(server, "/n.png");
        ExecutorService background = Executors.newSingleThreadExecutor();
        // Each call runs on a background thread and has 20 s to finish. A null cached file means
        // there is nowhere to cache.
        assertNull(background.submit(() -> offline.getCachedFile(url)).get(20, TimeUnit.SECONDS));
        assertNull(background.submit(() -> fetcher.fetch(url, null)).get(20, TimeUnit.SECONDS));
        Future<Resource> fetched = background.submit(() -> offline.fetch(new ImageLoader.Job(offline, url,
                new ImageRequest(Uri.parse(url), 0, 0, true))));
        // The loader's fetch must fail within the bound; its IOException arrives wrapped in
        // ExecutionException.
        ExecutionException failure = assertThrows(ExecutionException.class, () -> fetched.get(20, TimeUnit.SECONDS));
        assertTrue(failure.getCause() instanceof IOException);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gifShowsItsFirstFrameThroughTheAppsGifDecoder() throws Exception {
        // The GIF decoding path is reached only when the application is EmoticonosApp.
        assertTrue(context instanceof EmoticonosApp);
        load("file://" + file("g.gif", Fixtures.gif(400, 200, 0x3366cc)).getPath());
        waitFor(() -> events.contains("success"));
        Drawable shown = view.getDrawable();
        assertTrue(shown instanceof GifDrawableWrapper);
        // 400 x 200 sampled toward 100 x 50
        assertEquals(100, shown.getIntrinsicWidth());
        assertEquals(50, shown.getIntrinsicHeight());
        Bitmap drawn = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        shown.setBounds(0, 0, 100, 50);
        shown.draw(new Canvas(drawn));
        // The centre pixel must be the fill colour at full alpha, which proves the frame is drawn
        // and not only sized.
        assertEquals(0xff3366cc, drawn.getPixel(50, 25));
    }

    @Test
    public void cancelReleasesShownResourceAndDropsPendingLoad() throws Exception {
        load("file://" + file("r.png", Fixtures.png(100, 50)).getPath());
        waitFor(() -> events.contains("success"));
        assertTrue(loader.viewResources.containsKey(view));
        // Cancelling a view that already shows a picture removes its entry from viewResources.
        loader.cancel(view);
        assertFalse(loader.viewResources.containsKey(view));

        events.clear();
        load("file://" + file("p.png", Fixtures.png(100, 50)).getPath());
        // This load is cancelled right after it starts. The sleep and the main-looper idle then
        // run any result that was already posted, so a late success would be recorded.
        loader.cancel(view);
        waitFor(() -> events.contains("cancel"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("success"));
        // Neither the released first picture nor the cancelled second one is left in the view.
        assertNull(view.getDrawable());
    }
}
