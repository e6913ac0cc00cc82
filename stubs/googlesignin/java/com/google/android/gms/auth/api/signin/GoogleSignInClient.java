// Stand-in for Google Sign-In (a sign-in service, not rebuilt): the client of one set of options.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;


public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * The sign-in screen's intent; it signs in the account it names (the system property
     * "fenvazo.google.account", else user@example.com).
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        String email = System.getProperty("fenvazo.google.account", "user@example.com");
        intent.putExtra("email", email);
        intent.putExtra("serverClientId", options.serverClientId);
        GoogleSignIn.signIn(email, options.serverClientId, options.scopes);
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        return signOut();
    }
}
