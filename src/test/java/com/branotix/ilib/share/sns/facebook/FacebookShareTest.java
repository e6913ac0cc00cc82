package com.branotix.ilib.share.sns.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.branotix.ilib.share.sns.SnsRequest;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.widget.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

import sns.ActivityPost;
import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPlatform;
import sns.SnsSession;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

    private final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    private SnsSession.AccountResult logIn(SnsAuth auth, int resultCode) {
        AtomicReference<SnsSession.AccountResult> result = new AtomicReference<>();
        auth.setCallback(result::set);
        auth.loginWithActivity(host, 1);
        ShadowActivity.IntentForResult login = shadowOf(host).getNextStartedActivityForResult();
        auth.onActivityResult(login.requestCode, resultCode, login.intent);
        return result.get();
    }

    @Test
    public void logsInAndSharesAWorkout() {
        SnsAuth auth = AppContext.forPlatform(SnsPlatform.FACEBOOK).getAuth();
        SnsSession session = logIn(auth, Activity.RESULT_OK).session;
        assertFalse(session.isExpired());
        assertTrue(session.hasPermission(0));

        AtomicReference<SnsRequest.Response> me = new AtomicReference<>();
        session.createRequest().publish(me::set);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10001", ((SnsRequest.PersonResponse) me.get()).person.id);

        ActivityPost.ActivityStats stats = new ActivityPost.ActivityStats();
        stats.duration = 1800;
        stats.distance = 5000;
        ActivityPost run = new ActivityPost.ActivityPostBuilder().setKind(ActivityPost.ActivityKind.RUNS)
                .setTitle("Morning run").setStats(stats).setStartTime(1700000000000L).setEndTime(1700001800000L).build();
        AtomicReference<SnsRequest.Response> shared = new AtomicReference<>();
        session.createRequest().loginWithActivity(host, run, shared::set);
        assertNull(shared.get().error);
        ShareOpenGraphContent posted = (ShareOpenGraphContent) ShareDialog.posted.get(ShareDialog.posted.size() - 1);
        assertEquals("fitness.runs", posted.getAction().getValues().getString("og:type"));
        assertEquals(5.0, posted.getAction().getValues().getBundle("fitness:course").getDouble("fitness:distance:value"), 0.001);

        auth.logout(host);
        assertNull(auth.getSession());
    }

    @Test
    public void cancelledLoginAndInvalidWorkout() {
        SnsAuth auth = AppContext.forPlatform(SnsPlatform.FACEBOOK).getAuth();
        auth.logout(host);
        assertEquals(3, logIn(auth, Activity.RESULT_CANCELED).error.code);

        SnsSession session = logIn(auth, Activity.RESULT_OK).session;
        AtomicReference<SnsRequest.Response> shared = new AtomicReference<>();
        session.createRequest().loginWithActivity(host,
                new ActivityPost.ActivityPostBuilder().setKind(ActivityPost.ActivityKind.WALKS).build(), shared::set);
        assertEquals(8, shared.get().error.code);
    }
}
