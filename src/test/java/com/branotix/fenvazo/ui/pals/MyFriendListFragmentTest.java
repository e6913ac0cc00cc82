package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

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

import app.fitness.UserProfile;
import palserver.PalServer;

/**
 * The friend list to unfriend from (RemoveFriendActivity), against the server replacement: the
 * friends are listed, and a confirmed unfriend leaves the list and the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFriendListFragmentTest {

    private final PalServer server = new PalServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
        NetAccessToken ann = NetAccessToken.getCurrent();
        for (String name : new String[]{"Bob", "Cid"}) {
            NetAccessToken.setCurrent(null);
            ApiClient.bindThirdParty(name + "@example.org", "secret", name, GenderCode.MALE, null).sendSync();
            ApiClient.requestFriend(ann.getUserId(), null).sendSync();
            NetAccessToken friend = NetAccessToken.getCurrent();
            NetAccessToken.setCurrent(ann);
            ApiClient.acceptFriend(friend.getUserId(), null).sendSync();
        }
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(ann.getUserId());
        me.name = "Ann";
        UserProfile.saveProfile(context, me);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void friendsAreListedAndUnfriended() throws Exception {
        RemoveFriendActivity activity = Robolectric.buildActivity(RemoveFriendActivity.class).setup().get();
        MyFriendListFragment list = (MyFriendListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.club_container);
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
        int bob = "Bob".equals(((FriendItem) list.getListAdapter().getItem(0)).name) ? 0 : 1;
        list.onListItemClick(list.getListView(), null, bob, bob);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getListAdapter().getCount() == 1);
        assertEquals("Cid", ((FriendItem) list.getListAdapter().getItem(0)).name);
        JSONArray friends = ApiClient.getFriends(0, 20, null).sendSync().getJson().getJSONArray("data");
        assertEquals(1, friends.length());
        assertEquals("Cid", friends.getJSONObject(0).getString("user_name"));
    }
}
