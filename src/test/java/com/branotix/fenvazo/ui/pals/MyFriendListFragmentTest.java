/*
 * Tests RemoveFriendActivity's friend list and the AccountDialogFragment commands it hosts, with
 * ApiClient talking to a local PalServer. setUp makes Ann and two friends, Bob and Cid, and saves
 * Ann as the profile. The list test unfriends Bob through the confirm dialog and checks both the
 * adapter and the server's friend list. The command tests add a Host fragment that records each
 * onResult and wait for the first result. The commands are a friend query, a paged timeline load
 * watched through a forwarding HttpServer that records requested offsets, and an account check
 * made while the server's lock is held.
 */
package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        // Each friend is bound with no current token, asks Ann while current, and is accepted by
        // Ann, so Ann is current once the loop ends.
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
        // The list order is not assumed, so Bob's position is found from the first item's name.
        int bob = "Bob".equals(((FriendItem) list.getListAdapter().getItem(0)).name) ? 0 : 1;
        // The click is called directly with a null view; position and id are both Bob's index.
        list.onListItemClick(list.getListView(), null, bob, bob);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the unfriend dialog; the list must drop to one entry, Cid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getListAdapter().getCount() == 1);
        assertEquals("Cid", ((FriendItem) list.getListAdapter().getItem(0)).name);
        // Asked as Ann, still the current token, so the server must also list only Cid.
        JSONArray friends = ApiClient.getFriends(0, 20, null).sendSync().getJson().getJSONArray("data");
        assertEquals(1, friends.length());
        assertEquals("Cid", friends.getJSONObject(0).getString("user_name"));
    }

    /** Hosts one AccountDialogFragment command and keeps the results it hands back. */
    public static class Host extends Fragment implements AccountDialogFragment.ResultListener {
        /**
         * Each entry is {cmdId, resultCode, payload}, read by index in the tests.
         */
        final List<Object[]> results = new CopyOnWriteArrayList<>();

        @Override
        public void onResult(int cmdId, int resultCode, Object payload) {
            results.add(new Object[]{cmdId, resultCode, payload});
        }
    }

    /**
     * The Host is added with commitNow, so it is attached before the command is shown in its child
     * fragment manager.
     */
    private Host show(AccountDialogFragment command) {
        RemoveFriendActivity activity = Robolectric.buildActivity(RemoveFriendActivity.class).setup().get();
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        command.show(host.getChildFragmentManager(), "command");
        return host;
    }

    @Test
    public void theQueryUidCommandHandsBackTheLoadedFriends() throws Exception {
        // Given Ann's uid, the query hands back the two friends from setUp as a list payload.
        Host host = show(AccountDialogFragment.newInstance(AccountDialogFragment.CMD_QUERY_UID, UserProfile.load(context).uid));
        waitFor(() -> !host.results.isEmpty());
        assertEquals(AccountDialogFragment.RESULT_OK, host.results.get(0)[1]);
        assertEquals(2, ((List<?>) host.results.get(0)[2]).size());
    }

    @Test
    public void aTimelineIsLoadedPastItsFirstPage() throws Exception {
        long ann = Long.parseLong(UserProfile.load(context).uid);
        // 25 messages to Ann, timed 1000 to 1024, all inside the 0 to 2000 window loaded below.
        for (int i = 0; i < 25; i++) {
            JSONObject message = new JSONObject().put("time", 1000 + i).put("from_uid", ann)
                    .put("target_uids", new JSONArray().put(ann)).put("message", "hi " + i)
                    .put("user_name", "Ann").put("user_gender", 0);
            ApiClient.sendMessage(new long[]{ann}, message, null).sendSync();
        }
        // a pass-through to the server that notes the offset of each timeline page asked for
        List<Integer> offsets = new CopyOnWriteArrayList<>();
        // Listens on a free loopback port. For getTimeline calls, the regex keeps the digits after
        // "offset": in the body. Every request is forwarded with its body and Authorization header
        // to the real server, and its reply is returned with status 200.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/getTimeline")) {
                offsets.add(Integer.valueOf(new String(body, StandardCharsets.UTF_8).replaceAll(".*\"offset\":(\\d+).*", "$1")));
            }
            HttpURLConnection call = (HttpURLConnection) new URL(server.url() + path).openConnection();
            call.setDoOutput(true);
            call.setRequestProperty("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            call.getOutputStream().write(body);
            byte[] reply = call.getInputStream().readAllBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        proxy.start();
        // The app is pointed at the proxy, so all of the command's calls pass through it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, "http://127.0.0.1:" + proxy.getAddress().getPort()).commit();
        try {
            String timeline = new JSONObject().put("targetId", ann).put("startTime", 0).put("endTime", 2000).toString();
            Host host = show(AccountDialogFragment.newInstance(AccountDialogFragment.CMD_LOAD_TIMELINE, timeline));
            waitFor(() -> !host.results.isEmpty());
            assertEquals(AccountDialogFragment.RESULT_OK, host.results.get(0)[1]);
            // 25 messages take a first request at offset 0 and a second at offset 20.
            assertEquals(List.of(0, 20), offsets);
        } finally {
            // The proxy is stopped even when an assertion fails.
            proxy.stop(0);
        }
    }

    @Test
    public void theVerifyAccountCommandLeavesTheScreenFreeWhileTheServerIsSlow() throws Exception {
        Host host;
        synchronized (server) {   // the check is not answered until the screen has come back
            host = show(AccountDialogFragment.newInstance(AccountDialogFragment.CMD_VERIFY_ACCOUNT));
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(NetAccessToken.getCurrent());   // a check that waited out the server logs out
        }
        // Once the lock is released, the check is answered and the command reports RESULT_OK.
        waitFor(() -> !host.results.isEmpty());
        assertEquals(AccountDialogFragment.RESULT_OK, host.results.get(0)[1]);
    }
}
