package com.branotix.ilib.net.v2;

import android.graphics.Bitmap;

/** A loaded picture, or null data when it could not be loaded. */
public class ImageResult {

    private final Bitmap data;

    public ImageResult(Bitmap data) {
        this.data = data;
    }

    public Bitmap getData() {
        return data;
    }
}
