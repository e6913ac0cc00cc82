/*
 * Facebook login for the SNS layer, held as one lazily created instance. loginWithActivity and
 * loginWithFragment map a permission index onto permissionSets and start a LoginManager login. The
 * outcome comes back only when the host forwards onActivityResult, which passes it to
 * callbackManager and from there to the FacebookCallback set up in registerLoginCallback. That
 * callback turns success, cancel and error into SnsSession.AccountResult values. The inherited
 * session field caches an FbSession built from the SDK's current token and is cleared on logout or
 * on a failed login.
 */
package com.branotix.ilib.share.sns.facebook;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.branotix.ilib.share.sns.SnsException;

import logging.Logger;
import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPlatform;
import sns.SnsSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class FbLoginProvider extends SnsAuth {

    private static final String TAG = "b";
    /**
     * Static so FbSession.hasPermission checks the same index table; it is filled when the
     * singleton is constructed.
     */
    static List<Collection<String>> permissionSets;
    private LoginManager loginManager;
    private CallbackManager callbackManager;

    private FbLoginProvider() {
        super(AppContext.forPlatform(SnsPlatform.FACEBOOK));

        // Index 0 asks for public_profile and index 1 for nothing, so any index other than 0 or 1
        // is out of range.
        permissionSets = new ArrayList<>(2);
        permissionSets.add(Arrays.asList("public_profile"));
        permissionSets.add(Collections.<String> emptyList());

        loginManager = LoginManager.getInstance();
        callbackManager = CallbackManager.Factory.create();
    }

    private static class Holder {
        /**
         * Built on the first getInstance call; class initialization makes the creation happen once
         * even with concurrent callers.
         */
        private static final FbLoginProvider INSTANCE = new FbLoginProvider();
    }

    public static FbLoginProvider getInstance() {
        return Holder.INSTANCE;
    }

    private void logout() {
        Logger.info(TAG, "[SNS:FB] logout");
        loginManager.logOut();
        // Cleared so the next getSession rebuilds it from the SDK's current token.
        session = null;
    }

    private String describeResult(LoginResult result) {
        return "{accToken=" + result.getAccessToken().toString()
                + ", granted=" + Arrays.toString(result.getRecentlyGrantedPermissions().toArray())
                + ", denied=" + Arrays.toString(result.getRecentlyDeniedPermissions().toArray())
                + "}";
    }

    @Override
    public SnsSession getSession() {
        // FbSession.create returns null without a usable token, so this returns null and tries
        // again on every call until a token exists.
        if (session == null) {
            session = FbSession.create();
        }
        return session;
    }

    @Override
    public void loginWithActivity(Activity activity, int permission) {
        Logger.info(TAG, "[SNS:FB] loginWithPermissionA, permission=" + permission);
        // An out-of-range index returns without logging in or calling any callback.
        if (permission < 0 || permission >= permissionSets.size()) {
            return;
        }

        Collection<String> permissions = permissionSets.get(permission);
        try {
            // With an Activity, both indices log in through logInWithReadPermissions with set 0. The
            // Fragment path instead uses logInWithPublishPermissions with the empty set for index 1.
            if (permission == 0) {
                loginManager.logInWithReadPermissions(activity, permissions);
            } else if (permission == 1) {
                Collection<String> permissions0 = permissionSets.get(0);
                loginManager.logInWithReadPermissions(activity, permissions0);
            }
        } catch (Exception ex) {
            // SDK exceptions are only logged; no AccountResult is sent for them.
            Logger.error(TAG, "[SNS:FB] loginWithPermissionA error!", ex);
        }
    }

    /**
     * Login bound to the given Fragment.
     * @param permission   index of the permission set
     */
    @Override
    public void loginWithFragment(Fragment fragment, int permission) {
        Logger.info(TAG, "[SNS:FB] loginWithPermissionF, permission=" + permission);
        if (permission < 0 || permission >= permissionSets.size()) {
            return;
        }

        Collection<String> permissions = permissionSets.get(permission);
        try {
            if (permission == 0) {
                loginManager.logInWithReadPermissions(fragment, permissions);
            } else if (permission == 1) {
                // For index 1 this passes the empty set as publish permissions.
                loginManager.logInWithPublishPermissions(fragment, permissions);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "[SNS:FB] loginWithPermissionF error!", ex);
        }
    }

    @Override
    public void logout(Activity activity) {
        logout();
    }

    @Override
    public void logoutFromFragment(Fragment fragment) {
        logout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.infoFormat(TAG, "[SNS:FB] onActivityResult, request=%d, result=%d", requestCode, resultCode);
        // The same callbackManager is passed to registerCallback in registerLoginCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void registerLoginCallback(final SnsSession.AccountCallback cb) {
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                SnsSession.AccountResult ar = null;
                // Checks the SDK's current token rather than the one inside result.
                AccessToken at = AccessToken.getCurrentAccessToken();

                // the token can still be expired after a successful login
                if (at == null || at.isExpired()) {
                    Logger.warn(TAG, "[SNS:FB] login/onSuccess?? Token still expires!");

                    SnsException err = new SnsException(2,
                            "Token still expires! Revoke app from FB and try again.");
                    // Cleanup: revoke
                    if (at != null) {
                        // Revokes the app's permissions through a Graph DELETE on /me/permissions,
                        // sent asynchronously without waiting for its reply.
                        GraphRequest req = new GraphRequest(at, "/me/permissions", null, HttpMethod.DELETE);
                        req.executeAsync();
                    }
                    loginManager.logOut();
                    session = null;
                    // getSession runs after the session was cleared, so the result carries
                    // whatever FbSession.create finds for the token state after logOut, possibly
                    // null.
                    ar = new SnsSession.AccountResult(getSession(), err);
                } else {
                    Logger.info(TAG, "[SNS:FB] login/onSuccess, result=" + describeResult(result));
                    // A new FbSession wraps this LoginResult; the cached session field is not
                    // updated here.
                    ar = new SnsSession.AccountResult(new FbSession(result), null);
                }
                cb.onResult(ar);
            }

            @Override
            public void onCancel() {
                Logger.info(TAG, "[SNS:FB] login/onCancel");
                // A cancel reports SnsException code 3 alongside the current session.
                SnsSession.AccountResult ar = new SnsSession.AccountResult(getSession(),
                        new SnsException(3, "Cancelled"));
                cb.onResult(ar);
            }

            @Override
            public void onError(FacebookException ex) {
                Logger.info(TAG, "[SNS:FB] login/onError, exception=" + ex.toString());
                // SDK errors are converted by FacebookSnsRequest.toSnsException.
                SnsSession.AccountResult ar = new SnsSession.AccountResult(getSession(), FacebookSnsRequest.toSnsException(ex));
                cb.onResult(ar);
            }
        });
    }

}
