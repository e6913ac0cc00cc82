// Stand-in for Google Sign-In (a sign-in service, not rebuilt): the options the app builds.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {

    /**
     * Holds no scopes here; Google Sign-In's default asks for the user's ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    final List<Scope> scopes = new ArrayList<>();
    boolean email;
    String serverClientId;

    public static final class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions base) {
            options.scopes.addAll(base.scopes);
            options.email = base.email;
            options.serverClientId = base.serverClientId;
        }

        public Builder requestEmail() {
            options.email = true;
            return this;
        }

        /**
         * forceCodeForRefreshToken is ignored here, unlike Google Sign-In.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            options.serverClientId = serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            options.scopes.add(scope);
            options.scopes.addAll(Arrays.asList(more));
            return this;
        }

        public GoogleSignInOptions build() {
            return options;
        }
    }
}
