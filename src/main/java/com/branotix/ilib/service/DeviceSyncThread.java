/*
 * Runs a background looper thread that owns the Bluetooth LE links to a primary device profile
 * (q60Device) and a heart rate device (hrmDevice), and funnels requests through
 * DeviceMessageHandler, which maps integer message codes to private methods here. Profile events
 * come back through profileListener, which updates shared flags such as measuring, connecting,
 * switchId, pendingRequest and syncDepth and forwards results to SensorService listeners. A slot
 * change goes through requestRole and switchRole, which select the slot and arm a 901 watchdog;
 * the next connect callback then starts a record download (slot 1) or a firmware write (slot 3).
 * Periodic syncing uses an alarm named SYNC_DATA set with code 903, the code the handler routes to
 * onSyncTick, while the syncDepth counter turns live mode on and off through messages 904 and 905.
 * The handler exists only after onLooperPrepared, and message -1 tears everything down.
 */
package com.branotix.ilib.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import ble.BleEnvironment;
import ble.BleUuids;
import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;
import com.branotix.bluetooth.le.profile.jpod.JPodLocation;
import com.branotix.bluetooth.le.profile.jpod.JPodProfile;
import com.branotix.bluetooth.le.profile.jpod.JPodRecord;
import com.branotix.bluetooth.le.profile.jpod.PodEventListener;
import com.branotix.bluetooth.le.profile.commands.DeviceProfile;
import com.branotix.bluetooth.le.profile.commands.DeviceSettings;
import com.branotix.bluetooth.le.profile.commands.Notification;
import com.branotix.bluetooth.le.profile.commands.Q60Measure;
import com.branotix.bluetooth.le.profile.commands.Q6xHRMeasure;
import com.branotix.bluetooth.le.profile.commands.SensorData;
import firmware.FirmwareBundle;
import app.fitness.AppSettings;
import app.fitness.DeviceTypes;
import core.BandWakeLock;
import app.fitness.StorageHelper;
import app.ble.gatt.BleGattConnection;
import app.ble.gatt.GattManager;
import app.location.gps.EpoManager;
import hrm.HeartRateDevice;
import logging.Logger;
import util.DownloadProgress;
import util.ProfileMessages.ProfileValue;
import util.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Relies on CompatHandlerThread for the looper, the handler field, quit, getLooper, awaitHandler
 * and joinThread; most private methods here are reached only from DeviceMessageHandler or from
 * profileListener.
 */
class DeviceSyncThread extends CompatHandlerThread
{
    private static final String TAG = DeviceSyncThread.class.getSimpleName();
    // token of the callbacks that release the live mode again
    private static final Object syncToken = "WOODMAN";

    /**
     * Passed as the token of the delayed switchRole runnables, so resetState can remove every
     * pending slot switch in one call without touching other messages.
     */
    private final Object lock = new Object();

    SensorService sensorService;

    DeviceProfile q60Device;
    HeartRateDevice hrmDevice;
    private GattManager connectionManager;
    LocationLogger dataHelper;
    private RecordDownloader recordDownloader;
    BandWakeLock wakeLock;
    private BleDevice bleDevice;
    /**
     * Firmware bundle being written; set by startRequest, read by onUpdateStatus and onReset, and
     * cleared on failure, on completion or when the 901 watchdog fires.
     */
    private FirmwareBundle pendingRequest;
    /**
     * Device identity and revisions collected from onDeviceInfo and onTimestamp and saved through
     * saveFirmwareInfo; cleared on each disconnect.
     */
    AppSettings.FirmwareInfo syncInfo = new AppSettings.FirmwareInfo();
    /**
     * Settings waiting to reach the device; onProfileValue re-posts them as message 300 until
     * onFinish reports status 0 and clears them.
     */
    private DeviceSettings pendingRecord;

    /**
     * Slot a switch is waiting for, or -1 when none; set by scheduleRoleSwitch and reset by
     * clearSwitch, handleRoleResult and connectQ60.
     */
    private int switchId = -1;
    private int lastMeasureIndex = -1;
    /**
     * UI mode from the last measure; values 3 and 5 make canSyncNow return false, and disconnect
     * resets it to 0.
     */
    private int lastMeasureValue;
    /**
     * Counts consecutive sync ticks on which a download could not start; from the 10th on, the
     * next tick waits 30 minutes.
     */
    private int retryCount;
    private boolean hasPendingRecord;
    /**
     * Set by the first measure after a connection and cleared on disconnect; delayed text and name
     * sends wait for it.
     */
    boolean measuring;
    private boolean needRefresh;
    /**
     * True while a firmware write is being set up or running; startRequest returns early when this
     * and uploadStarted are both set.
     */
    boolean connecting;
    boolean syncEnabled;
    /**
     * Nesting count of live mode requests made through scheduleSync; clamped so it does not go
     * below zero.
     */
    private int syncDepth;
    private long lastSendTime;
    /**
     * Set from DeviceProfile.isSupported on device info; lets canSyncNow allow a sync while the
     * last heart rate measure reported movement.
     */
    private boolean canSync;
    boolean hrActive;
    /**
     * isMoving of the last Q6xHRMeasure, false after any other measure type.
     */
    private boolean lastMeasureFlag;
    /**
     * Armed by connectByUuid unless the saved name status is already 1; the first successful
     * connect reporting no system name stores status 1 and disarms it.
     */
    private boolean pendingNameCheck;
    /**
     * Set once the device answered the write request with a state other than 200, and cleared when
     * the upload ends.
     */
    private boolean uploadStarted;
    private boolean uploadActive;
    /**
     * Set when upload step 5 succeeds; connectQ60 consumes it to keep the upload state if the
     * device comes back in slot 3.
     */
    private boolean resumeUpload;
    /**
     * Last upload status from onUpdateStatus or onPacket; onReset treats 0 as a successful update.
     */
    private int lastResult;

    /**
     * Only keeps the service; the handler, wake lock, profiles and downloader are created once the
     * looper runs, in onLooperPrepared.
     */
    public DeviceSyncThread(int id, SensorService service) {
        super(DeviceSyncThread.TAG, true);
        this.sensorService = service;
    }

