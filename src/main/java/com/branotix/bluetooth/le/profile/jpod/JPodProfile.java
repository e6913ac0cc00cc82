/*
 * Drives a pod sensor over Bluetooth LE through a JPodServiceManager, its only GATT profile.
 * Requests such as configuration, status reads, slot changes, record downloads and firmware writes
 * become calls on that manager's active profile. Requests check the connection state first and
 * report failures to a PodEventListener with a numeric code: 200 for not connected and 101 for a
 * refused command. Success arrives later as messages that dispatchMessage routes to the matching
 * listener method. Static helpers parse and compare firmware version strings.
 */
package com.branotix.bluetooth.le.profile.jpod;

import android.content.Context;
import android.nfc.FormatException;
import android.os.Looper;
import android.os.Message;

import ble.BleEnvironment;
import ble.BleUuids;
import ble.DataCallback;
import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;
import app.ble.callback.BleEventListener;
import firmware.FirmwareBundle;
import app.ble.gatt.BleGattConnection;
import app.ble.gatt.GattManager;
import app.ble.gatt.GattProfile;
import util.DownloadProgress;
import model.ValueRange;
import app.sensor.ble.SensorDevice;
import app.sensor.ble.SensorProfile;

import java.util.List;
import java.util.UUID;

public class JPodProfile extends SensorDevice {
    /**
     * Decides for each record address and timestamp whether the record is kept; the manager holds
     * one as its filter.
     */
    public interface Acceptor {
        boolean accept(int recordAddress, long timestamp);
    }
    
    static final Acceptor ACCEPT_ALL = new Acceptor() {
        @Override
        public boolean accept(int recordAddress, long timestamp) {
            return true;
        }
    };

    /**
     * Both levels are static and shared by every profile instance; updateFirmwareLevel rewrites
     * firmwareLevel.
     */
    static int fixedLevel = 2; 
    static int firmwareLevel = 1;
    
    /** Compare two firmware versions; returns Integer.MIN_VALUE if either is invalid. */
    public static int compareVersions(String left, String right) {
        // The class [\.[A-Z]] matches a dot or an uppercase letter, so 1.0.1410.06A splits into 1,
        // 0, 1410 and 06. The split runs before the try block, so both arguments must be non-null.
        String[] leftParts = left.split("[\\.[A-Z]]");
        String[] rightParts = right.split("[\\.[A-Z]]");

        try {
            if (!JPodProfile.isValidVersion(left))
                throw new FormatException("Invalid JPod version " + left);
            if (!JPodProfile.isValidVersion(right))
                throw new FormatException("Invalid JPod version " + right);

            // The four parts compare numerically in order, then the series letters: 1.0.1410.06A
            // against 1.0.1410.06C gives 'A' − 'C' = −2. Integer.MIN_VALUE is negative, so callers
            // testing for a positive or non-negative result treat a malformed version as older.
            for (int i = 0; i < 4; ++i) {
                int l = Integer.valueOf(leftParts[i]);
                int r = Integer.valueOf(rightParts[i]);
                if (l != r)
                    return l - r;
            }

            return left.charAt(left.length() - 1) - right.charAt(right.length() - 1);
        }
        catch (Exception ex) {
            return Integer.MIN_VALUE;
        }
    }

    /** Check whether the version's series letter is 'P' or later. */
    public static boolean isAtLeastSeriesP(String version) {
        if (!JPodProfile.isValidVersion(version))
            return false;

        int cR = version.charAt(version.length() - 1);
        return cR >= 'P';
    }
    
    public static boolean isSeriesM(String version) {
        if (!JPodProfile.isValidVersion(version))
            return false;

        int cR = version.charAt(version.length() - 1);
        return cR == 'M';
    }
    
    /** Check whether a firmware version has a valid format. */
    public static boolean isValidVersion(String version) {
        // Accepts one or two digits, then one digit, four digits and two digits, separated by
        // dots, then one uppercase series letter, as in 1.0.1404.28C; a null version throws.
        return version.matches("^\\d{1,2}\\.\\d\\.\\d{4}\\.\\d{2}[A-Z]$");
    }

    /**
     * Slots 0 to 3 are valid.
     */
    static boolean isValidSlot(int value) {
        return value >= 0 && value < 4;
    }

    public int lastStatus;
    
    /**
     * Created on the first sync request and reused afterwards, bound to the record service found
     * at that time.
     */
    private EpoUpdater sync;
    private int slotIndex = 0;
    /**
     * Starts with the layout for no device and is refreshed on each device-info message.
     */
    protected JPodMemoryConfig memoryConfig = new JPodMemoryConfig(null);

