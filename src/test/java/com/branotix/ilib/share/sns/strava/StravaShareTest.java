/*
 * Tests the Strava sign-in and upload paths against a local StravaServer. Before each test, setUp
 * starts the server, stores its URL as strava_url, builds a plain host activity and logs out;
 * after each test, tearDown stops the server. signIn plays the part of the browser: it follows the
 * start of OAuthMainActivity to the authorize URL, fetches that URL without following the
 * redirect, passes the Location through OAuthRedirectActivity, and returns the result to whoever
 * asked. The tests cover sharing from a workout's screen, the settings switch, a publish made
 * without a track, and a refused authorization, and each one uses await to let HTTP calls and the
 * looper catch up.
 */
package com.branotix.ilib.share.sns.strava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListView;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import ble.BleUuids;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.fenvazo.ui.settings.SettingsFragment;
import com.branotix.ilib.service.SensorService;
import com.branotix.fenvazo.ui.history.DirectShareActivity;
import com.branotix.fenvazo.ui.history.WorkoutDetailsActivity;
import com.branotix.fenvazo.ui.history.WorkoutDetailsActivityTest;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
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

    /**
     * Serves as both the saved workout's start time and the workout_id extra that opens it.
     */
    private static final long START = 1_700_000_000L;
    /**
     * A fresh server for each test, created in setUp and stopped in tearDown.
     */
    private StravaServer server;
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        server = new StravaServer();
        // start returns the base URL, which is stored under strava_url with a synchronous commit.
        String url = server.start(0);
        PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit().putString("strava_url", url).commit();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // signed out, as after a fresh install (the session outlives an earlier test)
        AppContext.forPlatform(SnsPlatform.STRAVA).getAuth().logout(host);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the HTTP calls and the main looper run until value gives something. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Up to 500 polls of 10 ms each, about 5 s, draining the main looper each time. It returns
        // null if nothing arrived, so callers wrap a boolean as cond ? true : null to get a
        // non-null value only when the condition holds.
        for (int i = 0; i < 500 && value.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value.get();
    }

    /**
     * Signs in as a user would: the browser opens the authorize page and follows its redirect, and
     * the sign-in's result goes back to the activity that asked for it (or, from a plain host, to auth).
     */
    private void signIn(FragmentActivity from, SnsAuth auth) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // The sign-in must begin by starting OAuthMainActivity for a result.
        assertEquals(OAuthMainActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<OAuthMainActivity> oauth = Robolectric.buildActivity(OAuthMainActivity.class, started.intent).setup();
        // The activity OAuthMainActivity starts carries the authorize URL as its data.
        Intent tab = shadowOf(oauth.get()).getNextStartedActivity();

        HttpURLConnection page = (HttpURLConnection) new URL(tab.getData().toString()).openConnection();
        // Turning off redirects keeps the 302 response, so its Location header can be read and
        // checked.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Uri redirect = Uri.parse(page.getHeaderField("Location"));
        // The Location must use the app's redirect scheme, which the app receives through
        // OAuthRedirectActivity.
        assertEquals("strava1000", redirect.getScheme());

        // Created only; the intent it then starts for a result is taken as the forwarded redirect.
        OAuthRedirectActivity back = Robolectric.buildActivity(OAuthRedirectActivity.class,
                new Intent(Intent.ACTION_VIEW, redirect)).create().get();
        // The forwarded redirect reaches the running OAuthMainActivity as a new intent, and after
        // that it must have set RESULT_OK.
        oauth.newIntent(shadowOf(back).getNextStartedActivityForResult().intent);
        assertEquals(Activity.RESULT_OK, shadowOf(oauth.get()).getResultCode());
        // With an auth, the result goes straight to it under the original request code, as from a
        // plain host. Otherwise the requesting activity receives the result through its shadow.
        if (auth != null) {
            auth.onActivityResult(started.requestCode, Activity.RESULT_OK, shadowOf(oauth.get()).getResultIntent());
        } else {
            shadowOf(from).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(oauth.get()).getResultIntent());
        }
    }

    /** A stored hike shared from its screen: the share menu's Strava row, sign-in, its GPX track uploaded. */
    @Test
    public void sharesAWorkoutFromItsScreen() throws Exception {
        WorkoutDetailsActivityTest.dropStore();
        WorkoutDetailsActivityTest.saveWorkout(host, START, 5);
        WorkoutDetailsActivity details = Robolectric.buildActivity(WorkoutDetailsActivity.class,
                new Intent(host, WorkoutDetailsActivity.class).putExtra("workout_id", START)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks row 0 of the share menu's list dialog.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent share = shadowOf(details).getNextStartedActivity();
        assertEquals(DirectShareActivity.class.getName(), share.getComponent().getClassName());
        // Takes the next start for result recorded on the details screen; the test does not
        // inspect it.
        shadowOf(details).getNextStartedActivityForResult();

        DirectShareActivity direct = Robolectric.buildActivity(DirectShareActivity.class, share).setup().get();
        // Waits until the share screen starts the sign-in for a result.
        await(() -> shadowOf(direct).peekNextStartedActivityForResult() != null ? true : null);
        signIn(direct, null);
        // The share screen finishing marks the end of the upload.
        await(() -> direct.isFinishing() ? true : null);
        assertEquals(1, server.uploads.size());
        // a hike (stored type 5), named by its type
        assertEquals("Hike", server.uploads.get(0).fields.get("activity_type"));
        assertEquals("Hiking", server.uploads.get(0).fields.get("name"));
        // The uploaded file is gzip-compressed GPX.
        InputStream gpx = new GZIPInputStream(new ByteArrayInputStream(server.uploads.get(0).file));
        // Splitting on the opening of a track point gives one more piece than there are points, so
        // 31 pieces means 30 track points.
        assertEquals(31, new String(gpx.readAllBytes(), StandardCharsets.UTF_8).split("<trkpt ").length);
    }

    /** Settings, on a paired phone: the authorized apps' Strava row signs in and its switch shows the session. */
    @Test
    public void theSettingsStravaRowSignsIn() throws Exception {
        StorageHelper.getInstance(host).saveDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:01", "Wristband HR"));
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        // Each service is created and its binder registered for its intent, so bindService calls
        // from the main screen reach these instances.
        for (Class<? extends Service> type : Arrays.asList(SensorService.class, TTSService.class, LocService.class)) {
            Intent intent = new Intent(host, type);
            services.add(Robolectric.buildService(type, intent).create());
            shadowOf(host.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(host, type), services.get(services.size() - 1).get().onBind(intent));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            MainActivity main = controller.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            ListView drawer = main.findViewById(2131231608);
            ((DrawerLayout) drawer.getParent()).openDrawer(drawer, false);
            // Clicks drawer row 6, passing 6 as both position and id.
            drawer.performItemClick(drawer.getAdapter().getView(6, null, drawer), 6, 6);
            View decor = main.getWindow().getDecorView();
            Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
            // 125 frames of 16 ms come to 2 s of looper time, drawing the decor each frame so the
            // settings fragment is laid out before it is looked up.
            for (int i = 0; i < 125; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                decor.draw(canvas);
            }
            SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(2131231196);
            // Opens the authorized-apps screen, whose rows live in its own dialog's list.
            PreferenceScreen apps = (PreferenceScreen) tapRow(settings.getView().findViewById(android.R.id.list), "setting_authorized_apps");
            // Tapping the Strava switch row starts the sign-in from the main screen, which signIn
            // then completes.
            SwitchPreference strava = (SwitchPreference) tapRow(apps.getDialog().findViewById(android.R.id.list), "setting_apps_strava");
            assertFalse(strava.isChecked());
            signIn(main, null);
            // The switch turns on only after the sign-in result is processed, so this waits for
            // it.
            assertTrue(await(() -> strava.isChecked() ? true : null));
            assertFalse(AppContext.forPlatform(SnsPlatform.STRAVA).getAuth().getSession().isExpired());
        } finally {
            controller.pause().stop().destroy();
            for (ServiceController<? extends Service> service : services) service.destroy();
        }
    }

    /** Taps the row of the preference of that key, as a finger would; the preference. */
    private static Preference tapRow(ListView rows, String key) {
        // Walks every adapter row, skips rows that are not preferences, and fails with an
        // AssertionError if no row has the key.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                // Clicks with the row index as both position and id, then drains the looper so the
                // click's effects run before returning.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return (Preference) row;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** A workout without a track is created from its numbers; the athlete is the one signed in. */
    @Test
    public void aWorkoutWithoutTrackIsCreatedFromItsNumbers() throws Exception {
        SnsAuth auth = AppContext.forPlatform(SnsPlatform.STRAVA).getAuth();
        AtomicReference<SnsSession.AccountResult> result = new AtomicReference<>();
        auth.setCallback(result::set);
        // Request code 1; signIn below passes auth, so the result is delivered straight to it.
        auth.loginWithActivity(host, 1);
        signIn(host, auth);
        SnsSession session = await(result::get).session;
        assertFalse(session.isExpired());
        // The new session must hold permission 1.
        assertTrue(session.hasPermission(1));

        AtomicReference<SnsRequest.Response> me = new AtomicReference<>();
        session.createRequest().getAboutMe(me::set);
        assertEquals("Ada, Runner", ((SnsRequest.PersonResponse) await(me::get)).person.name);

        ActivityPost.ActivityStats stats = new ActivityPost.ActivityStats();
        // Without a track, only these numbers describe the workout: 1800 s and 5000.
        stats.duration = 1800;
        stats.distance = 5000;
        ActivityPost ride = new ActivityPost.ActivityPostBuilder().setKind(ActivityPost.ActivityKind.BIKES)
                .setTitle("Ride").setStats(stats).setStartTime(1700000000000L).build();
        AtomicReference<SnsRequest.Response> created = new AtomicReference<>();
        session.createRequest().publishWithActivity(host, ride, created::set);
        // A null error means the server accepted the activity.
        assertNull(await(created::get).error);
        assertEquals("Ride", server.activities.get(0).get("type"));
        // The server keeps the activity's fields as strings, so elapsed_time arrives as "1800".
        assertEquals("1800", server.activities.get(0).get("elapsed_time"));
    }

    @Test
    public void refusedAuthorizationReportsAnError() throws Exception {
        SnsAuth auth = AppContext.forPlatform(SnsPlatform.STRAVA).getAuth();
        AtomicReference<SnsSession.AccountResult> result = new AtomicReference<>();
        auth.setCallback(result::set);
        // Delivers a redirect URL carrying error=access_denied straight to the auth with RESULT_OK
        // and no activity ever started; the auth must still report error code 2.
        auth.onActivityResult(32520, Activity.RESULT_OK,
                new Intent().putExtra(OAuthMainActivity.EXTRA_URL, "strava1000://localhost?error=access_denied"));
        assertEquals(2, await(result::get).error.code);
    }
}
