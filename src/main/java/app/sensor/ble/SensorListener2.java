package app.sensor.ble;

import app.ble.callback.BleCallbacks;
import app.ble.gatt.BleGattConnection;

/**
 * Every callback is a no-op by default, so subclasses override only what they need. SensorDevice
 * delivers these for message codes 10–16.
 */
public abstract class SensorListener2 extends BleCallbacks {
    public void onProfileActivated(BleGattConnection bleGattConnection, int i) {
    }

    public void onProfileReleased(BleGattConnection bleGattConnection, int i) {
    }

    public void onSensorStatus(BleGattConnection bleGattConnection, int i) {
    }

    public void onSensorValue(BleGattConnection bleGattConnection, short s, int i) {
    }

    public void onSensorValues(BleGattConnection bleGattConnection, short[] sArr, int i) {
    }

    public void onSensorReading(BleGattConnection bleGattConnection, short s, int i) {
    }
}
