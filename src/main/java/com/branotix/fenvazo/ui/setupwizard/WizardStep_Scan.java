/*
 * Runs the Bluetooth LE scan step of the setup wizard. It checks permissions, Bluetooth and
 * location, then scans for devices whose advertised services match a catalog model, lists them,
 * and connects to the one the user taps. mBleState holds a small state machine: setScanState
 * advances it, and updateViews mirrors it onto the scan button, progress bar and list. The scan
 * listener fills the adapter, and the activity's connection callbacks update rows, count failures
 * and, after device info and then a first profile value, move on to the confirm step. Entering
 * ST_CONNECT arms a timeout that leads to a problem step or a reset step.
 */
package com.branotix.fenvazo.ui.setupwizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import ble.BleManager;
import ble.BleUuids;
import ble.BtUtils;
import app.ble.callback.BleCallbacks;
import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.setupwizard.wizardcore.PersistProperty;
import app.fitness.DeviceTypes;
import app.ble.gatt.BleGattConnection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import common.ArrayUtils;
import util.NetworkUtils;

public class WizardStep_Scan extends wizard.BaseWizardStep {
    private static final String TAG = WizardStep_Scan.class.getSimpleName();

    /**
     * Values for mBleState. setScanState and updateViews switch on them, and onExit tests
     * mBleState >= ST_CONNECT, so the connect, confirm, info and done states must keep numbers
     * above the scan states.
     */
    static private final int ST_DISABLED = 1;
    static private final int ST_STOP = 2;
    static private final int ST_SCAN = 3;
    static private final int ST_CONNECT = 4;
    static private final int ST_CONFIRM = 5;
    static private final int ST_INFO = 6;
    static private final int ST_DONE = 7;

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult match on.
     * REQUEST_CODE_PAIR is only handed to the activity's connectDevice.
     */
    static private final int REQUEST_ENABLE_BT = 100;
    static private final int REQUEST_PERMISSION = 101;
    static private final int REQUEST_ENABLE_GPS = 102;
    static private final int REQUEST_CODE_PAIR = 100;

    /**
     * Static, so it outlives this fragment instance. It is set from
     * shouldShowRequestPermissionRationale after a denial, and checkPreconditions reads it to
     * choose between showing an explanation first and requesting permissions straight away.
     */
    static private boolean showPermissionRationale = true;

    @PersistProperty private int mBleState;
    /**
     * 0 on entering the step, 1 when a scan ended with an empty list, 2 when connecting timed out.
     * WizardStep_ScanProblem picks its text by a field of the same name being 2.
     */
    @PersistProperty private int mBleResultCode;
    /**
     * Set when a running scan is stopped by leaving the step or by onStop. onResume and onEnter
     * use it to start scanning again; each permission, Bluetooth or location result clears it.
     */
    @PersistProperty private boolean mIsScanInterrupted;
    /**
     * Filled from the device-info callback before the wizard moves to the confirm step.
     */
    @PersistProperty private String mDeviceSerialNo;

    @PersistProperty private String mDeviceSwVersion;

    private TextView titleText;
    private TextView detailText;

    private BleManager bleManager;
    private Button scanButton;
    private ProgressBar progressBar;
    private ListView deviceList;
    private DeviceAdapter adapter;
    /**
     * Token passed to NetworkUtils.postDelayed with each delayed scan start.
     */
    private final Object delayToken = new Object();

