/*
 * Drives the join flow for a team that needs a coupon. setUp starts a local PalServer and signs in
 * a captain who creates the team and sets its coupon. It then signs in a second account, whose
 * token stays current for the UI, and saves that account as the profile. askToJoin opens the team
 * screen, waits for the search to list the team and opens its detail activity from the started
 * intent. It then picks the join menu item, confirms, and returns the dialog that follows. Member
 * counts are read back from the server to tell whether the join took place.
 */
package app.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.pals.QSportClubTeamDetailSimpleActivity;
import com.branotix.fenvazo.ui.pals.QSportClubTeamManageActivity;
import com.branotix.fenvazo.ui.pals.TeamSearchFragment;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.fitness.AppSettings;
import app.fitness.UserProfile;
import palserver.PalServer;

/**
 * Joining a team that asks for a coupon from its detail screen (opened from the team search), against
 * the server replacement: the coupon dialog with the band's account, else the serial number first.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponDialogTest {

    private final PalServer server = new PalServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The id of the team created in setUp, used by members() to query the server.
     */
    private long team;

    @Before
    public void setUp() throws Exception {
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        // The token is cleared before each bindThirdParty so that each call signs in its own
        // account. The last one bound stays current.
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("cap@example.org", "secret", "Cap", GenderCode.MALE, null).sendSync();
        team = ApiClient.createTeam(true, 1, "TW", "Walkers", "", new ApiClient.RosterEntry[0], null, null)
                .sendSync().getJson().getLong("teamid");
        // Joining this team needs the coupon C0DE.
        server.setCoupon(team, "C0DE");
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
        UserProfile me = new UserProfile();
        // The token left by the second bind gives the uid, so the saved profile matches the
        // signed-in account.
        me.uid = String.valueOf(NetAccessToken.getCurrent().getUserId());
        me.name = "Ann";
        me.region = "TW";
        UserProfile.saveProfile(context, me);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each round sleeps 10 ms of real time so the server thread can answer, then advances the main
     * looper by 200 ms so delayed posts run. It gives up after 400 rounds and fails on the final
     * assert if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Any failure gives -1 instead of throwing, so waitFor keeps polling and only fails on its own
     * assert.
     */
    private int members() {
        try {
            return ApiClient.getTeamMembers(team, null).sendSync().getJson().getJSONArray("members").length();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Finds the team, opens its detail screen and asks to join it: the dialog that follows. */
    private AlertDialog askToJoin() throws Exception {
        // The activity is started with the def_page extra. The TeamSearchFragment is then picked
        // out of its fragments.
        QSportClubTeamManageActivity teams = Robolectric.buildActivity(QSportClubTeamManageActivity.class,
                new Intent().putExtra("def_page", 1)).setup().get();
        TeamSearchFragment search = null;
        for (Fragment f : teams.getSupportFragmentManager().getFragments()) {
            if (f instanceof TeamSearchFragment) search = (TeamSearchFragment) f;
        }
        // search is reassigned in the loop, so it is copied into a final local before the lambda
        // can use it.
        TeamSearchFragment page = search;
        // The search loads asynchronously. Exactly one result is expected: the team made in setUp.
        waitFor(() -> page.getListAdapter() != null && page.getListAdapter().getCount() == 1);
        ListView list = page.getListView();
        // A real row view is built from the adapter so the click handler gets the view it would
        // have on screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Robolectric records the started intent but does not launch the activity, so the detail
        // activity is built from that intent here.
        Intent open = shadowOf(teams).getNextStartedActivity();
        QSportClubTeamDetailSimpleActivity detail = Robolectric.buildActivity(QSportClubTeamDetailSimpleActivity.class, open).setup().get();
        // The options menu and its join item appear only after the team has loaded, so the click
        // waits for them.
        waitFor(() -> shadowOf(detail).getOptionsMenu() != null && shadowOf(detail).getOptionsMenu().findItem(R.id.action_team_join) != null);
        shadowOf(detail).clickMenuItem(R.id.action_team_join);
        shadowOf(Looper.getMainLooper()).idle();
        // This first positive press confirms the join. The dialog returned is the one shown after
        // it.
        press(AlertDialog.BUTTON_POSITIVE);    // join Walkers?
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        // The press always goes to the most recent dialog, then the looper runs whatever the click
        // posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCouponJoinsTheTeamAndCancelJoinsNothing() throws Exception {
        // With the band's account saved, the flow goes straight to the coupon dialog.
        AppSettings.FirmwareInfo band = new AppSettings.FirmwareInfo();
        band.account = "A-1001";
        AppSettings.getInstance(context).saveFirmwareInfo(band);

        AlertDialog coupon = askToJoin();
        assertEquals("Coupon code", shadowOf(coupon).getTitle().toString());
        assertEquals(context.getString(android.R.string.cancel), coupon.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling leaves the captain as the only member.
        assertEquals(1, members());

        coupon = askToJoin();
        ((EditText) coupon.findViewById(R.id.coupon_code)).setText(" C0DE ");
        press(AlertDialog.BUTTON_POSITIVE);
        // The join request is asynchronous, so the test waits until the server counts two members.
        waitFor(() -> members() == 2);
    }

    @Test
    public void withoutTheBandsAccountTheSerialNumberComesFirst() throws Exception {
        // No firmware account was saved here, so a serial-number dialog comes first.
        AlertDialog serial = askToJoin();
        assertEquals("Serial number", shadowOf(serial).getTitle().toString());
        assertEquals(context.getString(R.string.team_serial_number_request), shadowOf(serial).getMessage().toString());
        ((EditText) serial.findViewById(R.id.serial_number)).setText("SN-0001");
        press(AlertDialog.BUTTON_POSITIVE);
        // After the serial number is accepted, the coupon dialog follows.
        assertEquals("Coupon code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
