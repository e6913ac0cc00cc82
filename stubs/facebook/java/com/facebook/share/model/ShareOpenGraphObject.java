// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
package com.facebook.share.model;

public final class ShareOpenGraphObject extends ShareOpenGraphValueContainer {
    public static final class Builder extends ShareOpenGraphValueContainer.Builder<ShareOpenGraphObject, Builder> {
        public ShareOpenGraphObject build() {
            return fill(new ShareOpenGraphObject());
        }
    }
}
