/*
 * Lets the user switch an external Bluetooth heart-rate strap on or off, find and pair one by
 * scanning, show its live bpm and signal icon, and edit the stored maximum and minimum heart-rate
 * limits through picker dialogs. onCreate binds SensorService, and onServiceConnected registers
 * sensorCallback, creates the BleManager scanner and either reconnects a saved strap or starts a
 * scan. The toggle button and auto-connect checkbox drive saveConnectionSetting, updateControls
 * and setConnected, which connect directly, ask the system to enable Bluetooth, or call
 * startConnect. Scan results and timer ticks are posted as messages to handler, which updates the
 * views. The flags paired, connecting and connectionActive are shared by all of these paths and
 * decide which messages and restarts take effect.
 */
package app.picker;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ble.callback.BleCallbacks;
import app.ble.gatt.BleGattConnection;
import app.fitness.AppSettings;
import app.heartrate.MessageDialog;
import app.util.AppUtils2;
import ble.BleManager;
import ble.BleUuids;
import com.branotix.bluetooth.le.BleDevice;
import com.branotix.ilib.service.SensorService;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;
import com.fenvazo.ui.workout.LocationRippleView;
import display.DisplayUtils;
import hrm.HeartRateDevice;
import hrm.HrmMeasure;
import logging.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class HeartRateFragment
        extends Fragment
        implements
        ValuePickerDialogFragment.ValueListener
{
    private static final String LOG_TAG = HeartRateFragment.class.getSimpleName();

    /**
     * REQUEST_ENABLE_BT tags the system enable-Bluetooth prompt so onActivityResult can restart
     * startConnect; results for REQUEST_USE_DEVICE are swallowed there.
     */
    private static final int REQUEST_ENABLE_BT = 100;
    private static final int REQUEST_USE_DEVICE = 102;

    /**
     * Codes 0 to 3 tell handler which step of the scan-and-connect flow a posted message belongs
     * to.
     */
    private static int MSG_START = 0;
    private static int MSG_TIMER_TICK = MSG_START + 1;
    private static int MSG_DEVICE_FOUND = MSG_START + 2;
    private static int MSG_CONNECT_FAILED = MSG_START + 3;

    /**
     * Set by the first scan hit so later hits in the same scan are ignored, reset by startConnect,
     * and kept across recreation. While true, MSG_CONNECT_FAILED skips the failure text, toast and
     * dialog.
     */
    private boolean paired = false; // 是否已配对
    /**
     * Records which limit the open picker edits: the increase listener sets it and the decrease
     * listener clears it. onValueSelected reads it to choose the field, and it is saved across
     * recreation.
     */
    private boolean m_modifyMaxHR = false;
    /**
     * True from startConnect until a reading arrives, the scan fails, or setConnected connects
     * directly; it stops the connect button and setConnected from starting a second scan. onResume
     * clears it.
     */
    private boolean connecting;
    /**
     * Gates sendMessage: while false, scan and timer messages are dropped. startConnect and
     * setConnected(true) set it, and setConnected(false) clears it.
     */
    private boolean connectionActive;

    private View rootView;
    private TextView statusText;
    private ProgressBar progressBar;
    private CheckBox autoConnectCheckBox;
    private CheckBox modeCheckBox;
    private Button toggleButton;
    private Button connectButton;
    private Button modeButton;
    private Button increaseButton;
    private Button decreaseButton;
    private TextView maxHrText;
    private TextView minHrText;

    /**
     * Drives MSG_TIMER_TICK every 3.5 seconds while a scan runs, which redraws the ripple.
     */
    private Timer timer;
    private LocationRippleView rippleView;

    private TimerTask timerTask;

    private ImageView iconView;
    private TextView infoText;
    /**
     * Set on the first global layout of rippleView, because updateRipple sizes the ripple from the
     * view's width and height and does nothing before then.
     */
    private boolean layoutReady;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; most callbacks and
     * setConnected branch on this.
     */
    private SensorService sensorService;
    /**
     * Created in onServiceConnected, or in onCreateView when the service is already bound, and
     * released in onDestroyView and onServiceDisconnected.
     */
    private BleManager bluetoothScanner;

    /**
     * Cached preferences. Most writers reload them first so that stored values from other screens
     * are not overwritten; the checkbox listeners and onValueSelected modify this copy directly.
     */
    private SyncPreferences settings;
    /**
     * True only between onResume and onPause, so the Bluetooth-problem dialog is only shown while
     * the fragment is in the foreground.
     */
    private boolean resumed;
    /**
     * Opens a non-cancelable picker seeded with the stored maximum (extra 0). The flag is set
     * right after show, before any user selection can reach onValueSelected.
     */
    private View.OnClickListener increaseMaxHrListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            FragmentManager dialogFragmentManager = getChildFragmentManager();
            DialogFragment dialogFragment = ValuePickerDialogFragment.newIntInstanceWithExtra(
                    21,
                    settings.maxHeartRate,
                    getString(R.string.text_max_hr),
                    getString(R.string.text_bpm),
                    0);
            dialogFragment.setCancelable(false);
            dialogFragment.show(dialogFragmentManager, "DIALOG_HR");

            m_modifyMaxHR = true;
        }
    };

    /**
     * Same picker for the minimum (extra 1); clearing the flag makes onValueSelected write
     * minHeartRate.
     */
    private View.OnClickListener decreaseMaxHrListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            FragmentManager dialogFragmentManager = getChildFragmentManager();
            DialogFragment dialogFragment = ValuePickerDialogFragment.newIntInstanceWithExtra(
                    21,
                    settings.minHeartRate,
                    getString(R.string.text_min_hr),
                    getString(R.string.text_bpm),
                    1);
            dialogFragment.setCancelable(false);
            dialogFragment.show(dialogFragmentManager, "DIALOG_HR");

            m_modifyMaxHR = false;
        }
    };

    /**
     * Shared by the four buttons. On touch-down it resets every other button in the group through
     * DisplayUtils.resetView. On every event it reapplies the limit buttons' enabled state from
     * manualHrMode. Returning false lets the click listeners still fire.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            int id[] = { R.id.btn_toggle, R.id.sw_mode, R.id.bu_increase, R.id.bu_decrease };
            if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
            {
                for(int i = 0; i < 4; i++)
                {
                    View button = rootView.findViewById(id[i]);
                    if(button != view && button != null)
                        DisplayUtils.resetView(button);
                }
            }

            updateButtonsEnabled(settings.manualHrMode);
            return false;
        }
    };

    /**
     * Views are only touched from here; the TimerTask runs on the Timer's own thread, so it posts
     * messages instead of updating the UI itself.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == MSG_START)
            {
                // MSG_START then falls out of the if-chain to hide the signal icon at the bottom.
                progressBar.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.text_connecting));
                infoText.setText("");
            }
            else if(msg.what == MSG_TIMER_TICK)
            {
                // Each tick restarts the ripple, and it stops the scan if Bluetooth was switched
                // off mid-scan. Returning here leaves the signal icon as it is.
                updateRipple();

                if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
                    bluetoothScanner.stopScan();
                return;
            }
            else if(msg.what == MSG_DEVICE_FOUND)
            {
                // msg.obj is the device address posted by onDeviceFound and is shown in the toast.
                // Stopping the scan, persisting externalHrm as true, and then letting the service
                // connect under the heart-rate alias completes the pairing.
                progressBar.setVisibility(View.INVISIBLE);
                statusText.setText(String.format("HRM-10"));
                bluetoothScanner.stopScan();
                connectButton.setEnabled(true);

                Toast.makeText(getActivity(), String.format(getString(R.string.text_paired), (String)msg.obj), Toast.LENGTH_LONG).show();

                saveConnectionSetting(true);

                if (sensorService == null)
                    return;

                sensorService.connectBleDevice(BleUuids.HEART_RATE_SERVICE_ALIAS, 1500);
                infoText.setText(getString(R.string.text_info_hr));
            }
            else if(msg.what == MSG_CONNECT_FAILED)
            {
                // Every end of a scan arrives here, including one that follows a successful find.
                // paired tells the two apart, so only a scan that found nothing shows the failure
                // text. Both cases re-enable the button, stop the timer and clear connecting.
                progressBar.setVisibility(View.INVISIBLE);
                if(!paired)
                {
                    statusText.setText(getString(R.string.text_connect_failed));
                    Toast.makeText(getActivity(), getString(R.string.text_connect_failed), Toast.LENGTH_LONG).show();
                    infoText.setText("");
                    iconView.setVisibility(View.GONE);

                    if(resumed)
                        showBluetoothProblemDialog();
                }

                connectButton.setEnabled(true);
                stopTimer();
                connecting = false;
                return;
            }
            else
                return;

            // Reached only after MSG_START, or after MSG_DEVICE_FOUND when the service is present.
            iconView.setVisibility(View.GONE);
        }
    };

    /**
     * The service is bound with flags 0 rather than BIND_AUTO_CREATE, so this only fires once the
     * service exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            SensorService.SensorBinder binder = (SensorService.SensorBinder)service;
            sensorService = binder.getService();
            sensorService.setUiConfigMode(true);

            // The saved strap is looked up under HEART_RATE_ALIAS2, the same key that
            // onDeviceFound saves under.
            AppSettings.DeviceInfo deviceInfo = AppSettings.getInstance(getActivity())
                    .findDevice(BleUuids.HEART_RATE_ALIAS2);
            sensorService.addDataListener(sensorCallback);

            bluetoothScanner = new BleManager(getActivity());
            bluetoothScanner.setScanListener(scannerCallback);

            settings = SyncPreferences.load(getActivity());
            boolean bUseDevice = settings.externalHrm;

            // bUseDevice is the stored preference here. In setConnected the same name means that a
            // saved device exists.
            if (bUseDevice)
            {
                if (deviceInfo == null)
                {
                    // With the strap enabled but none saved, setConnected(true) finds no device
                    // and falls through to startConnect, unless a connect is already in progress.
                    setConnected(true);
                }
                else
                {
                    // With a strap already saved, no scan is needed; the info text is only shown
                    // if Bluetooth is on.
                    sensorService.connectBleDevice(BleUuids.HEART_RATE_SERVICE_ALIAS, 1500);
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled())
                        infoText.setText(getString(R.string.text_info_hr));
                    else
                        infoText.setText("");
                    iconView.setVisibility(View.GONE);
                }
            }
            else
            {
                infoText.setText("");
                iconView.setVisibility(View.GONE);
            }

            // Writes the preference back and syncs the auto-connect checkbox with it.
            saveConnectionSetting(bUseDevice);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing both references makes the null checks in the callbacks and in startConnect
            // short-circuit until the service binds again.
            sensorService = null;
            if (bluetoothScanner != null)
                bluetoothScanner.release();
            bluetoothScanner = null;
        }
    };

    private final BleManager.ScanListener scannerCallback = new BleManager.ScanListener()
    {
        @Override
        public void onStateChanged(int state, int previousState) {

        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, List<UUID> uuids)
        {
            // Only the first hit of a scan counts: the device is saved, then its address is
            // posted. The post is subject to the connectionActive gate in sendMessage.
            if (!paired)
            {
                paired = true;
                AppSettings wkoSetting = AppSettings.getInstance(getActivity());
                wkoSetting.saveDevice(new AppSettings.DeviceInfo(
                        BleUuids.HEART_RATE_ALIAS2,
                        device.getAddress(),
                        device.getName()));

                sendMessage(MSG_DEVICE_FOUND, device.getAddress());
            }
        }

        // Reports a scan that ran its full window without a match as a failure.
        public void onScanTimeout()
        {
            sendMessage(MSG_CONNECT_FAILED, null);
        }

        /** The scan window ended or the scan was stopped: with no strap found, that is a failure. */
        @Override
        public void onScanStopped()
        {
            onScanTimeout();
        }
    };

    private BleCallbacks sensorCallback =  new BleCallbacks()
    {
        @Override
        public void onConnectionResult(BleGattConnection gattConn, BleDevice device, int status, int curState) {
            if (sensorService == null)
                return;

            // With Bluetooth off, connection results only clear the status area.
            if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
            {
                infoText.setText("");
                iconView.setVisibility(View.GONE);
                return;
            }

            if (gattConn instanceof HeartRateDevice)
            {
                // For heart-rate connections, state 0 shows the found text and state 1 the info
                // text; any other state leaves the views untouched.
                switch (curState)
                {
                    case 0:
                        infoText.setText(getString(R.string.text_info_hr_found));
                        iconView.setVisibility(View.GONE);
                        break;
                    case 1:
                        infoText.setText(getString(R.string.text_info_hr));
                        iconView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onProfileValue(BleGattConnection gattConn, UUID dataUuid, Object data)
        {
            if (sensorService == null)
                return;

            // Each reading updates the bpm text and sets the signal icon from the device's current
            // level.
            if (gattConn instanceof HeartRateDevice)
            {
                // Data from a HeartRateDevice is assumed to be an HrmMeasure; any other type
                // throws ClassCastException here.
                HrmMeasure reading = (HrmMeasure) data;
                showHeartRate(reading);

                BleDevice device = gattConn.getDevice();
                showIcon(device.signalLevel);
            }
        }

        public void onSignalStrengthChanged(BleGattConnection gattConn, int signalStrength)
        {
            if (gattConn instanceof HeartRateDevice)
                showIcon(signalStrength);
        }
    };

    /**
     * The dialog is looked up by tag first, so repeated failures do not stack several copies of
     * it.
     */
    private void showBluetoothProblemDialog()
    {
        FragmentManager dialogFragmentManager = getChildFragmentManager();
        MessageDialog dialog = (MessageDialog)dialogFragmentManager.findFragmentByTag("DIALOG_BT_PROBLEM");
        if(dialog == null)
        {
            dialog = MessageDialog.newInstance(
                    0,
                    0,
                    getString(R.string.text_heart_rate),
                    getString(R.string.text_bluetooth_problem),
                    getString(android.R.string.ok),
                    null);
            dialog.show(dialogFragmentManager, "DIALOG_BT_PROBLEM");
        }
    }

    private void startConnect()
    {
        // connecting is set before the service check, so a return here still counts as an attempt
        // in progress for the connect button and setConnected.
        connecting = true;

        if (sensorService == null || bluetoothScanner == null)
            return;

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            // On Android 12 and later, the enable prompt needs BLUETOOTH_CONNECT; without it
            // nothing happens. Once Bluetooth is on, onActivityResult calls startConnect again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PermissionChecker.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return;

            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_ENABLE_BT);
        }
        else
        {
            // Stops any current strap session before scanning. Resetting paired lets the first hit
            // count, and setting connectionActive lets the scan messages through.
            sensorService.stopSensor(BleUuids.HEART_RATE_SERVICE_ALIAS);

            paired = false;
            connectionActive = true;
            connectButton.setEnabled(false);
            // The scan starts 2000 ms later with a 20 s window (20 * 1000). If startScan returns
            // false, a failure is posted at once.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    boolean ok = bluetoothScanner.startScan(20 * 1000, null, new BleManager.ScanFilter()
                    {
                        @Override
                        public boolean accept(String deviceName, String address, List<UUID> advertisedUuids)
                        {
                            // Accepts a device only if HEART_RATE_SERVICE is among its advertised
                            // UUIDs; a device advertising no UUIDs is rejected.
                            for (UUID uuid : advertisedUuids)
                            {
                                if (uuid.equals(BleUuids.HEART_RATE_SERVICE))
                                {
                                    return true;
                                }
                            }
                            return false;
                        }
                    });

                    if(!ok)
                        sendMessage(MSG_CONNECT_FAILED, null);
                }
            }, 2000);

            // Posted with no delay through sendMessageDelayed, which skips the connectionActive
            // check.
            sendMessageDelayed(MSG_START, null, 0);
            updateRipple();
            startTimer();

            // Starting a scan also turns auto-connect on in the UI and re-enables the dependent
            // controls.
            autoConnectCheckBox.setChecked(true);
            updateControls(true);
        }
    }

    /**
     * Reuses an existing Timer and task. The first tick comes 3500 ms after scheduling, then every
     * 3500 ms. stopTimer must run before this is called again, because java.util.Timer refuses to
     * schedule a TimerTask that is already scheduled.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    sendMessage(MSG_TIMER_TICK, null);
                }
            };
        }

        if (timer != null && timerTask != null) {
            timer.schedule(timerTask, 3500, 3500);
        }
    }

    /**
     * Both are nulled after cancel because a cancelled Timer or TimerTask cannot be scheduled
     * again; the next startTimer builds fresh ones.
     */
    private void stopTimer()
    {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void unbindSensorService()
    {
        // Needs the fragment to still be attached, since getActivity is dereferenced; it is called
        // from onDestroy.
        Activity activity = getActivity();
        activity.unbindService(serviceConnection);
    }

    private void showIcon(int signalStrength) {
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(getIconResource(signalStrength));
    }

    private void bindSensorService()
    {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, SensorService.class);
        activity.bindService(intent, serviceConnection, 0);
    }

    /**
     * Three cases. With false and no service, it returns without doing anything. With false and a
     * service, it tears down the session and clears pending messages. With true, it enables
     * connecting and then either connects to the saved strap, asks to enable Bluetooth, or scans.
     */
    private void setConnected(boolean connected) {
        if (connected || sensorService == null) {
            if (!connected)
                return;
        }
        else {
            connectionActive = false;
            stopTimer();

            sensorService.stopSensor(BleUuids.HEART_RATE_SERVICE_ALIAS);
            handler.removeCallbacksAndMessages(null);

            progressBar.setVisibility(View.INVISIBLE);
            infoText.setText("");
            statusText.setText(getString(R.string.text_connect_failed));
            iconView.setVisibility(View.GONE);
            connecting = false;
            return;
        }

        connectButton.setEnabled(true);
        connectionActive = true;

        settings = SyncPreferences.load(getActivity());
        // True when a strap was saved under HEART_RATE_ALIAS2, whatever the externalHrm preference
        // says.
        boolean bUseDevice = AppSettings.getInstance(getActivity()).findDevice(BleUuids.HEART_RATE_ALIAS2) != null;
        if (sensorService != null && bUseDevice)
        {
            // A Bluetooth enable request is only made when the adapter is off and getSnrState() is
            // not 3; otherwise the service connects straight away.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && sensorService.getSnrState() != 3)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PermissionChecker.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    return;

                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, REQUEST_ENABLE_BT);
            }
            else
            {
                sensorService.connectBleDevice(BleUuids.HEART_RATE_SERVICE_ALIAS, 1500);

                infoText.setText(getString(R.string.text_info_hr));
                statusText.setText(String.format("HRM-10"));
                iconView.setVisibility(View.GONE);
                connecting = false;
            }
        }
        else if (!connecting) {
            // No saved strap: scan for one, unless an attempt is already running.
            startConnect();
        }
    }

    private void updateButtonsEnabled(boolean autoBtnEnabled)
    {
        // true (the manualHrMode value callers pass in) shows white limit text and enables both
        // limit buttons; false shows gold text and disables them.
        maxHrText.setTextColor(autoBtnEnabled ? getResources().getColor(R.color.white_color) : getResources().getColor(R.color.color_gold));
        minHrText.setTextColor(autoBtnEnabled ? getResources().getColor(R.color.white_color) : getResources().getColor(R.color.color_gold));

        increaseButton.setEnabled(autoBtnEnabled);
        decreaseButton.setEnabled(autoBtnEnabled);
    }

    private int getIconResource(int signalStrength)
    {
        // Copies the resource IDs out before recycle(), because the TypedArray cannot be read
        // after that.
        TypedArray signalStrengthIcons = getResources().obtainTypedArray(R.array.signal_strength);

        int icons[] = new int[signalStrengthIcons.length()];

        for (int i = 0; i < signalStrengthIcons.length(); i++)
            icons[i] = signalStrengthIcons.getResourceId(i, 0);
        signalStrengthIcons.recycle();

        // Levels map to icons as follows: 5 or less gets the first icon, 6 to 10 the second, and
        // anything above 10 the last. For example, 7 gives icons[1] and 50 gives the last icon.
        // The array needs at least two entries.
        if (signalStrength <= 5)
            return icons[0];
        else if (signalStrength > 5 && signalStrength <= 10)
            return icons[1];
        else if (signalStrength > 10 && signalStrength <= 100)
        {
            int level = signalStrength / 10;
        }

        return icons[icons.length - 1];
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public HeartRateFragment()
    {
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment HeartRateFragment.
     */

    public static HeartRateFragment newInstance()
    {
        HeartRateFragment fragment = new HeartRateFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    private void showHeartRate(HrmMeasure reading)
    {
        if(reading != null)
        {
            // For example, 72 is shown as "72" followed by the text_bpm string.
            infoText.setText(String.format("%d %s", reading.getHeartRate(), getString(R.string.text_bpm)));
        }

        // Cleared even for a null reading, so any data from the strap ends the attempt in
        // progress.
        connecting = false;
    }

    private void sendMessage(int what, Object obj)
    {
        // Drops the message while connectionActive is false, so after setConnected(false) any late
        // scan or timer post is ignored.
        if(handler == null || !connectionActive)
            return;

        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessageDelayed(msg, 0);
    }

    private void sendMessageDelayed(int what, Object obj, long delayMillis)
    {
        // Unlike sendMessage, this ignores connectionActive.
        if(handler == null)
            return;

        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessageDelayed(msg, delayMillis);
    }

    private void updateRipple() {
        if (!layoutReady) {
            return;
        }

        // Radii scale with the view's size: a 200×200 view gives a minimum of
        // (int)(200*0.4512195)=90 and a maximum of (int)(200*0.6781116)=135.
        int rippleMinRadius = (int) (rippleView.getWidth() * 0.4512195f);
        int rippleMaxRadius = (int) (rippleView.getHeight() * 0.6781116f);
        rippleView.setRippleStyle(Color.parseColor("#FF27CF59"), 1.0f, Color.parseColor("#FF000080"));
        rippleView.setMinRadius(2);
        rippleView.startRipple(rippleMinRadius, rippleMaxRadius, 200);
    }

    private void updateControls(boolean autoConnect)
    {
        // With auto-connect off, the limit buttons and the connect button are disabled. With it
        // on, the limit buttons follow manualHrMode, but the connect button's enabled state is
        // left unchanged.
        if(!autoConnect)
        {
            updateButtonsEnabled(false);
            connectButton.setEnabled(false);
        }
        else
            updateButtonsEnabled((settings = SyncPreferences.load(getActivity())).manualHrMode);

        connectButton.setClickable(autoConnect);
        modeButton.setEnabled(autoConnect);
        modeCheckBox.setClickable(autoConnect);
    }

    private void saveConnectionSetting(boolean value)
    {
        // Reloads before writing so that only externalHrm changes, and mirrors the value in the
        // auto-connect checkbox.
        settings = SyncPreferences.load(getActivity());
        settings.externalHrm = value;
        SyncPreferences.save(getActivity(), settings);
        autoConnectCheckBox.setChecked(value);
    }

    @Override
    public void onCancel(int dialogId)
    {
    }

    // 最大心率，最小心率值更新后回调
    @Override
    public void onValueSelected(int dialogId, float value)
    {
        // The field is chosen by m_modifyMaxHR, not by dialogId; the float is truncated, so 180.0
        // is stored as 180.
        if (m_modifyMaxHR)
        {
            settings.maxHeartRate = (int) value;
			
			maxHrText.setText(String.format("%s %s", String.valueOf(settings.maxHeartRate), getString(R.string.text_bpm)));
        }
        else
        {
            settings.minHeartRate = (int) value;
			
			minHrText.setText(String.format("%s %s", String.valueOf(settings.minHeartRate), getString(R.string.text_bpm)));
        }

        SyncPreferences.save(getActivity(), settings);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result is judged by the adapter's current state rather than resultCode, so Bluetooth
        // turned on by other means still restarts the scan.
        if (requestCode == REQUEST_USE_DEVICE)
            return;

        if (requestCode == REQUEST_ENABLE_BT)
        {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled())
                startConnect();
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity)
    {
		super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restores the pairing and picker-target flags, so a picker still open after recreation
        // writes the right limit.
        if (savedInstanceState != null)
        {
            paired = savedInstanceState.getBoolean("mPaired");
            m_modifyMaxHR = savedInstanceState.getBoolean("m_modifyMaxHR");
        }

        // Binding happens here, before the view exists, so onServiceConnected and onCreateView can
        // run in either order.
        bindSensorService();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (anim == null && nextAnim != 0)
        {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null)
            {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                    }
                });
            }
        }

        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Logger.log(LOG_TAG, "onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.action_settings);
        if (item != null)
            item.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Lets onCreateOptionsMenu run, which hides the settings item on this screen.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_heart_rate, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        infoText = (TextView) rootView.findViewById(R.id.text_info);
        iconView = (ImageView) rootView.findViewById(R.id.status_bar);
        settings = SyncPreferences.load(getActivity());
        Logger.log(LOG_TAG, "m_wkoSetting -> \n" + settings.toString());

        rootView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                return false;
            }
        });

        getChildFragmentManager().beginTransaction().commit();

        connectButton = (Button) rootView.findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!connecting)
                    startConnect();
            }
        });
        // The connect button starts disabled while the strap preference is off.
        if(!settings.externalHrm)
            connectButton.setEnabled(false);

        toggleButton = (Button) rootView.findViewById(R.id.btn_toggle);
        toggleButton.setOnTouchListener(touchListener);
        toggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Flips externalHrm and saves it. saveConnectionSetting then writes the same value
                // and syncs the checkbox. The preference is stored before setConnected runs,
                // because the connect paths reload it.
                settings = SyncPreferences.load(getActivity());

                boolean bStart = !settings.externalHrm;
                settings.externalHrm = !settings.externalHrm;
                autoConnectCheckBox.setChecked(settings.externalHrm);
                SyncPreferences.save(getActivity(), settings);
                saveConnectionSetting(bStart);
                updateControls(bStart);
                setConnected(bStart);
            }
        });

        autoConnectCheckBox = (CheckBox) rootView.findViewById(R.id.cb_autoconnect);
        autoConnectCheckBox.setChecked(settings.externalHrm);
        // Same sequence as the toggle, but the new value comes from the checkbox's checked state.
        autoConnectCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CheckBox cb = (CheckBox) view;
                boolean bConnect = cb.isChecked();
                settings.externalHrm = cb.isChecked();
                SyncPreferences.save(getActivity(), settings);
                saveConnectionSetting(bConnect);
                updateControls(bConnect);
                setConnected(bConnect);
            }
        });

        modeButton = (Button) rootView.findViewById(R.id.sw_mode);
        modeButton.setOnTouchListener(touchListener);
        modeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Flips manual mode, mirrors it in the mode checkbox, and enables or disables the
                // limit buttons to match.
                settings = SyncPreferences.load(getActivity());
                settings.manualHrMode = !settings.manualHrMode;
                modeCheckBox.setChecked(settings.manualHrMode);
                SyncPreferences.save(getActivity(), settings);
                updateButtonsEnabled(settings.manualHrMode);
            }
        });

        increaseButton = (Button) rootView.findViewById(R.id.bu_increase);
        increaseButton.setOnTouchListener(touchListener);
        increaseButton.setOnClickListener(increaseMaxHrListener);

        decreaseButton = (Button) rootView.findViewById(R.id.bu_decrease);
        decreaseButton.setOnTouchListener(touchListener);
        decreaseButton.setOnClickListener(decreaseMaxHrListener);

        modeCheckBox = (CheckBox) rootView.findViewById(R.id.cb_mode);
        modeCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CheckBox cb = (CheckBox) view;
                settings.manualHrMode = cb.isChecked();
                SyncPreferences.save(getActivity(), settings);

                // 开关手动模式切换按钮
                updateButtonsEnabled(settings.manualHrMode);
            }
        });
        modeCheckBox.setChecked(settings.manualHrMode);
        rippleView = (LocationRippleView) rootView.findViewById(R.id.ripple_view);

        statusText = (TextView) rootView.findViewById(R.id.text_status);
        AppSettings wkoSetting = AppSettings.getInstance(getActivity());
        AppSettings.DeviceInfo deviceInfo = wkoSetting.findDevice(BleUuids.HEART_RATE_ALIAS2);
        statusText.setText(deviceInfo != null ? String.format("HRM-10") : getString(R.string.text_connect_failed));

        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_status);
        progressBar.setVisibility(View.GONE);

        // Builds the threshold table before getRangeBounds reads from AppUtils2 below.
        AppUtils2.newThresholdTable(getActivity());
        maxHrText = (TextView) rootView.findViewById(R.id.text_max_hr);
        minHrText = (TextView) rootView.findViewById(R.id.text_min_hr);

        // 初始化最大心和最小心率
        if(settings.maxHeartRate == -1)
        {
            int maxRange[] = AppUtils2.getRangeBounds(5, getActivity());
            int minRange[] = AppUtils2.getRangeBounds(1, getActivity());

            float minHR = (float)minRange[0];
            minHR -= maxRange[1] * 0.1f;

            settings.maxHeartRate = maxRange[1];
            settings.minHeartRate = (int) (minHR + 0.5f);
            SyncPreferences.save(getActivity(), settings);
        }

        maxHrText.setText(String.format("%s %s", String.valueOf(settings.maxHeartRate), getString(R.string.text_bpm)));
        minHrText.setText(String.format("%s %s", String.valueOf(settings.minHeartRate), getString(R.string.text_bpm)));

        // Applies the saved preference to the controls before any user input.
        updateControls(settings.externalHrm);
        rippleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {
                layoutReady = true;
            }
        });

        // When the service is already bound, for example when the view is recreated after
        // onDestroyView released the scanner, a fresh scanner is made here.
        if (sensorService != null)
        {
            bluetoothScanner = new BleManager(getActivity());
            bluetoothScanner.setScanListener(scannerCallback);
        }

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        Logger.log(LOG_TAG, "onDestroy");
        // Ends the strap session, detaches the data listener and resets the sensor mode to 0, then
        // unbinds.
        if(sensorService != null)
        {
            sensorService.stopSensor(BleUuids.HEART_RATE_SERVICE_ALIAS);
            sensorService.removeDataListener(sensorCallback);
            AppSettings.getInstance(getActivity()).setSensorMode(0);
        }
        unbindSensorService();

        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        Logger.log(LOG_TAG, "onDestroyView");
        // Releasing the scanner and clearing posts and the timer stops pending work from touching
        // views that are being destroyed.
        if(bluetoothScanner != null)
            bluetoothScanner.release();
        bluetoothScanner = null;

        if (sensorService != null)
            sensorService.setUiConfigMode(false);

        handler.removeCallbacksAndMessages(null);
        stopTimer();

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Makes failure dialogs wait until the fragment is resumed again.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Requires the host to be MainActivity; any other host throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        String title = getString(R.string.nav_profile_hr);
        activity.applyActionBarMode(true, title);

        if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            infoText.setText("");
            iconView.setVisibility(View.GONE);
        }

        resumed = true;
        // Clears any attempt left over from before the pause, so the connect button can start a
        // scan again.
        connecting = false;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the two flags that onCreate reads back are saved.
        outState.putBoolean("mPaired", paired);
        outState.putBoolean("m_modifyMaxHR", m_modifyMaxHR);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
}
