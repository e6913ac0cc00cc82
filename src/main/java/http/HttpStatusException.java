package http;

import java.io.IOException;

/** An HTTP reply whose status is not a success; statusCode holds the status. */
public class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode, String url) {
        super("HTTP " + statusCode + " " + url);
        this.statusCode = statusCode;
    }
}
