package app.sensor.ble;

import app.ble.gatt.GattProfile;
import ble.BleUuids;

import java.util.UUID;

public class SensorDeviceManager extends GattProfile {
    public static final UUID BASE_SERVICE_UUID = BleUuids.RUNNING_SPEED_SERVICE;
    public static final UUID CONTROL_POINT_UUID = BleUuids.buildStandardUuid(10837);
    public static final UUID FEATURE_UUID = BleUuids.buildStandardUuid(10835);
    public static final UUID LOCATION_UUID = BleUuids.buildStandardUuid(10845);
    public static final UUID MEASUREMENT_UUID = BleUuids.buildStandardUuid(10836);
    private SensorProfile activeProfile;
    /**
     * Field initializers run after the GattProfile constructor but before any subclass field
     * initializer, so an override of createProfiles() cannot rely on subclass fields.
     */
    private SensorProfile[] profiles = createProfiles();

    public SensorDeviceManager() {
        super(BASE_SERVICE_UUID);
    }

    public SensorProfile getActiveProfile() {
        return this.activeProfile;
    }

    public SensorProfile getProfile(int i) {
        if (i < 0 || i >= this.profiles.length) {
            return null;
        }
        return this.profiles[i];
    }

    /**
     * An out-of-range index returns false and changes nothing. Reselecting the current profile
     * sends no message and does not re-activate it.
     */
    public boolean selectProfile(int i, boolean z) {
        if (i < 0 || i >= this.profiles.length) {
            return false;
        }
        SensorProfile sensorProfile = this.activeProfile;
        SensorProfile sensorProfile2 = this.profiles[i];
        if (sensorProfile2 != sensorProfile) {
            if (sensorProfile != null) {
                // The old profile releases first, so it gives up the delegate before the new one
                // takes it.
                sensorProfile.release();
            }
            // At any other step the profile is only recorded as active, not activated. The message
            // below is still sent.
            if (getStep() == 22) {
                sensorProfile2.activate();
            }
            if (z) {
                sendMessage(10, sensorProfile2.getIndex(), 0, null);
            }
        }
        this.activeProfile = sensorProfile2;
        return true;
    }

    @Override
    public void onOperationFailed(int i) {
        if (i == 0) {
            SensorProfile sensorProfile = this.activeProfile;
            if (sensorProfile != null) {
                sensorProfile.activate();
            }
        }
    }

    @Override
    protected void onStepChanged(int i) {
        super.onStepChanged(i);
        // At step 0 the profile is released but stays selected, and the manager takes the delegate
        // back.
        if (i == 0) {
            SensorProfile sensorProfile = this.activeProfile;
            if (sensorProfile != null) {
                sensorProfile.release();
            }
            this.delegate = this;
        }
    }

    protected SensorProfile[] createProfiles() {
        throw null;
    }
}
