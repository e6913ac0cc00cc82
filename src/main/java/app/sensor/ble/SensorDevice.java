/*
 * Wraps a BLE GATT connection for SERVICE_UUID and turns its queued messages into SensorCallbacks
 * calls. The constructor builds the SensorDeviceManager through initManager and selects its
 * profile 0 without notifying, so a profile is chosen before any service discovery.
 * dispatchMessage later receives codes such as 10, which the manager sends when a profile is
 * selected with notify set.
 */
package app.sensor.ble;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import app.ble.callback.BleEventListener;
import app.ble.gatt.BleGattConnection;
import ble.BleUuids;

import java.util.UUID;

public class SensorDevice extends BleGattConnection {
    public static final UUID FEATURE_UUID = SensorDeviceManager.FEATURE_UUID;
    public static final UUID SERVICE_UUID = BleUuids.RUNNING_SPEED_ALIAS;
    protected SensorDeviceManager manager;

    /**
     * initManager has to leave manager non-null before the next line, because selectProfile is
     * called on it directly; if the manager has no profiles, selectProfile returns false and no
     * profile is active.
     */
    public SensorDevice(Context context, String address, Looper looper) {
        super(context, address, SERVICE_UUID, looper);
        initManager();
        this.manager.selectProfile(0, false);
    }

    @Override
    protected boolean dispatchMessage(Message message) {
        BleEventListener eventListener = getEventListener();
        boolean result = true;
        if (eventListener == null) {
            return false;
        }
        // Codes 10–16 are routed only to SensorCallbacks. Any other listener, and any other code,
        // falls through to the base dispatcher.
        if (eventListener instanceof SensorCallbacks) {
            SensorCallbacks sensorCallbacks = (SensorCallbacks) eventListener;
            switch (message.what) {
                case 10:
                    sensorCallbacks.onProfileActivated(this, message.arg1);
                    break;
                case 11:
                    sensorCallbacks.onProfileReleased(this, message.arg1);
                    break;
                case 13:
                    // arg1 is narrowed to short, so only its low 16 bits reach the callback; for
                    // example 70000 arrives as 4464.
                    sensorCallbacks.onSensorValue(this, (short) message.arg1, message.arg2);
                    break;
                case 14:
                    // obj must hold a short[], or this cast throws ClassCastException.
                    sensorCallbacks.onSensorValues(this, (short[]) message.obj, message.arg1);
                    break;
                case 15:
                    sensorCallbacks.onSensorReading(this, (short) message.arg1, message.arg2);
                    break;
                case 16:
                    sensorCallbacks.onSensorStatus(this, message.arg1);
                    break;
                default:
                    result = super.dispatchMessage(message);
                    break;
            }
        } else {
            result = super.dispatchMessage(message);
        }
        return result;
    }

    protected void initManager() {
        throw null;
    }
}
