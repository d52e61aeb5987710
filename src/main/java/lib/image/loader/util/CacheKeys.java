package lib.image.loader.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CacheKeys {

    /**
     * The MD5 of the url in 32 hex digits, a valid disk cache key.
     */
    public static String forUrl(String url) {
        try {
            // getBytes uses the platform charset, so keys for non-ASCII urls depend on it.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
            // Signum 1 keeps the number positive, and %032x pads leading zeros so the key is
            // always 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
