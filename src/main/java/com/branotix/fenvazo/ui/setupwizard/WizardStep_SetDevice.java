/*
 * Drives device setup as a chain of numbered states that handleResult advances by reading
 * currentState. State 3 follows sendLoadResult(-1) and waits for a device id from the sensor
 * listener; state 1 waits for the login record result; state 2 waits for the device's answer to
 * the login code; state 4 waits for the settings write; state 5 waits for the sync result. Results
 * come from the sensor listener and the network task listener, all through handleResult. setState
 * arms one shared timeout on the activity handler for each waiting state. Result 203, from that
 * timeout or a caught exception, sends the wizard to WizardStep_SetDeviceRetry.
 */
package com.branotix.fenvazo.ui.setupwizard;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.fitness.AppSettings;
import net.ixvito.HttpClient;
import net.ixvito.NetRequestTask;
import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;
import com.branotix.bluetooth.le.profile.commands.DeviceSettings;
import com.branotix.ilib.service.ActivityTracker2;
import com.branotix.ilib.service.SensorService;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.setupwizard.wizardcore.PersistProperty;
import app.ble.gatt.BleGattConnection;
import app.ble.callback.BleCallbacks;
import app.ble.callback.ProfileListener;
import util.NetworkUtils;
import wizard.BaseWizardStep;

public class WizardStep_SetDevice extends BaseWizardStep {

    private static final String TAG = WizardStep_SetDevice.class.getSimpleName();

    /**
     * Filled in state 5 only when the sync result reports new firmware, before moving to
     * WizardStep_DfuAsking.
     */
    @PersistProperty private boolean mHasNewFirmware;
    @PersistProperty private boolean mIsForceUpdate;
    @PersistProperty private String mOldFirmwareVer;
    @PersistProperty private String mNewFirmwareVer;
    @PersistProperty private String mNewFirmwareUrl;
    @PersistProperty private int mNewFirmwareSize;
    @PersistProperty private byte[] mNewFirmwareChecksum;

    private ImageView deviceIcon;
    private TextView statusText;
    private SensorService sensorService;

    private AppSettings.FirmwareInfo deviceSettings;
    /**
     * The in-flight network task; cleared by its listener when a result arrives, so onExit cancels
     * only an unfinished task.
     */
    private NetRequestTask bleTask;
    private boolean firmwareChecked;
    /**
     * Holds the device id read in state 3, which is sent with the login record; state 2 overwrites
     * it with the value that chooses between configuring and the auth-failed step.
     */
    private long lastResult;
    /**
     * Current state number; starts at 0 and changes only through setState.
     */
    private int currentState;
    /**
     * Counts rescans after a zero device id; startSetup resets it.
     */
    private int retryCount;
    /**
     * Kept so onExit can remove a rescan that is still waiting on the handler.
     */
    private Runnable rescanRunnable;

    // Result code 203 means the current step timed out or failed
    private final Runnable timeoutRunnable =
            new Runnable() {
                @Override
                public void run() {
                    handleResult(203,
                            null);
                }
            };

    /**
     * Registered as the activity callback while the step is active; both callbacks ignore their
     * events.
     */
    private final BleCallbacks deviceListener =
            new BleCallbacks() {
                @Override
                public void onConnectionResult(BleGattConnection connection, BleDevice device, int status, int newState) {
                }

                @Override
                public void onDeviceInfo(BleGattConnection connection, BleDeviceInfo deviceInfo) {
                }
            };

    /**
     * Device id reads are forwarded in any state and handleResult decides by state; settings
     * writes are forwarded only in state 4.
     */
    private final ProfileListener sensorListener =
            new ProfileListener() {
                @Override
                public void onDeviceIdRead(BleGattConnection connection, long value, int result) {
                    handleResult(result, value);
                }

                @Override
                public void onDeviceStatus(BleGattConnection connection, int status) {
                }

                @Override
                public void onSettingsWritten(BleGattConnection connection, int code) {
                    if (currentState == 4) {
                        handleResult(code, null);
                    }
                }
            };

    /**
     * Results with a null payload are dropped, so the state stays put until its timeout fires;
     * bleTask is cleared in both cases.
     */
    private final NetRequestTask.ResultListener taskListener =
            new NetRequestTask.ResultListener() {
                @Override
                public void onLoginResult(int status, HttpClient.LoginResult loginResult) {
                    if (loginResult != null) {
                        handleResult(status, loginResult);
                    }
                    bleTask = null;
                }

                @Override
                public void onSyncResult(int status, HttpClient.SyncResult syncResult) {
                    if (syncResult != null) {
                        handleResult(status, syncResult);
                    }
                    bleTask = null;
                }

                @Override
                public void onSyncFailure(int status, HttpClient.SyncResult syncResult) {
                    // Failures take the same path as results, so a failure with a payload reaches
                    // handleResult with its status code.
                    onSyncResult(status, syncResult);
                }
            };

    @Keep
    public WizardStep_SetDevice() {
    }