    /**
     * Runs on message 905 to end live mode: only in slot 0, only while the device is busy with no
     * outstanding live requests, and only when no PPG consumer and no app setting still wants live
     * data.
     */
    private void checkAutoRecovery() {
        if (q60Device.getCurrentSlot() == 0) {
            boolean liveMode = q60Device.isBusy();
            boolean release = true;
            boolean idle = liveMode && syncDepth == 0;
            if (idle) {
                boolean needsLiveData = this.sensorService.hasPpgAsker(false);
                boolean keepsLiveMode = this.sensorService.getAppState().keepsLiveMode();
                if (needsLiveData || keepsLiveMode) {
                    release = false;
                }
            }
            // While dataHelper reports movement, live mode is reopened periodically: after 120 s
            // postRetry raises syncDepth to 1 for 5 s, then the drop back to 0 arms 905 after 5 s,
            // which lands here again and repeats the cycle.
            if (release && idle) {
                q60Device.setLiveMode(false);
                if (dataHelper.isMoving) {
                    postRetry(syncToken, 120000, 5000);
                }
            }
        }
    }

    /**
     * Handles a successful connect of the profile; a device found outside slot 0 with no switch or
     * upload in progress is sent back to slot 0 instead. Example: switchId -1 and current slot 1
     * with no upload leads to selectSlot(0) and a return.
     */
    private void onJPodDeviceConnected(final JPodProfile profile) {
        int currentRole = profile.getCurrentSlot();
        boolean transferActive = this.uploadActive;
        if (this.switchId != currentRole && this.switchId == -1 && currentRole != 0 && !transferActive) {
            Logger.error(TAG, "onJPodDeviceConnected, ROLE not match! curRoleId=" + profile.getCurrentSlot() + ", switchId=" + switchId);
            profile.selectSlot(0);
            return;
        }
        this.sensorService.updateSnrState(1, false);
        // The earlier 906 is dropped before the switch below may arm a new one, so only one start
        // check is pending.
        this.handler.removeMessages(906);
        // Continues whatever the slot switch was for: no switch or slot 0 arms tryStartSync 40 s
        // later, slot 1 starts a record download, slot 3 resumes the firmware write kept in
        // pendingRequest.
        switch(this.switchId) {
            case -1:
            case 0:
            {
                NetworkUtils.sendMessage(this.handler, 906, 0, 0, null, this.getDefaultTimeout());
                break;
            }
            case 1:
            {
                this.checkAndSync();
                break;
            }
            case 3:
            {
                this.startRequest(this.pendingRequest);
                break;
            }
        }
    }

    /**
     * Resets every per-connection value so the next connection starts from scratch, stops the sync
     * alarm, and removes 904, 905 and 906 so no live mode or start check runs against a dropped
     * link.
     */
    private void onJPodDeviceDisconnected(final JPodProfile profile) {
        this.sensorService.updateSnrState(0, false);
        this.measuring = false;
        this.hrActive = false;
        this.lastMeasureIndex = -1;
        this.lastMeasureValue = 0;
        this.lastMeasureFlag = false;
        this.canSync = false;
        this.lastSendTime = 0;
        this.syncInfo.clear();
        this.stopSync();
        this.handler.removeMessages(904);
        this.handler.removeMessages(905);
        this.handler.removeMessages(906);
    }

    /**
     * Runs on the 902 timeout: state 2 while measuring, otherwise 1 when the sync state is 2 and 0
     * if not; the notify flag is off when the current state is 5.
     */
    private void updateSensorMode() {
        int sensorMode = this.sensorService.getSnrState();
        boolean isModeLog = sensorMode == 5;
        if (this.measuring) {
            this.sensorService.updateSnrState(2, !isModeLog);
        } else {
            int state = this.sensorService.getSyncState() == 2 ? 1 : 0;
            this.sensorService.updateSnrState(state, !isModeLog);
        }
    }

    /**
     * Runs when the 901 watchdog fires, arg1 being the slot that was requested. Each case feeds
     * status 203 through profileListener; for slot 3, onUpdateStatus reads pendingRequest.tag, so
     * pendingRequest is only nulled after this switch.
     */
    private void handleRoleResult(int status) {
        switch(status) {
            case 1:
            {
                this.profileListener.onNotify(q60Device, 0, 203);
                break;
            }
            case 2:
            {
                this.profileListener.onSyncStart(q60Device, 203);
                break;
            }
            case 3:
            {
                this.profileListener.onUpdateStatus(q60Device, 203);
                break;
            }
        }
        // Gives up the switch: drops the request, resets the index and reconnects a
        // still-connected device so it comes back through onJPodDeviceConnected.
        this.pendingRequest = null;
        this.switchId = -1;
        q60Device.trySetIndex(0);
        if (q60Device.getState() == BluetoothProfile.STATE_CONNECTED) {
            connectionManager.reconnect(q60Device);
        }
    }

    /**
     * Runs on message -1. Callbacks are removed and the looper quit before the managers are
     * released; afterwards handler, wakeLock and q60Device are null, so nothing that uses them can
     * run again.
     */
    private void release() {
        this.handler.removeCallbacksAndMessages(null);
        this.quit();
        if (this.dataHelper != null) {
            this.dataHelper.resetMotion();
        }
        if (this.connectionManager != null) {
            this.connectionManager.release();
            this.connectionManager = null;
        }
        if (this.q60Device != null) {
            this.q60Device.release();
            this.q60Device = null;
        }
        this.wakeLock.dispose();
        this.wakeLock = null;
        this.recordDownloader = null;
        this.handler = null;
        this.sensorService = null;
    }

    private void forwardCommand(final SensorData command) {
        q60Device.sendPacket(command);
    }

    private void forwardSetting(boolean force, final int first, final int second, final int third, final String settings) {
        q60Device.sendSetting(force, first, second, third, settings);
    }

    private void forwardText(final String text, final int type) {
        q60Device.sendText(text, type);
    }

    private void forwardName(boolean enabled, final String name) {
        q60Device.sendName(enabled, name);
    }

    /**
     * q60Device is null when Bluetooth was not ready during onLooperPrepared.
     */
    private void disableJPod() {
        JPodProfile profile = this.q60Device;
        if (profile != null) {
            profile.bindCurrentDevice(false);
        }
    }

    private void setQ60Mode(int record) {
        q60Device.setSlot(record);
    }

    /**
     * The pending flag is sticky: once true it stays set until onFinish succeeds. The send time is
     * what onProfileValue uses to space out resends.
     */
    private void setCurrentRecord(final DeviceSettings settings, boolean pending) {
        this.pendingRecord = settings;
        if (pending) {
            this.hasPendingRecord = true;
        }
        ((DeviceProfile) q60Device).sendPage(settings, this.hasPendingRecord);
        this.lastSendTime = SystemClock.elapsedRealtime();
    }

    private void setRecordActive(boolean active) {
        q60Device.sendFlush(active);
    }

