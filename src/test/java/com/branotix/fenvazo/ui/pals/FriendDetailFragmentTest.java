/*
 * Checks that the friend-detail screen lists a friend's uploaded days in its history, with
 * ApiClient talking to a local PalServer. setUp registers Ann and Bob, switching NetAccessToken's
 * current token so each call acts as that user. Bob uploads two whole days and befriends Ann, and
 * Ann is left signed in and saved as the app's profile. Each test opens FriendDetailsActivity with
 * Bob's JSON and a seven-day window ending now, then polls the history list through waitFor until
 * its group count matches.
 */
package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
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

import java.text.DecimalFormat;

import app.fitness.UserProfile;
import palserver.PalServer;

/**
 * A friend's details (FriendDetailsActivity), against the server replacement: the days the friend
 * uploaded show in the friend's history.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendDetailFragmentTest {

    /**
     * One server per test instance; the string returned by start(0) is stored as the app's server
     * URL in setUp, and the server is stopped in tearDown.
     */
    private final PalServer server = new PalServer();
    private Context context;
    private FriendItem bob = new FriendItem();
    private long day;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        // Each account is bound with no current token, and getCurrent afterwards holds that
        // account's token, which is how Ann's token and Bob's uid are captured.
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
        NetAccessToken ann = NetAccessToken.getCurrent();
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("bob@example.org", "secret", "Bob", GenderCode.MALE, null).sendSync();
        bob.uid = NetAccessToken.getCurrent().getUserId();
        bob.name = "Bob";
        // Whole UTC days since the epoch, minus three, back to seconds, then shifted by
        // PalsHelper's timezone offset; if now falls in day 19000, day is 18997 * 86400 plus the
        // offset, so both uploaded days lie inside the test's seven-day window.
        day = (System.currentTimeMillis() / 1000 / 86400 - 3) * 86400 + PalsHelper.getTimezoneOffsetSeconds();
        // Runs as Bob, still current: two back-to-back whole days of 86400 seconds each, 8000 and
        // then 4000 steps.
        ApiClient.uploadDailyStats(new JSONArray()
                .put(new JSONObject().put("begin", day).put("end", day + 86399).put("steps", 8000).put("calories", 300).put("distance", 6000))
                .put(new JSONObject().put("begin", day + 86400).put("end", day + 2 * 86400 - 1).put("steps", 4000).put("calories", 150).put("distance", 3000)), null).sendSync();
        // Bob asks Ann, then Ann, made current, accepts, so the friendship exists before any
        // screen loads and Ann stays current for the tests.
        ApiClient.requestFriend(ann.getUserId(), null).sendSync();
        NetAccessToken.setCurrent(ann);
        ApiClient.acceptFriend(bob.uid, null).sendSync();
        // Only the uid is set, which marks Ann as the app's own user.
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(ann.getUserId());
        UserProfile.saveProfile(context, me);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFriendsUploadedDaysShowInTheHistory() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The extras give Bob's JSON and a window from seven days before now up to now, both in
        // seconds.
        FriendDetailsActivity activity = Robolectric.buildActivity(FriendDetailsActivity.class, new Intent()
                .putExtra("friend", bob.toJson()).putExtra("title", "This week")
                .putExtra("start", now - 7 * 86400).putExtra("end", now)).setup().get();
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.pal_name)).getText().toString());
        ExpandableListView history = activity.findViewById(R.id.history_list);
        // The adapter may still be null while the history loads, so it is checked before the
        // count; two groups means one per uploaded day.
        waitFor(() -> history.getExpandableListAdapter() != null && history.getExpandableListAdapter().getGroupCount() == 2);
    }

    @Test
    public void aDayStampedAfterMidnightShowsItsStepsInTheDayHeader() throws Exception {
        // Ann's token is kept so she can be made current again once Bob has logged back in and
        // uploaded.
        NetAccessToken ann = NetAccessToken.getCurrent();
        NetAccessToken.setCurrent(null);
        ApiClient.login("bob@example.org", "secret", null).sendSync();
        // The extra record begins 7200 seconds (two hours) after the midnight before day and ends
        // one second before day, so its start is not on a day boundary.
        ApiClient.uploadDailyStats(new JSONArray().put(new JSONObject().put("begin", day - 86400 + 7200)
                .put("end", day - 1).put("steps", 5000).put("calories", 200).put("distance", 4000)), null).sendSync();
        NetAccessToken.setCurrent(ann);
        long now = System.currentTimeMillis() / 1000;
        FriendDetailsActivity activity = Robolectric.buildActivity(FriendDetailsActivity.class, new Intent()
                .putExtra("friend", bob.toJson()).putExtra("title", "This week")
                .putExtra("start", now - 7 * 86400).putExtra("end", now)).setup().get();
        ExpandableListView history = activity.findViewById(R.id.history_list);
        // The extra record must add a third group to the two from setUp.
        waitFor(() -> history.getExpandableListAdapter() != null && history.getExpandableListAdapter().getGroupCount() == 3);
        // Formats 5000 with the default locale's grouping, for example "5,000", the same way the
        // header is expected to begin.
        String steps = new DecimalFormat("#,###,###").format(5000);
        boolean shown = false;
        // Group order is not assumed, so every header is checked and any match passes.
        for (int i = 0; i < 3; i++) {
            // Each header is built fresh with no view to reuse, so its text comes straight from
            // the adapter's data.
            View group = history.getExpandableListAdapter().getGroupView(i, false, null, history);
            shown |= ((TextView) group.findViewById(R.id.tv_summary_string)).getText().toString().startsWith(steps);
        }
        assertTrue(shown);
    }
}
