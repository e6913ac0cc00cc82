package com.branotix.ilib.share.sns.facebook;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.branotix.ilib.share.sns.SnsException;

import k0.j_2;
import logging.Logger;
import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPlatform;
import sns.SnsSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * permissionSets is static but filled by this constructor, so it is null until getInstance first
 * runs.
 */
class FbLoginProvider extends SnsAuth {

    private static final String TAG = "b";
    static List<Collection<String>> permissionSets;
    private LoginManager loginManager;
    private k0.a_2 callbackManager;

    private FbLoginProvider() {
        super(AppContext.forPlatform(SnsPlatform.FACEBOOK));

        // Index 0 is {"public_profile"} and index 1 is empty. Permission arguments index this
        // list.
        permissionSets = new ArrayList<>(2);
        permissionSets.add(Arrays.asList("public_profile"));
        permissionSets.add(Collections.<String> emptyList());

        loginManager = LoginManager.e();
        callbackManager = k0.a_2.a_3.a();
    }

    private static class Holder {
        private static final FbLoginProvider INSTANCE = new FbLoginProvider();
    }

    public static FbLoginProvider getInstance() {
        return Holder.INSTANCE;
    }

    private void logout() {
        Logger.info(TAG, "[SNS:FB] logout");
        loginManager.n();
        // Clearing session makes the next getSession rebuild it through FbSession.create.
        session = null;
    }

    private String describeResult(r0.b_2 result) {
        return "{accToken=" + result.a().toString()
                + ", granted=" + Arrays.toString(result.c().toArray())
                + ", denied=" + Arrays.toString(result.b().toArray())
                + "}";
    }

    @Override
    public SnsSession getSession() {
        // Cached. It is rebuilt only after logout or a failed token check clears it.
        if (session == null) {
            session = FbSession.create();
        }
        return session;
    }

    @Override
    public void loginWithPermissionA(Activity activity, int permission) {
        Logger.info(TAG, "[SNS:FB] loginWithPermissionA, permission=" + permission);
        // Out-of-range indices are ignored without logging in.
        if (permission < 0 || permission >= permissionSets.size()) {
            return;
        }

        Collection<String> permissions = permissionSets.get(permission);
        try {
            // With an Activity, both indices log in through k() with set 0. The Fragment path
            // instead uses i() with the empty set for index 1.
            if (permission == 0) {
                loginManager.k(activity, permissions);
            } else if (permission == 1) {
                Collection<String> permissions0 = permissionSets.get(0);
                loginManager.k(activity, permissions0);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "[SNS:FB] loginWithPermissionA error!", ex);
        }
    }

    /**
     * Login bound to the given Fragment.
     * @param permission   index of the permission set
     */
    @Override
    public void loginWithPermissionF(Fragment fragment, int permission) {
        Logger.info(TAG, "[SNS:FB] loginWithPermissionF, permission=" + permission);
        if (permission < 0 || permission >= permissionSets.size()) {
            return;
        }

        Collection<String> permissions = permissionSets.get(permission);
        try {
            if (permission == 0) {
                loginManager.l(fragment, permissions);
            } else if (permission == 1) {
                loginManager.i(fragment, permissions);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "[SNS:FB] loginWithPermissionF error!", ex);
        }
    }

    @Override
    public void logoutWithActivity(Activity context) {
        logout();
    }

    @Override
    public void logoutWithFragment(Fragment fagment) {
        logout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.infoFormat(TAG, "[SNS:FB] onActivityResult, request=%d, result=%d", requestCode, resultCode);
        // The same callbackManager is passed to r() in registerLoginCallback.
        callbackManager.a(requestCode, resultCode, data);
    }

    @Override
    protected void registerLoginCallback(final SnsSession.AccountCallback cb) {
        // Codes sent to cb: 2 when the token still fails the check, 3 on cancel, others from
        // FacebookSnsRequest.toSnsException.
        loginManager.r(callbackManager, new k0.c_2<r0.b_2>() {
            @Override
            public void onSuccess(r0.b_2 result) {
                SnsSession.AccountResult ar = null;
                AccessToken at = AccessToken.g();

                // the token can still be expired after a successful login
                if (at == null || at.r()) {
                    Logger.warn(TAG, "[SNS:FB] login/onSuccess?? Token still expires!");

                    SnsException err = new SnsException(2,
                            "Token still expires! Revoke app from FB and try again.");
                    // Cleanup: revoke
                    if (at != null) {
                        // A Graph API DELETE on /me/permissions, built only when a token object
                        // exists.
                        GraphRequest req = new GraphRequest(at, "/me/permissions", null, j_2.DELETE);
                        req.i();
                    }
                    loginManager.n();
                    // Cleared before getSession so the result carries a freshly built session.
                    session = null;
                    ar = new SnsSession.AccountResult(getSession(), err);
                } else {
                    Logger.info(TAG, "[SNS:FB] login/onSuccess, result=" + describeResult(result));
                    // Success wraps the SDK result in a new FbSession; the cached session field is
                    // not changed here.
                    ar = new SnsSession.AccountResult(new FbSession(result), null);
                }
                cb.onResult(ar);
            }

            @Override
            public void onCancel() {
                Logger.info(TAG, "[SNS:FB] login/onCancel");
                SnsSession.AccountResult ar = new SnsSession.AccountResult(getSession(),
                        new SnsException(3, "Cancelled"));
                cb.onResult(ar);
            }

            @Override
            public void a(k0.e_2 ex) {
                Logger.info(TAG, "[SNS:FB] login/onError, exception=" + ex.toString());
                SnsSession.AccountResult ar = new SnsSession.AccountResult(getSession(), FacebookSnsRequest.toSnsException(ex));
                cb.onResult(ar);
            }
        });
    }

}
