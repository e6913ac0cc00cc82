/*
 * Drives BleGattConnection against a StandInBand installed for the Robolectric run, then advances
 * the main looper so connecting, discovery and reads can finish. The listener's callbacks are
 * captured into lists and an array. The assertions check connection state, discovery step, device
 * info and battery levels, both as the listener saw them and as stored on the BleDevice.
 */
package app.ble.gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ble.UvSensorCharacteristic;
import app.ble.callback.BleCallbacks;
import band.StandInBand;
import ble.BleUuids;

/** The app's GATT connection against the stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class BandLinkTest {

    @Test
    public void connectsDiscoversAndHandsDeviceInfoAndBatteryToItsListener() {
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:50:00:01", 87);
        band.install();

        List<Integer> states = new ArrayList<>();
        List<Integer> battery = new ArrayList<>();
        // A one-element array lets the anonymous listener store the info, since locals captured by
        // it must be effectively final.
        BleDeviceInfo[] info = new BleDeviceInfo[1];
        BleGattConnection connection = new BleGattConnection(RuntimeEnvironment.getApplication(), "Q60", null, null);
        // The bitwise OR of the two agent flags selects which profiles the connection sets up
        // before connecting.
        connection.initProfiles(null, BleGattConnection.AGENT_UV_SENSOR_CHARACTERISTIC | BleGattConnection.AGENT_DEVICE_INFO);
        connection.setEventListener(new BleCallbacks() {
            @Override
            public void onConnectionResult(BleGattConnection c, BleDevice device, int status, int state) {
                states.add(state);
            }

            @Override
            public void onStatus(BleGattConnection c, int status) {
                battery.add(status);
            }

            @Override
            public void onDeviceInfo(BleGattConnection c, BleDeviceInfo deviceInfo) {
                info[0] = deviceInfo;
            }
        });

        BleDevice device = new BleDevice(band.address, BleUuids.VENDOR_CHARACTERISTIC_0X1066);
        // connect must report true before the looper is advanced, or nothing below is exercised.
        assertTrue(connection.connect(device, 10000, 0));
        // Two seconds of main-looper time let the queued connect, discovery and reads run; every
        // assertion below depends on them having run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(BluetoothProfile.STATE_CONNECTED, connection.getState());
        assertTrue(states.contains(BluetoothProfile.STATE_CONNECTED));
        assertEquals(BleGattConnection.BLE_STEP_ALL_SVC_DISCOVERED, connection.getStep());
        assertEquals("1.0.1404.28C", info[0].getFirmwareVersion());
        assertEquals("1.0.1404.28C", device.getDeviceInfo().getFirmwareVersion());
        // Exactly one battery report so far, the level the band was built with.
        assertEquals(List.of(87), battery);

        // Changing the band's level and idling the looper delivers a second status, which the test
        // expects appended after 87 and also copied into device.batteryLevel.
        band.setBattery(60);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(87, 60), battery);
        assertEquals(60, device.batteryLevel);
    }

    @Test
    public void discoveryReadsTheBatteryOfAProfileWithoutDelegate() {
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:50:00:01", 87);
        band.install();

        List<Integer> battery = new ArrayList<>();
        BleGattConnection connection = new BleGattConnection(RuntimeEnvironment.getApplication(), "Q60", null, null);
        connection.initProfiles(null, BleGattConnection.AGENT_UV_SENSOR_CHARACTERISTIC);
        // With the UV profile's delegate cleared, discovery must still reach the all-services step
        // and report the battery level once.
        connection.findProfile(UvSensorCharacteristic.serviceUuid).delegate = null;
        connection.setEventListener(new BleCallbacks() {
            @Override
            public void onStatus(BleGattConnection c, int status) {
                battery.add(status);
            }
        });

        assertTrue(connection.connect(new BleDevice(band.address, BleUuids.VENDOR_CHARACTERISTIC_0X1066), 10000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(BleGattConnection.BLE_STEP_ALL_SVC_DISCOVERED, connection.getStep());
        assertEquals(List.of(87), battery);
    }
}
