/*
 * Collects a link post: the SnsContent texts plus photos and the ids of the friends to show it to,
 * filled through Builder, which writes into one LinkContent that build returns.
 */
package sns;

import java.util.ArrayList;
import java.util.List;

/**
 * A post of a link with a photo, shown to the given friends.
 */
public class LinkContent extends SnsContent {

    /**
     * Created empty and never replaced, so getPhotos gives the live list and is never null;
     * friendIds stays null unless set.
     */
    private final List<PhotoItem> photos = new ArrayList<PhotoItem>();
    private List<String> friendIds;

    public List<PhotoItem> getPhotos() {
        return photos;
    }

    public List<String> getFriendIds() {
        return friendIds;
    }

    public static class Builder {
        private final LinkContent content = new LinkContent();

        public Builder setTitle(String title) {
            content.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            content.description = description;
            return this;
        }

        public Builder setMessage(String message) {
            content.message = message;
            return this;
        }

        public Builder setLink(String link) {
            content.url = link;
            return this;
        }

        public Builder setFriendIds(List<String> friendIds) {
            content.friendIds = friendIds;
            return this;
        }

        /**
         * Each call appends, so two calls give a post with two photos.
         */
        public Builder setPhoto(PhotoItem photo) {
            content.photos.add(photo);
            return this;
        }

        public LinkContent build() {
            return content;
        }
    }
}
