/*
 * Singleton SnsAuth that drives Google sign-in through a GoogleSignInClient configured for the
 * default sign-in plus email. A login call starts the sign-in intent from an activity or fragment
 * with request code 32500 and sets loginPending. The host must forward onActivityResult, which
 * turns the returned task into a GoogleAccount session or an SnsException and reports it to the
 * callback given to setCallback. getSession falls back to the last signed-in account, and logout
 * signs out and clears both the session and the pending flag.
 */
package com.branotix.ilib.share.sns.google;

import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPlatform;
import sns.SnsSession;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import logging.Logger;

class GoogleLogin extends SnsAuth {
    private static final String TAG = "b";
    /**
     * Passed to startActivityForResult and matched again in onActivityResult, so results meant for
     * other requests are ignored.
     */
    private static final int REQUEST_SIGNIN = 32500;

    private SnsSession.AccountCallback callback;
    private GoogleSignInClient client;

    /**
     * Set when a sign-in intent starts and cleared on result or logout, so a result that arrives
     * without a pending login is dropped.
     */
    private boolean loginPending;

    // -------------------------------------------------------------------------------------------------

    private GoogleLogin() {
        super(AppContext.forPlatform(SnsPlatform.GOOGLE));

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // AppContext.context must already be set when getInstance is first called, because the
        // client is created in this constructor.
        client = GoogleSignIn.getClient(AppContext.context, options);
    }

    // ---------------------------------------------------------------------------------------------

    public static GoogleLogin getInstance() { return InstanceHolder.instance; }

    private static class InstanceHolder {
        private static final GoogleLogin instance = new GoogleLogin();
    }

    // -------------------------------------------------------------------------------------------------

    private void clearSession() {
        Logger.debug(TAG, "[SNS:Google] logout");
        client.signOut();
        // session is the field inherited from SnsAuth that getSession caches.
        session = null;
        loginPending = false;
    }

    // -------------------------------------------------------------------------------------------------

    @Override
    public void setCallback(SnsSession.AccountCallback callback) {
        this.callback = callback;
    }

    // -------------------------------------------------------------------------------------------------

    @Override
    public SnsSession getSession() {
        if (session == null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(AppContext.context);
            // An account without an id is not turned into a session, so getSession returns null
            // for it.
            if (account != null && !TextUtils.isEmpty(account.getId())) {
                session = new GoogleAccount(account);
            }
        }
        return session;
    }

    // -------------------------------------------------------------------------------------------------

    @Override
    public void loginWithActivity(Activity activity, int scope) {
        Logger.debug(TAG, "[SNS:Google] loginWithPermissionA, permission=" + scope);
        loginPending = true;
        activity.startActivityForResult(client.getSignInIntent(), REQUEST_SIGNIN);
    }

    @Override
    public void loginWithFragment(Fragment fragment, int scope) {
        Logger.debug(TAG, "[SNS:Google] loginWithPermissionF, permission=" + scope);
        loginPending = true;
        fragment.startActivityForResult(client.getSignInIntent(), REQUEST_SIGNIN);
    }

    // -------------------------------------------------------------------------------------------------

    @Override
    public void logout(Activity activity) {
        clearSession();
    }

    @Override
    public void logoutFromFragment(Fragment fragment) {
        clearSession();
    }

    // -------------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debugf(TAG, "[SNS:Google] onActivityResult, request=%d, result=%d",
                requestCode, resultCode);

        // Only results for this request code that follow a login call are handled; a result
        // arriving after logout is dropped.
        if (requestCode != REQUEST_SIGNIN || !loginPending) return;

        SnsSession.AccountResult result;
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            session = new GoogleAccount(account);
            result = new SnsSession.AccountResult(session, null);
        } catch (ApiException e) {
            Logger.error(TAG, "[SNS:Google] login failed, code=" + e.getStatusCode());
            // On failure the result still carries whatever session getSession finds, which may be
            // an earlier account, together with the converted exception.
            result = new SnsSession.AccountResult(getSession(), GoogleAboutMeRequest.toSnsException(e));
        }

        loginPending = false;
        // Without a callback the session is still updated and only the notification is skipped.
        if(callback != null) callback.onResult(result);
    }
}
