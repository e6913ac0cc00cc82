// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
package com.facebook.share.model;

import android.os.Bundle;

/** What a share dialog posts; its values are kept in a bundle. */
public abstract class ShareContent {
    final Bundle values = new Bundle();

    public Bundle getValues() {
        return values;
    }
}
