// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
package com.facebook.internal;

import android.content.Context;
import android.net.Uri;

public class ImageRequest {

    public interface Callback {
        void onCompleted(ImageResponse response);
    }

    final Uri uri;
    final Callback callback;

    private ImageRequest(Builder builder) {
        this.uri = builder.uri;
        this.callback = builder.callback;
    }

    /** The address of a user's profile picture of the given size. */
    public static Uri getProfilePictureUri(String userId, int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + userId + "/picture?width=" + width + "&height=" + height);
    }

    public static class Builder {
        private final Uri uri;
        private Callback callback;

        public Builder(Context context, Uri uri) {
            this.uri = uri;
        }

        public Builder setAllowCachedRedirects(boolean allow) {
            return this;
        }

        public Builder setCallerTag(Object tag) {
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public ImageRequest build() {
            return new ImageRequest(this);
        }
    }
}
