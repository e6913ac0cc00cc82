/*
 * Declares empty hooks for sensor profile, status and value events on a GATT connection, so a
 * subclass overrides only the events it handles.
 */
package app.sensor.ble;

import app.ble.callback.BleCallbacks;
import app.ble.gatt.BleGattConnection;

/**
 * Abstract without abstract methods, so it can only be instantiated as a subclass.
 */
public abstract class SensorCallbacks extends BleCallbacks {
    public void onProfileActivated(BleGattConnection connection, int index) {
    }

    public void onProfileReleased(BleGattConnection connection, int i) {
    }

    public void onSensorStatus(BleGattConnection connection, int i) {
    }

    public void onSensorValue(BleGattConnection connection, short s, int i) {
    }

    public void onSensorValues(BleGattConnection connection, short[] sArr, int i) {
    }

    public void onSensorReading(BleGattConnection connection, short s, int i) {
    }
}
