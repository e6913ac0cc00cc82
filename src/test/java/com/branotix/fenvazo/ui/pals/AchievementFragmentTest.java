/*
 * Checks that the achievements page reached through the main screen's stats function shows totals
 * of the daily records uploaded for the signed-in user. Each test starts a fresh PalServer and
 * points the app's network layer at it. The test then creates an account, stores a matching local
 * profile and uploads two days. It binds the three services MainActivity uses and polls the UI
 * until the totals appear, and the server is stopped afterwards.
 */
package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;
import com.branotix.ilib.service.SensorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.fitness.UserProfile;
import palserver.PalServer;

/**
 * The main screen's friends entry for a signed-in user: its first page shows her achievements,
 * the totals of the days she uploaded as the server replacement counts them.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementFragmentTest {

    /**
     * A new server per test instance, so accounts and uploads from one test don't reach another.
     */
    private final PalServer server = new PalServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        // The address returned by start is saved as the server URL preference, so the app's
        // requests go to this server; commit writes it synchronously, before any call is made.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads a TextView's text by id; a missing id or a view that is not a TextView makes it throw.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void theFriendsEntryShowsTheUploadedDaysAsAchievements() throws Exception {
        // The current token is static; clearing it makes the bind below run signed out and leave
        // the new account's token current, which the next lines read.
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("walker@example.org", "pw", "Walker", GenderCode.MALE, null).sendSync();
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(NetAccessToken.getCurrent().getUserId());
        me.name = "Walker";
        UserProfile.saveProfile(context, me);
        // Two day records whose sums are the expected totals: steps 8000 + 4000 = 12000, calories
        // 300000 + 150000 = 450000, distance 6000 + 3000 = 9000.
        JSONArray days = new JSONArray()
                .put(new JSONObject().put("begin", 1700000000L).put("end", 1700086399L).put("steps", 8000).put("calories", 300000).put("distance", 6000))
                .put(new JSONObject().put("begin", 1700086400L).put("end", 1700172799L).put("steps", 4000).put("calories", 150000).put("distance", 3000));
        ApiClient.uploadDailyStats(days, null).sendSync();

        // the services MainActivity binds, as Android hands them over
        for (Class<? extends Service> service : Arrays.asList(SensorService.class, TTSService.class, LocService.class)) {
            Intent intent = new Intent(context, service);
            // Registers each service's binder for its intent, so MainActivity's bindService calls
            // receive a binder without a real service start.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), Robolectric.setupService(service).onBind(intent));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectFunction(MainActivity.FUN_STATS);
        // A one-element array lets the lambda below hand the found fragment out, since a lambda
        // can't assign a local variable.
        AchievementFragment[] shown = new AchievementFragment[1];
        // Polls until the fragment exists and its step total reads "12,000", so the checks below
        // see the server's data and not the initial text.
        waitFor(() -> (shown[0] = TeamEditFragmentTest.find(main.getSupportFragmentManager().getFragments(),
                AchievementFragment.class)) != null && "12,000".equals(text(shown[0].getView(), R.id.steps_text)));
        View page = shown[0].getView();
        assertEquals("Walker", text(page, R.id.username_text));
        // Calories and distance are expected in thousands: 450000 shows as "450" and 9000 as "9".
        assertEquals("450", text(page, R.id.calories_text));
        assertEquals("9", text(page, R.id.distance_text));
    }
}
