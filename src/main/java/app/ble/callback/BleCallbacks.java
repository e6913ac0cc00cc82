/*
 * Supplies an empty body for each of the four BleEventListener events, so a listener such as the
 * dashboard's measure listener can override only the events it handles and ignore the rest.
 */
package app.ble.callback;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;

import java.util.UUID;

import app.ble.gatt.BleGattConnection;

/**
 * A BleEventListener whose callbacks do nothing, so a subclass overrides only what it needs.
 */
public abstract class BleCallbacks implements BleEventListener {
    @Override
    public void onConnectionResult(BleGattConnection connection, BleDevice device, int status, int state) {
    }

    @Override
    public void onStatus(BleGattConnection connection, int status) {
    }

    @Override
    public void onDeviceInfo(BleGattConnection connection, BleDeviceInfo info) {
    }

    @Override
    public void onProfileValue(BleGattConnection connection, UUID uuid, Object value) {
    }
}
