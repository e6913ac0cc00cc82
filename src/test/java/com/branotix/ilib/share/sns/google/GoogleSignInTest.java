package com.branotix.ilib.share.sns.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.fitness.UserProfile;

import com.branotix.fenvazo.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.branotix.fenvazo.ui.pals.MALoginActivity;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import palserver.PalServer;

import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPlatform;
import sns.SnsSession;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    /** The sign-in screen's Google button: Google's sign-in, then the pals account made from its profile. */
    @Test
    public void theLoginScreensGoogleButtonSignsIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PalServer server = new PalServer();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(NetworkInit.PREF_SERVER_URL, server.start(0))
                .putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
        NetAccessToken.setCurrent(null);
        AppContext.forPlatform(SnsPlatform.GOOGLE).getAuth().logout(null);
        try {
            MALoginActivity screen = Robolectric.buildActivity(MALoginActivity.class).setup().get();
            screen.findViewById(R.id.btn_login_google).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
            shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
            for (int i = 0; i < 400 && !screen.isFinishing(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            UserProfile me = UserProfile.load(context);
            assertTrue(me.isLoggedIn());
            assertEquals(3, me.accountType);
            assertEquals(GoogleSignIn.getLastSignedInAccount(context).getId(), me.thirdPartyId);
        } finally {
            server.stop();
            NetAccessToken.setCurrent(null);
            GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        }
    }

    @Test
    public void backingOutOfSignInIsACancel() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SnsAuth auth = AppContext.forPlatform(SnsPlatform.GOOGLE).getAuth();
        AtomicReference<SnsSession.AccountResult> result = new AtomicReference<>();
        auth.setCallback(result::set);
        auth.loginWithActivity(host, 0);
        auth.onActivityResult(shadowOf(host).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(3, result.get().error.code);
    }
}
