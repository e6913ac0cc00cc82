package app.picker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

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
import ble.BleEnvironment;
import ble.BleUuids;
import strap.StandInStrap;

/** A heart-rate strap measurement, as the settings screen opens HeartRateFragment. */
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

    @Test
    public void theSavedStrapsMeasurementShowsInBeatsAMinute() throws Exception {
        // a phone with Bluetooth LE switched on, the band paired, and the strap paired and in reach
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        AppSettings settings = AppSettings.getInstance(app);
        settings.saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:21", "Wristband HR"));
        StandInStrap strap = new StandInStrap("HRM", "00:18:8C:60:00:21");
        strap.install();
        settings.saveDevice(new AppSettings.DeviceInfo(BleUuids.HEART_RATE_ALIAS2, strap.address, strap.name));
        SyncPreferences preferences = SyncPreferences.load(app);
        preferences.externalHrm = true;
        SyncPreferences.save(app, preferences);
        host(SensorService.class);
        host(TTSService.class);
        host(LocService.class);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.replaceFragmentWithBack(HeartRateFragment.newInstance());
        // no strap seen by the scan (the shadows give no scan results), so it connects once the scan ends
        run(60000);
        strap.notifyHeartRate(72);
        run(1000);

        TextView info = main.findViewById(R.id.text_info);
        assertEquals("72 bpm", info.getText().toString());
    }
}
