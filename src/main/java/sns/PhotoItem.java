/*
 * Describes one photo to post; Builder fills a single PhotoItem and returns it from build.
 */
package sns;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One photo of a post: a bitmap or the URI of an image file.
 */
public class PhotoItem {

    private Bitmap bitmap;
    private Uri uri;
    private String caption;
    private boolean userGenerated;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Uri getUri() {
        return uri;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isUserGenerated() {
        return userGenerated;
    }

    public static class Builder {
        private final PhotoItem item = new PhotoItem();

        /**
         * The URI is the only field settable here; bitmap and caption stay null and userGenerated
         * stays false on every built item.
         */
        public Builder setUri(Uri uri) {
            item.uri = uri;
            return this;
        }

        public PhotoItem build() {
            return item;
        }
    }
}
