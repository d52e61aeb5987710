package lib.image.loader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.function.ThrowingRunnable;
import org.robolectric.util.ReflectionHelpers;

/** Test images, a local http server and a wait that runs the main looper. */
public final class Fixtures {
    /** A GIF of one colour, written by javax.imageio. */
    public static byte[] gif(int width, int height, int rgb) throws IOException {
        // An RGB image with no alpha, filled with one colour.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    public static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fresh bitmap is fully transparent. PNG is lossless, so the quality 100 has no effect.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves the files by path on 127.0.0.1, and 404 for any other path. */
    public static HttpServer serve(Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system pick a free port.
        return serve(0, files);
    }

    /** The same on the given port (0: any free one). */
    public static HttpServer serve(int port, Map<String, byte[]> files) throws IOException {
        // Binds to loopback only. A backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // Only the path is matched, so a query string is ignored.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body. Unknown paths get 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // Each exchange is closed, so every request ends here.
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        // The port is read back, since port 0 picked it at start.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The app as it is with no external storage: it has no external cache folder. */
    public static Context noExternalStorage(Context app) {
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Code that calls getApplicationContext still gets this wrapper and its missing
                // cache folder.
                return this;
            }

            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
    }

    /** Runs the body while ImageLoader.getInstance gives a loader made with no external storage. */
    public static void withoutExternalStorage(Context app, ThrowingRunnable body) throws Throwable {
        // The shared loader is saved and restored in finally, even if the body throws, so later
        // tests get it back.
        Object shared = ReflectionHelpers.getStaticField(ImageLoader.class, "instance");
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", ReflectionHelpers.callConstructor(
                ImageLoader.class, ReflectionHelpers.ClassParameter.from(Context.class, noExternalStorage(app))));
        try {
            body.run();
        } finally {
            ReflectionHelpers.setStaticField(ImageLoader.class, "instance", shared);
        }
    }

    /**
     * FileProvider keeps the roots of an authority for the whole process, while each test has
     * its own app folders: a test that makes content uris forgets them first.
     */
    public static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Runs the main looper until done, for at most 20 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 s. idle runs only what is due now and never moves the clock ahead.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post their results.
            Thread.sleep(10);
        }
    }
}
