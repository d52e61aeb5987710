/*
 * An IOException that also keeps the HTTP status code of the response that failed.
 */
package lib.net.cache;

import java.io.IOException;

public final class HttpStatusException extends IOException {

    private int statusCode;

    public HttpStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

}
