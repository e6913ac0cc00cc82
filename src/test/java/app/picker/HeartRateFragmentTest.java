package app.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.ilib.service.SensorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import ble.BleEnvironment;
import ble.BleUuids;
import strap.StandInStrap;

/** The heart-rate strap, as the settings screen opens HeartRateFragment. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private <T extends Service> void host(Class<T> type) {
        Intent intent = new Intent(app, type);
        T s = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), s.onBind(intent));
    }

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** A phone with Bluetooth LE switched on and the band (one with the optical sensor) paired; the strap in reach. */
    private StandInStrap phoneWithBandAndStrap(String strapAddress) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // the settings singleton bound to this test's application (an earlier test's outlives it)
        StorageHelper.getInstance(app).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:21", "Wristband HR"));
        StandInStrap strap = new StandInStrap("HRM", strapAddress);
        strap.install();
        host(SensorService.class);
        host(TTSService.class);
        host(LocService.class);
        return strap;
    }

    @Test
    public void theSavedStrapsMeasurementShowsInBeatsAMinute() throws Exception {
        StandInStrap strap = phoneWithBandAndStrap("00:18:8C:60:00:21");
        AppSettings.getInstance(app).saveDevice(new AppSettings.DeviceInfo(BleUuids.HEART_RATE_ALIAS2, strap.address, strap.name));
        SyncPreferences preferences = SyncPreferences.load(app);
        preferences.externalHrm = true;
        SyncPreferences.save(app, preferences);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.replaceFragmentWithBack(HeartRateFragment.newInstance());
        // no strap seen by the scan (the shadows give no scan results), so it connects once the scan ends
        run(60000);
        // the strap notifies each second, as a worn one does; a busy phone may subscribe a little later
        TextView info = main.findViewById(R.id.text_info);
        for (int i = 0; i < 100 && !"72 bpm".contentEquals(info.getText()); i++) {
            strap.notifyHeartRate(72);
            run(1000);
        }
        assertEquals("72 bpm", info.getText().toString());
    }

    @Test
    public void theSettingsHeartRateRowFindsTheStrapSavesItAndShowsItsBeats() throws Exception {
        StandInStrap strap = phoneWithBandAndStrap("00:18:8C:60:00:35");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(2000);
        // the drawer's settings row, then the heart-rate row of the settings screen
        DrawerLayout drawer = main.findViewById(2131231272);
        ListView drawerList = main.findViewById(2131231608);
        drawer.openDrawer(drawerList, false);
        drawerList.performItemClick(drawerList.getAdapter().getView(6, null, drawerList), 6, drawerList.getAdapter().getItemId(6));
        // the drawer slides shut frame by frame, and the row's screen opens then
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(canvas);
        }
        ListView settings = main.getSupportFragmentManager().findFragmentById(2131231196).getView().findViewById(android.R.id.list);
        int row = -1;
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            Object item = settings.getAdapter().getItem(i);
            if (item instanceof Preference && "setting_hrm10".equals(((Preference) item).getKey())) row = i;
        }
        assertTrue("the heart-rate row", row >= 0);
        settings.performItemClick(settings.getAdapter().getView(row, null, settings), row, settings.getAdapter().getItemId(row));
        run(1000);
        assertEquals(HeartRateFragment.class, main.getSupportFragmentManager().findFragmentById(2131231196).getClass());

        // the strap switched on: the scan (2 s later) finds it advertising
        main.findViewById(R.id.btn_toggle).performClick();
        run(3000);
        strap.advertise();
        run(3000);
        assertEquals(strap.address, AppSettings.getInstance(app).findDevice(BleUuids.HEART_RATE_ALIAS2).address);
        // the service connects the saved strap once its own scan for the saved devices ends
        run(55000);
        strap.notifyHeartRate(88);
        run(1000);
        assertEquals("88 bpm", ((TextView) main.findViewById(R.id.text_info)).getText().toString());
    }
}