    /**
     * ignoreRestart is true, so on a rescan while already in state 3 setState still runs its
     * switch and posts the 8-second timeout again.
     */
    private void startScan() {
        sensorService.sendLoadResult(-1);
        setState(3, true);
    }

    /**
     * Stores the device's current version as the old firmware version, then submits an update
     * request with the device address, firmware key, serial and sync time when the device is
     * bonded or the activity has a device; otherwise it submits a sync record. Any exception, such
     * as from a null deviceSettings, becomes result 203.
     */
    private void startFirmwareCheck() {
        SetupWizardActivity activity =
                (SetupWizardActivity)getActivity();
        BleDevice device;

        device = activity.device;
        try {
            mOldFirmwareVer = deviceSettings.currentVersion;
            bleTask = new NetRequestTask(getActivity(),
                    taskListener);
            if (device.isBonded() ||
                    activity.hasDevice()) {
                bleTask.submitUpdate(device.getAddress(),
                        deviceSettings.firmwareKey,
                        deviceSettings.serialNumber, null,
                        deviceSettings.syncTime);
            }
            else {
                bleTask.submitSyncRecord(deviceSettings,
                        deviceSettings.syncTime);
            }
            setState(5, false);
        }
        catch (Exception exception) {
            handleResult(203,
                    null);
        }
    }

    /**
     * Starts measuring with the stored device settings and shows a toast only when that call
     * returns true; state 4 is entered either way and waits for onSettingsWritten.
     */
    private void configureDevice() {
        SetupWizardActivity activity =
                (SetupWizardActivity)getActivity();
        DeviceSettings oldSettings =
                activity.presenter.getDeviceSettings();

        if (sensorService.startMeasureWith(oldSettings, true)) {
            // flagN selects a fixed tag string as the toast text in place of the localized
            // settings-update message.
            if (ActivityTracker2.flagN)
                ActivityTracker2.showToast(getActivity().getApplicationContext(),
                        "Wizardstep_SetDevice-doTask_ConfigDeviceSettings",
                        getString(R.string.app_name),
                        true);
            else
                ActivityTracker2.showToast(getActivity().getApplicationContext(),
                        getString(R.string.toast_deviceSettingsUpdate),
                        getString(R.string.app_name),
                        true);
        }
        setState(4, false);
    }

    /**
     * Sends the login record with the device id kept in lastResult, then waits in state 1 for
     * onLoginResult; an exception becomes result 203.
     */
    private void startConnect() {
        try {
            bleTask = new NetRequestTask(getActivity(),
                    taskListener);
            bleTask.submitLoginRecord(deviceSettings,
                    lastResult);
            setState(1, false);
        }
        catch (Exception exception) {
            handleResult(203,
                    null);
        }
    }

    /**
     * State 0 with ignoreRestart removes any pending timeout before the first scan.
     */
    private void startSetup() {
        retryCount = 0;
        setState(0, true);
        firmwareChecked = true;
        startScan();
    }

    /**
     * Sends the login result code to the device, then waits in state 2 for the device's answer
     * through onDeviceIdRead.
     */
    private void startUpdate(int resultCode) {
        sensorService.sendLoadResult(resultCode);
        setState(2, false);
    }

    private Handler getHandler() {
        SetupWizardActivity activity = (SetupWizardActivity)getActivity();
        return activity.handler;
    }

