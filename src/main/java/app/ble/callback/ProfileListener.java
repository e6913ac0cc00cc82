package app.ble.callback;

import app.ble.gatt.BleGattConnection;

/**
 * The band's sensor state as SensorService.updateSnrState reports it (0 idle, 1 synced,
 * 2 measuring, 3 to 5 connecting, 8 and 9 standby); added through SensorService.addStateListener.
 */
public interface ProfileListener {
    void onStateChanged(BleGattConnection connection, int state);
}
