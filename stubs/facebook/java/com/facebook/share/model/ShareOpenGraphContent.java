// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
package com.facebook.share.model;

public final class ShareOpenGraphContent extends ShareContent {
    private ShareOpenGraphAction action;

    public ShareOpenGraphAction getAction() {
        return action;
    }

    public static final class Builder {
        private final ShareOpenGraphContent content = new ShareOpenGraphContent();

        public Builder setAction(ShareOpenGraphAction action) {
            content.action = action;
            return this;
        }

        public Builder setPreviewPropertyName(String name) {
            content.values.putString("previewPropertyName", name);
            return this;
        }

        public ShareOpenGraphContent build() {
            return content;
        }
    }
}
