/*
 * Holds a photo post's list of PhotoItems; Builder stores the given list itself, not a copy, and
 * build returns its one instance.
 */
package sns;

import java.util.List;

/**
 * A post of photos.
 */
public class PhotoContent extends SnsContent {

    private List<PhotoItem> photos;

    public List<PhotoItem> getPhotos() {
        return photos;
    }

    public static class Builder {
        private final PhotoContent content = new PhotoContent();

        public Builder setPhotos(List<PhotoItem> photos) {
            content.photos = photos;
            return this;
        }

        public PhotoContent build() {
            return content;
        }
    }
}
