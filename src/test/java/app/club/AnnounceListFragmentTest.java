/*
 * Runs the club announcement screen against a local PalServer. The setup points the app's server
 * URL preference at that server and signs a user in. It saves that user's profile with a region,
 * then posts announcements for two regions before any activity exists. The order matters: the
 * server URL comes before sign-in, sign-in comes before the uid is read from the token, and the
 * announcements come before the activity loads its list. The test reaches the list through the
 * pager fragment in the club container and polls until its adapter fills.
 */
package app.club;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.pals.QSportClubAnnounceActivity;
import com.branotix.fenvazo.ui.pals.QSportClubAnnounceInfo;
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

import java.time.Duration;

import app.fitness.UserProfile;
import palserver.PalServer;

/**
 * The club's announcements (QSportClubAnnounceActivity), against the server replacement: what was
 * posted to the user's region is listed, newest first, and another region's posts are not.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnounceListFragmentTest {

    /**
     * One server per test instance, started in setUp and stopped in tearDown.
     */
    private final PalServer server = new PalServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        // Clearing the current token first means the bind below leaves its own token current, and
        // the profile's uid is read from that token.
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(NetAccessToken.getCurrent().getUserId());
        me.region = "TW";
        UserProfile.saveProfile(context, me);
        // The two regional posts have a US post between them; the expected list reverses their
        // posting order, so the newest post comes first.
        server.announce("TW", "Spring walk", "http://club.example/spring");
        server.announce("US", "Elsewhere", "http://club.example/us");
        server.announce("TW", "Summer run", "http://club.example/summer");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theRegionsAnnouncementsAreListed() throws Exception {
        QSportClubAnnounceActivity activity = Robolectric.buildActivity(QSportClubAnnounceActivity.class).setup().get();
        Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.club_container);
        AnnounceListFragment list = null;
        // The list lives in the pager's child fragment manager; if several match, the last
        // AnnounceListFragment found is kept.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof AnnounceListFragment) list = (AnnounceListFragment) f;
        }
        // Polls until the adapter exists and holds two items. Each round sleeps 10 ms of real time
        // and advances the main looper 200 ms. After 400 rounds the asserts run anyway.
        for (int i = 0; i < 400 && (list.getListAdapter() == null || list.getListAdapter().getCount() < 2); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        AnnounceListFragment page = list;
        assertEquals(2, page.getListAdapter().getCount());
        // Summer run was posted last of the regional posts, so it heads the list.
        assertEquals("Summer run", ((QSportClubAnnounceInfo) page.getListAdapter().getItem(0)).title);
        assertEquals("Spring walk", ((QSportClubAnnounceInfo) page.getListAdapter().getItem(1)).title);
    }
}
