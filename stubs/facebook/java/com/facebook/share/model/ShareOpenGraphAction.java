// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
package com.facebook.share.model;

public final class ShareOpenGraphAction extends ShareOpenGraphValueContainer {
    public static final class Builder extends ShareOpenGraphValueContainer.Builder<ShareOpenGraphAction, Builder> {
        public Builder setActionType(String actionType) {
            values.putString("og:type", actionType);
            return this;
        }

        public ShareOpenGraphAction build() {
            return fill(new ShareOpenGraphAction());
        }
    }
}
