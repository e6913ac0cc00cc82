/*
 * Tests the dialog for editing a team's rules. The first test runs the whole flow against a local
 * PalServer: a captain creates a team with one rule, opens it from the team list and adds a second
 * rule in the dialog. It then checks both the screen's rule text and the rules stored on the
 * server. The other two tests show the dialog directly on a plain FragmentActivity. One checks
 * that an overlong condition does not stop OK from closing the dialog; the other checks that the
 * rules shown survive an activity recreate.
 */
package app.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.pals.QSportClubMyTeamActivity;
import com.branotix.fenvazo.ui.pals.QSportClubTeamInfo;
import com.branotix.fenvazo.ui.pals.QSportClubTeamManageActivity;
import com.branotix.fenvazo.ui.pals.TeamEditInfoFragment;
import com.branotix.fenvazo.ui.pals.TeamListFragment;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.fitness.UserProfile;
import palserver.PalServer;

/** A captain edits her team's scoring rules from the team's screen, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class RuleEditDialogTest {

    private final PalServer server = new PalServer();
    /**
     * Only the first test starts the server, so tearDown stops it only when this flag is set.
     */
    private boolean serving;
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        if (serving) server.stop();
    }

    /**
     * Each round sleeps 10 ms of real time for the server thread and advances the main looper by
     * 200 ms. After 400 rounds the final assert fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Searches depth first through each fragment's child fragments and returns the first match, or
     * null when none is found.
     */
    private static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    private static EditText field(AlertDialog dialog, int rule, int column) {
        ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
        // Rule rows sit at the odd child indexes of the dialog's view, so rule 1 is child 3.
        // Within a row, column 0 is the condition, 1 the minimum and 2 the points, as the server
        // check at the end shows.
        return (EditText) ((LinearLayout) content.getChildAt(rule * 2 + 1)).getChildAt(column);
    }

    @Test
    public void theEditedRulesAreSavedAndShown() throws Exception {
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        serving = true;
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("cap@example.org", "secret", "Cap", GenderCode.FEMALE, null).sendSync();
        // The team starts with one rule whose condition is 1000 and whose points are 1. The dialog
        // shows this rule as its first row.
        ApiClient.RosterEntry steps = new ApiClient.RosterEntry();
        steps.type = 0;
        steps.condition = 1000;
        steps.points = 1;
        long team = ApiClient.createTeam(true, 1, "TW", "Walkers", "Daily walks", new ApiClient.RosterEntry[] { steps }, null, null)
                .sendSync().getJson().getLong("teamid");
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(NetAccessToken.getCurrent().getUserId());
        me.name = "Cap";
        UserProfile.saveProfile(context, me);

        QSportClubTeamManageActivity teams = Robolectric.buildActivity(QSportClubTeamManageActivity.class).setup().get();
        TeamListFragment list = find(teams.getSupportFragmentManager(), TeamListFragment.class);
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
        // A null view is enough to fire the list's item click for position 0.
        list.getListView().performItemClick(null, 0, 0);
        // The click only records an intent, so the team's screen is built from it here.
        ActivityController<QSportClubMyTeamActivity> screen = Robolectric.buildActivity(QSportClubMyTeamActivity.class,
                shadowOf(teams).getNextStartedActivity()).setup();
        TeamEditInfoFragment info = find(screen.get().getSupportFragmentManager(), TeamEditInfoFragment.class);
        TextView shown = info.getView().findViewById(R.id.pals_team_info_ruledesc);
        // the loopback server answers before the pages are laid out: back on the screen, they show the team
        waitFor(() -> {
            // Each poll pauses and resumes the screen so it shows the data that already arrived.
            screen.pause().resume();
            return shown.getVisibility() == View.VISIBLE;
        });

        // Tapping the rule description opens the edit dialog.
        info.getView().findViewById(R.id.pals_team_info_ruledesc_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Team rules", shadowOf(dialog).getTitle().toString());
        assertEquals("1000", field(dialog, 0, 0).getText().toString());
        // and a bonus of 3 points a 2 km, from 5 km on
        field(dialog, 1, 0).setText("2000");
        field(dialog, 1, 1).setText("5000");
        field(dialog, 1, 2).setText("3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The description has one line per rule, separated by CRLF, so two lines mean the new rule
        // has been saved and shown.
        waitFor(() -> shown.getText().toString().split("\r\n").length == 2);
        // The rules are read back from the server to confirm the edit was stored, not only
        // displayed.
        JSONArray rules = ApiClient.getTeam(team, null).sendSync().getJson().getJSONArray("rules");
        assertEquals(2, rules.length());
        assertEquals(2000, rules.getJSONObject(1).getInt("condition"));
        assertEquals(5000, rules.getJSONObject(1).getInt("minimum"));
        assertEquals(3, rules.getJSONObject(1).getInt("points"));
    }

    @Test
    public void aConditionTooLongForANumberStillClosesTheDialogOnOk() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A team with no rules still gives the dialog its first row.
        RuleEditDialog.newInstance(new QSportClubTeamInfo()).show(host.getSupportFragmentManager(), "rules");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Eleven digits is more than Integer.MAX_VALUE (2,147,483,647) can hold, and OK is still
        // expected to close the dialog.
        field(dialog, 0, 0).setText("99999999999");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theRulesShownSurviveTurningThePhone() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        QSportClubTeamInfo team = new QSportClubTeamInfo();
        team.rules.add(new QSportClubTeamInfo.TeamRule(QSportClubTeamInfo.TeamRule.TYPE_BASIC, 1000, -1, 1));
        RuleEditDialog.newInstance(team).show(host.get().getSupportFragmentManager(), "rules");
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity, so the latest dialog is the restored one
        // and must still show 1000.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1000", field(ShadowAlertDialog.getLatestAlertDialog(), 0, 0).getText().toString());
    }
}
