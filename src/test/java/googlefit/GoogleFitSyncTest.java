package googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import band.StandInBand;
import ble.BleEnvironment;
import ble.BleUuids;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.inspect.InspectAttr;
import com.branotix.fenvazo.ui.inspect.InspectController;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.fenvazo.ui.settings.SettingsFragment;
import com.branotix.ilib.service.SensorService;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Google Fit as the settings screen, the band sync, the weight page use it: switch on (sign-in and
 * permissions), the dashboard's sync button, a weight entered on the weight page, switch off.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitSyncTest {

    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private ActivityController<MainActivity> controller;

    private List<DataPoint> read(MainActivity host, DataType type, int expected) throws InterruptedException {
        List<DataPoint> points = new ArrayList<>();
        for (int i = 0; i < 900 && points.size() != expected; i++) {
            run(100);
            points = Fitness.getHistoryClient(host, GoogleSignIn.getLastSignedInAccount(host))
                    .readData(new DataReadRequest.Builder().read(type).setTimeRange(0, Long.MAX_VALUE / 2, TimeUnit.MILLISECONDS).build())
                    .getResult().getDataSet(type).getDataPoints();
        }
        return points;
    }

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
        }
    }

    /**
     * Bluetooth on and the paired band in range; its clock reads one hour, its one stored record (a
     * list record, type 7) holds the step counter each minute from 61 s on: 60, 120, ... 300 (each
     * entry a clock in us, CSR word order, then the steps category 0x2000000 and the count).
     */
    private static StandInBand bandWithAWalk(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // frames run as the clock moves on (the dashboard's heart beats as long as the band measures one)
        ShadowChoreographer.setPaused(true);
        StandInBand band = new StandInBand("Wristband HR", "00:18:8C:50:00:01", 77);
        band.clockSeconds = 3600L * 1000000L >> 16;
        int page = 0x40000;
        band.memory.put(page, (byte) 7);
        band.memory.put(page + 1, (byte) 0);
        for (int k = 1; k <= 5; k++) {
            long clock = (60 * k + 1) * 1000000L;
            int[] entry = {0, 0, (int) (clock >> 16) & 0xff, (int) (clock >> 24) & 0xff, (int) clock & 0xff,
                    (int) (clock >> 8) & 0xff, 0x00, 0x02, 60 * k, 0};
            for (int i = 0; i < entry.length; i++) {
                band.memory.put(page + 2 + 10 * (k - 1) + i, (byte) entry[i]);
            }
        }
        band.install();
        return band;
    }

    /** The services MainActivity binds, as Android hands them over. */
    private void hostServices(Context context) {
        for (Class<? extends Service> type : java.util.Arrays.asList(SensorService.class, TTSService.class, LocService.class)) {
            Intent intent = new Intent(context, type);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            services.add(service);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(context, type), service.get().onBind(intent));
        }
    }

    /** Taps the settings row of the key, as a finger would, then lets three seconds pass. */
    private static void tapRow(Fragment settings, String key) {
        ListView rows = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The (absent) Google screen the app started for a result covers it, then answers with the code. */
    private void answerGoogleScreen(int resultCode) {
        Intent asked = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause();
        shadowOf(controller.get()).receiveResult(asked, resultCode, asked);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeTheApp() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // the next test is a new process: the settings' switch takes a tap at once (the last
        // toggle's time is kept for the process, and a toggle within 2 s of it is ignored)
        java.lang.reflect.Field lastToggle = SettingsFragment.class.getDeclaredField("lastToggleTime");
        lastToggle.setAccessible(true);
        lastToggle.set(null, 0L);
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        StorageHelper.instance = null;
        java.lang.reflect.Field settings = AppSettings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
    }

    /**
     * The settings screen's Google Fit switch: on signs in with the fitness permissions, the band's
     * walk that a sync then reads down goes to Google Fit as a session with its steps, so does a
     * weight entered on the weight page, and off revokes access.
     */
    @Test
    public void onInSettingsTheSyncedWalkAndAWeightGoToGoogleFitOffSignsOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        StandInBand band = bandWithAWalk(context);
        StorageHelper.getInstance(context).saveDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, band.address, band.name));
        hostServices(context);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.selectFunction(MainActivity.FUN_PREFS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Fragment settings = main.getSupportFragmentManager().findFragmentById(2131231196);
        SwitchPreference fit = (SwitchPreference) ((SettingsFragment) settings).findPreference("setting_google_fit");

        tapRow(settings, "setting_google_fit");
        answerGoogleScreen(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fit.isChecked());
        assertTrue(GoogleFitManager.getInstance().isConnected());
        assertTrue(AppSettings.getInstance(context).isGoogleFitEnabled());

        // back on the dashboard, the band found, its sync button: the sync's analysis hands the
        // workout's minutes (a session with its steps) to Google Fit
        main.selectFunction(MainActivity.FUN_MAIN);
        run(55000);
        band.notifyLive(0, 0, 10, 1, 0, 60);
        run(1000);
        // the sync maps the band's clock to the phone's wall clock as it reads it: set it so that
        // the walk lies ten minutes after the midnight an hour ago (on one day at any hour) and its
        // last entry (301 s) falls half a minute into a phone minute, whatever the seconds now
        long now = System.currentTimeMillis();
        long started = now - util.NetworkUtils.getDayStart(now / 1000 - 3600) * 1000L - 600000L;
        band.clockSeconds = (started + Math.floorMod(now + 301000L - started - 30000L, 60000L)) * 1000L >> 16;
        main.findViewById(R.id.controlBotId).performClick();
        int steps = 0;
        for (DataPoint point : read(main, DataType.TYPE_STEP_COUNT_DELTA, 1)) {
            steps += point.getValue(Field.FIELD_STEPS).asInt();
        }
        // the phone's minutes before the last one the band counted in, each with the 60 steps of
        // the reading in it: those of 121 s, 181 s and 241 s, one walk
        assertEquals(180, steps);
        assertEquals(1, read(main, DataType.TYPE_ACTIVITY_SEGMENT, 1).size());

        // the day's weight, entered on the weight page as its row opens the weight dialog, goes to Google Fit
        main.replaceFragmentWithBack(InspectController.newInstance(0, InspectAttr.PageType.PAGE_WEIGHT, 1700000000000L, 0));
        // under load the page may not take the first tap (the dialog found was then MainActivity's
        // start-up reminder): tap the weight row until its dialog opens, as a user taps again
        AlertDialog weight = null;
        for (int tap = 0; tap < 50 && (weight == null || weight.findViewById(R.id.first_weight_value) == null); tap++) {
            run(400);
            main.findViewById(R.id.summary_row_weight).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            weight = ShadowAlertDialog.getLatestAlertDialog();
        }
        ((TextView) weight.findViewById(R.id.first_weight_value)).setText("71");
        ((TextView) weight.findViewById(R.id.second_weight_value)).setText("5");
        weight.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // beside the profile's weight, which the sync gave Google Fit for today
        List<DataPoint> saved = read(main, DataType.TYPE_WEIGHT, 2);
        assertEquals(2, saved.size());
        assertEquals(65f, saved.get(0).getValue(Field.FIELD_WEIGHT).asFloat(), 0.01f);
        assertEquals(71.5f, saved.get(1).getValue(Field.FIELD_WEIGHT).asFloat(), 0.01f);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the settings screen again: off
        main.selectFunction(MainActivity.FUN_PREFS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settings = main.getSupportFragmentManager().findFragmentById(2131231196);
        fit = (SwitchPreference) ((SettingsFragment) settings).findPreference("setting_google_fit");
        assertTrue(fit.isChecked());
        tapRow(settings, "setting_google_fit");
        for (int i = 0; i < 100 && fit.isChecked(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(fit.isChecked());
        assertFalse(GoogleFitManager.getInstance().isConnected());
        assertFalse(AppSettings.getInstance(context).isGoogleFitEnabled());
    }

    /** Switched on, the app starts again (MainActivity inits the manager): Google Fit is still on. */
    @Test
    public void switchedOnStaysOnAfterARestart() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(GoogleFitManager.class.getSimpleName(), Context.MODE_PRIVATE).edit()
                .putBoolean("GoogleFitEnable", true).commit();
        GoogleFitManager.init(context);
        assertTrue(GoogleFitManager.getInstance().isEnabled());
    }

    /** Backing out of Google's sign-in screen leaves the switch off, Google Fit not signed in. */
    @Test
    public void backingOutOfTheSignInLeavesGoogleFitOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StorageHelper.getInstance(context).saveDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:01", "Wristband HR"));
        hostServices(context);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.selectFunction(MainActivity.FUN_PREFS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Fragment settings = main.getSupportFragmentManager().findFragmentById(2131231196);
        tapRow(settings, "setting_google_fit");
        answerGoogleScreen(Activity.RESULT_CANCELED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((SwitchPreference) ((SettingsFragment) settings).findPreference("setting_google_fit")).isChecked());
        assertFalse(GoogleFitManager.getInstance().isConnected());
    }
}
