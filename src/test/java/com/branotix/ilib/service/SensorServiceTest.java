package com.branotix.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Looper;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.commands.Q6xHRMeasure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ble.callback.BleCallbacks;
import app.ble.callback.ProfileListener;
import app.ble.gatt.BleGattConnection;
import app.fitness.AppSettings;
import band.StandInBand;
import ble.BleEnvironment;
import ble.BleUuids;

/** SensorService against the stand-in band, started and bound as MainActivity does it. */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    @Test
    public void findsTheSavedBandConnectsAndHandsItsLiveValuesToTheListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a phone with Bluetooth LE switched on, as the app finds it at its start
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:50:00:11", 77);
        band.install();
        AppSettings.getInstance(app).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, band.address, band.name));

        Intent intent = new Intent(app, SensorService.class);
        ServiceController<SensorService> controller = Robolectric.buildService(SensorService.class, intent).create().startCommand(0, 1);
        SensorService service = ((SensorService.SensorBinder) controller.get().onBind(intent)).getService();
        List<Object> values = new CopyOnWriteArrayList<>();
        List<Integer> battery = new CopyOnWriteArrayList<>();
        List<Integer> states = new CopyOnWriteArrayList<>();
        service.addDataListener(new BleCallbacks() {
            @Override
            public void onProfileValue(BleGattConnection connection, UUID uuid, Object value) {
                values.add(value);
            }

            @Override
            public void onStatus(BleGattConnection connection, int status) {
                battery.add(status);
            }
        });
        service.addStateListener(new ProfileListener() {
            @Override
            public void onStateChanged(BleGattConnection connection, int state) {
                states.add(state);
            }
        });
        service.scheduleConnect(1000);
        // no band seen by the scan (the shadows give no scan results), so it connects once the scan ends
        run(55000);
        assertEquals(2, service.getSyncState());
        assertEquals(77, (int) battery.get(0));

        // the resumed MainActivity asks for the band's live values
        service.startPpg("MainActivity");
        run(2000);
        band.notifyLive(768, 90, 1234, 56, 37, 72);
        run(1000);
        Q6xHRMeasure live = (Q6xHRMeasure) values.get(values.size() - 1);
        assertEquals(1234, live.getSteps(true));
        assertEquals(56000, live.getCalories(true));
        assertEquals(72, live.getHeartRate());
        assertTrue(states.contains(2));
        controller.destroy();
    }
}
