// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

public final class SharePhoto {
    private String caption;
    /**
     * Stored but never read back: this stub has no getUserGenerated, which the SDK's SharePhoto
     * offers.
     */
    private boolean userGenerated;
    private Bitmap bitmap;
    private Uri imageUrl;

    public String getCaption() {
        return caption;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public static final class Builder {
        private final SharePhoto photo = new SharePhoto();

        public Builder setCaption(String caption) {
            photo.caption = caption;
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            photo.userGenerated = userGenerated;
            return this;
        }

        public Builder setBitmap(Bitmap bitmap) {
            photo.bitmap = bitmap;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            photo.imageUrl = imageUrl;
            return this;
        }

        public SharePhoto build() {
            return photo;
        }
    }
}