    /**
     * Replaces earlier callbacks with the same token, then after delay takes one live mode
     * reference (only if none is held) and drops it after interval. Both runnables carry the
     * token, so message 514 can cancel the cycle with one removeCallbacksAndMessages.
     */
    private void postRetry(final Object token, final int delay, final int interval) {
        final Runnable cancelTask = new Runnable() {
            @Override
            public void run() {
                DeviceSyncThread.this.scheduleSync(-1, token);
            }
        };
        Runnable showTask = new Runnable() {
            @Override
            public void run () {
                if (syncDepth == 0) {
                    DeviceSyncThread.this.scheduleSync(1, token);
                    NetworkUtils.postDelayed(DeviceSyncThread.this.handler, cancelTask, token, interval);
                }
            }
        };
        this.handler.removeCallbacksAndMessages(token);
        NetworkUtils.postDelayed(this.handler, showTask, token, delay);
    }

    private void setFlagValue(final int level) {
        q60Device.sendLevel(level);
    }

    /**
     * Arms 902, which runs updateSensorMode after 40 s unless the first measure removes it through
     * cancelPendingSync.
     */
    private void scheduleTimeout() {
        NetworkUtils.sendMessage(this.handler, 902, 0, 0, null, this.getDefaultTimeout());
    }

    /**
     * Records the target slot and arms 901 with the slot in arg1. A status of 200 from the device
     * calls this again, restarting the 40 s window; any other status goes through clearSwitch.
     */
    private void scheduleRoleSwitch(int roleId) {
        switchId = roleId;
        NetworkUtils.sendMessage(this.handler, 901, roleId, 0, null, this.getDefaultTimeout());
    }

    /**
     * Starts a download only when DeviceTypes.isEnabledFor returns true for 2 and no track is
     * being recorded, that is getTrackStatus() is 0.
     */
    private void checkAndSync() {
        if (!DeviceTypes.isEnabledFor(this.sensorService, 2)) {
            return;
        }
        if (dataHelper.getTrackStatus() != 0) {
            return;
        }
        this.recordDownloader.startDownload();
    }

    /**
     * Cancels every sync path at once: the slot watchdog, the 902 timeout, the sync alarm and any
     * running download.
     */
    private void resetSync() {
        clearSwitch();
        this.cancelPendingSync();
        this.stopSync();
        this.recordDownloader.cancelDownload();
    }

    private void resetDevice() {
        q60Device.checkStatus();
    }

    /**
     * Stores the request first, so a later connect in slot 3 can resume it from
     * onJPodDeviceConnected.
     */
    private void startRequest(FirmwareBundle info) {
        this.pendingRequest = info;
        if (this.connecting && this.uploadStarted) {
            return;
        }
        // Checks room on the device: required is the retry limit plus the bundle's capacity, and
        // -1 from readProfileValue passes. Example: limit 2 and capacity 10 need 12, so 8
        // available reports 303 and stops.
        int required = q60Device.getRetryLimit() + info.getRequiredCapacity();
        if (required > 0) {
            int available = q60Device.readProfileValue(false);
            if (available != -1 && available < required) {
                this.profileListener.onUpdateStatus(q60Device, 303);
                return;
            }
        }
        // Writing needs slot 3; from slot 0 a switch to 3 is requested and the write resumes when
        // the device reconnects there, and from any other slot the request fails with 301.
        int curSlot = q60Device.getCurrentSlot();
        if (curSlot != 3) {
            if (curSlot != 0) {
                this.profileListener.onUpdateStatus(q60Device, 301);
            } else {
                requestRole(3);
                if (!this.requestRole(3)) {
                    this.profileListener.onUpdateStatus(q60Device, 301);
                }
            }
        } else {
            // uploadStarted stays false until the device answers through onUpdateStatus.
            this.connecting = true;
            this.uploadStarted = false;
            this.sensorService.updateSnrState(8, false);
            ((DeviceProfile) q60Device).writeRecord(this.pendingRequest, new DownloadProgress());
        }
    }

    private void stopSync() {
        this.sensorService.cancelAlarm("SYNC_DATA");
    }

    private void cancelPendingSync() {
        this.handler.removeMessages(902);
    }

    private void clearSwitch() {
        this.switchId = -1;
        this.handler.removeMessages(901);
    }

    /**
     * Allows a sync only when it is enabled, the sensor state is 2 and the UI mode is not 3 or 5;
     * after a moving heart rate measure it also needs canSync. Example: moving with an unsupported
     * firmware gives false.
     */
    private boolean canSyncNow() {
        int mode = this.sensorService.getSnrState();
        if (!this.syncEnabled) {
            return false;
        }
        if (mode != 2) {
            return false;
        }
        if (this.lastMeasureValue != 3 && this.lastMeasureValue != 5) {
            return !this.lastMeasureFlag || this.canSync;
        }
        return false;
    }

    /**
     * Returns 0 when the service or the adapter is not ready, -1 when DeviceTypes reports 1
     * disabled, and 2 otherwise; connectByUuid stops on anything not positive.
     */
    private int getBluetoothState() {
        if (!this.sensorService.isBluetoothReady()) {
            return 0;
        }
        if (!DeviceTypes.isEnabledFor(this.sensorService, 1)) {
            return -1;
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return 0;
        }
        return 2;
    }

    /**
     * Runs EpoManager.updateEpo on the app directory, only when EPO updates are enabled in the app
     * settings.
     */
    private void flushDataFile() {
        if (!this.sensorService.getAppState().isEpoUpdateEnabled()) {
            return;
        }
        File file = StorageHelper.getAppDir(this.sensorService, null);
        EpoManager.getInstance(this.sensorService, file).updateEpo(false, null);
    }

    /**
     * Removes delayed slot switches (posted with lock) before resetting the index, so a queued
     * switch cannot undo the reset; then turns sync off and reconfigures the device.
     */
    private void resetState(boolean enable) {
        this.handler.removeCallbacksAndMessages(this.lock);
        q60Device.trySetIndex(0);
        setActive(false);
        q60Device.configure(enable, true);
    }

    /**
     * Queues the paired device saved under HEART_RATE_ALIAS2 on hrmDevice. Returns false with no
     * valid pairing or when hrmDevice is already connecting or connected; async true also connects
     * at once.
     */
    private boolean connectJPod(boolean async) {
        AppSettings settings = this.sensorService.getAppState();
        AppSettings.DeviceInfo hrm = settings.getPairedDevice(BleUuids.HEART_RATE_ALIAS2);
        if (hrm == null || !hrm.isValid()) {
            return false;
        }
        int state = this.hrmDevice.getState();
        if (state != BluetoothProfile.STATE_CONNECTING && state != BluetoothProfile.STATE_CONNECTED) {
            final BleDevice device = new BleDevice(hrm.address, hrm.uuid);
            device.setName(hrm.name);
            connectionManager.addDevice(hrmDevice, device, getDefaultTimeout());
            if (async) {
                connectionManager.connectImmediately();
            }
            return true;
        }
        return false;
    }

