package com.branotix.ilib.share.sns.strava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.branotix.ilib.share.sns.OAuthMainActivity;
import com.branotix.ilib.share.sns.OAuthRedirectActivity;
import com.branotix.ilib.share.sns.SnsRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import sns.ActivityPost;
import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPlatform;
import sns.SnsSession;
import stravaserver.StravaServer;

/**
 * Signing in to Strava through the OAuth activities and sharing a workout, against the Strava
 * replacement on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class StravaShareTest {

    private StravaServer server;
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        server = new StravaServer();
        String url = server.start(0);
        PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit().putString("strava_url", url).commit();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ref.get();
    }

    /** Signs in as a user would: the browser opens the authorize page and follows its redirect. */
    private SnsSession signIn(SnsAuth auth) throws Exception {
        final AtomicReference<SnsSession.AccountResult> result = new AtomicReference<>();
        auth.setCallback(result::set);
        auth.loginWithActivity(host, 1);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(OAuthMainActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<OAuthMainActivity> oauth = Robolectric.buildActivity(OAuthMainActivity.class, started.intent).setup();
        Intent tab = shadowOf(oauth.get()).getNextStartedActivity();

        HttpURLConnection page = (HttpURLConnection) new URL(tab.getData().toString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Uri redirect = Uri.parse(page.getHeaderField("Location"));
        assertEquals("strava1000", redirect.getScheme());

        OAuthRedirectActivity back = Robolectric.buildActivity(OAuthRedirectActivity.class,
                new Intent(Intent.ACTION_VIEW, redirect)).create().get();
        oauth.newIntent(shadowOf(back).getNextStartedActivityForResult().intent);
        assertEquals(Activity.RESULT_OK, shadowOf(oauth.get()).getResultCode());

        auth.onActivityResult(started.requestCode, Activity.RESULT_OK, shadowOf(oauth.get()).getResultIntent());
        SnsSession.AccountResult account = await(result);
        assertNull(account.error);
        return account.session;
    }

    @Test
    public void signsInAndSharesWorkouts() throws Exception {
        SnsAuth auth = AppContext.forPlatform(SnsPlatform.STRAVA).getAuth();
        SnsSession session = signIn(auth);
        assertFalse(session.isExpired());
        assertTrue(session.hasPermission(1));

        AtomicReference<SnsRequest.Response> me = new AtomicReference<>();
        session.createRequest().publish(me::set);
        assertEquals("Ada, Runner", ((SnsRequest.PersonResponse) await(me)).person.name);

        // a workout with a track goes up as a gzipped GPX file
        List<ActivityPost.ActivityPoint> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            points.add(new ActivityPost.ActivityPoint(1700000000000L + i * 1000, 59.91f + i * 0.001f, 10.75f));
        }
        ActivityPost.ActivityStats stats = new ActivityPost.ActivityStats();
        stats.duration = 1800;
        stats.distance = 5000;
        ActivityPost run = new ActivityPost.ActivityPostBuilder().setKind(ActivityPost.ActivityKind.RUNS)
                .setTitle("Morning run").setStats(stats).setStartTime(1700000000000L).setPoints(points).build();
        AtomicReference<SnsRequest.Response> shared = new AtomicReference<>();
        session.createRequest().loginWithActivity(host, run, shared::set);
        SnsRequest.PublishResponse published = (SnsRequest.PublishResponse) await(shared);
        assertNull(published.error);
        assertEquals(1, server.uploads.size());
        assertEquals(Long.toString(server.uploads.get(0).id), published.postId);
        assertEquals("Run", server.uploads.get(0).fields.get("activity_type"));
        InputStream gpx = new GZIPInputStream(new ByteArrayInputStream(server.uploads.get(0).file));
        assertEquals(4, new String(gpx.readAllBytes(), StandardCharsets.UTF_8).split("<trkpt lat=\"59.9").length);

        // one without a track is created from its numbers
        ActivityPost ride = new ActivityPost.ActivityPostBuilder().setKind(ActivityPost.ActivityKind.BIKES)
                .setTitle("Ride").setStats(stats).setStartTime(1700000000000L).build();
        AtomicReference<SnsRequest.Response> created = new AtomicReference<>();
        session.createRequest().loginWithActivity(host, ride, created::set);
        assertNull(await(created).error);
        assertEquals("Ride", server.activities.get(0).get("type"));
        assertEquals("1800", server.activities.get(0).get("elapsed_time"));
    }

    @Test
    public void refusedAuthorizationReportsAnError() throws Exception {
        SnsAuth auth = AppContext.forPlatform(SnsPlatform.STRAVA).getAuth();
        AtomicReference<SnsSession.AccountResult> result = new AtomicReference<>();
        auth.setCallback(result::set);
        auth.onActivityResult(32520, Activity.RESULT_OK,
                new Intent().putExtra(OAuthMainActivity.EXTRA_URL, "strava1000://localhost?error=access_denied"));
        assertEquals(2, await(result).error.code);
    }
}
