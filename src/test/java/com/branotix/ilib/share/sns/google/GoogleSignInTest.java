package com.branotix.ilib.share.sns.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.branotix.ilib.share.sns.SnsRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPlatform;
import sns.SnsSession;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    @Test
    public void signsInReadsTheProfileAndSignsOut() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SnsAuth auth = AppContext.forPlatform(SnsPlatform.GOOGLE).getAuth();
        AtomicReference<SnsSession.AccountResult> result = new AtomicReference<>();
        auth.setCallback(result::set);

        auth.loginWithActivity(host, 0);
        ShadowActivity.IntentForResult signIn = shadowOf(host).getNextStartedActivityForResult();
        auth.onActivityResult(signIn.requestCode, Activity.RESULT_OK, signIn.intent);
        assertNull(result.get().error);

        AtomicReference<SnsRequest.Response> me = new AtomicReference<>();
        result.get().session.createRequest().publish(me::set);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user@example.com", ((SnsRequest.PersonResponse) me.get()).person.email);

        auth.logout(host);
        assertNull(auth.getSession());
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