    public JPodProfile(Context context, String tag, Looper looper) {
        super(context, tag, looper);
    }
    
    /**
     * Versions at or after 1.0.1404.28C select level 1; older or malformed versions select level
     * 2, since an invalid comparison yields Integer.MIN_VALUE.
     */
    private void updateFirmwareLevel(BleDeviceInfo device) {
        String version = device.getFirmwareVersion();
        int compare = compareVersions(version, "1.0.1404.28C");
        firmwareLevel = (compare >= 0) ? 1 : 2;
    }
    
    @Override
    protected boolean dispatchMessage(Message message) {
        // Without a listener nothing is consumed; a listener that is not a PodEventListener gets
        // only the base handling.
        BleEventListener listener = getEventListener();
        if (listener == null)
            return false;

        if (!(listener instanceof PodEventListener))
            return super.dispatchMessage(message);

        PodEventListener podListener = (PodEventListener) getEventListener();
        boolean consumed = true;

        switch (message.what) {
            case 2:
                // The superclass handles the device message first, then the memory layout is
                // recomputed for the current device. For the 0x30 model the firmware level is also
                // refreshed from the device info carried in the message.
                consumed = super.dispatchMessage(message);

                BleDevice device = getDevice();
                BleDeviceInfo oldDevice = (BleDeviceInfo) message.obj;
                memoryConfig.applyDevice(getDevice());

                if (BleUuids.VENDOR_CHARACTERISTIC_0X30.equals(device.modelUuid))
                    updateFirmwareLevel(oldDevice);

                break;

            case 10:
                podListener.onSyncStart(this, message.arg1);
                break;
            case 11:
                podListener.onProgress(this, message.arg1, message.arg2);
                break;

            case 100:
                podListener.onTimestamp(this, (Long) message.obj, message.arg1);
                break;
            case 101:
                podListener.onSyncEnd(this, message.arg1);
                break;
            case 102: {
                JPodLocation loc = (JPodLocation) message.obj;
                podListener.onRequest(this, loc, message.arg1);
                int location = fixedLevel;
                if (location == 0)
                    location = loc.location;
                break;
            }
            case 103:
                podListener.onDailyCounters(this, message.arg1, (DailyCounters) message.obj, message.arg2);
                break;
            case 104:
                podListener.onError(this, message.arg1, message.arg2);
                break;
            case 105:
            	podListener.onValue(this, message.obj, message.arg1);
            	break;
            case 106:
                podListener.onFinish(this, message.arg1);
            	break;
            case 109:
            	podListener.onResult(this, message.arg1, message.arg2);
                break;    
            case 110:
                podListener.onNotify(this, message.arg1, message.arg2);
                break;
            case 111:
                podListener.onRecord(this, (JPodRecord) message.obj, message.arg1);
                break;
            case 112:
                podListener.onComplete(this);
                break;

            case 120:
                podListener.onMode(this, message.arg1);
                break;
            case 121:
                podListener.onPosition(this, (AccelSample) message.obj);
                break;
            case 122:
                podListener.onStart(this);
                break;

            case 130:
                podListener.onInfo(this, message.arg1, (DownloadProgress) message.obj);
                break;

            case 140:
                podListener.onUpdateStatus(this, message.arg1);
            	break;
            case 141:
                podListener.onPacket(this, message.arg1, message.arg2);
                break;
            case 142:
            	podListener.onData(this, message.arg1, (byte[]) message.obj);
                break;
            case 143:
                podListener.onReset(this);
                break;

            default:
                // Codes not listed here get the base handling, and its return value is passed on.
                consumed = super.dispatchMessage(message);
                break;
        }
        
        return consumed;
    }

    @Override
    protected void initManager() {
        // The new service manager is stored in the inherited manager field and passed as the sole
        // profile; the casts in the other methods depend on this.
        GattProfile[] framework = new GattProfile[1];
        framework[0] = manager = new JPodServiceManager(context);
        initProfiles(framework, 3);
    }

    public void updateRecords(List<JPodRecord> records, List<JPodRecord> parsed) {
        try {
            JPodServiceManager manager = (JPodServiceManager) this.manager;
            // Profile index 1 is the JPodRecordService created by the manager; any exception,
            // including a failed cast, is caught, so the method never throws.
            JPodRecordService profile = (JPodRecordService) manager.getProfile(1);
            profile.mergeRecords(records, parsed);
        }
        catch (Exception ex) {}
    }

