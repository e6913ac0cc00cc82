package hrm;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Looper;

import app.ble.gatt.BleGattConnection;
import app.ble.gatt.GattProfile;
import ble.BleUuids;

import java.util.UUID;

/**
 * The heart-rate strap's connection (the catalog's "HRM"): the standard Heart Rate service
 * (0x180D). Once the service is found, notifications of its Heart Rate Measurement (0x2A37) are
 * switched on, and each measurement reaches the event listener's onProfileValue as an
 * Hrm10Measure under SERVICE_UUID.
 */
public class HeartRateDevice extends BleGattConnection {
    public static final UUID SERVICE_UUID = BleUuids.HEART_RATE_SERVICE;
    public static final UUID MEASUREMENT_UUID = BleUuids.buildStandardUuid(0x2a37);

    public HeartRateDevice(Context context, String name, Looper looper) {
        super(context, name, SERVICE_UUID, looper);
        initProfiles(new GattProfile[] { new MeasurementProfile() }, 0);
    }

    /** The 0x180D service: notifications on, each one handed on as a measurement. */
    static class MeasurementProfile extends GattProfile {
        MeasurementProfile() {
            super(SERVICE_UUID);
        }

        @Override
        public void onServicesDiscovered(int reason) {
            // Discovery completes with reason 0 once the service is bound to this profile.
            if (reason == 0)
                enableNotification(MEASUREMENT_UUID, true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            if (MEASUREMENT_UUID.equals(characteristic.getUuid()))
                writeValue(SERVICE_UUID, new Hrm10Measure(System.currentTimeMillis(), characteristic.getValue()));
        }
    }
}
