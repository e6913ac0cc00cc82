package com.branotix.ilib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import app.training.HealthStore;
import app.training.WorkoutSummary2;
import band.StandInBand;
import ble.BleEnvironment;
import ble.BleUuids;

/**
 * A live workout as the live screen runs it through SensorService: the band connected, GPS on,
 * the workout started, fed with fixes on a 200 m loop and the band's live measures, then finished
 * or discarded.
 */
@RunWith(RobolectricTestRunner.class)
// the workout's clock (its ticks and the band's measures) reads the wall clock: it follows the
// test's looper clock here, as it follows the seconds on a phone
@Config(instrumentedPackages = {"com.branotix.ilib.service.WorkoutTracker", "com.branotix.ilib.service.ActivityTracker2",
        "com.branotix.bluetooth.le.profile.jpod.StepProfile"})
public class WorkoutSessionTest {
    private static final double LAT = 25.0330, LON = 121.5654, RADIUS = 200 / (2 * Math.PI);
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBand band;
    private ServiceController<SensorService> controller;
    private SensorService service;
    private long steps = 1000;
    private int second;
    private String firmware;
    private int heartRate = 150;
    private double speed = 4, meters;

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** The band paired and connected, GPS on, a running workout (type 0) with GPS started. */
    private void start() throws InterruptedException {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // a model 18 band: its heart rate goes to the workout
        band = new StandInBand("Wristband 18HR", "00:18:8C:50:00:11", 77);
        if (firmware != null) band.firmware = firmware;
        band.install();
        // the band paired as the wizard leaves it (the settings singletons bound to this test's application)
        AppSettings settings = StorageHelper.getInstance(app);
        settings.saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, band.address, band.name));
        settings.setFirmwareVersion(band.firmware);
        // its model, as the band's device information leaves it
        AppSettings.FirmwareInfo info = settings.getFirmwareInfo();
        info.model = band.name;
        settings.saveFirmwareInfo(info);
        // a man of 30 (maximum heart rate 202 - 30 * 55 / 100 = 186), 70 kg
        settings.setGender("male");
        settings.setBirthday(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 30, 0, 1);
        settings.setWeight(70);
        Intent intent = new Intent(app, SensorService.class);
        controller = Robolectric.buildService(SensorService.class, intent).create().startCommand(0, 1);
        service = ((SensorService.SensorBinder) controller.get().onBind(intent)).getService();
        service.scheduleConnect(1000);
        run(55000);
        service.startPpg("WorkoutTrackingFragment");
        band.notifyLive(0, 0, steps, 50, 0, 70);
        run(1000);
        assertTrue(service.startLocationTracking());
        assertTrue(service.sendWorkoutCommand(0, 1));
        for (int i = 0; i < 1000 && service.getHrWearState() != 1; i++) {
            run(100);
        }
        assertEquals(1, service.getHrWearState());
    }

    /** One second of running: a fix on the loop at the speed (4 m/s) and a band measure at the rate (150 bpm). */
    private void runSecond() throws InterruptedException {
        feed();
        run(1000);
    }

    private void feed() {
        second++;
        meters += speed;
        double angle = meters / RADIUS;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT + Math.toDegrees(RADIUS * Math.sin(angle) / 6371000.0));
        fix.setLongitude(LON + Math.toDegrees(RADIUS * (1 - Math.cos(angle)) / (6371000.0 * Math.cos(Math.toRadians(LAT)))));
        fix.setAltitude(10);
        fix.setAccuracy(5);
        fix.setSpeed((float) speed);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        steps += 3;
        band.notifyLive((int) (speed * 256), 90, steps, 50 + second / 10, 0, heartRate);
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private static List<File> tracks() {
        List<File> files = new ArrayList<>();
        File[] all = StorageHelper.getStorageDir(false).listFiles();
        if (all != null) {
            for (File f : all) {
                if (f.getName().startsWith("track_") && f.getName().endsWith(".gpx")) files.add(f);
            }
        }
        return files;
    }

    private void end(boolean discard) throws InterruptedException {
        assertTrue(service.requestWorkoutSync(discard));
        for (int i = 0; i < 100 && service.getHrWearState() != 0; i++) {
            run(100);
        }
        assertEquals(0, service.getHrWearState());
    }

    @Test
    public void aFinishedWorkoutIsSavedWithWhatItWasFed() throws Exception {
        start();
        for (int i = 0; i < 160; i++) {
            runSecond();
        }
        // the track is written while it runs: the raw fixes and the fixes the session takes
        List<File> gpx = tracks();
        assertEquals(2, gpx.size());
        long id = service.getHrMonitor().getId();
        end(false);
        // the store is process-wide: an earlier test's workouts may be there too
        WorkoutSummary2 w = null;
        for (WorkoutSummary2 saved : new HealthStore(app).listWorkouts(0L, Long.MAX_VALUE)) {
            if (saved.getWorkoutId() == id) w = saved;
        }
        assertEquals(1, w.getCompleteFlag());
        // 159 legs of 4 m on the loop, less what the position filter smooths away
        assertEquals(600.0, w.getDistance(), 20.0);
        // speeds in m/h: 4 m/s
        assertEquals(14400L, w.getMaxSpeed());
        // the distance over the workout's time, a little over 160 s
        assertEquals(w.getDistance() * 3600.0 / w.getDuration(), w.getAvgSpeed(), 150.0);
        assertEquals(13500.0, w.getAvgSpeed(), 700.0);
        // 3 steps a second from the band
        assertEquals(480L, w.getSteps());
        // pace in s/km from the average moving speed (near 4 m/s: 250 s/km)
        assertEquals(3600000.0 / w.getAvgMovingSpeed(), w.getAvgPace(), 1.0);
        assertTrue("pace " + w.getAvgPace(), w.getAvgPace() >= 250 && w.getAvgPace() <= 275);
        // 150 bpm: (-55.0969 + 0.6309 * 150 + 0.1988 * 70 kg + 0.2017 * 30) kJ a minute = 237 cal a
        // second, 160 seconds of it (the seconds before and after add the resting rate)
        assertEquals(38000.0, w.getCalories(), 2000.0);
        assertEquals(150, w.getMaxHeartRate());
        assertEquals(150, w.getAvgHeartRate());
        // 150 bpm is zone 4 (149 to 167 bpm) for a maximum of 186: the time between the readings
        ArrayList<Integer> zones = w.getZoneCounts();
        assertEquals(159.0, zones.get(4), 3.0);
        assertEquals(159, zones.get(0) + zones.get(1) + zones.get(2) + zones.get(3) + zones.get(4) + zones.get(5) + zones.get(6), 3);
        // laps on the 200 m loop, as the workout's detail reads them
        ArrayList<app.training.Group> laps = new app.training.DataManager(app).getSamplesSince(id);
        assertEquals(3, laps.size());
        for (app.training.Group lap : laps) {
            assertEquals(200.0, lap.lapDistance, 20.0);
            assertEquals(50.0, lap.lapStopTime - lap.lapStartTime, 3.0);
        }
        for (File f : gpx) {
            assertTrue(f.exists());
            String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(f.getName(), text.contains("<trkpt") && text.trim().endsWith("</gpx>"));
        }
        // its series, as the details read them: the speed, heart rate and altitude every 5 s and every 5 m
        app.training.DataManager data = new app.training.DataManager(app);
        for (int type : new int[] {1100, 1200}) assertEquals(14400L, data.getHistoryByType(id, type).get(20).getY());
        for (int type : new int[] {1103, 1203}) assertEquals(150L, data.getHistoryByType(id, type).get(20).getY());
        for (int type : new int[] {1102, 1202}) assertEquals(10L, data.getHistoryByType(id, type).get(20).getY());
        // the details' split table: the one split (under 1 km) with its speed, heart rate and elevation
        Intent details = new Intent(app, com.branotix.fenvazo.ui.history.WorkoutDetailsActivity.class).putExtra("workout_id", id);
        android.app.Activity a = Robolectric.buildActivity(com.branotix.fenvazo.ui.history.WorkoutDetailsActivity.class, details).setup().get();
        a.findViewById(com.branotix.fenvazo.R.id.btn_workoutstats).performClick();
        android.widget.LinearLayout table = null;
        for (int i = 0; i < 100 && (table == null || table.getChildCount() == 0); i++) {
            for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) if (!org.robolectric.util.ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) shadowOf(looper).idle();
            table = a.findViewById(com.branotix.fenvazo.R.id.stats_rows);
            Thread.sleep(50);
        }
        assertEquals(1, table.getChildCount());
        android.view.ViewGroup row = (android.view.ViewGroup) table.getChildAt(0);
        assertTrue(((android.widget.TextView) row.getChildAt(0)).getText().toString().endsWith("km"));
        assertEquals(13.5, Double.parseDouble(((android.widget.TextView) row.getChildAt(1)).getText().toString()), 1.0);
        assertEquals(150, Integer.parseInt(((android.widget.TextView) row.getChildAt(2)).getText().toString()), 2);
        // the flat loop's elevation: none gained
        assertEquals("0 m", ((android.widget.TextView) row.getChildAt(3)).getText().toString());
    }

    private void waitForState(int state) throws InterruptedException {
        for (int i = 0; i < 1000 && service.getHrWearState() != state; i++) {
            run(100);
        }
        assertEquals(state, service.getHrWearState());
    }

    @Test
    public void aPauseIsNotCountedAndAGapHoldsTheValuesAfterIt() throws Exception {
        start();
        speed = 3;
        heartRate = 132;
        for (int i = 0; i < 45; i++) {
            runSecond();
        }
        // paused for 35 s, then resumed
        assertTrue(service.requestSpecifSnrUpdate());
        waitForState(2);
        run(35000);
        assertTrue(service.sendWorkoutCommand(0, 1));
        waitForState(1);
        speed = 4.5;
        heartRate = 161;
        for (int i = 0; i < 45; i++) {
            runSecond();
        }
        // the phone's timer stalls 15 s; the run goes on at 3.5 m/s and 118 bpm
        speed = 3.5;
        heartRate = 118;
        feed();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 15000);
        run(1000);
        for (int i = 0; i < 24; i++) {
            runSecond();
        }
        long id = service.getHrMonitor().getId();
        end(false);
        WorkoutSummary2 w = null;
        for (WorkoutSummary2 saved : new HealthStore(app).listWorkouts(0L, Long.MAX_VALUE)) {
            if (saved.getWorkoutId() == id) w = saved;
        }
        // 45 + 45 + 15 + 25 s of running; the 35 s paused are not counted
        assertEquals(130.0, w.getDuration(), 4.0);
        // the distance still grows after the resume: 135 + 202 + 87 m, less what the filter smooths
        assertEquals(405.0, w.getDistance(), 30.0);
        // the 5 s slots of the heart-rate series: those within the stall (90 s to 105 s) hold the
        // rate the engine has after it (as the seconds around them do), not another value
        app.training.DataManager data = new app.training.DataManager(app);
        assertEquals(161L, data.getHistoryByType(id, 1103).get(16).getY());
        for (int slot = 18; slot <= 20; slot++) assertEquals(118L, data.getHistoryByType(id, 1103).get(slot).getY());
        // and the speed after it, 3.5 m/s
        assertEquals(12600L, data.getHistoryByType(id, 1100).get(23).getY());
    }

    @Test
    public void aRunMeasuredByGpsTeachesTheStrideTable() throws Exception {
        // band firmware from 1.0.1608.25P has the engine learn the stride per bucket from GPS
        firmware = "1.0.1608.25P";
        AppSettings settings = StorageHelper.getInstance(app);
        settings.setHeight(175);
        start();
        // the height-based table a 175 cm man starts from, 50 steps behind each stride
        int[] before = settings.getStrideLenTbl();
        assertEquals(91, before[3]);
        assertEquals(108, before[7]);
        // 4 m/s on the loop at 3 steps a second; the heart rate, which picks the bucket, 10 s at
        // 130 bpm (bucket 3), 10 s at 170 (bucket 7), and so on
        for (int i = 0; i < 160; i++) {
            heartRate = i % 20 < 10 ? 130 : 170;
            runSecond();
        }
        end(false);
        // the table the next workout and the day tracker read
        int[] table = settings.getStrideLenTbl();
        long[] counts = settings.getStrideCountTbl();
        assertArrayEquals(table, settings.getStrideTable());
        for (int i = 0; i < 14; i++) {
            if (i == 3 || i == 7) {
                // about half of the run's steps in each, at the stride GPS measured over them:
                // between the whole run's 123.5 cm (593 m over 480 steps, the first seconds
                // slower through the position filter) and a steady 10 s's 126 (37.8 m, 30 steps)
                long added = counts[i] - 50;
                assertTrue("steps " + added, added >= 200 && added <= 240);
                double stride = (table[i] * counts[i] - before[i] * 50.0) / added;
                assertEquals(124.7, stride, 3.0);
            } else {
                assertEquals(before[i], table[i]);
                assertEquals(50L, counts[i]);
            }
        }
    }

    @Test
    public void aDiscardedWorkoutLeavesNoTrackAndNoWorkout() throws Exception {
        int before = new HealthStore(app).listWorkouts(0L, Long.MAX_VALUE).size();
        start();
        for (int i = 0; i < 10; i++) {
            runSecond();
        }
        assertEquals(2, tracks().size());
        assertEquals(before + 1, new HealthStore(app).listWorkouts(0L, Long.MAX_VALUE).size());
        end(true);
        assertTrue(tracks().isEmpty());
        assertEquals(before, new HealthStore(app).listWorkouts(0L, Long.MAX_VALUE).size());
    }
}
