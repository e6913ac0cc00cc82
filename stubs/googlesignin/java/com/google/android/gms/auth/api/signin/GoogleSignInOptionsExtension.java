// Stand-in for Google Sign-In (a sign-in service, not rebuilt): extra scopes an API asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public interface GoogleSignInOptionsExtension {
    List<Scope> getImpliedScopes();
}
