/*
 * SnsSession backed by a Strava TokenInfo. Scope checks compare the token's scopes with
 * StravaAuth.SCOPES, validity follows token expiry, and requests are StravaRequest objects bound
 * to this account.
 */
package com.branotix.ilib.share.sns.strava;

import androidx.annotation.NonNull;

import sns.SnsSession;

import com.branotix.ilib.share.sns.SnsRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class StravaAccount implements SnsSession {
    Strava.TokenInfo info;

    StravaAccount(@NonNull Strava.TokenInfo info) {
        this.info = info;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean hasPermission(int scope) {
        // A scope index out of range and a missing token both give false instead of throwing.
        if (info.token == null || scope < 0 || scope >= StravaAuth.SCOPES.length)
            return false;

        String target = StravaAuth.SCOPES[scope];
        List<String> tokenScopes = (info.token.scopes != null)
                ? Arrays.asList(info.token.scopes) : Collections.<String>emptyList();
        // The SCOPES entry becomes a one-element list, so this is an exact string match against
        // the token's scopes. For example, if SCOPES[scope] is read and the token lists read and
        // profile, the result is true.
        return tokenScopes.containsAll(Arrays.asList(target));
    }

    @Override
    public boolean isValid() {
        // Valid means only not expired; a token that lacks either string still passes here, and
        // hasValidToken checks that instead.
        return !info.isExpired();
    }

    @Override
    public SnsRequest createRequest() {
        return new StravaRequest(this);
    }

    // ---------------------------------------------------------------------------------------------

    String[] getScopes() {
        return (info.token != null) ? info.token.scopes : new String[0];
    }

    String getRefreshToken() {
        return info.getRefreshToken();
    }

    public String getAthleteId() {
        return info.getAthleteId();
    }

    Strava.Athlete getAthlete() {
        return info.athlete;
    }

    boolean hasValidToken() {
        return (info.token != null) && info.token.isValid();
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "{info=" + info + '}';
    }

}
