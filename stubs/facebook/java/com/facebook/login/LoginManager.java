// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
// A login starts the (absent) login screen for result; handed back with RESULT_OK, the intent
// signs in the user it names (the system property "fenvazo.facebook.user", else 10001) with the
// permissions it asked for.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {

    public static final int REQUEST_LOGIN = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    private static Intent loginIntent(Collection<String> permissions) {
        return new Intent("com.facebook.LOGIN")
                .putExtra("user_id", System.getProperty("fenvazo.facebook.user", "10001"))
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(permissions), REQUEST_LOGIN);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(permissions), REQUEST_LOGIN);
    }

    /**
     * Does the same as a read login; the SDK throws a FacebookException when handed a read
     * permission here, and this stub checks nothing.
     */
    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(permissions), REQUEST_LOGIN);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_LOGIN, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("user_id") == null) {
                    callback.onCancel();
                    return;
                }
                // Grants every permission asked for and declines none, whereas the real login lets
                // the user refuse some.
                HashSet<String> granted = new HashSet<>(data.getStringArrayListExtra("permissions"));
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), data.getStringExtra("user_id"),
                        granted, Collections.<String>emptySet(), new Date(System.currentTimeMillis() + 3600000L));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token, granted, Collections.<String>emptySet()));
            }
        });
    }
}
