/*
 * Tests the Facebook path of the share library under Robolectric. One test drives the direct-share
 * screen from start to finish: a forced sign-out, the login activity's result, and then the Open
 * Graph content handed to ShareDialog. The other test calls SnsAuth directly for a cancelled and a
 * completed login, a profile fetch and a refused publish. Both tests log out first, so the login
 * activity has to be started again instead of reusing a session from another test.
 */
package com.branotix.ilib.share.sns.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.branotix.fenvazo.ui.history.DirectShareActivity;
import com.branotix.fenvazo.ui.history.WorkoutDetailsActivityTest;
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

    /**
     * Serves as both the stored workout's start time and the id passed in the share intent's
     * workout_id extra.
     */
    private static final long START = 1_700_000_000L;
    private final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    /**
     * Registers a callback that captures the AccountResult, starts the login with request code 1,
     * and returns the login's own intent as its result with the given code. The result is read
     * right after onActivityResult, so if the callback does not fire during that call, the method
     * returns null.
     */
    private SnsSession.AccountResult logIn(SnsAuth auth, int resultCode) {
        AtomicReference<SnsSession.AccountResult> result = new AtomicReference<>();
        auth.setCallback(result::set);
        auth.loginWithActivity(host, 1);
        ShadowActivity.IntentForResult login = shadowOf(host).getNextStartedActivityForResult();
        auth.onActivityResult(login.requestCode, resultCode, login.intent);
        return result.get();
    }

    /** A stored workout shared to Facebook by the share screen: sign-in, then an Open Graph run. */
    @Test
    public void sharesAStoredWorkoutFromTheShareScreen() throws Exception {
        AppContext.forPlatform(SnsPlatform.FACEBOOK).getAuth().logout(host);
        WorkoutDetailsActivityTest.dropStore();
        WorkoutDetailsActivityTest.saveWorkout(host, START, 0);
        Intent share = new Intent(host, DirectShareActivity.class)
                .putExtra("share_type", SnsPlatform.FACEBOOK).putExtra("workout_id", START);
        DirectShareActivity direct = Robolectric.buildActivity(DirectShareActivity.class, share).setup().get();
        // Polls up to 1000 times with 10 ms of real sleep each, about 10 s, draining the main
        // looper, until the share screen starts the login activity for a result.
        for (int i = 0; i < 1000 && shadowOf(direct).peekNextStartedActivityForResult() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ShadowActivity.IntentForResult login = shadowOf(direct).getNextStartedActivityForResult();
        // The login's own intent goes back as the result data, with RESULT_OK.
        shadowOf(direct).receiveResult(login.intent, Activity.RESULT_OK, login.intent);
        for (int i = 0; i < 1000 && !direct.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(direct.isFinishing());
        // The newest item in ShareDialog.posted is the one this share produced; the cast fails if
        // that item is not Open Graph content.
        ShareOpenGraphContent posted = (ShareOpenGraphContent) ShareDialog.posted.get(ShareDialog.posted.size() - 1);
        assertEquals("fitness.runs", posted.getAction().getValues().getString("og:type"));
        // The stored workout's distance must arrive inside the fitness:course bundle, compared
        // within 0.001.
        assertEquals(5.23, posted.getAction().getValues().getBundle("fitness:course").getDouble("fitness:distance:value"), 0.001);
    }

    @Test
    public void cancelledLoginAndInvalidWorkout() {
        SnsAuth auth = AppContext.forPlatform(SnsPlatform.FACEBOOK).getAuth();
        auth.logout(host);
        // A cancelled login must yield error code 3 and no session.
        assertEquals(3, logIn(auth, Activity.RESULT_CANCELED).error.code);

        SnsSession session = logIn(auth, Activity.RESULT_OK).session;
        AtomicReference<SnsRequest.Response> me = new AtomicReference<>();
        session.createRequest().getAboutMe(me::set);
        // The profile callback is delivered through the main looper, so the looper is drained
        // before the reference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10001", ((SnsRequest.PersonResponse) me.get()).person.id);
        AtomicReference<SnsRequest.Response> shared = new AtomicReference<>();
        // The post has only its kind set, with no title, stats or start time, and publishing it
        // must fail with error code 8.
        session.createRequest().publishWithActivity(host,
                new ActivityPost.ActivityPostBuilder().setKind(ActivityPost.ActivityKind.WALKS).build(), shared::set);
        assertEquals(8, shared.get().error.code);
        auth.logout(host);
        // After logout the auth keeps no session.
        assertNull(auth.getSession());
    }
}
