/*
 * Checks the order of the current week's friends leaderboard on CompetitionResultActivity, with
 * ApiClient talking to a local PalServer. setUp makes Ann with 5000 steps today and Bob with 9000,
 * makes them friends, saves Ann as the profile and puts Bob in FriendCache. The test opens the
 * screen and waits for the second place to show Ann's total, then expects Bob's total in first
 * place.
 */
package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.branotix.fenvazo.R;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.club.FriendCache;
import app.fitness.UserProfile;
import palserver.PalServer;

/**
 * The week's leaderboard among friends (CompetitionResultActivity), against the server replacement:
 * the friend with the most steps this week comes first, the user second.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsLeaderboardFragmentTest {

    private final PalServer server = new PalServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        // Start of today from PalsHelper's range, in seconds; both uploads use this same day.
        long today = PalsHelper.getTodayRange()[0].getTime() / 1000;
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
        NetAccessToken ann = NetAccessToken.getCurrent();
        // upload acts as whoever is current, here Ann.
        upload(today, 5000);
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("bob@example.org", "secret", "Bob", GenderCode.MALE, null).sendSync();
        FriendItem bob = new FriendItem();
        bob.uid = NetAccessToken.getCurrent().getUserId();
        bob.name = "Bob";
        // Bob's larger total is what should put him ahead of Ann.
        upload(today, 9000);
        ApiClient.requestFriend(ann.getUserId(), null).sendSync();
        NetAccessToken.setCurrent(ann);
        // Bob asked Ann while current, and now Ann accepts, so she ends setUp as the signed-in
        // user.
        ApiClient.acceptFriend(bob.uid, null).sendSync();
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(ann.getUserId());
        me.name = "Ann";
        UserProfile.saveProfile(context, me);
        // Bob is also stored in the app's local friend cache, alongside the server-side
        // friendship.
        FriendCache.save(context, new FriendCache(Collections.singletonList(bob)));
    }

    /**
     * Sends one whole-day record from day to day + 86399 for the current user; calories and
     * distance use integer division, so 9000 steps gives 450 calories and 6750 distance.
     */
    private static void upload(long day, int steps) throws Exception {
        ApiClient.uploadDailyStats(new JSONArray().put(new JSONObject().put("begin", day).put("end", day + 86399)
                .put("steps", steps).put("calories", steps / 20).put("distance", steps * 3 / 4)), null).sendSync();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theWeeksMostStepsComeFirst() throws Exception {
        // lastWeeks 0 selects the current week, the one holding today's uploads.
        CompetitionResultActivity activity = Robolectric.buildActivity(CompetitionResultActivity.class,
                new Intent().putExtra("lastWeeks", 0)).setup().get();
        TextView first = activity.findViewById(R.id.sticker_weight_1);
        TextView second = activity.findViewById(R.id.sticker_weight_2);
        // Waits until the second sticker is visible and holds Ann's 5,000; the first is then
        // checked once, without waiting, for Bob's 9,000.
        waitFor(() -> second.getVisibility() == View.VISIBLE && second.getText().toString().contains("5,000"));
        org.junit.Assert.assertTrue(first.getText().toString().contains("9,000"));
    }
}
