package app.ble.callback;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;

import java.util.UUID;

import app.ble.gatt.BleGattConnection;

/**
 * Events of one GATT connection, as BleGattConnection.dispatchMessage and SensorService (through
 * BleEventDispatcher) fire them.
 */
public interface BleEventListener {
    /** A connect or disconnect ended: the GATT status and the new BluetoothProfile state. */
    void onConnectionResult(BleGattConnection connection, BleDevice device, int status, int state);

    void onStatus(BleGattConnection connection, int status);

    void onDeviceInfo(BleGattConnection connection, BleDeviceInfo info);

    /** A value of a profile: live measurements, battery and the like, by the UUID they come from. */
    void onProfileValue(BleGattConnection connection, UUID uuid, Object value);
}
