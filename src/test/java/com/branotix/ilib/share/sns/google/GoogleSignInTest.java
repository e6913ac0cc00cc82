/*
 * Tests the app's social sign-in under Robolectric. The first test stands up the app as on a
 * paired phone: a local PalServer set as the server URL, terms accepted, a saved device, and three
 * services bound in place. Then, once per button, it opens the main screen, goes to the friends
 * row, taps the button, answers the provider's sign-in with RESULT_OK, and waits until the stored
 * UserProfile is logged in with the expected account type. The second test checks that a cancelled
 * Google sign-in reaches the SnsAuth callback as error code 3.
 */
package com.branotix.ilib.share.sns.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import android.content.Context;
import android.preference.PreferenceManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import app.fitness.UserProfile;
import ble.BleUuids;

import com.branotix.fenvazo.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.ilib.service.SensorService;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import palserver.PalServer;

import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPlatform;
import sns.SnsSession;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    /**
     * The friends screen's Google and Facebook buttons (the drawer's friends row on a paired phone,
     * which keeps its team-mode flag as it opens): the provider's sign-in, then the pals account
     * made from its profile.
     */
    @Test
    public void theFriendsScreensGoogleAndFacebookButtonsSignIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The URL returned by start is stored as the server preference. The commit is synchronous,
        // so the value is in place before any screen reads it.
        PalServer server = new PalServer();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(NetworkInit.PREF_SERVER_URL, server.start(0))
                .putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
        // A saved device makes the main screen start as on a paired phone.
        StorageHelper.getInstance(context).saveDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:01", "Wristband HR"));
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        // Each service is created but not started, and its binder is registered for its intent, so
        // any bindService call with that intent connects to these instances.
        for (Class<? extends Service> type : Arrays.asList(SensorService.class, TTSService.class, LocService.class)) {
            Intent intent = new Intent(context, type);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            services.add(service);
            shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(context, type), service.get().onBind(intent));
        }
        try {
            // Each pair is a button id and the accountType the profile must have afterwards: 3 for
            // Google, 2 for Facebook.
            for (int[] button : new int[][] {{R.id.btn_login_google, 3}, {R.id.btn_login_facebook, 2}}) {
                // Resetting the token and the profile makes each pass start signed out; otherwise
                // the wait loop on the second pass would end at once on the first pass's login.
                NetAccessToken.setCurrent(null);
                UserProfile.saveProfile(context, new UserProfile());
                ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
                MainActivity main = controller.get();
                // Advances 2 s of looper time so the main screen's startup work runs before the
                // drawer is used.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                ListView rows = main.findViewById(2131231608);
                ((DrawerLayout) rows.getParent()).openDrawer(rows, false);
                // Clicks drawer row 2, passing 2 as both position and id.
                rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
                View decor = main.getWindow().getDecorView();
                Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
                // 125 frames of 16 ms come to 2 s of looper time, with the decor drawn each frame
                // so layout and animations settle before the button is looked up.
                for (int i = 0; i < 125; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                    decor.draw(canvas);
                }
                main.findViewById(button[0]).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
                // The sign-in's own intent goes back as the result data with RESULT_OK.
                shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
                // Up to 400 tries, each sleeping 10 ms of real time and advancing 200 ms of looper
                // time, until the profile reports it is logged in.
                for (int i = 0; i < 400 && !UserProfile.load(context).isLoggedIn(); i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                }
                UserProfile me = UserProfile.load(context);
                assertTrue(me.isLoggedIn());
                assertEquals(button[1], me.accountType);
                // The activity is torn down so the next pass builds a fresh one.
                controller.pause().stop().destroy();
            }
        } finally {
            // Runs even if an assertion failed: it destroys the services, stops the server, clears
            // the token and signs out of the Google client, so later tests start signed out.
            for (ServiceController<? extends Service> service : services) service.destroy();
            server.stop();
            NetAccessToken.setCurrent(null);
            GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        }
    }

    @Test
    public void backingOutOfSignInIsACancel() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SnsAuth auth = AppContext.forPlatform(SnsPlatform.GOOGLE).getAuth();
        AtomicReference<SnsSession.AccountResult> result = new AtomicReference<>();
        auth.setCallback(result::set);
        // Request code 0; the cancel below carries no result intent.
        auth.loginWithActivity(host, 0);
        auth.onActivityResult(shadowOf(host).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(3, result.get().error.code);
    }
}
