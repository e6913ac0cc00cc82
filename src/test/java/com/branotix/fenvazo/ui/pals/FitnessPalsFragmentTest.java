/*
 * Exercises accepting and declining received friend requests on FriendManagementActivity against a
 * per-test PalServer. Setup creates Ann, then Bob and Cid, who each send Ann a request, and
 * finally signs Ann in again with a matching stored profile. The test picks a request row by user
 * name, chooses an option in the dialog that opens, and checks the result through the server's
 * friend and request lists.
 */
package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.club.FriendRequest;
import app.fitness.UserProfile;
import palserver.PalServer;

/**
 * The friend requests on the friend management screen (FriendManagementActivity), against the
 * server replacement: a received request is listed and accepted, and the friend then shows in the
 * friend list; a refused one leaves no friend.
 */
@RunWith(RobolectricTestRunner.class)
public class FitnessPalsFragmentTest {

    private final PalServer server = new PalServer();
    private Context context;
    /**
     * Ann's server user id, read while her token is the current one.
     */
    private long ann;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
        ann = NetAccessToken.getCurrent().getUserId();
        // Each bind signs the new user in, so each requestFriend goes from Bob or Cid to Ann.
        for (String name : new String[]{"Bob", "Cid"}) {
            // Cleared before every bind so the account is created signed out, not under the
            // previous user's token.
            NetAccessToken.setCurrent(null);
            ApiClient.bindThirdParty(name + "@example.org", "secret", name, GenderCode.MALE, null).sendSync();
            ApiClient.requestFriend(ann, null).sendSync();
        }
        NetAccessToken.setCurrent(null);
        // Signs Ann in again, so the activity and the friends() calls act as her.
        ApiClient.login("ann@example.org", "secret", null).sendSync();
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(ann);
        me.name = "Ann";
        UserProfile.saveProfile(context, me);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Clicks the request row whose userName equals name, then the dialog entry equal to option. If
     * several match, the last one wins; if none match, the index stays -1 and -1 is clicked.
     */
    private void choose(FitnessPalsFragment requests, String name, String option) {
        int row = -1;
        for (int i = 0; i < requests.getListAdapter().getCount(); i++) {
            if (name.equals(((FriendRequest) requests.getListAdapter().getItem(i)).userName)) row = i;
        }
        requests.onListItemClick(requests.getListView(), null, row, row);
        // Runs queued main-looper tasks so the dialog opened by the click exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        int item = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (option.equals(menu.getAdapter().getItem(i))) item = i;
        }
        menu.performItemClick(null, item, item);
        // Lets the handler of the chosen entry run before the caller waits on its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receivedRequestsAreAcceptedOrRefused() throws Exception {
        FriendManagementActivity activity = Robolectric.buildActivity(FriendManagementActivity.class).setup().get();
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.club_container);
        FitnessPalsFragment requests = (FitnessPalsFragment) host.getChildFragmentManager().findFragmentById(R.id.fragment_container2);
        // Both requests, Bob's and Cid's, must be listed before any is chosen.
        waitFor(() -> requests.getListAdapter() != null && requests.getListAdapter().getCount() == 2);

        choose(requests, "Bob", "Accept");
        // The decline is chosen only after the accept has produced one friend on the server.
        waitFor(() -> friends().length() == 1);
        choose(requests, "Cid", "Decline");
        // After Cid is declined, the list is expected to drop to one entry.
        waitFor(() -> requests.getListAdapter().getCount() == 1);
        assertEquals("Bob", friends().optJSONObject(0).optString("user_name"));
        // No request is left unconfirmed on the server after both choices.
        assertEquals(0, ApiClient.fetchFriendRequests(null).sendSync().getJson().getJSONArray("unconfirm").length());
    }

    /**
     * Asks the server, as the current user, for friends with the arguments 0 and 20 and returns
     * the reply's "data" array, or null when it is missing.
     */
    private JSONArray friends() {
        return ApiClient.getFriends(0, 20, null).sendSync().getJson().optJSONArray("data");
    }
}