    public void requestSync(boolean force, DataCallback cb) {
        final JPodServiceManager manager = (JPodServiceManager) this.manager;
        JPodRecordService profile = (JPodRecordService) manager.getProfile(1);
        
        // A sync starts only when the record service is available and not already updating.
        // Otherwise the callback, if any, at once receives the manager's readiness status and no
        // data.
        if (profile.isAvailable() && !profile.isUpdating()) {
            if (sync == null)
                sync = new EpoUpdater(profile);
            sync.checkAndUpdateEpoData(force, cb);
        }
        else if (cb != null)
            cb.onReceive(null, null, checkReady(this.manager));
    }
    
    public void configure(boolean center, boolean session) {
        tryConfigure(true, center, session, false);
    }

    /**
     * Only errors are reported here, through onResult with code 22: 200 when the state is not 2,
     * and 101 when the manager rejects the command. A successful send reports nothing here; its
     * result arrives later.
     */
    public void tryConfigure(boolean validate, boolean center, boolean session, boolean inhibit) {
        JPodServiceManager manager = (JPodServiceManager) this.manager;
        PodEventListener podListener = (PodEventListener) getEventListener();
        int error = 0;
        
        if (getState() == 2)
            if (manager.configure(validate, center, session, inhibit))
                ;
            else
                error = 101;
        else
            error = 200;
        
        if (error != 0 && podListener != null)
            podListener.onResult(this, 22, error);
    }

    /**
     * When enabled and no device is known, nothing happens; when disabled, the manager is called
     * with a null device.
     */
    public void bindCurrentDevice(boolean enabled) {
        BleDevice device = null;
        if (enabled) {
            device = getDevice();

            if (device == null)
                return;
        }

        JPodServiceManager manager = (JPodServiceManager) this.manager;
        manager.bindDevice(device);
    }

    @Override
    public void onConnectionResult(BleGattConnection connection, BleDevice device, int status, int newState) {
        JPodServiceManager manager = (JPodServiceManager) this.manager;

        switch (newState) {
            // On state 1 the shared sync state and flags are reset and the chip type is taken from
            // the model before the superclass sees the event. The stored slot is selected only
            // when the status is 0.
            case 1:
                manager.state.reset(true);
                manager.state.setChipType(device.modelUuid);
                AbstractJPodProfile.resetFlags();

                if (status == 0)
                    manager.selectProfile(slotIndex, true);

                break;
            case 0:
                // On state 0 the measurement channel is dropped only if the last recorded status
                // was 0.
                if (lastStatus == 0)
                    manager.channel = null;
                break;
        }

        super.onConnectionResult(connection, device, status, newState);
    }

    public int getCurrentSlot() {
        JPodServiceManager manager = (JPodServiceManager) this.manager;
        SensorProfile profile = manager.getActiveProfile();
        // The active profile's index wins; the stored slotIndex is used while no profile is
        // active.
        int index = (profile != null) ? profile.getIndex() : slotIndex;
        return index;
    }

    public void readStatus() {
        JPodServiceManager manager = (JPodServiceManager) this.manager;
        PodEventListener podListener = (PodEventListener) getEventListener();
        // Same pattern as tryConfigure, but errors go to onTimestamp with a timestamp of -1.
        boolean connected = getState() == 2;
        int error = 0;

        if (connected) {
            if (manager.isReady())
                ;
            else
                error = 101;
        }
        else
            error = 200;

        if (error != 0 && podListener != null)
            podListener.onTimestamp(this, -1L, error);
    }

    public int getRetryLimit() {
        BleDevice device = getDevice();
        UUID uuid = (device != null) ? device.modelUuid : null;

        // With BleEnvironment not enabled, the six large-memory models need 90 and other models
        // 70; with it enabled every model needs 40. writeRecord adds this to the bundle size to
        // get the minimum battery level.
        if (BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(uuid) ||
            BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(uuid) ||
            BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(uuid) ||
            BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(uuid) ||
            BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(uuid) ||
            BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(uuid))
            return !BleEnvironment.getEnabled() ? 90 : 40;
        else
            return !BleEnvironment.getEnabled() ? 70 : 40;
    }

    public ValueRange getStorageRange() {

        BleDevice device = getDevice();
        if (device != null && device.getDeviceInfo() != null) {
            // The data region is returned only for a connected device (state 2) that has reported
            // a non-empty firmware version; otherwise ValueRange.DEFAULT.
            if (device.connectionState == 2 &&
                device.getDeviceInfo().getFirmwareVersion().length() > 0)
                return memoryConfig.getRegion3().range;
        }

        return ValueRange.DEFAULT;
    }

    public boolean isReady() {
        JPodServiceManager manager = (JPodServiceManager) this.manager;
        return manager.state.hasFlags();
    }

