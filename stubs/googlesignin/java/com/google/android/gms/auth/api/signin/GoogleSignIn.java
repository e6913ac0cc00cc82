// Stand-in for Google Sign-In (a sign-in service, not rebuilt). Its sign-in screen is absent and
// always says yes: making the sign-in intent signs in the account it names, with the scopes asked
// for; a result without that intent (the user backed out) signs out again. Asking for more
// permissions grants them.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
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

    static void signIn(String email, String serverClientId, List<Scope> scopes) {
        String code = serverClientId != null ? UUID.randomUUID().toString() : null;
        GoogleSignInAccount account = new GoogleSignInAccount(
                Integer.toString(Math.abs(email.hashCode())), email, email.substring(0, email.indexOf('@')), code);
        account.grantedScopes.addAll(scopes);
        lastAccount = account;
    }

    /**
     * A result without the sign-in intent's extras fails with status 12501.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null || lastAccount == null) {
            lastAccount = null;
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        return Tasks.forResult(lastAccount);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        return account != null && account.grantedScopes.containsAll(extension.getImpliedScopes());
    }

    /**
     * Grants the scopes and starts the (absent) consent screen for result, so the caller's
     * result handling runs when it returns.
     */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
                                          GoogleSignInOptionsExtension extension) {
        account.grantedScopes.addAll(extension.getImpliedScopes());
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
    }
}
