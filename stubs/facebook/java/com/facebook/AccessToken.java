// Stand-in for the Facebook SDK (sign-in and share services, not rebuilt): the members the app calls.
package com.facebook;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;

    public AccessToken(String token, String userId, Set<String> permissions, Set<String> declinedPermissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
        this.declinedPermissions = new HashSet<>(declinedPermissions);
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only sets a static field: unlike the Facebook SDK, the token is not saved across restarts
     * and no change of token is broadcast.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "{AccessToken userId=" + userId + ", permissions=" + permissions + "}";
    }
}
