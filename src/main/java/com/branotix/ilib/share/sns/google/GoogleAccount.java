/*
 * SnsSession that wraps one GoogleSignInAccount and creates GoogleAboutMeRequest objects for it.
 */
package com.branotix.ilib.share.sns.google;

import sns.SnsSession;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.branotix.ilib.share.sns.SnsRequest;

import java.util.Locale;

class GoogleAccount implements SnsSession {
    GoogleSignInAccount account;

    GoogleAccount(GoogleSignInAccount account) {
        this.account = account;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public boolean hasPermission(int scope) {
        // Only scope 0 is reported as granted, whatever the account holds.
        return (scope == 0);
    }

    @Override
    public boolean isValid() {
        // Valid whenever an account is held; token expiry is not checked here.
        return (account != null);
    }

    @Override
    public SnsRequest createRequest() {
        return new GoogleAboutMeRequest();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        // Calls into account directly, so unlike isValid it needs a non-null account.
        return String.format(Locale.US, "{userId=%s, token=%s}",
                account.getId(), account.getIdToken());
    }
}