    /**
     * Queues the primary device on q60Device; returns false when none is saved or the current
     * BleDevice is connecting or connected. A new BleDevice is built on each call and shared with
     * recordDownloader.
     */
    private boolean connectQ60(boolean async) {
        AppSettings settings = this.sensorService.getAppState();
        AppSettings.DeviceInfo info = settings.getPrimaryDevice();
        if (info == null || !info.isValid()) {
            return false;
        }
        if (bleDevice != null) {
            final int state = bleDevice.state;
            if (state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_CONNECTED) {
                return false;
            }
        }
        bleDevice = new BleDevice(info.address, info.uuid);
        this.recordDownloader.device = bleDevice;

        // store the name the device reported when none is saved yet
        if (TextUtils.isEmpty(info.name) && !TextUtils.isEmpty(bleDevice.getName()) && !this.sensorService.uiConfigMode) {
            info.name = bleDevice.getName();
            settings.saveDevice(info);
        }
        bleDevice.setName(info.name);
        final String pid = DeviceTypes.catalog.nameAliases.get(bleDevice.getName());
        // use the product id the catalog knows for this name
        if (pid != null) {
            bleDevice.setPid(pid);
        }
        connectionManager.addDevice(q60Device, bleDevice, getDefaultTimeout());
        // Clears switchId so the connect callback takes the default path.
        this.switchId = -1;
        // After a successful upload step 5, a device still in slot 3 keeps the upload sensor state
        // 8; in every other case the index goes back to 0.
        if (this.resumeUpload) {
            this.resumeUpload = false;
            if (q60Device.getCurrentSlot() == 3) {
                this.sensorService.updateSnrState(8, true);
            } else {
                q60Device.trySetIndex(0);
            }
        } else {
            q60Device.trySetIndex(0);
        }
        if (async) {
            connectionManager.connectImmediately();
        }
        return true;
    }

    private void readDeviceStatus() {
        q60Device.readStatus();
    }

    /**
     * Waits until 30 minutes after the last download, but at least 10 s. Example: last download 10
     * minutes ago gives 1,200,000 ms; 29 min 55 s ago gives 5,000, raised to 10,000; no download
     * yet (0) gives 10,000.
     */
    private int computeSyncInterval() {
        final long lastTime = this.recordDownloader.getLastDownloadTime();
        final long duration = SystemClock.elapsedRealtime() - lastTime;
        final int MIN_DURATION = 1000 * 60 * 30;
        return (lastTime != 0 && duration < MIN_DURATION) ? (int) Math.max(MIN_DURATION - duration, 10000) : 10000;
    }

    /**
     * Used for connection attempts and for the 901, 902 and 906 timeouts.
     */
    private int getDefaultTimeout() {
        return 40000;
    }

    /**
     * Runs on the 903 alarm. Turned-off auto sync first clears syncEnabled through setActive, so
     * the retry branch is skipped. Example: the 10th tick in a row that cannot sync schedules the
     * next one 1,800,000 ms later.
     */
    private void onSyncTick(boolean notifyTimer) {
        this.sensorService.getSnrState();
        final AppSettings settings = this.sensorService.getAppState();
        if (!settings.isAutoSyncEnabled()) {
            this.setActive(false);
        }
        if (settings.isEpoUpdateEnabled()) {
            this.flushDataFile();
        }
        if (this.canSyncNow()) {
            // A possible sync resets the retry count, mirrored to the service together with the
            // auto flag.
            this.retryCount = 0;
            this.sensorService.syncAttempts = retryCount;
            this.sensorService.syncAuto = true;
            this.checkAndSync();
        } else if (this.syncEnabled) {
            int attempts = this.retryCount;
            this.retryCount = attempts + 1;
            this.sensorService.syncAttempts = retryCount;
            int delay = computeSyncInterval();
            this.scheduleSyncDelayed(this.retryCount >= 10 ? 1000 * 60 * 30 : delay);
        }
        // notifyTimer comes from the message's arg1 and ticks the wake lock.
        if (notifyTimer) {
            this.wakeLock.tick();
        }
    }

    private void sendParams(final int first, final int second) {
        connectionManager.onAdapterEvent(first, second);
    }

    /**
     * Runs on 906: reconnects the device to start over when it sits in slot 0, is not measuring
     * and the sensor state is 1.
     */
    private void tryStartSync() {
        int role = q60Device.getCurrentSlot();
        int sensorMode = this.sensorService.getSnrState();
        this.handler.removeMessages(906);
        if (!measuring && sensorMode == 1 && role == 0) {
            connectionManager.reconnect(q60Device);
        }
    }

    /**
     * A bond change for the current device makes the next measure send sendFlags(false, false)
     * once.
     */
    private void onDeviceBond(final BluetoothDevice device, final int state) {
        if (bleDevice != null && device != null && device.equals(bleDevice.getBluetoothDevice())) {
            this.needRefresh = true;
        }
    }

    /**
     * Runs 10 s after scheduleSync turned live mode on; if the device is still not busy while
     * requests are held, scheduleSync with delta 0 turns it on again and re-arms this check.
     */
    private void checkRscNotify() {
        if (q60Device.getCurrentSlot() == 0 && !q60Device.isBusy() && syncDepth > 0) {
            this.scheduleSync(0, "CHECK-RSC-NTFY");
        }
    }

