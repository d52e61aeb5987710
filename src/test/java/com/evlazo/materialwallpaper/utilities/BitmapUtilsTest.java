package com.evlazo.materialwallpaper.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Checks that BitmapUtils.getMimeType reads the type from a stream's first bytes. JPEG, PNG and
 * GIF signatures map to their mime types, and a BMP signature gives null. The helper also checks
 * that the stream is still at its first byte afterwards, so a caller can decode from the start.
 */
public class BitmapUtilsTest {

    /** The stream's mime type, checking that it is left at its first byte. */
    private static String mimeType(byte... bytes) throws Exception {
        File file = File.createTempFile("mime", null);
        Files.write(file.toPath(), bytes);
        try (FileInputStream in = new FileInputStream(file)) {
            String type = BitmapUtils.getMimeType(in);
            // Reading back bytes[0] shows that the signature check left no bytes consumed.
            assertEquals(bytes[0], (byte) in.read());
            return type;
        }
    }

    @Test
    public void mimeTypeComesFromTheSignature() throws Exception {
        assertEquals("image/jpeg", mimeType((byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0));
        assertEquals("image/png", mimeType((byte) 0x89, (byte) 'P', (byte) 'N', (byte) 'G'));
        assertEquals("image/gif", mimeType((byte) 'G', (byte) 'I', (byte) 'F', (byte) '8'));
        assertNull(mimeType((byte) 'B', (byte) 'M', (byte) 0, (byte) 0));
    }
}
