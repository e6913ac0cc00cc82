/*
 * Fetches a picture over the shared HTTP client on a new thread, decodes the reply into a Bitmap
 * and posts an ImageResult to the main thread. A failed request, an error status or undecodable
 * bytes all give a result with null data, so the callback runs once per load either way.
 */
package com.branotix.ilib.net.v2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import okhttp3.Request;
import okhttp3.Response;

/** Loads a picture from a URL in the background and hands it to the callback on the main thread. */
public class ImageRequest {

    public interface Callback {
        void onResult(ImageResult result);
    }

    private final Uri uri;
    private final Callback callback;

    public ImageRequest(Uri uri, Callback callback) {
        this.uri = uri;
        this.callback = callback;
    }

    /**
     * Each call starts its own thread. The Handler is bound to the main looper, so the callback
     * runs there whichever thread called load.
     */
    public void load() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (Response response = ApiRequest.HTTP.newCall(new Request.Builder().url(uri.toString()).build()).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        // decodeStream returns null when the bytes are not an image it can read,
                        // so a successful reply that is not a picture also ends as null data.
                        bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    }
                } catch (Exception e) {
                    // Any exception, such as an unparseable URL or a dropped connection, is
                    // swallowed here so the callback below still runs.
                    bitmap = null;
                }
                final ImageResult result = new ImageResult(bitmap);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }
}
