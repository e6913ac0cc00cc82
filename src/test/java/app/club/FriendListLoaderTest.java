package app.club;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.branotix.ilib.net.v2.ApiClient2;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import app.fitness.FriendEntry;
import palserver.PalServer;

/** Third-party authorisations: the apps that asked are listed, and an allowed one shows as allowed. */
@RunWith(RobolectricTestRunner.class)
public class FriendListLoaderTest {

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

    /** Loads as the loader manager would, off the main thread. */
    private ArrayList<FriendEntry> load() throws Exception {
        final FriendListLoader loader = new FriendListLoader(context);
        return Executors.newSingleThreadExecutor().submit(loader::loadInBackground).get();
    }

    @Test
    public void listsThirdPartiesAndTheirPermission() throws Exception {
        ApiRequest.ResponseCallback ignore = response -> { };
        ApiClient2.bindThirdParty("ann@example.org", "pw", "Ann", GenderCode.FEMALE, ignore).sendSync();
        long uid = NetAccessToken.getCurrent().getUserId();
        server.addThirdParty(uid, 77, "Coach app");
        server.addThirdParty(uid, 78, "Diet app");

        ArrayList<FriendEntry> apps = load();
        assertEquals(2, apps.size());
        assertEquals("Coach app", apps.get(0).name);
        assertEquals(0, apps.get(0).status);

        ApiClient2.requestAuthorize(new String[]{"77"}, null, ignore).sendSync();
        apps = load();
        assertEquals("77", apps.get(0).id);
        assertEquals(1, apps.get(0).status);
        assertEquals(0, apps.get(1).status);
    }
}