    public boolean isBusy() {
        JPodServiceManager manager = (JPodServiceManager) this.manager;
        StepProfile profile = (StepProfile) manager.getProfile(0);
        return profile.isNotificationsEnabled();
    }

    public void refreshHead() {
        JPodServiceManager manager = (JPodServiceManager) this.manager;
        manager.refreshHead();
    }

    public boolean selectSlot(int index) {
        boolean connected = getState() == 2;

        if (connected) {
            // Selecting the current slot while connected succeeds without reconnecting. A
            // different valid slot is stored and applied through a reconnect, which succeeds when
            // it returns 0. When not connected, the slot is only stored and is selected on the
            // next connection in onConnectionResult.
            if (getCurrentSlot() == index)
                return true;

            if (!trySetIndex(index))
                return false;

            return GattManager.getInstance().reconnect(this) == 0;
        }
        else
            return trySetIndex(index);
    }

    public void setSlot(int index) {
        JPodServiceManager manager = (JPodServiceManager) this.manager;
        PodEventListener podListener = (PodEventListener) getEventListener();
        boolean connected = getState() == 2;
        int error = 0;

        if (connected) {
            if (manager.setSlot(index))
                ;
            else
                error = 101;
        }
        else
            error = 200;

        // Errors go to onSyncEnd with the error code.
        if (error != 0 && podListener != null)
            podListener.onSyncEnd(this, error);
    }

    public boolean trySetIndex(int index) {
        // An out-of-range index leaves slotIndex unchanged and returns false.
        boolean valid = isValidSlot(index);
        if (valid)
            slotIndex = index;
        return valid;
    }

    public void setFilter(Acceptor value) {
        JPodServiceManager manager = (JPodServiceManager) this.manager;
        // A null filter is replaced with ACCEPT_ALL, so the manager's filter is never null.
        manager.filter = (value != null) ? value : ACCEPT_ALL;
    }

    public boolean setLiveMode(boolean enabled) {
        int step = getStep();
        // Live mode can only change while the step is 22.
        if (step != 22)
            return false;

        JPodServiceManager manager = (JPodServiceManager) this.manager;
        return manager.setLive(enabled);
    }

    public void requestRecords(DownloadProgress p) {
        boolean connected = getState() == 2;
        JPodServiceManager manager = (JPodServiceManager) this.manager;
        PodEventListener podListener = (PodEventListener) getEventListener();
        int error = 0;

        // The manager's result is the error code itself: 0 on success, or 130 when the active
        // profile is missing or not a record service. Errors go to onNotify with 0 as the first
        // argument.
        if (connected)
            error = manager.requestRecords(p);
        else
            error = 200;

        if (error != 0 && podListener != null)
            podListener.onNotify(this, 0, error);
    }

    public void flushBuffer() {
        JPodServiceManager manager = (JPodServiceManager) this.manager;
        manager.flush();
    }

    public void checkStatus() {
        JPodServiceManager manager = (JPodServiceManager) this.manager;
        PodEventListener podListener = (PodEventListener) getEventListener();
        boolean connected = getState() == 2;
        int error = 0;

        if (connected) {
            if (manager.checkStatus())
                ;
            else
                error = 101;
        }
        else
            error = 200;

        // Errors go to onResult with code 21.
        if (error != 0 && podListener != null)
            podListener.onResult(this, 21, error);
    }

    public void writeRecord(FirmwareBundle bundle, DownloadProgress p) {
        int error = 0;

        // Errors are checked in order: 306 for an invalid bundle comes before the connection
        // check, then 200 when not connected, then 303 for a low battery.
        if (bundle.isInvalid())
            error = 306;
        else if (getState() != 2)
            error = 200;
        else {
            int retry = getRetryLimit();
            int size = bundle.getSize();
            // The required battery level is the retry limit plus the bundle size. For a bundle of
            // size 10 on a small model with BleEnvironment enabled, the limit is 50, so a battery
            // of 45 fails with 303.
            int limit = retry + size;

            if (limit > 0) {
                int battery = readProfileValue(false);

                // -1 means the profile had no reading, so the device's last known battery level is
                // used instead.
                if (battery == -1) {
                    BleDevice device = getDevice();
                    battery = device.batteryLevel;
                }

                if (battery < limit)
                    error = 303;
            }

            if (error == 0) {
                JPodServiceManager manager = (JPodServiceManager) this.manager;
                // The manager returns 130 when no firmware profile is active; an error from any
                // step goes to onUpdateStatus.
                error = manager.writeRecord(bundle, p);
            }
        }

        PodEventListener podListener = (PodEventListener) getEventListener();
        if (error != 0 && podListener != null)
            podListener.onUpdateStatus(this, error);
    }
}
