// Stand-in for Google Sign-In (a sign-in service, not rebuilt): signs in the account that the
// sign-in intent names when that intent comes back as an activity result; remembers it until
// sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    /**
     * A result without the sign-in intent's extras (the user backed out) fails with status 12501.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra("email") : null;
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        String code = data.getStringExtra("serverClientId") != null ? UUID.randomUUID().toString() : null;
        GoogleSignInAccount account = new GoogleSignInAccount(
                Integer.toString(Math.abs(email.hashCode())), email, email.substring(0, email.indexOf('@')), code);
        ArrayList<String> scopes = data.getStringArrayListExtra("scopes");
        for (String scope : scopes != null ? scopes : new ArrayList<String>()) {
            account.grantedScopes.add(new Scope(scope));
        }
        lastAccount = account;
        return Tasks.forResult(account);
    }
}
