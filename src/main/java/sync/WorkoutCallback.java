package sync;

import android.location.Location;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.ilib.service.LocationRequest;

import app.ble.gatt.BleGattConnection;

import java.util.UUID;

/** Takes a live workout session through its life: start, fixes and measures, pause, stop. */
public interface WorkoutCallback {
    void onSessionStart(int type, int mode);

    void onSessionState(LocationRequest request);

    void onSessionLocation(LocationRequest request, Location location);

    /** True when the fix is taken into the session. */
    boolean onFilterLocation(LocationRequest request, Location location, Location previous);

    void onSessionMeasurement(LocationRequest request, UUID uuid, Object measure, BleDevice device);

    void onMeasurement(UUID uuid, Object measure, BleDevice device);

    void onCommandResult(BleGattConnection operation, BleDevice device, int result, int value);

    void onPause();

    void onResume();

    void onSessionStop(LocationRequest request, boolean discard);
}
