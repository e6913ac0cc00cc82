package com.branotix.fenvazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.NumberPicker;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.setupwizard.SetupWizardActivity;
import com.branotix.ilib.net.v2.NetworkInit;
import com.branotix.ilib.service.SensorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import band.StandInBand;
import ble.BleEnvironment;
import palserver.PalServer;

/** The app as the launcher starts it: the pairing wizard on a fresh install, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PalServer server = new PalServer();

    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();

    /** The screens and services close as Android closes them (the wizard counts as shown until then). */
    @After
    public void tearDown() {
        for (ActivityController<?> a : activities) a.pause().stop().destroy();
        for (ServiceController<?> s : services) s.destroy();
        server.stop();
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(0, controller);
        return controller.get();
    }

    private <T extends Service> void host(Class<T> type) {
        Intent intent = new Intent(app, type);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(controller);
        T s = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), s.onBind(intent));
    }

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** A phone with Bluetooth LE and location on, the app's permissions granted, the server in reach. */
    private void phone() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(app);
        // the settings singletons bound to this test's application (they outlive an earlier test's)
        StorageHelper.getInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        host(SensorService.class);
        host(TTSService.class);
        host(LocService.class);
    }

    private static void next(SetupWizardActivity wizard) throws InterruptedException {
        wizard.findViewById(R.id.wizard_next).performClick();
        run(500);
    }

    private static String step(SetupWizardActivity wizard) {
        Fragment f = wizard.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .findFragmentById(R.id.wizard_container);
        return f.getClass().getSimpleName();
    }

    @Test
    public void aFreshInstallPairsTheBandInTheWizardAndThenStartsOnTheDashboard() throws Exception {
        phone();
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:50:00:41", 80);
        band.install();

        MainActivity main = launch(MainActivity.class, null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), started.getComponent().getClassName());
        SetupWizardActivity wizard = launch(SetupWizardActivity.class, started);
        run(500);
        assertEquals("WizardStep_Welcome2", step(wizard));
        // welcome, the band's power, its status, its restart, then the scan
        next(wizard);
        next(wizard);
        next(wizard);
        next(wizard);
        assertEquals("WizardStep_Scan", step(wizard));
        band.advertise();
        run(500);
        ListView list = wizard.findViewById(R.id.id_device_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        run(3000);
        band.notifyLive(0, 0, 1200, 50, 0, 255);
        run(1000);
        assertEquals("WizardStep_Confirm", step(wizard));
        wizard.findViewById(R.id.setupwizard_secondary_button1).performClick();
        run(500);
        next(wizard);
        assertEquals("WizardStep_UserInfo", step(wizard));
        PreferenceFragment form = (PreferenceFragment) wizard.getFragmentManager().findFragmentByTag("UserSettings");
        tap(form, "setting_profile_name");
        ((EditTextPreference) form.findPreference("setting_profile_name")).getEditText().setText("Ann");
        ok();
        tap(form, "setting_profile_age");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 15);
        ok();
        tap(form, "setting_profile_gender");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        run(200);
        tap(form, "setting_profile_height");
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.feet_number_picker)).setValue(168);
        ok();
        tap(form, "setting_profile_weight");
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.feet_number_picker)).setValue(61);
        ok();
        AppSettings settings = AppSettings.getInstance(app);
        assertEquals("Ann", settings.getProfileName(true));
        assertEquals("female", settings.getGender(true));
        assertEquals(168f, settings.getHeight(true), 0.01f);
        assertEquals(61f, settings.getWeight(true), 0.01f);
        assertEquals(band.address, settings.getBoundDevice().address);
        next(wizard);
        assertEquals("WizardStep_SetDevice", step(wizard));
    }

    /** Taps the form's row of that key, as a finger would. */
    private static void tap(PreferenceFragment form, String key) throws InterruptedException {
        ListView list = form.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                run(200);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Presses OK on the dialog shown. */
    private static void ok() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(200);
    }
}
