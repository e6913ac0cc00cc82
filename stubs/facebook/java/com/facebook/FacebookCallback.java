// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
