package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.branotix.ilib.net.v2.ApiClient2;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.fitness.UserProfile;
import palserver.PalServer;

/**
 * The background upload MainActivity starts for a signed-in user: the last two weeks' daily totals
 * go to the server replacement and its anchor is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class PalsHelperTest {

    private final PalServer server = new PalServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        NetAccessToken.setCurrent(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void dailyTotalsAreUploadedInTheBackground() throws Exception {
        ApiClient2.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
        long uid = NetAccessToken.getCurrent().getUserId();
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(uid);
        UserProfile.saveProfile(context, me);

        PalsHelper.syncStepsTask(context);
        waitFor(() -> UserProfile.Anchor.load(context, 0).anchor == 14);
        JSONArray days = ApiClient2.loadSteps(uid, 0, 20, null).sendSync().getJson().getJSONArray("data");
        assertEquals(14, days.length());
        assertEquals(86399, days.getJSONObject(0).getLong("end") - days.getJSONObject(0).getLong("begin"));
    }
}
