// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
package com.facebook.internal;

import android.graphics.Bitmap;

public class ImageResponse {
    private final Exception error;
    private final Bitmap bitmap;

    ImageResponse(Exception error, Bitmap bitmap) {
        this.error = error;
        this.bitmap = bitmap;
    }

    public Exception getError() {
        return error;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isCachedRedirect() {
        return false;
    }
}
