package com.evlazo.materialwallpaper.utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lib.image.loader.util.MarkableInputStream;

/**
 * Helpers for inspecting image data.
 */
public final class BitmapUtils {

    /**
     * Detect image type from first 4 bytes
     * @param input  stream from which to read image bytes
     * @return  mime-type, or null if the type is not recognized
     * @throws IOException  if reading or resetting the stream fails
     */
    public static String getMimeType(InputStream input) throws IOException {
        // For JPEG, File signature : first two bytes is FF D8
        // For PNG, File signature : first four bytes is 89 50 4E 47
        // For GIF, File signature : first three bytes is 47 49 46

        input = new MarkableInputStream((FileInputStream) input);
        // The mark lets the stream be rewound after the signature is read, so the caller can still
        // read from the first byte.
        input.mark(Integer.MAX_VALUE);

        byte[] bytes = new byte[4];
        String mimeType = null;

        // A stream shorter than 4 bytes gives null, even for a 3-byte GIF header.
        if (input.read(bytes) >= 4) {
            if (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8) {
                mimeType = "image/jpeg";
            } else if (
                    bytes[0] == (byte) 0x89 &&
                    bytes[1] == (byte) 0x50 &&
                    bytes[2] == (byte) 0x4E &&
                    bytes[3] == (byte) 0x47) {
                mimeType = "image/png";
            } else if (bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
                mimeType = "image/gif";
            }
        }

        input.reset();

        return mimeType;
    }

}
