/*
 * Checks the chat in FriendMessageActivity against a per-test PalServer whose push listener
 * records each push as (target uid, sender, data). Setup makes Ann and Bob friends on the server,
 * keeps both tokens so either side can act, caches Bob as Ann's friend and leaves Ann signed in.
 * Bob's messages go through the server via bobSays, Ann's go through the chat UI, and a push for
 * Ann is handed to FcmTokenService.deliver as the device would receive it. Finally the chat is
 * reopened to check the history it loads.
 */
package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.branotix.fenvazo.R;
import com.branotix.ilib.gcm.FcmTokenService;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.club.FriendCache;
import app.fitness.UserProfile;
import palserver.PalServer;

/**
 * Chatting with a friend (FriendMessageActivity), against the server replacement: a message the
 * friend sent earlier is read from the server with its day, a message typed in the chat reaches the
 * friend as a push, and the friend's answer, pushed back through the FCM stand-in, shows as a
 * notification and in the open chat.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendChatFragmentTest {

    private final PalServer server = new PalServer();
    /**
     * Synchronized so adds from the push listener and reads in the test don't race.
     */
    private final List<String[]> pushes = Collections.synchronizedList(new ArrayList<>());
    private Context context;
    private long ann, bob;
    /**
     * Both tokens are kept so the test can switch the current user with setCurrent without signing
     * in again.
     */
    private NetAccessToken annToken, bobToken;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        server.setPushListener((uid, from, data) -> pushes.add(new String[]{String.valueOf(uid), from, data}));
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("bob@example.org", "secret", "Bob", GenderCode.MALE, null).sendSync();
        bobToken = NetAccessToken.getCurrent();
        bob = bobToken.getUserId();
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
        annToken = NetAccessToken.getCurrent();
        ann = annToken.getUserId();
        // Ann asks, Bob accepts under his own token, and then Ann's token is made current again.
        ApiClient.requestFriend(bob, null).sendSync();
        NetAccessToken.setCurrent(bobToken);
        ApiClient.acceptFriend(ann, null).sendSync();
        NetAccessToken.setCurrent(annToken);

        UserProfile me = new UserProfile();
        me.uid = String.valueOf(ann);
        me.name = "Ann";
        UserProfile.saveProfile(context, me);
        FriendItem friend = new FriendItem();
        friend.uid = bob;
        friend.name = "Bob";
        friend.gender = 1;
        // The friend cache holds Bob, the contact the chat is opened with below.
        FriendCache.save(context, new FriendCache(Collections.singletonList(friend)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends a message as Bob, through the server (the push it makes is listed). */
    private void bobSays(String text) throws Exception {
        // Switches to Bob's token for the send and back to Ann's afterwards, so the rest of the
        // test keeps acting as Ann.
        NetAccessToken.setCurrent(bobToken);
        UserProfile.PushMessage2 m = new UserProfile.PushMessage2(System.currentTimeMillis() / 1000, String.valueOf(bob),
                String.valueOf(ann), "Bob", "", 1, text, "");
        // The server must accept the message; its push to Ann is recorded in pushes.
        assertNull(ApiClient.sendMessage(m.getTargetUidsArray(), m.buildPayload(), null).sendSync().getError());
        NetAccessToken.setCurrent(annToken);
    }

    @Test
    public void messagesGoOutAndAnswersArriveAsPushes() throws Exception {
        // This becomes push 0; Ann's message will be push 1 and Bob's reply push 2.
        bobSays("Are you there?");
        ActivityController<FriendMessageActivity> opened = Robolectric.buildActivity(FriendMessageActivity.class,
                new Intent().putExtra("uid", String.valueOf(bob)).putExtra("name", "Bob")).setup();
        FriendMessageActivity activity = opened.get();
        FriendChatFragment chat = (FriendChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.club_container);
        View send = activity.findViewById(R.id.chat_send);
        // The send button turning enabled is taken as the sign that the chat has loaded, so row 0
        // below is Bob's earlier message.
        waitFor(send::isEnabled);
        // a message read from the server is dated today, as the server's seconds say
        View earlier = chat.getListAdapter().getView(0, null, chat.getListView());
        assertTrue(((TextView) earlier.findViewById(R.id.friendLabelTime)).getText().toString()
                .startsWith(context.getString(2131559566)));

        // the server dates by the second: what follows is later than the first message
        long first = System.currentTimeMillis() / 1000;
        // Waits until the clock passes the current second, so Ann's message gets a later server
        // timestamp than Bob's first one.
        waitFor(() -> System.currentTimeMillis() / 1000 > first);
        ((EditText) activity.findViewById(R.id.chat_input)).setText("Hello Bob");
        send.performClick();
        // Item 1 is the message just sent, taken right after the click; its deliverStatus is
        // polled until it is sent.
        UserProfile.PushMessage2 hello = (UserProfile.PushMessage2) chat.getListAdapter().getItem(1);
        waitFor(() -> hello.deliverStatus == UserProfile.PushMessage2.STATUS_SENT);
        assertEquals(2, pushes.size());
        assertEquals(String.valueOf(bob), pushes.get(1)[0]);
        // The push data is JSON whose message field carries the typed text.
        assertEquals("Hello Bob", new JSONObject(pushes.get(1)[2]).getString("message"));

        bobSays("Hi Ann");
        String[] push = pushes.get(2);
        assertEquals(String.valueOf(ann), push[0]);
        // Passes the push's sender and data to the FCM entry point as if the push had arrived on
        // the device; idling then runs the work it queued on the main looper.
        FcmTokenService.deliver(context, push[1], push[2]);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bob", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi Ann", shown.extras.getString(Notification.EXTRA_TEXT));
        // The answer must also join the open chat as its third row.
        waitFor(() -> chat.getListAdapter().getCount() == 3);

        // left, Bob writes again, and the chat is opened anew: the sent message shows once, as sent,
        // and Bob's new one is read from the server
        opened.pause().stop().destroy();
        long answered = System.currentTimeMillis() / 1000;
        // Another second boundary keeps "See you" later than "Hi Ann".
        waitFor(() -> System.currentTimeMillis() / 1000 > answered);
        bobSays("See you");
        FriendMessageActivity again = Robolectric.buildActivity(FriendMessageActivity.class,
                new Intent().putExtra("uid", String.valueOf(bob)).putExtra("name", "Bob")).setup().get();
        FriendChatFragment reopened = (FriendChatFragment) again.getSupportFragmentManager().findFragmentById(R.id.club_container);
        waitFor(again.findViewById(R.id.chat_send)::isEnabled);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < reopened.getListAdapter().getCount(); i++) {
            UserProfile.PushMessage2 m = (UserProfile.PushMessage2) reopened.getListAdapter().getItem(i);
            texts.add(m.message);
            if (m.message.equals("Hello Bob")) {
                View row = reopened.getListAdapter().getView(i, null, reopened.getListView());
                // The sent message's time on Ann's side must begin with the same string resource
                // as Bob's earlier message.
                assertTrue(((TextView) row.findViewById(R.id.myLabelTime)).getText().toString()
                        .startsWith(context.getString(2131559566)));
            }
        }
        // Sorted because only the content is checked, not the order; exactly four entries with
        // "Hello Bob" once means the sent message isn't shown twice.
        Collections.sort(texts);
        assertEquals(List.of("Are you there?", "Hello Bob", "Hi Ann", "See you"), texts);
    }
}
