package app.ble.callback;

import com.branotix.bluetooth.le.profile.jpod.JPodLocation;

import app.ble.gatt.BleGattConnection;

/**
 * The band's sensor state as SensorService.updateSnrState reports it (0 idle, 1 synced,
 * 2 measuring, 3 to 5 connecting, 8 and 9 standby), and the band profile's reads and writes as
 * DeviceSyncThread passes them on; added through SensorService.addStateListener. Each call does
 * nothing unless overridden.
 */
public interface ProfileListener {
    default void onStateChanged(BleGattConnection connection, int state) {
    }

    /** The band's active slot (role) changed. */
    default void onDeviceStatus(BleGattConnection connection, int role) {
    }

    /** The band's status read: its device id (the clock's status code), or -1 when it failed. */
    default void onDeviceIdRead(BleGattConnection connection, long deviceId, int status) {
    }

    default void onParameterResult(BleGattConnection connection, int value, int status) {
    }

    /** The number of records waiting on the band, or -1 when the read failed. */
    default void onRecordCountRead(BleGattConnection connection, int count, int status) {
    }

    default void onCommandResult(BleGattConnection connection, int command, int status) {
    }

    default void onSettingsRead(BleGattConnection connection, Object settings, int status) {
    }

    default void onLocationRead(BleGattConnection connection, JPodLocation location, int status) {
    }

    default void onSettingsWritten(BleGattConnection connection, int status) {
    }
}
