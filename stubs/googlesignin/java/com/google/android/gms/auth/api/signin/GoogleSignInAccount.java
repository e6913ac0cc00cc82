// Stand-in for Google Sign-In (a sign-in service, not rebuilt): the signed-in account.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {

    final String id;
    final String email;
    final String displayName;
    final String serverAuthCode;
    final Set<Scope> grantedScopes = new HashSet<>();

    GoogleSignInAccount(String id, String email, String displayName, String serverAuthCode) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    /**
     * Always null here, unlike Google Sign-In, which returns the token when one was requested.
     */
    public String getIdToken() {
        return null;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
