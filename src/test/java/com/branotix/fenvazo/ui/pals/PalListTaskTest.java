package com.branotix.fenvazo.ui.pals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.branotix.ilib.net.v2.ApiClient2;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import palserver.PalServer;

/** Achievements: the daily totals a friend uploaded come back as the friend's profile figures. */
@RunWith(RobolectricTestRunner.class)
public class PalListTaskTest {

    private final PalServer server = new PalServer();
    private Context context;
    private ArrayList<PalInfo> profiles;
    private long code = -100;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void friendsUploadedDaysAreTheirAchievements() throws Exception {
        ApiRequest.ResponseCallback ignore = response -> { };
        NetAccessToken.reset();
        ApiClient2.bindThirdParty("walker@example.org", "pw", "Walker", GenderCode.MALE, ignore).sendSync();
        long walker = NetAccessToken.getCurrent().getUserId();
        JSONArray days = new JSONArray()
                .put(new JSONObject().put("begin", 1700000000L).put("end", 1700086399L).put("steps", 8000).put("calories", 300).put("distance", 6000))
                .put(new JSONObject().put("begin", 1700086400L).put("end", 1700172799L).put("steps", 4000).put("calories", 150).put("distance", 3000));
        ApiClient2.uploadDailyStats(days, ignore).sendSync();

        new PalListTask(context, (result, list) -> {
            code = result;
            profiles = list;
        }).execute(String.valueOf(walker));
        for (int i = 0; i < 300 && code == -100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, code);
        assertEquals(1, profiles.size());
        assertEquals(walker, profiles.get(0).uid);
        assertEquals(12000, profiles.get(0).steps);
        assertEquals(9000, profiles.get(0).distance);
        assertEquals(2, profiles.get(0).total);
    }
}