    /**
     * number of failed connection attempts
     */
    private int failureCount;
    /**
     * Set once the location dialog has been shown during this entry, so checkPreconditions stops
     * blocking on disabled location after the first prompt. onEnter resets it.
     */
    private boolean locationPromptShown;
    /**
     * Posted HEART_RATE_TIMEOUT after the state enters ST_CONNECT, and removed on ST_DONE or
     * onExit. If it runs, the connection attempt is abandoned with result code 2.
     */
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            SetupWizardActivity activity = (SetupWizardActivity) getActivity();
            mBleResultCode = 2;
            activity.stopSensor(false);
            // connecting took too long
            Class<? extends wizard.BaseWizardStep> next;
            // More than five counted failures, that is six or more, send the user to the reset
            // step instead of the problem step.
            if (failureCount > 5) {
                next = WizardStep_Reset.class;
            } else {
                next = WizardStep_ScanProblem.class;
            }
            navigateTo(next);
        }
    };

    private final BleManager.ScanListener scanListener = new BleManager.ScanListener() {
        @Override
        public void onStateChanged(int state, int previousState) {
            // Forcing the state refreshes the views even when ST_DISABLED was already set, which
            // clears the device list.
            if (state == BluetoothAdapter.STATE_OFF) {
                //bluetooth has been turned off
                setScanState(ST_DISABLED, true);
                //go back to this step unless one of the following steps is shown
                Class<?> type = getCurrentStep().getClass();
                // Steps listed here carry on without Bluetooth; any other current step is replaced
                // by this scan step.
                if (type != WizardStep_Welcome2.class &&
                        type != WizardStep_CheckPower.class &&
                        type != WizardStep_SetNotification.class &&
                        type != WizardStep_Finished.class &&
                        type != WizardStep_Dfu.class &&
                        type != WizardStep_DfuFailed.class) {
                    navigateTo(WizardStep_Scan.class);
                }
            } else if (state == BluetoothAdapter.STATE_ON) {
                wizard.BaseWizardStep step = getCurrentStep();
                // When Bluetooth comes back on, scanning restarts after 300 ms, but only while
                // this step is the one shown.
                if (step == WizardStep_Scan.this) startScan(300);
            }
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, List<UUID> services) {
            // addDevice ignores addresses already in the list, so repeated advertisements add one
            // row.
            adapter.addDevice(device);
        }

        @Override
        public void onScanStopped() {
            setScanState(ST_STOP, false);
            // A scan that ended by itself with nothing found counts as a failure. A scan stopped
            // because the step was left or the fragment stopped does not.
            if (!mIsScanInterrupted && adapter.getCount() == 0) {
                showScanFailed();
            }
        }

        @Override
        public void onScanStarted() {
            setScanState(ST_SCAN, false);
            // Each new scan starts from an empty list, so rows never carry over from an earlier
            // scan.
            adapter.clear();
        }
    };

    @Keep
    public WizardStep_Scan() {
    }

    private void onDeviceClicked(View view) {
        // getView stores each row's BleDevice as the view tag.
        BleDevice device = (BleDevice) view.getTag();
        // Scanning is stopped before the connection attempt begins.
        stopScanIfActive();
        connectToDevice(device);
    }

    /**
     * Entering ST_CONNECT also arms the scanTimeout.
     */
    private void connectToDevice(BleDevice device) {
        ((SetupWizardActivity) getActivity()).connectDevice(device, REQUEST_CODE_PAIR);
        setScanState(ST_CONNECT, false);
    }

    private void stopScanIfActive() {
        if (mBleState == ST_SCAN) bleManager.stopScan();
    }

    /**
     * A positive delay re-posts this method with delay 0 and returns, so the checks and the scan
     * happen later. For example, the button uses 100 ms and Bluetooth turning on uses 300 ms.
     * stopSensor(false) runs on both passes.
     */
    private void startScan(int delay) {
        mIsScanInterrupted = false;
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        activity.stopSensor(false);
        if (delay > 0) {
            Handler handler = activity.handler;
            NetworkUtils.postDelayed(handler, new Runnable() {
                @Override
                public void run() {
                    startScan(0);
                }
            }, delayToken, delay, true);
            return;
        }

        // On failure a dialog or settings screen may be open, and the scan restarts from
        // onActivityResult or onRequestPermissionsResult.
        if (checkPreconditions(true) == false) return;

        // The state changes only if the manager accepts the scan. onScanStarted also sets ST_SCAN,
        // and the unchanged-state check in setScanState makes the second call skip the view
        // update.
        if (bleManager.startScan(0, scanFilter))
            setScanState(ST_SCAN, false);
    }

    /**
     * Acts only when the state differs or force is true. mBleState is written before updateViews
     * reads it. ST_CONNECT replaces any pending timeout with a fresh one and ST_DONE cancels it.
     * Repeated ST_CONNECT requests without force change nothing, so they do not restart the timer.
     */
    private void setScanState(int state, boolean force) {
        int oldState = mBleState;
        if (force || state != oldState) {
            Handler handler = getHandler();
            mBleState = state;
            updateViews();

            switch (state) {
                case ST_CONNECT:
                    handler.removeCallbacks(scanTimeout);
                    handler.postDelayed(scanTimeout, HEART_RATE_TIMEOUT);
                    break;
                case ST_DONE:
                    handler.removeCallbacks(scanTimeout);
            }
        }
    }

    /**
     * ST_INFO, ST_DONE and unknown values leave the views untouched. Cases ending in break fall
     * through to disabling the list, while ST_STOP and ST_SCAN return with the list enabled.
     */
    private void updateViews() {
        switch (mBleState) {
            default:
                return;

            case ST_DISABLED:
                adapter.clear();
                scanButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                break;

            case ST_STOP:
                scanButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                deviceList.setEnabled(true);
                return;

            case ST_SCAN:
                scanButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                deviceList.setEnabled(true);
                return;

            case ST_CONNECT:
                scanButton.setEnabled(false);
                progressBar.setVisibility(View.INVISIBLE);
                break;

            case ST_CONFIRM:
                scanButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                break;
        }
        deviceList.setEnabled(false);
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        activity.setNextEnabled(true);
        activity.setCallback(bleCallbacks);
        SetupWizardFragment fragment = (SetupWizardFragment) getWizardFragment();
        fragment.setNavVisibility(4, 4);
        fragment.updateButtons();
        titleText.setText(getString(R.string.wizard_scan_title));
        detailText.setText(getString(R.string.wizard_scan_detail));

        // Failure count, result code, list and location prompt start fresh on every entry into the
        // step.
        failureCount = 0;
        mBleResultCode = 0;
        adapter.clear();
        locationPromptShown = false;
        boolean isDeviceKnown = activity.deviceReady;
        // The default next step depends on whether the activity already has a device ready.
        setNextStep(isDeviceKnown ? WizardStep_CheckPower.class : WizardStep_Reset.class, null);
        activity.stopSensor(true);

        // A failed check may already have opened a prompt, whose result later calls startScan.
        // Meanwhile the state is forced to ST_DISABLED.
        if (checkPreconditions(true) == false) {
            setScanState(ST_DISABLED, true);
            return;
        }
        setScanState(ST_STOP, true);
        // The list was cleared above, so this always starts a scan through the button's listener,
        // which calls startScan(100).
        if (adapter.getCount() == 0 || mIsScanInterrupted)
            scanButton.performClick();
    }

    @Override
    public void onExit(int direction) {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        // For direction 0, a running scan is stopped and marked interrupted, or a connection in
        // progress (state ST_CONNECT or later) has its sensor stopped. Any pending profile on the
        // activity is then made its profile.
        if (direction == 0) {
            if (bleManager.isActive(true)) {
                mIsScanInterrupted = true;
                bleManager.stopScan();
            } else if (mBleState >= ST_CONNECT) {
                activity.stopSensor(false);
            }
            DeviceTypes.DeviceModel pending = ((SetupWizardActivity) activity).pendingProfile;
            if (pending != null) {
                activity.profile = pending;
            }
        }

        // Cleanup for every direction: empty the list, detach the connection callbacks and cancel
        // the timeout, so none of them act after leaving.
        adapter.clear();
        activity.setCallback(null);
        getHandler().removeCallbacks(scanTimeout);
    }

    private void showScanFailed() {
        // Code 1 tells the problem step that no device was found, as opposed to 2 for a connect
        // timeout.
        mBleResultCode = 1;
        navigateTo(WizardStep_ScanProblem.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                mIsScanInterrupted = false;
                if (resultCode == Activity.RESULT_OK) {
                    startScan(300);
                }
                break;

            case REQUEST_ENABLE_GPS:
                mIsScanInterrupted = false;
                if (BtUtils.isLocationEnabled(getActivity()))
                    startScan(0);
                break;

            case REQUEST_PERMISSION:
                mIsScanInterrupted = false;
                // Reached when returning from the app settings screen, so the permissions are
                // checked again instead of relying on the result code.
                if (BtUtils.getRequiredPermissions(requireActivity(), true, true).length == 0)
                    startScan(0);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_scan, container, false);
        // The remaining views are bound in onViewCreated.
        titleText = (TextView) view.findViewById(R.id.id_title);
        detailText = (TextView) view.findViewById(R.id.id_detail);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The scanner lives with the view; onViewCreated creates a new BleManager each time.
        if (bleManager != null) bleManager.release();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FragmentActivity activity = requireActivity();

        switch (requestCode) {
            case REQUEST_PERMISSION:
                // An empty result array, which can happen when the request is interrupted, is
                // ignored.
                if (grantResults.length <= 0) return;

                int denied = -1;
                // Finds the first permission not granted. If every one was granted, denied stays
                // -1 and scanning starts.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;
                    denied = i;
                    break;
                }
                if (denied == -1) {
                    mIsScanInterrupted = false;
                    startScan(0);
                } else {
                    String pn = permissions[denied];
                    // Stored statically so the next checkPreconditions call knows whether to show
                    // an explanation first.
                    showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, pn);
                    int message = R.string.ble_scan_permission_explanation;
                    // A denied BLUETOOTH_SCAN permission gets the connect explanation text instead
                    // of the scan one.
                    if (pn.equals("android.permission.BLUETOOTH_SCAN")) {
                        message = R.string.ble_connect_permission_explanation;
                    }
                    StringBuffer sb = new StringBuffer();
                    sb.append(getString(R.string.what_is_permission));
                    sb.append("\n\n");
                    sb.append(getString(R.string.ble_scan_permission_explanation));

                    // OK opens this app's settings page and its result comes back as
                    // REQUEST_PERMISSION; Cancel does nothing.
                    showDialogWithButtons(R.drawable.ic_baseline_help_outline_dark_24,
                            getText(R.string.wizard_disabled_permission), getText(message),
                            (dialog, which) -> openAppSettings(dialog, which),
                            (dialog, which) -> noOp(dialog, which));
                }
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a scan that onStop interrupted, but only while this step is current.
        if (getCurrentStep() == this && mIsScanInterrupted)
            onEnter();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "device-list"; the DeviceAdapter constructor restores it from the same
        // Bundle.
        adapter.saveState(outState);
    }

    @Override
    public void onStop() {
        // Scanning stops whenever the fragment stops, and the flag lets onResume restart it.
        if (bleManager.isActive(true)) {
            mIsScanInterrupted = true;
            bleManager.stopScan();
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bleManager = new BleManager(getActivity());
        bleManager.setScanListener(scanListener);
        scanButton = (Button) view.findViewById(R.id.id_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan(100);
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.id_scan_progress);
        deviceList = (ListView) view.findViewById(R.id.id_device_list);
        // Passing savedInstanceState restores the previous list after recreation.
        adapter = new DeviceAdapter(getActivity(), savedInstanceState);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDeviceClicked(view);
            }
        });
        // Forced so the views match the Bluetooth adapter's state from the start.
        setScanState(bleManager.isEnabled() ? ST_STOP : ST_DISABLED, true);
    }

    /**
     * Checks, in order, missing permissions, Bluetooth enabled, then location enabled, and returns
     * false at the first failure. With prompt true it also shows the matching prompt. After the
     * location dialog has been shown once in this entry, location being off no longer blocks the
     * scan.
     */
    private boolean checkPreconditions(boolean prompt) {
        int messageId;
        FragmentActivity activity = requireActivity();

        String[] permissions = BtUtils.getRequiredPermissions(activity, true, true);
        if (permissions.length != 0) {
            if (prompt == false) return false;

            // With a rationale pending, an explanation dialog appears first and its OK button
            // makes the request. Otherwise permissions are requested directly.
            if (showPermissionRationale) {
                messageId = R.string.ble_scan_permission_explanation;
                if (ArrayUtils.contains(permissions, "android.permission.BLUETOOTH_SCAN")) {
                    messageId = R.string.ble_connect_permission_explanation;
                }
                showDialog(0, getText(R.string.wizard_disabled_permission),
                        getText(messageId), (dialog, which) -> requestBlePermissions(permissions, dialog, which));
            } else {
                requestPermissions(permissions, REQUEST_PERMISSION);
            }
            return false;
        }

        if (!bleManager.isEnabled()) {
            if (prompt) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The system dialog's answer arrives in onActivityResult as REQUEST_ENABLE_BT.
                startActivityForResult(intent, REQUEST_ENABLE_BT);
            }
            return false;
        }
        if (!BtUtils.isLocationEnabled(activity) && !locationPromptShown) {
            if (prompt) {
                locationPromptShown = true;
                showDialog(0, getText(R.string.wizard_location_needed), getText(R.string.wizard_location_needed_detail),
                        (dialog, which) -> openLocationSettings(dialog, which));
            }
            return false;
        }
        return true;
    }

    /**
     * Accepts a device when any advertised service other than the heart rate service matches a
     * catalog model, together with the name. A device that advertises only the heart rate service,
     * or no services, is rejected.
     */
    private final BleManager.ScanFilter scanFilter = new BleManager.ScanFilter() {
        @Override
        public boolean accept(String name, String address, List<UUID> services) {
            for (UUID id : services) {
                if (id.equals(BleUuids.HEART_RATE_SERVICE)) continue;
                if (DeviceTypes.catalog.findModel(null, id, name, null) != null) return true;
            }
            return false;
        }
    };

    /**
     * Rows are unique by address and kept sorted by name. devices is the same list that backs the
     * ArrayAdapter, so writing to it directly needs a notifyDataSetChanged call.
     */
    private class DeviceAdapter extends ArrayAdapter<BleDevice> {
        private final List<BleDevice> devices;
        private Map<UUID, Drawable> iconCache;
        private final Context context;

        public DeviceAdapter(Context context, Bundle state) {
            this(context, R.layout.list_item, new ArrayList<BleDevice>());
            restoreState(state);
        }

        public DeviceAdapter(Context context, int resId, ArrayList<BleDevice> devices) {
            super(context, resId, devices);
            this.context = context;
            this.devices = devices;
        }

        public void addDevice(BluetoothDevice device) {
            if (findByAddress(device.getAddress()) == null)
                add(BleDevice.fromBluetoothDevice(device, DeviceTypes.catalog));
        }

        @Override
        public void add(BleDevice device) {
            // A catalog alias for the model replaces the advertised name. Change notification is
            // off during the insert, so the sort that follows triggers the single refresh.
            if (findByAddress(device.getAddress()) == null) {
                String title = DeviceTypes.catalog.nameAliases.get(device.getModel());
                if (title != null) device.setName(title);
                setNotifyOnChange(false);
                super.add(device);
                setNotifyOnChange(true);
                sort(nameComparator);
            }
        }

        /**
         * Linear search by address; returns null when nothing matches.
         */
        public BleDevice findByAddress(String address) {
            for (BleDevice device : devices) {
                if (device.getAddress().equals(address)) return device;
            }
            return null;
        }

        /**
         * Restores straight into the backing list after clearing it; a null Bundle keeps the list
         * empty.
         */
        public void restoreState(Bundle state) {
            if (state == null) return;

            clear();
            ArrayList<BleDevice> deviceList = state.getParcelableArrayList("device-list");
            if (deviceList != null) {
                devices.addAll(deviceList);
                notifyDataSetChanged();
            }
        }

        public void saveState(Bundle outState) {
            outState.putParcelableArrayList("device-list", (ArrayList) devices);
        }

        /**
         * Copies state into the row object already in the list with the same address, so the row
         * keeps its position. Unknown addresses are ignored, and device info is only replaced when
         * the update carries some.
         */
        public void updateDevice(BleDevice device, int state) {
            BleDevice original = findByAddress(device.getAddress());
            if (original == null) return;

            BleDeviceInfo info = device.getDeviceInfo();

            original.state = state;
            original.detailState = device.detailState;
            if (info != null) original.setDeviceInfo(info);
            notifyDataSetChanged();
        }

        /**
         * Recycles convertView and caches icons per model UUID, creating the map on first use.
         * States 0 and 3 show the done mark with no text, state 1 shows a progress spinner with
         * the scanning text, and state 2 shows the done text. The tag set at the end is read by
         * onDeviceClicked.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SetupWizardActivity activity = (SetupWizardActivity) getActivity();
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.list_item, parent, false);
            }
            if (iconCache == null) iconCache = new HashMap<>();

            BleDevice device = getItem(position);
            ImageView iconView = (ImageView) view.findViewById(R.id.id_icon);
            TextView nameView = (TextView) view.findViewById(R.id.id_name);
            TextView stateView = (TextView) view.findViewById(R.id.id_state);
            TextView addressView = (TextView) view.findViewById(R.id.id_address);
            ImageView doneView = (ImageView) view.findViewById(R.id.id_done);
            ProgressBar progressView = (ProgressBar) view.findViewById(R.id.id_progress);
            Drawable icon = iconCache.get(device.modelUuid);
            if (icon == null) {
                icon = activity.getStepIcon(device.modelUuid);
                iconCache.put(device.modelUuid, icon);
            }
            iconView.setImageDrawable(icon);
            nameView.setText(device.getName());
            addressView.setText(device.getAddress());
            switch (device.state) {
                case 0: {
                    stateView.setText("");
                    doneView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.INVISIBLE);
                }
                break;

                case 1: {
                    stateView.setText(R.string.wizard_scanning);
                    stateView.setTextColor(Color.BLUE);
                    doneView.setVisibility(View.INVISIBLE);
                    progressView.setVisibility(View.VISIBLE);
                }
                break;

                case 2: {
                    stateView.setText(R.string.wizard_done);
                    stateView.setTextColor(Color.BLUE);
                    doneView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.INVISIBLE);
                }
                break;

                case 3: {
                    stateView.setText("");
                    doneView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.INVISIBLE);
                }
                break;
            }
            view.setTag(device);
            return view;
        }

        final Comparator<BleDevice> nameComparator = new Comparator<BleDevice>() {
            @Override
            public int compare(BleDevice lhs, BleDevice rhs) {
                // Compares names with String.compareTo, so every name must be non-null.
                return lhs.getName().compareTo(rhs.getName());
            }
        };
    }

    private Handler getHandler() {
        // The activity's shared handler; scanTimeout is posted to and removed from it.
        return ((SetupWizardActivity) getActivity()).handler;
    }

    private void requestBlePermissions(String[] permissions, DialogInterface d, int which) {
        requestPermissions(permissions, REQUEST_PERMISSION);
    }

    private void openLocationSettings(DialogInterface d, int which) {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_GPS);
    }

    private void openAppSettings(DialogInterface d, int which) {
        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + requireContext().getPackageName())),
                REQUEST_PERMISSION);
    }

    private static void noOp(DialogInterface d, int which) {
    }

    private void showDialog(int icon, CharSequence title, CharSequence message,
                            DialogInterface.OnClickListener listener) {
        showDialogWithButtons(icon, title, message, listener, null);
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so one of its buttons must be
     * pressed. An icon of 0 or an empty title is left out, and a Cancel button appears only when a
     * cancel listener is given.
     */
    private void showDialogWithButtons(int icon, CharSequence title, CharSequence message,
                                       DialogInterface.OnClickListener success,
                                       DialogInterface.OnClickListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(requireContext(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
        if (icon != 0) {
            builder.setIcon(icon);
        }
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(false);
        if (cancel != null)
            builder.setNegativeButton(android.R.string.cancel, cancel);
        builder.setPositiveButton(android.R.string.ok, success);
        builder.show();
    }

    /**
     * 60 * 1000 = 60 000 ms allowed for a connection attempt before scanTimeout runs.
     */
    private static final int HEART_RATE_TIMEOUT = 60 * 1000;

    /**
     * Registered on the activity in onEnter and removed in onExit, so these run only while this
     * step is active.
     */
    private final BleCallbacks bleCallbacks = new BleCallbacks() {
        @Override
        public void onConnectionResult(BleGattConnection conn,
                                       BleDevice device, int status, int state) {
            // The row is refreshed first, so the list shows the new state whatever the switch
            // below does.
            adapter.updateDevice(device, state);
            // A state of 0 with a non-zero status counts as a failed attempt. A state of 1 or 2 keeps or
            // enters ST_CONNECT without restarting the timeout.
            switch (state) {
                case 0:
                    if (status != 0) failureCount++;
                    break;
                case 1:
                case 2:
                    setScanState(ST_CONNECT, false);
                    break;
            }
        }

        @Override
        public void onDeviceInfo(BleGattConnection conn, BleDeviceInfo info) {
            BleDevice device = conn.getDevice();
            // ST_INFO marks that device info arrived; onProfileValue waits for it before moving
            // on.
            setScanState(ST_INFO, false);
            mDeviceSerialNo = new String(info.getSerialNumber());
            mDeviceSwVersion = new String(info.getSoftwareVersion());
            // The row keeps its current state and only takes the device info carried by the
            // connection's device.
            adapter.updateDevice(conn.getDevice(), device.state);
        }

        @Override
        public void onProfileValue(BleGattConnection conn, UUID uuid, Object val) {
            //the first value after the device info moves on to the confirm step
            wizard.BaseWizardStep step = getCurrentStep();
            if (step == WizardStep_Scan.this) {
                if (mBleState == ST_INFO) {
                    // ST_DONE also cancels the pending timeout, so it cannot fire after the wizard
                    // leaves this step.
                    setScanState(ST_DONE, false);
                    navigateTo(WizardStep_Confirm.class);
                    adapter.clear();
                }
            }
        }
    };
}
