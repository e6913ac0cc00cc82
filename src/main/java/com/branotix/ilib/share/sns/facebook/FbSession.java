package com.branotix.ilib.share.sns.facebook;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.branotix.ilib.share.sns.SnsRequest;

import logging.Logger;
import sns.SnsSession;

import java.util.Arrays;
import java.util.Collection;

class FbSession implements SnsSession {

    private static final String TAG = "a";
    private r0.b_2 result;

    FbSession(r0.b_2 result) {
        this.result = result;
    }

    /**
     * Returns null when there is no token or r() is true, so callers must handle null.
     */
    static FbSession create() {
        AccessToken at = AccessToken.g();
        FbSession si = null;
        if (at != null && !at.r()) {
            r0.b_2 result = new r0.b_2(at, at.l(), at.i());
            si = new FbSession(result);
        }
        return si;
    }

    @Override
    public boolean hasPermission(int permission) {
        AccessToken at = AccessToken.g();
        // Out-of-range indices or a missing token give false. Index 1 is an empty set, so any
        // present token passes it.
        if (at == null
                || permission < 0 || permission >= FbLoginProvider.permissionSets.size()) {
            return false;
        }

        Collection<String> perm = FbLoginProvider.permissionSets.get(permission);
        return at != null && at.l().containsAll(perm);
    }

    @Override
    public boolean isExpired() {
        AccessToken at = AccessToken.g();
        String tag;
        String status;
        // Expired when there is no token, r() is true, or p() is empty. p() is the value getUserId
        // returns.
        if (at == null || at.r()) {
            tag = TAG;
            status = "isExpired=true, re-login first!";
        } else {
            if (!TextUtils.isEmpty(at.p())) {
                return false;
            } else {
                tag = TAG;
                status = "isExpired=true, invalid UserID!";
            }
        }
        Logger.debug(tag, status);
        return true;
    }

    @Override
    public SnsRequest createRequest() {
        // only one implementation for now
        return new FacebookSnsRequest();
    }

    public String getUserId() {
        AccessToken at = AccessToken.g();
        return at != null ? at.p() :null;
    }

    @Override
    public String toString() {
        AccessToken at = AccessToken.g();
        String strId = null;
        String strPerms = null;
        String strToken = null;
        if (at != null) {
            strId = at.p();
            strToken = at.o();
            strPerms = Arrays.toString(at.l().toArray());
        }
        return getClass().getSimpleName()
                + " {userId=" + strId
                + ", perms=" + strPerms
                + ", token=" + strToken
                + "}";
    }
}