    /**
     * Result 203 goes to the retry step in every state. Other non-zero results are mostly ignored,
     * so the state's timeout decides. A null or wrong-typed extra throws on the cast or unboxing
     * and is caught as a retry.
     */
    private void handleResult(int result, Object extra) {
        int state = currentState;
        Class<?> nextStep = null;

        if (result == 203) {
            navigateTo(WizardStep_SetDeviceRetry.class);
            return;
        }

        switch (state) {
        case 3:
            try {
                if (result == 0) {
                    final long lastResult = (Long) extra;
                    // Example: with repeated zero ids, retryCount 0, 1 and 2 each pass and rescan
                    // after 1000 ms; on the fourth zero retryCount is 3, the test fails, and setup
                    // connects with id 0.
                    if (lastResult == 0 && retryCount++ < 3) {
                        // The timeout is removed during the 1-second wait; startScan posts a new
                        // one when the rescan begins.
                        getHandler().removeCallbacks(timeoutRunnable);
                        getHandler().postDelayed(rescanRunnable = new Runnable() {
                            @Override
                            public void run() {
                                startScan();
                            }
                        }, 1000);
                        break;
                    }
                    this.lastResult = lastResult;
                    getHandler().removeCallbacks(timeoutRunnable);
                    startConnect();
                }
            }
            catch (Exception exception) {
                navigateTo(WizardStep_SetDeviceRetry.class);
            }
            break;

        case 5:
            try {
                if (result != 0) {
                    break;
                }
                HttpClient.SyncResult syncResult;
                syncResult = (HttpClient.SyncResult) extra;
                // State 6 removes the timeout before navigating, so it cannot fire and send the
                // wizard to retry afterwards.
                setState(6, false);
                if (syncResult.hasNewFirmware) {
                    mIsForceUpdate = syncResult.forceUpdate;
                    mNewFirmwareVer = syncResult.firmwareVersion;
                    mNewFirmwareUrl = syncResult.firmwareUrl;
                    // The firmware size is narrowed to int by the cast.
                    mNewFirmwareSize = (int) syncResult.firmwareSize;
                    // getBytes() encodes the checksum string with the platform default charset.
                    mNewFirmwareChecksum = syncResult.firmwareChecksum.getBytes();
                    mHasNewFirmware = syncResult.hasNewFirmware;
                    nextStep = WizardStep_DfuAsking.class;
                } else {
                    nextStep = WizardStep_SetNotification.class;
                }
                navigateTo(nextStep);
            }
            catch (Exception exception) {
                navigateTo(WizardStep_SetDeviceRetry.class);
            }
            break;

        case 1:
            try {
                if (result == 0) {
                    // The login result's code is passed on to the device through startUpdate.
                    startUpdate(((HttpClient.LoginResult) extra).resultCode);
                }
            }
            catch (Exception exception) {
                navigateTo(WizardStep_SetDeviceRetry.class);
            }
            break;

        case 2:
            try {
                if (result != 0) {
                    break;
                }
                lastResult = (Long)extra;
                // A zero answer continues to device configuration; any other value goes to
                // WizardStep_AuthFailed.
                if (lastResult == 0) {
                    getHandler().removeCallbacks(timeoutRunnable);
                    configureDevice();
                }
                else {
                    nextStep = WizardStep_AuthFailed.class;
                    navigateTo(nextStep);
                }
            }
            catch (Exception exception) {
                navigateTo(WizardStep_SetDeviceRetry.class);
            }
            break;

        case 4:
            try {
                if (result == 0) {
                    startFirmwareCheck();
                }
            }
            catch (Exception exception) {
                navigateTo(WizardStep_SetDeviceRetry.class);
            }
            break;

        default:
            break;
        }
    }

    /**
     * A call with the current state does nothing unless ignoreRestart is true. States 0 and 6
     * remove the timeout, states 2 and 3 post it for 8000 ms, and states 1, 4 and 5 post it for
     * 30000 ms.
     */
    private void setState(int state, boolean ignoreRestart) {
        int previousState = currentState;

        if (ignoreRestart || state != previousState) {
            currentState = state;
            switch (state) {
            case 0:
            case 6:
                getHandler().removeCallbacks(timeoutRunnable);
                break;

            case 3:
            case 2:
                NetworkUtils.postDelayed(getHandler(), timeoutRunnable,
                        8000, true);
                break;

            case 1:
            case 4:
            case 5:
                NetworkUtils.postDelayed(getHandler(), timeoutRunnable,
                        30000, true);
                break;

            default:
                break;
            }
        }
    }

    /**
     * The listeners, deviceSettings and sensorService must be set before startSetup, since
     * startScan uses sensorService at once.
     */
    @Override
    public void onEnter() {
        SetupWizardActivity activity =
                (SetupWizardActivity)getActivity();

        activity.setCallback(deviceListener);

        statusText.setText(activity.getLocalizedString(
                R.string.wizard_init_text));
        Drawable icon = activity.getDrawable(
                R.drawable.fb2_blue, null,
                2);
        deviceIcon.setImageDrawable(icon);

        deviceSettings = activity.presenter.getFirmwareInfo();

        sensorService = activity.sensorService;
        sensorService.addStateListener(sensorListener);

        startSetup();
    }

    /**
     * Cancels the open task, unregisters both listeners and removes the timeout and any pending
     * rescan, so no late callback can navigate after the step is left.
     */
    @Override
    public void onExit(int resultCode) {
        SetupWizardActivity activity =
                (SetupWizardActivity)getActivity();
        if (bleTask != null) {
            bleTask.cancel(true);
            bleTask = null;
        }
        activity.setCallback(null);
        sensorService.removeStateListener(sensorListener);
        getHandler().removeCallbacks(timeoutRunnable);
        if (rescanRunnable != null) {
            getHandler().removeCallbacks(rescanRunnable);
        }
        deviceIcon.setImageDrawable(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        SetupWizardActivity activity =
                (SetupWizardActivity)getActivity();
        View view = null;

        view = inflater.inflate(R.layout.setup_wizard_setdevice,
                container, false);
        statusText = view.findViewById(R.id.status_text);
        deviceIcon = view.findViewById(R.id.device_icon);

        firmwareChecked = activity.deviceReady;

        return view;
    }

    @Override
    public void onDestroyView() {
        // sensorService is set only in onEnter, so it is null if the step was never entered.
        if (sensorService != null) {
            sensorService.removeStateListener(sensorListener);
        }
        super.onDestroyView();
    }
}
