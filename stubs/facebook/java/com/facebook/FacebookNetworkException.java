// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
package com.facebook;

public class FacebookNetworkException extends FacebookException {
    public FacebookNetworkException(String message) {
        super(message);
    }
}
