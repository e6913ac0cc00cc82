// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
package com.facebook;

public class FacebookRequestError {
    private final FacebookException exception;

    public FacebookRequestError(FacebookException exception) {
        this.exception = exception;
    }

    public FacebookException getException() {
        return exception;
    }
}