    /**
     * Receives events from both q60Device and hrmDevice, which set it in onLooperPrepared.
     */
    private final PodEventListener profileListener = new PodEventListener() {
        @Override
        public void onSyncStart(BleGattConnection profile, int newRole) {
            Logger.info(DeviceSyncThread.TAG, "onActiveRoleChanged, newRole=" + newRole);
        }

        @Override
        public void onSyncEnd(BleGattConnection profile, int role) {
            sensorService.stateListeners.onDeviceStatus(profile, role);
        }

        @Override
        public void onConnectionResult(BleGattConnection profile, final BleDevice device, int status, int state) {
            Logger.info(TAG, "onConnectionStateChange(), device=" + device.getName() + "(" + device.getAddress()
                    + "), status=" + status + ", newState=" + state);
            // Only the first successful connect that reports no system name stores name status 1;
            // pendingNameCheck keeps it to one write per connectByUuid.
            if (pendingNameCheck && state == BluetoothProfile.STATE_CONNECTED && device.getBluetoothDevice().getName() == null && status == 0) {
                pendingNameCheck = false;
                sensorService.getAppState().setNameStatus(1);
            }
            // Only JPodProfile connections drive the connect and disconnect handling; every result
            // still reaches the service and dataHelper.
            if (profile instanceof JPodProfile) {
                switch (state) {
                    case BluetoothProfile.STATE_CONNECTED:
                        if (status == 0) onJPodDeviceConnected((JPodProfile) profile);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        onJPodDeviceDisconnected((JPodProfile) profile);
                        break;
                }
            }
            sensorService.onDeviceStateChanged(profile, device, status, state);
            dataHelper.postDeviceData(profile, device, status, state);
        }

        @Override
        public void onTimestamp(BleGattConnection profile, long deviceId, int status) {
            // A read device id is saved, and a nonzero one schedules a data load in 100 ms.
            if (status == 0) {
                syncInfo.deviceId = deviceId;
                sensorService.getAppState().saveFirmwareInfo(syncInfo);
                if (deviceId != 0) {
                    sensorService.scheduleDataLoad(100);
                }
            }
            sensorService.stateListeners.onDeviceIdRead(profile, deviceId, status);
        }

        @Override
        public void onProgress(BleGattConnection profile, int value, int status) {
            sensorService.stateListeners.onParameterResult(profile, value, status);
        }

        @Override
        public void onError(BleGattConnection profile, int count, int status) {
            // count is used as the number of records on the device; a positive count with sync
            // enabled starts a download.
            if (status == 0 && syncEnabled && count > 0) {
                checkAndSync();
            }
            sensorService.stateListeners.onRecordCountRead(profile, count, status);
        }

        @Override
        public void onDeviceInfo(BleGattConnection profile, BleDeviceInfo info) {
            final BleDevice device = profile.getDevice();
            if (profile instanceof JPodProfile) {
                final String model = device.getModel();
                syncInfo.address = profile.getDevice().getAddress();
                syncInfo.model = model;
                // the firmware version is read as version by the service, the tracker and the screens
                syncInfo.version = syncInfo.firmwareRevision = info.getFirmwareVersion();
                syncInfo.hardwareRevision = info.getHardwareVersion();
                syncInfo.softwareRevision = info.getSoftwareVersion();
                sensorService.getAppState().saveFirmwareInfo(syncInfo);
                // canSync depends on both the model UUID and the firmware version just read.
                canSync = DeviceProfile.isSupported(device.modelUuid, info.getFirmwareVersion());
            }
            sensorService.onDeviceInfo(profile, info);
        }

        @Override
        public void onResult(BleGattConnection profile, int command, int status) {
            sensorService.stateListeners.onCommandResult(profile, command, status);
        }

        // State 200 means the device is still switching, so the slot 3 watchdog restarts; any
        // other state ends the switch. State 0 starts the upload under a 30 minute wake lock,
        // other states drop the request and return to slot 0. bleDevice and pendingRequest are
        // dereferenced here.
        @Override
        public void onUpdateStatus(final BleGattConnection profile, int state) {
            JPodProfile jpodProfile = (JPodProfile) profile;
            if (state == 200) {
                connecting = false;
                scheduleRoleSwitch(3);
            } else {
                String identity;
                clearSwitch();
                lastResult = state;
                uploadStarted = true;
                identity = bleDevice.getAddress();
                // A String tag is appended to the address, giving the key passed to
                // updateLastSeen.
                if (pendingRequest.tag != null && pendingRequest.tag instanceof String) {
                    identity = identity + pendingRequest.tag.toString();
                }
                if (state == 0) {
                    wakeLock.begin(1000 * 60 * 30);
                    connecting = true;
                    uploadActive = true;
                    sensorService.updateSnrState(9, true);
                } else {
                    pendingRequest = null;
                    connecting = false;
                    uploadActive = false;
                    requestRole(0);
                }

                // States 303 and 132 do not update the last seen entry.
                if (state != 303 && state != 132) {
                    sensorService.getAppState().updateLastSeen(identity);
                }
                sensorService.eventListeners.onUploadStarted(profile, state);
            }
        }

        @Override
        public void onReset(BleGattConnection connection) {
            // Success depends on the last status from onUpdateStatus or onPacket being 0.
            final boolean successful = (lastResult == 0);
            JPodProfile profile = (JPodProfile) connection;
            AppSettings settings = sensorService.getAppState();
            if (successful) {
                settings.setInstalledVersion(pendingRequest.getVersion());
                settings.setUpdatedDevice(bleDevice.getAddress());
            }
            int type = pendingRequest.getType();
            // Settings are queued for resend unless all bits of 0x41000000 are set, and only if a
            // bit of 0x103 is set. Example: type 0x00000001 is queued; type 0x41000001 is not.
            if ((type & 0x41000000) != 0x41000000 && (type & 0x103) != 0) {
                final DeviceSettings deviceSettings = settings.getDeviceSettings();
                pendingRecord = deviceSettings;
                hasPendingRecord = true;
            }
            pendingRequest = null;
            connecting = false;
            uploadStarted = false;
            uploadActive = false;
            sensorService.eventListeners.onUploadCompleted(connection);
            // Resets index and state, asks for slot 0 after 1 s, and ends the wake lock begun in
            // onUpdateStatus.
            profile.trySetIndex(0);
            requestRole(0);
            sensorService.updateSnrState(-1, true);
            wakeLock.end(true);
        }

        @Override
        public void onPacket(BleGattConnection profile, int step, int status) {
            lastResult = status;
            sensorService.eventListeners.onUploadProgress(profile, step, status);
            // Step 5 with status 0 marks the upload as resumable for the next connectQ60.
            if (step == 5 && status == 0) {
                resumeUpload = true;
            }
        }

        @Override
        public void onNotify(BleGattConnection profile, final int count, int status) {
            // 200 restarts the slot 1 watchdog; any other status ends the switch and hands count
            // and status to the downloader.
            if (status == 200) {
                scheduleRoleSwitch(1);
            } else {
                clearSwitch();
                recordDownloader.onDownloadBegin(count, status);
            }
        }

        @Override
        public void onComplete(BleGattConnection profile) {
            recordDownloader.onDownloadEnd();
        }

        @Override
        public void onRecord(final BleGattConnection profile, final JPodRecord record, final int index) {
            recordDownloader.onRecord(record, index);
        }

        // The first measure after a connection sets measuring, cancels the 902 and 906 timeouts,
        // moves the sensor state to 2, reschedules the sync alarm and, with no live requests, arms
        // 905 after 30 s. result ends up true only for that first measure and is passed to
        // onDeviceData.
        @Override
        public void onProfileValue(final BleGattConnection profile, final UUID uuid, final Object data) {
            boolean started;
            boolean result = false;
            if (data instanceof Q60Measure) {
                Q60Measure measure = (Q60Measure) data;
                if (!measuring) {
                    measuring = true;
                    connecting = false;
                    cancelPendingSync();
                    int sensorMode = sensorService.getSnrState();
                    // The state change is announced only when the previous state was 3 or 4.
                    boolean notify = sensorMode == 3 || sensorMode == 4;
                    sensorService.updateSnrState(2, notify);
                    handler.removeMessages(906);
                    if (syncEnabled) {
                        // -1 makes scheduleSyncDelayed use computeSyncInterval.
                        scheduleSyncDelayed(-1);
                    }
                    if (syncDepth == 0 && !handler.hasMessages(905)) {
                        NetworkUtils.sendMessage(handler, 905, 0, 0, null, 30000);
                    }
                    started = true;
                } else {
                    started = false;
                }

                if (measure.hasHeartRate() && !hrActive) {
                    hrActive = true;
                    sensorService.getAppState().updateLastSeen(bleDevice.getAddress());
                }

                if (needRefresh) {
                    needRefresh = false;
                    q60Device.sendFlags(false, false);
                }

                // A resend is posted only when at least 5 s passed since lastSendTime, and each
                // measure seen while a record is pending refreshes that time.
                if (pendingRecord != null) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastSendTime >= 5000) {
                        NetworkUtils.sendMessage(handler, 300, hasPendingRecord ? 1 : 0, 0, pendingRecord, 0);
                    }

                    lastSendTime = now;
                }

                if (sensorService.inCall && measure.hasBacklight()) {
                    NetworkUtils.handleCall(sensorService);
                }

                lastMeasureValue = measure.getUiMode();
                lastMeasureIndex = measure.getScreen();
                if (data instanceof Q6xHRMeasure) {
                    Q6xHRMeasure hrMeasure = (Q6xHRMeasure) data;
                    if (hrMeasure.isMoving()) {
                        result = true;
                    }
                }

                lastMeasureFlag = result;
                // From here result means started, replacing the movement value already stored in
                // lastMeasureFlag.
                result = started;
            }

