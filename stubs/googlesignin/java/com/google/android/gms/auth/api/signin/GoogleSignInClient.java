// Stand-in for Google Sign-In (a sign-in service, not rebuilt): the client of one set of options.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * The sign-in screen's intent. The stand-in has no screen: the intent names the account it
     * signs in (the system property "fenvazo.google.account", else user@example.com), and handing
     * the intent back as the activity result signs that account in.
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        String email = System.getProperty("fenvazo.google.account", "user@example.com");
        intent.putExtra("email", email);
        intent.putExtra("serverClientId", options.serverClientId);
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.scopes) {
            scopes.add(scope.getScopeUri());
        }
        intent.putStringArrayListExtra("scopes", scopes);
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
