package com.fenvazo.ui.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import app.picker.ChartPageFragment;
import app.picker.MetricsPageFragment;
import app.picker.SyncPreferences;
import app.training.DataManager;
import ble.BleUuids;
import app.training.HealthStore;
import app.training.TrainingPlan;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.fenvazo.ui.history.WorkoutDetailsActivity;
import com.branotix.ilib.service.SensorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
// the workout's clock follows the test's looper clock, as it follows the seconds on a phone
@org.robolectric.annotation.Config(instrumentedPackages = {"com.branotix.ilib.service.WorkoutTracker", "com.branotix.ilib.service.ActivityTracker2",
        "com.branotix.bluetooth.le.profile.jpod.StepProfile"})
public class WorkoutTrackingFragmentTest {
    private org.robolectric.android.controller.ActivityController<MainActivity> opened;

    /** The app opened as a tap on its icon opens it, then a plan day's workout; closed after the case. */
    private MainActivity open(long planId) {
        opened = Robolectric.buildActivity(MainActivity.class).setup();
        opened.get().replaceFragmentWithBack(WorkoutTrackingFragment.newTrainingInstance(planId));
        return opened.get();
    }

    /** The live screen, once it asks for the heart rate (its dialog shows). */
    private static WorkoutTrackingFragment atHeartRateDialog(MainActivity main) {
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.n7f0801dc) instanceof WorkoutTrackingFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.n7f0801dc).getChildFragmentManager().findFragmentByTag("DETECT_HR_DIALOG") != null);
        return (WorkoutTrackingFragment) main.getSupportFragmentManager().findFragmentById(R.id.n7f0801dc);
    }

    /**
     * The user leaves the app: its live screen stops the update timer that runs each second of real
     * time (a screen left open would go on sending its own zone times to the next case's chart page,
     * as the broadcast manager is one for the whole process).
     */
    @After
    public void close() {
        if (opened != null) opened.pause().stop().destroy();
    }

    /**
     * A plan day's workout on the live screen: start (countdown skipped), the lock panel while it
     * runs, hold to pause, resume, finish and save through SensorService; the workout's details open.
     */
    @Test
    public void planWorkoutStartsPausesAndFinishesThroughSensorService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a band paired as the wizard leaves it (not in reach)
        AppSettings settings = AppSettings.createInstance(app);
        settings.saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:11", "Wristband HR"));
        settings.setFirmwareVersion("1.0.1610.13P");
        SensorService sensors = Robolectric.setupService(SensorService.class);
        bind(app, SensorService.class, sensors.onBind(new Intent()));
        bind(app, TTSService.class, Robolectric.setupService(TTSService.class).onBind(new Intent()));
        bind(app, LocService.class, Robolectric.setupService(LocService.class).onBind(new Intent()));
        long planId = planOfIndoorRuns(app, "Spring plan", 1200, 1800, 2400);

        // frames run as the clock moves on (the heart-rate dialog's heart beats until it closes)
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        MainActivity main = open(planId);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.n7f0801dc) instanceof WorkoutTrackingFragment);
        WorkoutTrackingFragment screen = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WorkoutTrackingFragment) screen = (WorkoutTrackingFragment) f;
        }
        assertNotNull(screen);
        final WorkoutTrackingFragment live = screen;
        assertTrue(panel(live) instanceof WorkoutStatusStop);

        panel(live).getView().performClick();
        live.getView().findViewById(R.id.n7f080295).performClick();
        waitFor(() -> panel(live) instanceof WorkoutStatusLock);
        waitFor(() -> sensors.getHrWearState() == 1);
        long id = sensors.getHrMonitor().getId();
        HealthStore store = new HealthStore(app);
        assertNotNull(store.findRecord(id));
        // the pages: the metrics page counts the time, the map page holds the live map
        waitFor(() -> page(live, MetricsPageFragment.class) != null
                && ((TextView) ((ViewGroup) page(live, MetricsPageFragment.class).getView()).getChildAt(0)).getText().length() > 0);
        assertNotNull(page(live, ChartPageFragment.class));
        assertTrue(page(live, CoachPageFragment.class).getChildFragmentManager().getFragments().get(0) instanceof WorkoutMapFragment);

        panel(live).getView().performLongClick();
        waitFor(() -> panel(live) instanceof WorkoutStatusPause);
        LinearLayout buttons = (LinearLayout) panel(live).getView();
        ((Button) buttons.getChildAt(0)).performClick();
        waitFor(() -> panel(live) instanceof WorkoutStatusLock);

        panel(live).getView().performLongClick();
        waitFor(() -> panel(live) instanceof WorkoutStatusPause);
        ((Button) ((LinearLayout) panel(live).getView()).getChildAt(1)).performClick();
        waitFor(() -> live.getChildFragmentManager().findFragmentByTag("ASK_FINISH_WORKOUT") != null);
        FinishWorkoutDialog ask = (FinishWorkoutDialog) live.getChildFragmentManager().findFragmentByTag("ASK_FINISH_WORKOUT");
        assertNotNull(ask);
        shadowOf((android.app.AlertDialog) ask.getDialog()).clickOnItem(0);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                && WorkoutDetailsActivity.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
        long workoutId = shadowOf(main).getNextStartedActivity().getLongExtra("workout_id", -1L);
        assertEquals(id, workoutId);
    }

    /**
     * A plan day's workout opened on a phone, where the speech engine is not ready yet and location
     * may be used: the screen asks for the band's heart rate in its dialog, with its ripple; OK goes on.
     */
    @Test
    public void theHeartRateDialogOpensWhileSpeechIsNotReady() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        AppSettings settings = AppSettings.createInstance(app);
        settings.saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1090, "00:18:8C:67:00:21", "Fitnesswatch Z"));
        settings.setFirmwareVersion("1.0.1610.13P");
        bind(app, SensorService.class, Robolectric.setupService(SensorService.class).onBind(new Intent()));
        bind(app, TTSService.class, Robolectric.setupService(TTSService.class).onBind(new Intent()));
        bind(app, LocService.class, Robolectric.setupService(LocService.class).onBind(new Intent()));
        DataManager dm = new DataManager(app);
        TrainingPlan plan = new TrainingPlan();
        long planId = dm.saveRecord(plan);
        int today = util.NetworkUtils.toDayId(Calendar.getInstance().getTimeInMillis() / 1000L);
        TrainingPlan.DayRecord[] days = plan.generate(planId, "Spring plan", today - 7, today + 6).days;
        for (TrainingPlan.DayRecord d : days) d.active = true;
        plan.fill(1200, 1800, 2400, days, 0);
        plan.setStatus(1);
        dm.replaceRecord(planId, plan);
        // frames run as the clock moves on (the dialog's heart beats until it closes)
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        MainActivity main = open(planId);
        WorkoutTrackingFragment live = atHeartRateDialog(main);
        app.heartrate.HeartRateDialog ask = (app.heartrate.HeartRateDialog) live.getChildFragmentManager().findFragmentByTag("DETECT_HR_DIALOG");
        assertTrue(ask.getDialog().isShowing());
        assertTrue(ask.getDialog().findViewById(R.id.n7f0804a2) instanceof LocationRippleView);
        ((android.app.AlertDialog) ask.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> live.getChildFragmentManager().findFragmentByTag("DETECT_HR_DIALOG") == null);
    }

    /**
     * A plan day's indoor run with the band in reach; its status reports that it shows the heart
     * rate (feature 0x10). The heart-rate dialog before the start shows the band's live rate; while
     * the workout runs, the heart-rate cell shows it, the chart page counts the time in its zone,
     * and the spoken reports (every 5 s) read their items while the rate is in range.
     */
    @Test
    public void theBandsHeartRateShowsInTheDialogAndOnTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ble.BleEnvironment.initialize(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        band.StandInBand band = new band.StandInBand("Wristband HR", "00:18:8C:50:00:31", 70);
        band.install();
        // the band paired as the wizard leaves it (the service's settings bound to this test's application)
        AppSettings settings = StorageHelper.getInstance(app);
        settings.saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, band.address, band.name));
        settings.setFirmwareVersion("1.0.1610.13P");
        // a spoken report every 5 s of the workout
        SyncPreferences prefs = SyncPreferences.load(app);
        prefs.feedbackMode = 1;
        prefs.intervalSeconds = 5;
        SyncPreferences.save(app, prefs);
        SensorService sensors = connectServices(app);
        for (int i = 0; i < 600 && AppSettings.getInstance(app).getDeviceFeatures() == 0; i++) advance(100);
        assertEquals(0x10, AppSettings.getInstance(app).getDeviceFeatures());
        long planId = planOfIndoorRuns(app, "Summer plan", 1500, 2100, 2700);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        MainActivity main = open(planId);
        WorkoutTrackingFragment live = atHeartRateDialog(main);
        app.heartrate.HeartRateDialog ask = (app.heartrate.HeartRateDialog) live.getChildFragmentManager().findFragmentByTag("DETECT_HR_DIALOG");
        // the band's live rate, 137 bpm, in the dialog
        long steps = 2000;
        TextView bpm = ask.getDialog().findViewById(R.id.n7f0805cf);
        for (int i = 0; i < 100 && !bpm.getText().toString().endsWith("137"); i++) {
            band.notifyLive(0, 0, steps, 40, 0, 137);
            advance(500);
        }
        assertTrue(bpm.getText().toString(), bpm.getText().toString().endsWith("137"));
        ((android.app.AlertDialog) ask.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> live.getChildFragmentManager().findFragmentByTag("DETECT_HR_DIALOG") == null);
        panel(live).getView().performClick();
        live.getView().findViewById(R.id.n7f080295).performClick();
        waitFor(() -> panel(live) instanceof WorkoutStatusLock);
        waitFor(() -> sensors.getHrWearState() == 1);
        // 20 s of running at 137 bpm; the spoken reports run each second's update
        for (int i = 0; i < 20; i++) {
            steps += 2;
            band.notifyLive(3 * 256, 80, steps, 40 + i, 0, 137);
            advance(1000);
        }
        // the heart-rate cell (the indoor run's third) shows zone and rate
        String cell = "";
        for (int i = 0; i < 100 && !(cell = texts(live.getChildFragmentManager().findFragmentById(R.id.n7f080299).getView())).contains("-137"); i++) {
            band.notifyLive(3 * 256, 80, ++steps, 60, 0, 137);
            advance(200);
            Thread.sleep(50);
        }
        assertTrue(cell, cell.contains("-137"));
        // the chart page: the seconds in the rate's zone (the screen's updates run each second of real time)
        String zones = "";
        for (int i = 0; i < 100 && !(zones = texts(page(live, ChartPageFragment.class).getView())).matches(NONZERO_ZONE); i++) {
            steps += 1;
            band.notifyLive(3 * 256, 80, steps, 60, 0, 137);
            advance(200);
            Thread.sleep(50);
        }
        assertTrue(zones, zones.matches(NONZERO_ZONE));
    }

    /** A running plan from a week ago to six days on whose days are all indoor runs (type 1), today too, saved; its id. */
    public static long planOfIndoorRuns(Application app, String name, int lowSeconds, int highSeconds, int hardSeconds) {
        DataManager dm = new DataManager(app);
        TrainingPlan plan = new TrainingPlan();
        long planId = dm.saveRecord(plan);
        int today = util.NetworkUtils.toDayId(Calendar.getInstance().getTimeInMillis() / 1000L);
        TrainingPlan.WeekStats week = plan.generate(planId, name, today - 7, today + 6);
        for (TrainingPlan.DayRecord d : week.days) {
            d.active = true;
            d.typeId = 1;
            d.typeName = "Run";
        }
        plan.fill(lowSeconds, highSeconds, hardSeconds, week.days, 0);
        plan.setStatus(1);
        dm.replaceRecord(planId, plan);
        return planId;
    }

    private static final String NONZERO_ZONE = "(?s).*Zone \\d: (?!00:00:00)\\d\\d:\\d\\d:\\d\\d.*";

    private static String texts(android.view.View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** The main looper's clock moves on 100 ms at a time; the band's and the service's threads run between. */
    private static void advance(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    private static Fragment page(WorkoutTrackingFragment screen, Class<?> type) {
        for (Fragment f : screen.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    private static Fragment panel(WorkoutTrackingFragment screen) {
        return screen.getChildFragmentManager().findFragmentById(R.id.n7f08029e);
    }

    /** SensorService started as the app starts it, bound with the speech and location services, its band connect asked for. */
    public static SensorService connectServices(Application app) {
        Intent intent = new Intent(app, SensorService.class);
        SensorService sensors = Robolectric.buildService(SensorService.class, intent).create().startCommand(0, 1).get();
        bind(app, SensorService.class, sensors.onBind(intent));
        bind(app, TTSService.class, Robolectric.setupService(TTSService.class).onBind(new Intent()));
        bind(app, LocService.class, Robolectric.setupService(LocService.class).onBind(new Intent()));
        sensors.scheduleConnect(1000);
        return sensors;
    }

    private static void bind(Application app, Class<?> service, android.os.IBinder binder) {
        ComponentName name = new ComponentName(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), name, binder);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The service's band thread and the screen step on messages: each looper runs what is due, then
     * Robolectric's clock moves 10 ms, until the condition holds (10 s of the app's time at most).
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) if (!org.robolectric.util.ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }
}
