/*
 * Owns the four sensor profiles of a pod and the state they share: a persistent per-device cache,
 * the sync state, the measurement channel and the record filter. The cache is loaded from the
 * context at construction and saved back after bindDevice or refreshHead change it. storeSize only
 * updates it in memory. Most operations cast the active profile to the type they need and turn an
 * exception, including a failed cast, into false or error code 130, so callers see a result
 * instead of the exception.
 */
package com.branotix.bluetooth.le.profile.jpod;

import android.content.Context;
import android.text.TextUtils;

import ble.BleUuids;
import com.branotix.bluetooth.le.BleDevice;
import firmware.FirmwareBundle;
import firmware.FirmwareProfile;
import util.DownloadProgress;
import app.sensor.ble.SensorDeviceManager;
import app.sensor.ble.SensorMeasurement;
import app.sensor.ble.SensorProfile;

import java.util.UUID;

/**
 * Hosts the following profiles:
 * <ul>
 *     <li>{@link StepProfile}</li>
 *     <li>{@link JPodRecordService}</li>
 *     <li>{@link JPodTimedSession}</li>
 *     <li>{@link FirmwareProfile}</li>
 * </ul>
 * Created by {@link JPodProfile}.
 */
public class JPodServiceManager extends SensorDeviceManager {

    public static final UUID SERVICE_UUID = BleUuids.buildStandardUuid(11007);

    Context context;

    SensorMeasurement channel;
    DeviceCache storage = new DeviceCache();
    SyncState state = new SyncState();
    /**
     * Starts as ACCEPT_ALL; JPodProfile.setFilter replaces it and never sets null.
     */
    JPodProfile.Acceptor filter = JPodProfile.ACCEPT_ALL;

    public JPodServiceManager(Context context) {
        this.context = context;
        storage.load(context);
    }

    @Override
    protected SensorProfile[] createProfiles() {
        // The array positions are the indices passed to getProfile: 0 StepProfile, 1
        // JPodRecordService, 2 JPodTimedSession, 3 FirmwareProfile.
        SensorProfile[] profiles = new SensorProfile[4];
        profiles[0] = new StepProfile(this);
        profiles[1] = new JPodRecordService(this);
        profiles[2] = new JPodTimedSession(this);
        profiles[3] = new FirmwareProfile(this);
        return profiles;
    }

    void bindDevice(BleDevice device) {
        // The cache entry under the device's address is removed, with a null address when there is
        // no device, and the cache is saved.
        String address = (device != null) ? device.getAddress() : null;
        storage.remove(address);
        storage.save(context);
    }

    public boolean configure(boolean assumeValidity, boolean center, boolean session, boolean inhibit) {
        try {
            boolean success = ((AbstractJPodProfile) getActiveProfile()).sendConfig(assumeValidity, center, session, inhibit);
            return success;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Reads the length that storeSize cached under the connected device's address; a connection
     * with a device is required.
     */
    long getStoredLength() {
        BleDevice remote = getConnection().getDevice();
        return storage.getLong(remote.getAddress());
    }

    public Context getContext() {
        return context;
    }
    
    /**
     * Returns the cached head for the record service's device id, or null when profile 1 is
     * absent.
     */
    JPodRecord.HeadInfo getHead() {
        JPodRecordService session = (JPodRecordService) getProfile(1);
        if (session != null)
            return storage.getHeadInfo(session.deviceId);
        return null;
    }

    boolean isReady() {
        try {
            boolean success = ((AbstractJPodProfile) getActiveProfile()).sendPing();
            return success;
        }
        catch (Exception ex) {
            return false;
        }
    }

    void refreshHead() {
        JPodRecordService session = (JPodRecordService) getProfile(1);
        if (session == null)
            return;

        // The head is cached and saved only when the record service has a non-empty device id and
        // a valid head; otherwise the cache stays as it is.
        if (!TextUtils.isEmpty(session.deviceId)){
            JPodRecord.HeadInfo head = session.headInfo;
            if (head != null && head.isValid()) {
                storage.putHeadInfo(session.deviceId, session.headInfo);
                storage.save(context);
            }
        }
    }
    
    void storeSize(long bytes) {
        BleDevice remote = getConnection().getDevice();
        // The cache changes in memory only and is written out on the next save.
        if (remote != null)
            storage.putLong(remote.getAddress(), bytes);
    }

    boolean setLive(boolean enabled) {
        try {
            StepProfile profile = (StepProfile) getActiveProfile();
            boolean success = profile.setNotifications(enabled);
            return success;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns 0 on success, or 130 when the active profile is missing or not a record service.
     */
    int requestRecords(DownloadProgress p) {
        try {
            JPodRecordService profile = (JPodRecordService) getActiveProfile();
            profile.requestRecords();
            return 0;
        }
        catch (Exception ex) {
            return 130;
        }
    }

    void flush() {
        try {
            JPodRecordService profile = (JPodRecordService) getActiveProfile();
            profile.flush();
        }
        catch (Exception ex) {}
    }

    boolean checkStatus() {
        boolean success = false;
        try {
            // Asks the active profile to sync its date, passing false; any exception leaves the
            // result false.
            success = ((AbstractJPodProfile) getActiveProfile()).syncDate(false);
        }
        catch (Exception e) {}
        return success;
    }

    int writeRecord(FirmwareBundle bundle, DownloadProgress p) {

        try {
            FirmwareProfile profile = (FirmwareProfile) getActiveProfile();
            // Only a failed cast is caught here; a null active profile is checked explicitly, and
            // both give 130.
            if (profile == null)
                return 130;
            return profile.startUpdate(bundle, p);
        }
        catch (ClassCastException ex) {
            return 130;
        }
    }

    boolean setSlot(int index) {
        try {
            boolean success = ((AbstractJPodProfile) getActiveProfile()).sendSync(index);
            return success;
        }
        catch (Exception ex) {
            return false;
        }
    }
}
