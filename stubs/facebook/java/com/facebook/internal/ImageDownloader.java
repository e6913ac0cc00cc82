// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
// Profile pictures come back as a plain grey square of the size asked for.
package com.facebook.internal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

public class ImageDownloader {

    public static void downloadAsync(final ImageRequest request) {
        String width = request.uri.getQueryParameter("width");
        String height = request.uri.getQueryParameter("height");
        final Bitmap bitmap = Bitmap.createBitmap(width != null ? Integer.parseInt(width) : 100,
                height != null ? Integer.parseInt(height) : 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                request.callback.onCompleted(new ImageResponse(null, bitmap));
            }
        });
    }
}
