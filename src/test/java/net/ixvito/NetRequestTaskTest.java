/*
 * Checks NetRequestTask's login and sync requests against a PalServer running on loopback. The
 * server's URL is stored as the network layer's server address before each test, and the server is
 * stopped afterwards. Results come back through the listener at some later point, so each step
 * sends a request and then polls with waitFor until the result field changes from -100. The steps
 * run in order: log in, sync with no firmware published, publish firmware and sync again, then log
 * in with a wrong key.
 */
package net.ixvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.branotix.ilib.net.v2.NetworkInit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import palserver.PalServer;

/** The device account: login, then sync with the firmware check, through NetRequestTask. */
@RunWith(RobolectricTestRunner.class)
public class NetRequestTaskTest {

    private final PalServer server = new PalServer();
    private Context context;
    /**
     * The value -100 means no result has arrived yet, and the waitFor conditions test against it.
     * So each field has to be set back to -100 before it is used for a second request (see the
     * lines before the second sync and the second login).
     */
    private int loginResult = -100;
    private int syncResult = -100;
    private HttpClient.SyncResult sync;

    private final NetRequestTask.ResultListener listener = new NetRequestTask.ResultListener() {
        @Override
        public void onLoginResult(int resultCode, HttpClient.LoginResult r) {
            loginResult = resultCode;
        }

        @Override
        public void onSyncResult(int resultCode, HttpClient.SyncResult r) {
            syncResult = resultCode;
            sync = r;
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        // The URL that server.start(0) returns is stored under NetworkInit.PREF_SERVER_URL in the
        // default preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Makes up to 500 rounds of a 10 ms sleep (about 5 s in total). Each round idles the main
     * looper so that callbacks posted there can run. On timeout it returns without an error, so
     * the assertion that follows fails on the -100 sentinel.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loginSyncAndFirmwareCheck() throws Exception {
        new NetRequestTask(context, listener).submitLogin("band-1", "key-1", "Q-Band", "QB1", 0);
        waitFor(() -> loginResult != -100);
        assertEquals(0, loginResult);

        new NetRequestTask(context, listener).submitSync("band-1", "key-1", "Q-Band", "QB1", 0);
        waitFor(() -> syncResult != -100);
        assertEquals(0, syncResult);
        assertFalse(sync.hasNewFirmware);

        // Publishes firmware 2.1 for model QB1, with size 4096 and the force flag set, so the next
        // sync should report it.
        server.publishFirmware("QB1", "2.1", "http://fw.example/qb1-2.1.bin", 4096, "c0ffee", true);
        syncResult = -100;
        new NetRequestTask(context, listener).submitSync("band-1", "key-1", "Q-Band", "QB1", 0);
        waitFor(() -> syncResult != -100);
        assertTrue(sync.hasNewFirmware);
        assertTrue(sync.forceUpdate);
        assertEquals("2.1", sync.firmwareVersion);
        assertEquals(4096, sync.firmwareSize);

        loginResult = -100;
        new NetRequestTask(context, listener).submitLogin("band-1", "wrong", "Q-Band", "QB1", 0);
        waitFor(() -> loginResult != -100);
        // A wrong key makes login report result code 2 rather than 0.
        assertEquals(2, loginResult);
    }
}
