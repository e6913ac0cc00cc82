package com.branotix.fenvazo.ui.pals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.fitness.UserProfile;
import palserver.PalServer;
import sns.AppContext;
import sns.SnsPlatform;

/**
 * Signing in from the friends tab's login screen (MALoginActivity hosts LoginFragment), against
 * the server replacement: by e-mail (a wrong password refused), quickly (a new account, after the
 * terms of use, the app's own page, are agreed), and a forgotten password.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private final PalServer server = new PalServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, r -> { }).sendSync();
        NetAccessToken.setCurrent(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Checks the condition before each round, so a condition already true costs nothing. There are
     * at most 400 rounds, each sleeping 10 ms of real time and running 200 ms of looper time,
     * about 4 s real and 80 s simulated, before the final assert fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The activity is fully set up, so its LoginFragment is already in club_container.
     */
    private LoginFragment open() {
        MALoginActivity activity = Robolectric.buildActivity(MALoginActivity.class).setup().get();
        return (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.club_container);
    }

    /** Taps the field and types the text into the input dialog it opens, then OK. */
    static void enter(Fragment screen, int field, String text) {
        screen.getView().findViewById(field).performClick();
        type(text);
    }

    /**
     * The first idle lets the tapped field's dialog appear; latest dialog must be the input
     * dialog. The idle after OK runs whatever the button posted.
     */
    static void type(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(2131231312)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives null before any dialog is shown, so waitFor conditions compare with the expected
     * string's equals to avoid a null dereference.
     */
    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void emailLoginRefusesAWrongPasswordThenSignsIn() throws Exception {
        // The agreed-terms flag the quick-login test expects to be set afterwards is set here
        // first.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
        LoginFragment login = open();
        enter(login, R.id.tx_email, "ann@example.org");
        enter(login, R.id.tx_password, "wrong-pw");
        login.getView().findViewById(R.id.btn_submit).performClick();
        // Waits for the incorrect-password message and checks that nothing was saved as logged in.
        waitFor(() -> context.getString(R.string.login_password_incorrect_e).equals(latestMessage()));
        assertFalse(UserProfile.load(context).isLoggedIn());
        // Closes the error dialog and runs two seconds of looper time before trying again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The e-mail entered earlier is kept, so only the password is typed again.
        enter(login, R.id.tx_password, "secret");
        login.getView().findViewById(R.id.btn_submit).performClick();
        // A successful sign-in finishes the hosting activity, which is what is waited for.
        waitFor(() -> login.requireActivity().isFinishing());
        UserProfile me = UserProfile.load(context);
        assertTrue(me.isLoggedIn());
        assertEquals(String.valueOf(server.uidOf("ann@example.org")), me.uid);
        // The saved uid must be the one the server gave Ann, and the e-mail path saves accountType
        // 1.
        assertEquals(1, me.accountType);
    }

    @Test
    public void quickLoginAfterTheTermsMakesANewAccount() throws Exception {
        LoginFragment login = open();
        // Without the agreed flag, the quick-login tap shows an AlertDialog whose view is a
        // WebView.
        login.getView().findViewById(R.id.btn_login_mobile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        String page = shadowOf((WebView) shadowOf(terms).getView()).getLastLoadedUrl();
        // The loaded page's URL is mapped back to an asset path by stripping the android_asset
        // prefix, and that asset must contain "Terms of use".
        try (InputStream in = context.getAssets().open(page.replace("file:///android_asset/", ""))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Terms of use"));
        }
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> login.requireActivity().isFinishing());
        UserProfile me = UserProfile.load(context);
        assertTrue(me.isLoggedIn());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("MA_AGREE_TERM_OF_USED", false));
        // The generated account must exist on the server under the saved uid, and its saved
        // password must sign in with no error.
        assertEquals(String.valueOf(server.uidOf(me.quickAccount)), me.uid);
        NetAccessToken.setCurrent(null);
        ApiClient.login(me.quickAccount, me.quickPwd, r -> assertEquals(null, r.getError())).sendSync();
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        LoginFragment login = open();
        // The forgot-password field opens the same input dialog; the server records each reset
        // mail's address in order.
        enter(login, R.id.tx_forgot_pwd, "ann@example.org");
        waitFor(() -> context.getString(R.string.pals_profile_edit_reset_password_succeed_message).equals(latestMessage()));
        assertEquals("ann@example.org", server.resetMails().get(0));
    }

    @Test
    public void aPasswordTypedAfterARotationStaysAPassword() throws Exception {
        // A controller is kept so the activity can be recreated while the password dialog is open.
        ActivityController<MALoginActivity> controller = Robolectric.buildActivity(MALoginActivity.class).setup();
        LoginFragment login = (LoginFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.club_container);
        enter(login, R.id.tx_email, "ann@example.org");
        login.getView().findViewById(R.id.tx_password).performClick();
        // After recreation, type fills the latest dialog, which must now carry the password into
        // the new fragment.
        controller.recreate();
        type("secret");
        LoginFragment again = (LoginFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.club_container);
        assertEquals("secret", ((TextView) again.getView().findViewById(R.id.tx_password)).getText().toString());
        // The e-mail is already saved to the profile before any sign-in is attempted.
        assertEquals("ann@example.org", UserProfile.load(context).email);
    }

    /** Runs the next 10 seconds of the main thread; then nothing is to wait for it any longer. */
    private static void assertNothingLeftWaiting() {
        // getNextScheduledTaskTime is zero only when no task remains queued on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aGoogleSignInGoesOnAfterARotation() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
        // Signs out of Google first, so the tap starts a sign-in activity for a result.
        AppContext.forPlatform(SnsPlatform.GOOGLE).getAuth().logout(null);
        ActivityController<MALoginActivity> controller = Robolectric.buildActivity(MALoginActivity.class).setup();
        ((LoginFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.club_container))
                .getView().findViewById(R.id.btn_login_google).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sign-in request is captured, and its result is delivered to the recreated activity
        // under the same request code.
        ShadowActivity.IntentForResult signIn = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.recreate();
        controller.get().onActivityResult(signIn.requestCode, Activity.RESULT_OK, signIn.intent);
        waitFor(() -> controller.get().isFinishing());
        // Sign-in through Google saves accountType 3.
        assertEquals(3, UserProfile.load(context).accountType);
    }

    @Test
    public void aGoogleResultHeldWhileThePageIsPausedEndsWithThePage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
        // getSignInIntent is called once here before the screen is built; its result is not used.
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
        ActivityController<MALoginActivity> controller = Robolectric.buildActivity(MALoginActivity.class).setup();
        ((LoginFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.club_container))
                .getView().findViewById(R.id.btn_login_google).performClick();
        // The Google tap is followed by pause, idle, stop and destroy, and after that no
        // main-thread work may remain.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        controller.stop().destroy();
        assertNothingLeftWaiting();
    }

    @Test
    public void aResetAnsweredAfterARotationIsNotKeptWaiting() throws Exception {
        ActivityController<MALoginActivity> controller = Robolectric.buildActivity(MALoginActivity.class).setup();
        LoginFragment login = (LoginFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.club_container);
        // Holding the server's lock, as in the slow verify-account test, lets the reset be sent
        // and the activity recreated before an answer comes back.
        synchronized (server) {
            enter(login, R.id.tx_forgot_pwd, "ann@example.org");
            controller.recreate();
        }
        // The success message must still appear after recreation; once the activity is torn down,
        // nothing may be left waiting.
        waitFor(() -> context.getString(R.string.pals_profile_edit_reset_password_succeed_message).equals(latestMessage()));
        controller.pause().stop().destroy();
        assertNothingLeftWaiting();
    }
}
