/*
 * SnsSession backed by the Facebook SDK's current access token. Its checks and getters read
 * AccessToken.getCurrentAccessToken() at call time, so they follow logins and logouts made
 * anywhere in the app rather than a copy taken when the session was built. create gives
 * FbLoginProvider a session rebuilt from a cached valid token.
 */
package com.branotix.ilib.share.sns.facebook;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.login.LoginResult;
import com.branotix.ilib.share.sns.SnsRequest;

import logging.Logger;
import sns.SnsSession;

import java.util.Arrays;
import java.util.Collection;

class FbSession implements SnsSession {

    private static final String TAG = "a";
    private LoginResult result;

    FbSession(LoginResult result) {
        this.result = result;
    }

    /**
     * Returns null when there is no token or isExpired() is true, so callers must handle null.
     */
    static FbSession create() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        FbSession session = null;
        if (at != null && !at.isExpired()) {
            // Wraps the token with its granted and declined permissions as a LoginResult, matching
            // the form a fresh login produces.
            LoginResult result = new LoginResult(at, at.getPermissions(), at.getDeclinedPermissions());
            session = new FbSession(result);
        }
        return session;
    }

    @Override
    public boolean hasPermission(int permission) {
        AccessToken at = AccessToken.getCurrentAccessToken();
        // Example: index 0 needs public_profile among the granted permissions; index 1 maps to an
        // empty set, so containsAll is true for any token, including an expired one.
        if (at == null
                || permission < 0 || permission >= FbLoginProvider.permissionSets.size()) {
            return false;
        }

        Collection<String> perm = FbLoginProvider.permissionSets.get(permission);
        return at != null && at.getPermissions().containsAll(perm);
    }

    @Override
    public boolean isExpired() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        String status;
        // Expired when there is no token, isExpired() is true, or getUserId() is empty.
        if (at == null || at.isExpired()) {
            status = "isExpired=true, re-login first!";
        } else {
            if (!TextUtils.isEmpty(at.getUserId())) {
                return false;
            } else {
                status = "isExpired=true, invalid UserID!";
            }
        }
        // Only the failing cases log their reason at debug level before returning true.
        Logger.debug(TAG, status);
        return true;
    }

    /**
     * Each call returns a new FacebookSnsRequest.
     */
    @Override
    public SnsRequest createRequest() {
        // only one implementation for now
        return new FacebookSnsRequest();
    }

    /**
     * This getter and getToken return null while no current token exists.
     */
    public String getUserId() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        return at != null ? at.getUserId() :null;
    }

    public String getToken() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        return at != null ? at.getToken() : null;
    }

    @Override
    public String toString() {
        // Prints null for the id, permissions and token when no current token exists.
        AccessToken at = AccessToken.getCurrentAccessToken();
        String strId = null;
        String strPerms = null;
        String strToken = null;
        if (at != null) {
            strId = at.getUserId();
            strToken = at.getToken();
            strPerms = Arrays.toString(at.getPermissions().toArray());
        }
        return getClass().getSimpleName()
                + " {userId=" + strId
                + ", perms=" + strPerms
                + ", token=" + strToken
                + "}";
    }
}
