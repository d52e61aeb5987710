/*
 * Checks that two decoders can sniff the same file stream in turn and it still decodes from its
 * start. The bitmap decoder rejects the 16 x 8 GIF, the GIF decoder accepts it, and decoding
 * toward 4 x 2 then yields a frame 4 pixels wide. That result holds only if neither sniff leaves
 * the stream advanced.
 */
package lib.image.loader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlazo.materialwallpaper.utilities.gif.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import lib.decoder.StreamBitmapDecoder;
import lib.image.loader.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkableInputStreamTest {

    @Test
    public void decodersSniffAFileStreamThenDecodeItFromItsStart() throws Exception {
        File gif = File.createTempFile("mark", ".gif");
        Files.write(gif.toPath(), Fixtures.gif(16, 8, 0x3366cc));
        try (FileInputStream in = new FileInputStream(gif)) {
            // FileInputStream itself does not support mark, so the sniff must not consume the
            // header the GIF decoder reads next.
            assertFalse(new StreamBitmapDecoder().handles(in));
            GifDecoder decoder = new GifDecoder();
            assertTrue(decoder.handles(in));
            // 16 x 8 sampled toward 4 x 2
            assertEquals(4, decoder.decode(in, 4, 2, null).getDrawable(null).getIntrinsicWidth());
        }
    }
}
