// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
// The share screen is absent: show() posts the content at once, keeps it in posted, and reports
// the new post's id to the registered callback.
package com.facebook.share.widget;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {

    /** Everything shared so far. */
    public static final List<ShareContent> posted = new ArrayList<>();

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public ShareDialog(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            callback.onError(new FacebookOperationCanceledException("Not logged in"));
            return;
        }
        posted.add(content);
        callback.onSuccess(new Sharer.Result(token.getUserId() + "_" + posted.size()));
    }
}
