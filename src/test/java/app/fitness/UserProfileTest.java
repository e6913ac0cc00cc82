/*
 * Tests two things in UserProfile. The first writes a profile with saveProfile, reads the raw
 * string under the profile preference key, and checks that load returns the same fields although
 * the password and email are not stored as plain text. The second starts a local PalServer and
 * signs in two accounts through ApiClient. It then saves the second account as the current profile
 * and sends an SOS to the first. A push listener on the server hands each push over a queue to the
 * test thread, so the test can wait for the message.
 */
package app.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetworkInit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import palserver.PalServer;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    @Test
    public void profileIsStoredEncryptedAndLoadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        UserProfile p = new UserProfile();
        p.uid = "1001";
        p.name = "Ann";
        p.email = "ann@example.com";
        p.password = "s3cret-pw";
        p.quickPwd = "quick-pw";
        p.gender = 0;
        UserProfile.saveProfile(context, p);

        // This is the raw value saveProfile wrote, read without going through UserProfile.
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("MA_KEY_FITNESS_PALS_SETTING", "");
        // These two checks only prove that the secrets are absent as plain text. The round trip
        // below proves they can still be recovered.
        assertFalse(stored.contains("s3cret-pw"));
        assertFalse(stored.contains("ann@example.com"));
        UserProfile back = UserProfile.load(context);
        assertEquals("1001", back.uid);
        assertEquals("s3cret-pw", back.password);
        assertEquals("quick-pw", back.quickPwd);
        assertEquals("ann@example.com", back.email);
    }

    @Test
    public void sosWithThePlaceReachesTheFriendThroughTheServer() throws Exception {
        PalServer server = new PalServer();
        Context context = RuntimeEnvironment.getApplication();
        // ApiClient reads the server address from this preference, so the URL that start returns
        // must be committed before any request is made.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        // The listener runs on the server's thread. The bounded queue passes each push, as uid and
        // payload, to the test thread.
        final BlockingQueue<Object[]> pushes = new ArrayBlockingQueue<>(4);
        server.setPushListener(new PalServer.PushListener() {
            public void onPush(long uid, String from, String data) {
                pushes.add(new Object[] { uid, data });
            }
        });
        try {
            // The friend's account is created first so that its uid is known when the SOS is
            // addressed to it.
            ApiResponse friend = ApiClient.quickLogin("Bob", GenderCode.MALE, null, null, "TW", null, null).sendSync();
            long friendUid = friend.getJson().getLong("uid");
            ApiResponse me = ApiClient.quickLogin("Ann", GenderCode.FEMALE, null, null, "TW", null, null).sendSync();
            UserProfile p = new UserProfile();
            // The profile takes the uid the server issued, and this uid is what makes isLoggedIn
            // true below.
            p.uid = String.valueOf(me.getJson().getLong("uid"));
            p.name = "Ann";
            UserProfile.saveProfile(context, p);
            assertTrue(UserProfile.load(context).isLoggedIn());

            Location here = new Location("gps");
            here.setLatitude(25.03);
            here.setLongitude(121.56);
            // The callback overrides nothing, so only the non-null return value of sendSos is
            // checked here.
            assertNotNull(UserProfile.sendSos(context, friendUid, "help", here, null, null, new UserProfile.SendMessageTask.SendCallback() {
            }));
            // The push arrives later on another thread, so the test waits up to 10 seconds and
            // gets null if nothing came.
            Object[] push = pushes.poll(10, TimeUnit.SECONDS);
            assertNotNull("the server got the SOS", push);
            // friendUid is boxed to a Long here and compared with the Long the listener stored.
            assertEquals(friendUid, push[0]);
            String data = (String) push[1];
            // The payload is passed as the failure message, so a failed check shows what the
            // server actually received.
            assertTrue(data, data.contains("sos") && data.contains("help") && data.contains("25.03"));
        } finally {
            server.stop();
        }
    }
}