            // Notification values go only to the service, not to dataHelper.
            if (!(data instanceof Notification)) {
                dataHelper.onDeviceData(profile, uuid, data);
            }
            sensorService.onDeviceData(profile, uuid, data, result);
        }

        @Override
        public void onValue(final BleGattConnection profile, Object settings, int status) {
            sensorService.stateListeners.onSettingsRead(profile, settings, status);
        }

        @Override
        public void onStatus(BleGattConnection profile, int event) {
            sensorService.onDeviceModeChanged(profile, event);
        }

        @Override
        public void onInfo(BleGattConnection profile, int msgId, DownloadProgress status) {
            // Only message ids 1 and 3 are passed on; others are dropped.
            if (msgId == 1) {
                recordDownloader.notifyStatus(msgId, status);
            } else if (msgId == 3) {
                sensorService.eventListeners.onProgress(msgId, status);
            }
        }

        @Override
        public void onRequest(BleGattConnection profile, JPodLocation location, int status) {
            // The downloader keeps the latest location read from the device.
            recordDownloader.jpodSession = location;
            sensorService.stateListeners.onLocationRead(profile, location, status);
        }

        @Override
        public void onFinish(BleGattConnection profile, int status) {
            // Only a successful write clears the pending record, which ends the resends from
            // onProfileValue.
            if (status == 0) {
                pendingRecord = null;
                hasPendingRecord = false;
            }
            sensorService.stateListeners.onSettingsWritten(profile, status);
        }
    };

    /**
     * Always takes the delayed path of switchRole, so the slot is selected 1 s later on this
     * looper, and true only means the switch was posted.
     */
    boolean requestRole(int id) {
        return switchRole(id, 1000);
    }

    /**
     * A positive delay posts a retry with lock as token, so resetState can cancel it. With no
     * delay it selects the slot: slot 0 arms the 902 timeout while the service is connecting;
     * slots 1 and 3 set sensor states 3 and 8 and arm the 901 watchdog.
     */
    boolean switchRole(final int roleId, int delay) {
        if (delay > 0) {
            NetworkUtils.postDelayed(this.handler, new Runnable() {
                @Override
                public void run() {
                    DeviceSyncThread.this.switchRole(roleId, 0);
                }
            }, this.lock, delay, true);
            return true;
        }
        boolean result = q60Device.selectSlot(roleId);
        if (!result) {
            return false;
        }
        switch (roleId) {
            case 0:
                if (sensorService.isConnecting()) {
                    scheduleTimeout();
                }
                break;
            case 1:
                this.sensorService.updateSnrState(3, false);
                scheduleRoleSwitch(roleId);
                break;
            case 3:
                this.sensorService.updateSnrState(8, false);
                scheduleRoleSwitch(roleId);
                break;
        }
        return true;
    }

    /**
     * Turning on only sticks when no track is recording and auto sync is enabled; otherwise it
     * ends as off. Turning off during a download (slot 1) cancels it through resetSync, and every
     * off state stops the alarm.
     */
    void setActive(boolean active) {
        if (active) {
            if (dataHelper.getTrackStatus() == 0 && sensorService.getAppState().isAutoSyncEnabled()) {
                scheduleSyncDelayed(-1);
            } else {
                active = false;
            }
        } else if (q60Device != null && q60Device.getCurrentSlot() == 1) {
            resetSync();
        }
        if (!active) {
            stopSync();
        }
        this.syncEnabled = active;
    }

    void setRecord(int record) {
        this.q60Device.sendSlot(record);
    }

    /**
     * Positive delta adds a live mode reference, negative removes one, and zero only re-evaluates.
     * In slot 0 the last release arms 905 (5 s for syncToken, 30 s otherwise) and the first
     * reference turns live mode on and arms 904. Example: two +1 calls give 2; the first -1 only
     * lowers it to 1, the second arms 905.
     */
    void scheduleSync(int delta, final Object token) {
        if (q60Device == null) {
            return;
        }
        int currentSlot = q60Device.getCurrentSlot();
        boolean isBusy = q60Device.isBusy();
        if (token != null) {
            token.toString();
        }
        if (delta > 0) {
            ++syncDepth;
        } else if (delta < 0) {
            --syncDepth;
            // Integer.MIN_VALUE drops every reference at once.
            if (syncDepth < 0 || delta == Integer.MIN_VALUE) {
                syncDepth = 0;
            }
        }
        if (currentSlot == 0) {
            if (isBusy && syncDepth == 0) {
                handler.removeMessages(904);
                int timeout = syncToken.equals(token) ? 5000 : 30000;
                final Handler target = handler;
                NetworkUtils.sendMessage(target, 905, 0, 0, null, timeout);
            } else if (!isBusy && syncDepth > 0) {
                q60Device.setLiveMode(true); // live mode
                handler.removeMessages(905);
                NetworkUtils.sendMessage(handler, 904, 0, 0, null, 10000);
            }
        }
    }

    /**
     * A negative delay is replaced by computeSyncInterval; nothing is set when DeviceTypes reports
     * 2 disabled.
     */
    void scheduleSyncDelayed(int delayMillis) {
        if (!DeviceTypes.isEnabledFor(this.sensorService, 2)) {
            return;
        }
        if (delayMillis < 0) {
            delayMillis = this.computeSyncInterval();
        }
        this.sensorService.setAlarm("SYNC_DATA", 903, delayMillis);
    }

    /**
     * Puts -1 at the front of the queue so release runs before queued work, then waits for the
     * thread to end; without a handler the looper is only quit. Exceptions are ignored.
     */
    public void shutdown() {
        try {
            Handler threadHandler = this.awaitHandler();
            if (threadHandler != null) {
                threadHandler.sendMessageAtFrontOfQueue(threadHandler.obtainMessage(-1));
            } else {
                this.quit();
            }
            this.joinThread();
        } catch(Exception ignored) { }
    }

    /**
     * A null uuid connects the primary device, plus the heart rate device when the current track's
     * flags have bit 0x02. Each device is queued without connecting, then one connectImmediately
     * starts all that were queued.
     */
    void connectByUuid(UUID uuid) {
        int btState = this.getBluetoothState();
        if (btState <= 0) {
            return;
        }
        if (btState == 1) {
            NetworkUtils.postDelayed(this.handler, new Runnable() {
                @Override
                public void run() {
                    DeviceSyncThread.this.connectByUuid(uuid);
                }
            }, 3000, true);
            return;
        }
        boolean isHRM = false;
        boolean isQ60 = false;
        if (uuid == null) {
            int flags = dataHelper.getTrackStatus() != 0 ? dataHelper.getCurrentTrack().getFlags() : 0;
            isHRM = (flags & 0x02) != 0;
            isQ60 = true;
        } else if (DeviceProfile.SERVICE_UUID.equals(uuid)) {
            isQ60 = true;
        } else if (HeartRateDevice.SERVICE_UUID.equals(uuid)) {
            isHRM = true;
        }

        pendingNameCheck = (sensorService.getAppState().getNameStatus() != 1);
        int success = 0;
        if (isQ60 && connectQ60(false)) {
            ++success;
        }
        if (isHRM && connectJPod(false)) {
            ++success;
        }
        if (success > 0) {
            connectionManager.connectImmediately();
        }
    }

    /**
     * notifyAll wakes threads waiting on this object's monitor for the handler. Profiles, manager
     * and downloader are created only when BLE is ready, so otherwise q60Device stays null and the
     * handler drops most messages; dataHelper is always created.
     */
    @Override
    protected synchronized void onLooperPrepared() {
        super.onLooperPrepared();
        handler = new DeviceMessageHandler(this);
        wakeLock = new BandWakeLock(sensorService);
        if (BleEnvironment.isBluetoothReady()) {
            BleDevice.deviceTypeResolver = DeviceTypes.catalog;
            connectionManager = GattManager.getInstance();
            connectionManager.init();
            q60Device = new DeviceProfile(sensorService, "Q60", getLooper());
            q60Device.setEventListener(profileListener);
            recordDownloader = new RecordDownloader(this, q60Device, wakeLock);
            syncEnabled = sensorService.getAppState().isAutoSyncEnabled();
            hrmDevice = new HeartRateDevice(sensorService, "HRM", getLooper());
            hrmDevice.setEventListener(profileListener);
        }
        dataHelper = new LocationLogger(this);
        notifyAll();
    }

    /**
     * A null uuid cancels both devices. Clearing bleDevice lets the next connectQ60 build a new
     * one.
     */
    void releaseDevice(UUID uuid) {
        boolean isHRM = false;
        boolean isQ60 = false;
        if (uuid == null) {
            isQ60 = true;
            isHRM = true;
        } else if (DeviceProfile.SERVICE_UUID.equals(uuid)) {
            isQ60 = true;
        } else if (HeartRateDevice.SERVICE_UUID.equals(uuid)) {
            isHRM = true;
        }
        if (isQ60) {
            connectionManager.cancelDevice(q60Device);
            bleDevice = null;
        }
        if (isHRM) connectionManager.cancelDevice(hrmDevice);
    }

    /**
     * Holds the thread weakly; once the thread is collected, every message is ignored.
     */
    private static class DeviceMessageHandler extends Handler
    {
        private final WeakReference<DeviceSyncThread> owner;

        public DeviceMessageHandler(DeviceSyncThread thread) {
            super(thread.getLooper());
            this.owner = new WeakReference<>(thread);
        }

        // runs the wrapped message once the device measures, retrying until it is too old
        void dispatchDelayed(final Message message) {
            int ready;
            DeviceSyncThread thread = this.owner.get();
            if (thread == null) {
                return;
            }
            // Wrapper layout from sendDelayed: arg1 the retry delay, arg2 the maximum age, obj a
            // ProfileValue with the copied message and its post time. Example: sendDelayed(404,
            // msg, 500, 40000, true) retries every 500 ms for up to 40 s, then drops it.
            int retryDelay = message.arg1;
            int maxAge = message.arg2;
            final ProfileValue values = (ProfileValue) message.obj;
            Message original = (Message) values.first;
            long postedAt = ((long) values.second);
            if (SystemClock.elapsedRealtime() - postedAt > (((long) maxAge))) {
                return;
            }
            if (thread.measuring && thread.q60Device.isNewProtocol()) {
                ready = 1;
            } else {
                ready = 0;
            }
            if (ready != 0) {
                // Re-enters handleMessage with the original code (303 or 305), which now sees
                // measuring and forwards the data.
                this.handleMessage(original);
            } else {
                ++values.count;
                this.sendMessageDelayed(Message.obtain(message), ((long) retryDelay));
            }
        }

        /**
         * replace removes an earlier wrapper with the same code first; the first try comes after
         * delay.
         */
        void sendDelayed(int what, final Message message, int delay, int maxAge, boolean replace) {
            if (replace) {
                this.removeMessages(what);
            }
            final ProfileValue values = new ProfileValue(Message.obtain(message), SystemClock.elapsedRealtime());
            ++values.count;
            this.sendMessageDelayed(Message.obtain(this, what, delay, maxAge, values), (long) delay);
        }

        @Override
        public void handleMessage(final Message msg) {
            int timeout;
            DeviceProfile queue;
            DeviceSyncThread owner;
            ProfileValue values;
            owner = this.owner.get();
            if (owner == null) {
                return;
            }
            queue = owner.q60Device;
            // Without a device profile only -1 and the GPS and tracking codes 500 to 513 go on;
            // 514 and every other code is dropped.
            if (queue == null) {
                switch (msg.what) {
                    case -1:
                    case 500:
                    case 501:
                    case 510:
                    case 511:
                    case 512:
                    case 513: {
                        break;
                    }
                    default: {
                        return;
                    }
                }
            }
            switch (msg.what) {
                case 900:
                case 901:
                case 902:
                case 903:
                case 904:
                case 905:
                case 906:
                case 907: {
                    switch (msg.what) {
                        case 900: {
                            owner.sendParams(msg.arg1, msg.arg2);
                            break;
                        }
                        case 901: {
                            owner.handleRoleResult(msg.arg1);
                            break;
                        }
                        case 902: {
                            owner.updateSensorMode();
                            break;
                        }
                        case 903: {
                            owner.onSyncTick(msg.arg1 != 0);
                            break;
                        }
                        case 904: {
                            owner.checkRscNotify();
                            break;
                        }
                        case 905: {
                            owner.checkAutoRecovery();
                            break;
                        }
                        case 906: {
                            owner.tryStartSync();
                            break;
                        }
                        case 907: {
                            owner.flushDataFile();
                            break;
                        }
                    }
                    break;
                }
                case 100:
                case 101: {
                    switch (msg.what) {
                        case 100: {
                            owner.connectByUuid((UUID)msg.obj);
                            break;
                        }
                        case 101: {
                            owner.releaseDevice((UUID)msg.obj);
                            break;
                        }
                    }
                    break;
                }
                case 200:
                case 201:
                case 210:
                case 211:
                case 212: {
                    switch (msg.what) {
                        case 200: {
                            owner.readDeviceStatus();
                            break;
                        }
                        case 201: {
                            owner.setQ60Mode(msg.arg1);
                            break;
                        }
                        case 210: {
                            owner.setActive(msg.arg1 != 0);
                            break;
                        }
                        case 211: {
                            owner.checkAndSync();
                            break;
                        }
                        case 212: {
                            owner.resetSync();
                            break;
                        }
                    }
                    break;
                }
                case 230:
                case 231: {
                    switch (msg.what) {
                        case 230: {
                            owner.startRequest((FirmwareBundle)msg.obj);
                            break;
                        }
                        case 231: {
                            owner.resetState(msg.arg1 != 0);
                            break;
                        }
                    }
                    break;
                }
                case 300:
                case 303:
                case 304:
                case 305:
                case 310:
                case 311:
                case 312:
                case 313:
                case 314:
                case 315:
                case 316:
                case 306: {
                    switch (msg.what) {
                        case 300: {
                            owner.setCurrentRecord((DeviceSettings)msg.obj, msg.arg1 != 0);
                            break;
                        }
                        case 303: {
                            // ProfileValue carries the text in first, the maximum age in count (0
                            // or less means 40 s) and in flags whether to replace an earlier
                            // pending 403.
                            values = (ProfileValue)msg.obj;
                            if (owner.measuring && queue.isNewProtocol()) {
                                owner.forwardText((String)values.first, msg.arg1);
                            } else {
                                timeout = values.count;
                                this.sendDelayed(403, msg, 1000, timeout <= 0 ? 40000 : timeout, values.flags != 0);
                            }
                            break;
                        }
                        case 304: {
                            // count nonzero becomes the force flag, flags and extra the first two
                            // values, arg1 the third and first the settings text.
                            values = (ProfileValue)msg.obj;
                            owner.forwardSetting(values.count != 0, values.flags, values.extra, msg.arg1,
                                    (String)values.first);
                            break;
                        }
                        case 310: {
                            owner.resetDevice();
                            break;
                        }
                        case 305: {
                            if (owner.measuring && queue.isNewProtocol()) {
                                owner.forwardName(msg.arg1 != 0, (String)msg.obj);
                            } else {
                                this.sendDelayed(404, msg, 500, 40000, true);
                            }
                            break;
                        }
                        case 306: {
                            owner.setRecord(msg.arg1);
                            break;
                        }
                        case 311: {
                            owner.scheduleSync(msg.arg1, msg.obj);
                            break;
                        }
                        case 312: {
                            owner.forwardCommand((SensorData) msg.obj);
                            break;
                        }
                        case 313: {
                            owner.disableJPod();
                            break;
                        }
                        case 314: {
                            owner.onDeviceBond((BluetoothDevice)msg.obj, msg.arg1);
                            break;
                        }
                        case 315: {
                            owner.setRecordActive(msg.arg1 != 0);
                            break;
                        }
                        case 316: {
                            owner.setFlagValue(msg.arg1);
                            break;
                        }
                    }
                    break;
                }
                case 500:
                case 501:
                case 510:
                case 511:
                case 512:
                case 513:
                case 514: {
                    switch (msg.what) {
                        case 500: {
                            owner.dataHelper.startGps();
                            break;
                        }
                        case 501: {
                            owner.dataHelper.stopGps(false);
                            break;
                        }
                        case 510: {
                            owner.dataHelper.startTracking(msg.arg1, msg.arg2);
                            break;
                        }
                        case 511: {
                            owner.dataHelper.stopTracking(false);
                            break;
                        }
                        case 512: {
                            owner.dataHelper.pauseTracking(msg.arg1);
                            break;
                        }
                        case 513: {
                            owner.dataHelper.finishTracking(msg.arg1 != 0);
                            break;
                        }
                        case 514: {
                            owner.dataHelper.setMoving(msg.arg1 != 0, msg.arg2);
                            // When movement stops, the postRetry cycle that reopens live mode is
                            // removed through its token.
                            if (!owner.dataHelper.isMoving) {
                                owner.handler.removeCallbacksAndMessages(DeviceSyncThread.syncToken);
                            }
                            break;
                        }
                    }
                    break;
                }
                // Wrappers from sendDelayed; dispatchDelayed runs or re-queues them.
                case 400:
                case 401:
                case 402:
                case 403:
                case 404: {
                    dispatchDelayed(msg);
                    break;
                }
                // Sent by shutdown at the front of the queue.
                case -1: {
                    owner.release();
                    break;
                }
            }
        }
    }
}
