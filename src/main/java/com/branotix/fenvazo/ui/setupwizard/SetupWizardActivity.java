package com.branotix.fenvazo.ui.setupwizard;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ble.BleUuids;

import app.ble.callback.BleCallbacks;
import app.ble.callback.BleEventListener;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;
import com.branotix.bluetooth.le.profile.commands.DeviceProfile;
import com.branotix.bluetooth.le.profile.commands.Q60Measure;
import com.branotix.ilib.service.SensorService;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.DeviceTouchStepActivity;
import com.branotix.fenvazo.ui.settings.UserSettingsFragment;

import display.DisplayUtils;

import app.fitness.AppSettings;
import app.fitness.DeviceTypes;

import app.ble.gatt.BleGattConnection;

import app.util.AppUtils2;

import wizard.BaseWizardActivity;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Hosts the setup wizard and holds the state shared between the wizard
 * steps, as well as some generic helper routines and convenience accessors.
 */
public class SetupWizardActivity extends BaseWizardActivity
    implements UserSettingsFragment.ActivityResultListener {

    // Set once the wizard has been finished, so finishWizard() only runs once;
    // onDestroy() finishes the wizard if this is still false.
    private boolean finished;

    /**
     * Set together with finished by finishWizard(); true only when the result code was
     * RESULT_CANCELED.
     */
    private boolean cancelled; // finished, but deliberately cancelled, not
                               // completed
    private boolean touchStepStarted; // set once DeviceTouchStepActivity was started

    /**
     * Runnables posted here are removed in onDestroy(), so steps can post delayed work without it
     * running after the activity is gone.
     */
    Handler handler = new Handler();

    /**
     * Static so isActive() needs no instance; set in onCreate() and cleared at the end of
     * onDestroy().
     */
    private static boolean active;
    private boolean serviceBound;
    SensorService sensorService;

    /**
     * Target device in effect before the wizard started, kept across recreation through the saved
     * state. On cancel it is restored; if it is null, the target is cleared instead.
     */
    AppSettings.DeviceInfo oldTarget;
    /**
     * Taken only on a fresh start and not saved in the instance state, so after recreation a
     * cancel restores the target without firmware info.
     */
    private AppSettings.FirmwareInfo targetFwInfo;
    private BleEventListener callback;

    /**
     * Read by WizardStep_CheckPower to choose between the scan step and the status check step.
     */
    boolean deviceReady;
    BleDevice device;
    /**
     * Model used to resolve resources and names; starts as the VENDOR_SERVICE_ALIAS2 model and
     * changes only when connectDevice() finds a model for the new device's service.
     */
    DeviceTypes.DeviceModel profile;
    DeviceTypes.DeviceModel pendingProfile;

    AppSettings presenter;

    // Binds to the SensorService and registers the sensor callbacks.
    //
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder rawBinder) {
            // The UI config mode and PPG started here are undone in onDestroy(), with the same
            // tag, except that UI config mode stays on once the touch step was started.
            sensorService = ((SensorService.SensorBinder) rawBinder).getService();
            sensorService.addDataListener(sensorCallback);
            sensorService.setUiConfigMode(true);
            sensorService.startPpg("SetupWizard");
            // finishWizard() and onDestroy() check this flag before calling the service.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing both keeps finishWizard() and onDestroy() from calling a service whose
            // connection was lost.
            sensorService = null;
            serviceBound = false;
        }
    };

    // Forwards the sensor service callbacks of Q60 profiles to the listener
    // set by the current wizard step.
    //
    private final BleCallbacks sensorCallback = new BleCallbacks() {
        @Override
        public void onConnectionResult(BleGattConnection conn, BleDevice device,
            int status, int newState) {
            // Only events from DeviceProfile connections reach the step listener; events with no
            // listener or no device are dropped.
            if (!(conn instanceof DeviceProfile) || callback == null
                || device == null)
                return;

            callback.onConnectionResult(conn, device, status, newState);
        }

        @Override
        public void onDeviceInfo(BleGattConnection conn, BleDeviceInfo info) {
            if (!(conn instanceof DeviceProfile) || callback == null)
                return;

            callback.onDeviceInfo(conn, info);
        }

        @Override
        public void onProfileValue(BleGattConnection conn, UUID uuid,
            Object data) {
            if (!(conn instanceof DeviceProfile))
                return;
            // Only Q60Measure payloads are forwarded; any other measurement type stops here.
            if (!(data instanceof Q60Measure))
                return;

            if (callback != null) {
                callback.onProfileValue(conn, uuid, data);
            }
        }
    };

    /**
     * Ends the wizard with the given result. A cancel restores or clears the target; otherwise a
     * selected device is stored, and the touch step starts when its service is not in the known
     * list. Settings are persisted in both cases. With destroyed true, setResult(), finish() and
     * the done broadcast are skipped.
     */
    private void finishWizard(int resultCode, boolean destroyed) {
        cancelled = resultCode == RESULT_CANCELED;
        // Detach the step listener first so no sensor events reach a step while the wizard closes.
        setCallback(null);

        if (cancelled) {
            // if we canceled, we return to the previous target setting or
            // clear the target
            //
            if (oldTarget != null) {
                presenter.setTargetDevice(oldTarget);

                if (targetFwInfo != null) {
                    presenter.setFirmwareInfo(targetFwInfo);
                }

                // Stop what the wizard connected to, then reconnect to the restored target after
                // 1500 ms.
                if (serviceBound && sensorService != null) {
                    sensorService.stopAllSensors();
                    sensorService.scheduleConnect(1500);
                }
            }
            else {
                presenter.clearTarget();
                if (serviceBound && sensorService != null) {
                    sensorService.stopAllSensors();
                }
            }
        }

        // Otherwise, if a device was selected, store its address.
        //
        else if (device != null) {
            presenter.setDeviceAddress(device.getAddress());

            UUID modelService = device.modelUuid;
            UUID deviceService = oldTarget != null ? oldTarget.uuid : null;

            if (isUnknownService(modelService, deviceService)) {
                // Remembered so onDestroy() leaves the UI config mode on for the touch step.
                touchStepStarted = true;
                Intent touchStepIntent = new Intent(this,
                    DeviceTouchStepActivity.class);
                startActivity(touchStepIntent);
            }

        }

        // whatever happened, save any pending settings now
        presenter.persist();

        // Skipped when called from onDestroy(), where the activity is already going away.
        if (!destroyed) {
            // Set before finish() so the onDestroy() that follows does not run finishWizard()
            // again.
            finished = true;
            setResult(resultCode);
            finish();

            // Listeners get the same result code as setResult(), under the RESULT extra.
            Intent i = new Intent("com.branotix.fenvazo.ACTION_SETUPWIZARD_DONE");
            i.putExtra("RESULT", resultCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

    /**
     * Checks if the service is a known device model by verifying the service
     * UUID against a list of known UUIDs.
     * 
     * @param advertisedService
     *            The service UUID to check.
     * @param oldService
     *            If not null, checks if the service UUID is different from the
     *            old service UUID.
     * @return True if the service UUID is unknown, false otherwise.
     */
    private static boolean isUnknownService(UUID advertisedService,
        UUID oldService) {

        // If there is an old service, we need to check if the advertised service
        // is the same as the old one.
        //
        if (advertisedService != null && advertisedService.equals(oldService)) {
            // The service of the previous target counts as known whatever the list says; a null
            // old or advertised service never matches.
            return false;
        }

        // Any service not in this list counts as unknown and starts the touch step.
        return !(BleUuids.VENDOR_SERVICE_ALIAS2.equals(advertisedService)
            || BleUuids.VENDOR_CHARACTERISTIC_0X62
                .equals(advertisedService)
            || BleUuids.VENDOR_CHARACTERISTIC_0X1062
                .equals(advertisedService)
            || BleUuids.VENDOR_CHARACTERISTIC_0X70
                .equals(advertisedService)
            || BleUuids.VENDOR_CHARACTERISTIC_0X1070
                .equals(advertisedService)
            || BleUuids.VENDOR_CHARACTERISTIC_0X72
                .equals(advertisedService)
            || BleUuids.VENDOR_CHARACTERISTIC_0X1072
                .equals(advertisedService)
            || BleUuids.VENDOR_CHARACTERISTIC_0X77
                .equals(advertisedService)
            || BleUuids.VENDOR_CHARACTERISTIC_0X1077
                .equals(advertisedService)
            || BleUuids.VENDOR_CHARACTERISTIC_0X1177
                .equals(advertisedService));
    }

    /**
     * Returns true while the wizard activity exists.
     * @return boolean
     */
    public static boolean isActive() {
        return active;
    }

    private void setupActionBar() {
        View view = getLayoutInflater().inflate(
            R.layout.activity_setup_wizard_actionbar, null);

        // The action bar's next button is relabelled Cancel and always exits with RESULT_CANCELED.
        Button cancelNext = view.findViewById(R.id.setupwizard_action_next);
        cancelNext.setText(android.R.string.cancel);
        cancelNext
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitWizard(RESULT_CANCELED);
                }
            });

        ActionBar actionBar = getActionBar();
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(-1, -2);
        // Replace only the horizontal gravity bits so any vertical gravity is kept.
        params.gravity = (params.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK)
            | Gravity.CENTER_HORIZONTAL;
        params.leftMargin = (int) DisplayUtils.dpToPx(4.0f, this);

        actionBar.setCustomView(view, params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    // Establish/destroy current set of return values
    //
    void setCallback(BleEventListener callback) {
        this.callback = callback;
    }

    // Connect helpers
    //
    void connectDevice(BleDevice newDevice, int delay) {
        // Without a bound service nothing changes: device, profile and target setting stay as they
        // were.
        if (sensorService == null)
            return;

        UUID service = newDevice.modelUuid;
        if (service != null) {
            // The current profile is kept when the service matches no known model.
            DeviceTypes.DeviceModel newProfile = DeviceTypes.catalog.findModel(
                service, null, null, null);
            if (newProfile != null) {
                profile = newProfile;
            }
        }

        device = newDevice;
        // The target is replaced here; a cancel in finishWizard() puts oldTarget back.
        presenter.setTargetDevice(
            new AppSettings.DeviceInfo(newDevice.modelUuid,
                newDevice.getAddress(), newDevice.getName()));
        sensorService.scheduleConnect(delay);
    }

    // Stop whatever is connected, and optionally clear the target device
    // setting
    //
    void stopSensor(boolean clearSettings) {
        if (sensorService != null) {
            sensorService.stopAllSensors();
        }

        if (clearSettings) {
            presenter.clearTarget();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fm = getFragmentManager();

        // Other request codes are ignored; this one goes to the fragment tagged UserSettings if it
        // is a listener.
        if (requestCode == UserSettingsFragment.REQUEST_CODE) {
            Object settingsFragment = fm.findFragmentByTag("UserSettings");
            if (settingsFragment instanceof UserSettingsFragment.ActivityResultListener) {
                UserSettingsFragment.ActivityResultListener dest =
                    (UserSettingsFragment.ActivityResultListener) settingsFragment;
                dest.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    // Leave the wizard with the given result code
    //
    void exitWizard(int resultCode) {
        finishWizard(resultCode, false);
    }

    // Load animation helper, to avoid duplicating detail from multiple steps.
    // The resource is resolved for the given (or current) device model.
    //
    AnimationDrawable loadAnimation(int resId, UUID serviceUuid, int phase,
        int multiple) {
        // Returns null when no resource exists for the model or its first entry has no frame
        // counts.
        resId = getResourceId(resId, serviceUuid);
        if (resId == -1)
            return null;

        TypedArray array = getResources().obtainTypedArray(resId);

        // The first entry holds the comma separated frame counts of each
        // phase
        //
        int[] sizes = null;
        String props = array.getString(0);
        if (props != null) {
            String[] strsizes = props.split(",");
            sizes = new int[strsizes.length];
            for (int i = 0; i < sizes.length; i++) {
                // A non-numeric count throws NumberFormatException; spaces around commas are not
                // trimmed.
                sizes[i] = Integer.valueOf(strsizes[i]);
            }
        }

        // Without the frame counts, we can't load our animation
        //
        if (sizes == null) {
            array.recycle();
            return null;
        }

        // Figure out how many entries to use for the animation indicated by
        // the phase *and* where to start loading them from
        //
        int start = 1;
        // Example: a first entry of "3,4" gives phase 1 a count of 4 and a start of 1 + 3 = 4, so
        // entries 4 to 7 are used. A phase past the list throws ArrayIndexOutOfBoundsException.
        int count = sizes[phase];
        for (int i = 0; i < phase; i++) {
            start += sizes[i];
        }

        AnimationDrawable animation = null;
        int resource;
        Drawable drawable;

        animation = new AnimationDrawable();
        animation.setOneShot(false);
        for (int i = start; i < start + count; i++) {
            // Entries that are not resources or fail to load are skipped, so the animation may
            // have fewer frames than count.
            resource = array.getResourceId(i, -1);
            drawable = null;
            if (resource != -1) {
                drawable = AppUtils2.loadSampledDrawable(this, resource,
                    multiple);
            }
            // Each frame shows for 2000 ms, and the animation loops.
            if (drawable != null)
                animation.addFrame(drawable, 2000);
        }

        array.recycle();
        return animation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_wizard);
        setupActionBar();

        Window window = getWindow();
        // ADJUST_NOTHING keeps the wizard layout from resizing when the keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // get the settings used for reading/writing the user preferences
        iLifeApp app = (iLifeApp) getApplication();
        presenter = app.getAppComponent();
        finished = false;
        active = true;

        // some defaults
        profile = DeviceTypes.catalog.findModel(
            BleUuids.VENDOR_SERVICE_ALIAS2,
            null, null, null);

        pendingProfile = profile;

        // when rebuilding, restore the previous target device saved in the
        // state
        //
        if (savedInstanceState != null) {
            String oldTgtUuidStr = savedInstanceState.getString("old-target-uuid");
            String oldTgtAddress = savedInstanceState.getString("old-target-addr");
            String oldTgtName = savedInstanceState.getString("old-target-name");
            // Only an address restores the old target.
            if (oldTgtAddress != null) {
                oldTarget = new AppSettings.DeviceInfo(oldTgtUuidStr,
                    oldTgtAddress, oldTgtName);
            }
            // and the device chosen in the wizard so far, which the steps go on with
            device = savedInstanceState.getParcelable("device");
        }

        // Otherwise, stash any existing settings so we can restore them if the
        // user cancels out of the wizard
        else {
            // A fresh start captures the current target and firmware info so a cancel can restore
            // them.
            oldTarget = presenter.getTargetDevice();
            targetFwInfo = presenter.getFirmwareInfo();

            // make sure we don't pick up any stray pending settings changes
            presenter.clearPending();
        }

        // The sensor callback and PPG start only in onServiceConnected(); until then sensorService
        // is null and connectDevice() does nothing.
        bindService(new Intent(this, SensorService.class),
            serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        // Being destroyed without finishWizard() having run counts as a cancel, unless the activity
        // is only being recreated for a configuration change and the wizard goes on in the new one.
        if (!finished && !isChangingConfigurations()) {
            finishWizard(RESULT_CANCELED, true);
        }

        if (serviceBound) {
            if (touchStepStarted) {
                // keep the UI config mode while the touch step is running
            } else
                sensorService.setUiConfigMode(false);
            // Stopped with the same tag used to start it in onServiceConnected().
            sensorService.stopPpg("SetupWizard");
            sensorService.removeDataListener(sensorCallback);
            serviceBound = false;
        }
        // Bound in onCreate, so released here even if the connection never arrived.
        unbindService(serviceConnection);

        // Stop any pending runnables so they don't touch views in wizard pages
        // after the activity is destroyed.
        //
        handler.removeCallbacksAndMessages(null);
        active = false;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Broadcast the permissions that were granted
        ArrayList<String> appPermissions = new ArrayList<>();
        // permissions and grantResults are parallel arrays; only granted entries are collected.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                continue;

            appPermissions.add(permissions[i]);
        }

        // Nothing is broadcast when no permission was granted.
        if (appPermissions.size() != 0) {
            Intent intent = new Intent("ACTION_GRANTED_PERMISSIONS");
            intent.putStringArrayListExtra("EXTRA_PERMISSIONS", appPermissions);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // hold onto the previous target device settings if we're rebuilt
        //
        if (oldTarget != null) {
            // A null uuid (a model the catalog does not know) is restored as null.
            outState.putString("old-target-uuid", oldTarget.uuid != null ? oldTarget.uuid.toString() : null);
            outState.putString("old-target-addr", oldTarget.address);
            outState.putString("old-target-name", oldTarget.name);
        }
        outState.putParcelable("device", device);
    }

    Drawable getStepIcon(UUID serviceUuid) {
        return getDrawable(R.drawable.devices, serviceUuid, 1);
    }

    // Resource helpers: resolve the resource for the given (or current)
    // device model.
    //
    Drawable getDrawable(int resId, UUID serviceUuid, int multiple) {
        resId = getResourceId(resId, serviceUuid);
        return (resId != -1)
            ? AppUtils2.loadSampledDrawable(this, resId, multiple)
            : null;
    }

    String getLocalizedString(int resId) {
        return localizeUuids(getString(resId));
    }

    // Replaces the default device name in the text with the name of the
    // current device model. Null or empty text is returned unchanged.
    //
    String localizeUuids(String text) {
        if (text == null || text.length() == 0)
            return text;

        // The text resources name the VENDOR_SERVICE_ALIAS2 model, so for that model nothing needs
        // replacing.
        UUID defaultUuid = BleUuids.VENDOR_SERVICE_ALIAS2;
        if (defaultUuid.equals(profile.serviceUuid)) {
            return text;
        }

        String defaultName = AppUtils2.getDeviceNameFor(this, defaultUuid);
        String curName = AppUtils2.getDeviceNameFor(this, profile.serviceUuid);

        // Every occurrence of the default name is replaced.
        return text.replace(defaultName, curName);
    }

    // Resolve which particular resource to get, given the generic ID, and the
    // service UUID it corresponds to.
    //
    int getResourceId(int resId, UUID serviceUuid) {
        // A null service UUID falls back to the current profile's; -1 is returned when nothing is
        // found.
        serviceUuid = (serviceUuid == null) ? profile.serviceUuid : serviceUuid;
        return AppUtils2.getResourceId(this, resId, serviceUuid);
    }

    // True if a device was selected and its address is known to the settings
    //
    boolean hasDevice() {
        // A selected device is not enough; its address must also be known to the settings.
        return (device != null) && presenter.isKnownDevice(device.getAddress());
    }

    // Show or hide the action bar button; the home icon is shown while the
    // button is hidden.
    //
    void setNextEnabled(boolean enable) {
        ActionBar actionBar = getActionBar();
        // Requires the custom view installed by setupActionBar().
        Button next = actionBar.getCustomView().findViewById(
            R.id.setupwizard_action_next);
        next.setEnabled(enable);
        next.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        actionBar.setDisplayShowHomeEnabled(!enable);
    }

}
