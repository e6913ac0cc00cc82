/*
 * Holds the sensor profiles of one device and keeps at most one of them as the active profile that
 * receives GATT callbacks. selectProfile swaps the active profile, releasing the old one, and
 * activates the new one at once only if all services are already discovered; otherwise
 * onServicesDiscovered activates it later. When the connection step returns to 0, onStepChanged
 * releases the active profile and points delegate back at the manager. It keeps activeProfile, so
 * the next discovery re-activates the same profile.
 */
package app.sensor.ble;

import app.ble.gatt.BleGattConnection;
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
     * Field initializers run after the GattProfile constructor but before the rest of this
     * constructor, so createProfiles runs once per instance, and a subclass override sees its own
     * fields still unset.
     */
    private SensorProfile[] profiles = createProfiles();

    public SensorDeviceManager() {
        super(BASE_SERVICE_UUID);
    }

    public SensorProfile getActiveProfile() {
        return this.activeProfile;
    }

    public SensorProfile getProfile(int index) {
        if (index < 0 || index >= this.profiles.length) {
            return null;
        }
        return this.profiles[index];
    }

    /**
     * Reselecting the current profile changes nothing and still returns true. Example: with
     * profile 0 active, selectProfile(1, true) before discovery releases profile 0 and leaves
     * profile 1 inactive until onServicesDiscovered(0). It also sends message 10 with arg1 set to
     * profile 1's index.
     */
    public boolean selectProfile(int index, boolean notify) {
        if (index < 0 || index >= this.profiles.length) {
            return false;
        }
        SensorProfile previous = this.activeProfile;
        SensorProfile selected = this.profiles[index];
        if (selected != previous) {
            if (previous != null) {
                previous.release();
            }
            if (getStep() == BleGattConnection.BLE_STEP_ALL_SVC_DISCOVERED) {
                selected.activate();
            }
            if (notify) {
                sendMessage(10, selected.getIndex(), 0, null);
            }
        }
        this.activeProfile = selected;
        return true;
    }

    @Override
    public void onServicesDiscovered(int status) {
        if (status == 0) {
            SensorProfile sensorProfile = this.activeProfile;
            if (sensorProfile != null) {
                sensorProfile.activate();
            }
        }
    }

    @Override
    protected void onStepChanged(int step) {
        super.onStepChanged(step);
        if (step == 0) {
            SensorProfile sensorProfile = this.activeProfile;
            if (sensorProfile != null) {
                sensorProfile.release();
            }
            // Restores the manager as delegate even if an object other than the active profile
            // held it, which release alone would leave in place.
            this.delegate = this;
        }
    }

    protected SensorProfile[] createProfiles() {
        throw null;
    }
}
