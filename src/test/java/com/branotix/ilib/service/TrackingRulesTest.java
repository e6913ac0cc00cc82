package com.branotix.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import app.training.HealthStore;

/** The rules the workout and sleep engine rests on. */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {

    @Test
    public void kalmanFiltersWeighReadingsByAccuracyAndElapsedTime() {
        SimpleKalmanFilter position = new SimpleKalmanFilter(3f);
        position.update(10.0, 20.0, 10f, 0);
        // variance 100 grows by 1000 ms * 3^2 / 1000 = 9; gain 109 / (100 + 109)
        position.update(11.0, 21.0, 10f, 1000);
        assertEquals(10.0 + 109.0 / 209.0, position.getLat(), 1e-6);
        assertEquals(20.0 + 109.0 / 209.0, position.getLng(), 1e-6);
        // an older reading adds no time noise: gain 52.15 / (100 + 52.15)
        double before = position.getLat();
        position.update(before + 1, 21.0, 10f, 500);
        double variance = 100.0 * 109.0 / 209.0;
        assertEquals(before + variance / (100 + variance), position.getLat(), 1e-5);

        // Altitude filter: speed picks the noise band, accuracy is scaled by 125 plus 1.
        SpeedKalmanFilter walk = new SpeedKalmanFilter(1.0), car = new SpeedKalmanFilter(20.0);
        assertEquals(1.5f, walk.getNoiseLevel(), 0f);
        assertEquals(15f, car.getNoiseLevel(), 0f);
        assertEquals(5.0, walk.getThreshold(), 0);
        walk.update(100.0, 0, 0.2f, 0);
        walk.update(110.0, 0, 0.2f, 2000);
        double r = 0.2 * 125 + 1, v = r * r, grown = v + 2000 * 1.5 * 1.5 / 1000;
        assertEquals(100.0 + 10.0 * grown / (r * r + grown), walk.getLat(), 1e-3);
    }

    @Test
    public void heartRateZonesAreTheSmallestRatesAtEachShareOfTheMaximum() {
        // the estimated maximum: 202 - age * 55 / 100 for a man, 216 - age * 109 / 100 for a woman
        assertEquals(186, WorkoutTracker.getMaxHeartRate(30, true));
        assertEquals(173, WorkoutTracker.getMaxHeartRate(40, false));
        // zone upper bounds at 50, 60, 70, 80, 90 and 100 % of 186: the smallest whole rate at the
        // share (93, 112, 131, 149, 168, 186), the middle four less one as their zones end below it
        assertEquals(java.util.Arrays.asList(93, 111, 130, 148, 167, 186), WorkoutTracker.getZoneBounds(186));
    }

    @Test
    public void caloriesBySpeedStartAtThreeKilometresAnHour() {
        // below 3 km/h the resting rate, from there the speed's row per kg and hour (cal a second)
        assertEquals(30.0, ActivityTracker.calorieRate(30.0, 70f, 2999L), 0);
        assertEquals(47.44, ActivityTracker.calorieRate(30.0, 70f, 3000L), 0);
        assertEquals(291.47, ActivityTracker.calorieRate(30.0, 70f, 14400L), 0);
        assertEquals(364.77, ActivityTracker.calorieRate(30.0, 70f, 18000L), 0);
    }

    private static ArrayList<SleepAnalyzer.SleepSample> night(long t0) {
        ArrayList<SleepAnalyzer.SleepSample> s = new ArrayList<>();
        for (int m = 0; m < 20; m++) {
            s.add(new SleepAnalyzer.SleepSample(t0 + m * 60, 30, 0, false)); // awake in bed
        }
        for (long t = t0 + 20 * 60; t < t0 + 7 * 3600; t += 60) {
            long m = (t - t0) / 60;
            boolean restless = t >= t0 + 3 * 3600 && t < t0 + 4 * 3600; // 3 h to 4 h
            if (restless ? m % 2 == 0 : m % 25 == 0) {
                s.add(new SleepAnalyzer.SleepSample(t, restless ? 20 : 3, 0, false));
            }
        }
        for (int m = 0; m < 20; m++) {
            s.add(new SleepAnalyzer.SleepSample(t0 + 7 * 3600 + m * 60, 40, 0, false)); // up
        }
        return s;
    }

    @Test
    public void sleepStagingSplitsANightIntoDeepLightAndAwake() {
        long t0 = 1700000000L;
        long[] bounds = SleepAnalyzer.detectSleepBounds(night(t0));
        SleepAnalyzer.SleepResult result = SleepAnalyzer.analyzeSleep(night(t0), new ArrayList<>(), new ArrayList<>());
        assertEquals(bounds[0], result.segments.get(0).start, 60);
        assertEquals(bounds[1], result.segments.get(result.segments.size() - 1).end, 60);
        assertTrue(bounds[0] < t0 + 20 * 60 && bounds[1] > t0 + 7 * 3600);
        long deep = 0;
        for (int i = 0; i < result.segments.size(); i++) {
            SleepAnalyzer.SleepSegment seg = result.segments.get(i);
            if (i > 0) {
                assertEquals("segments follow each other", result.segments.get(i - 1).end, seg.start);
            }
            boolean inRestlessHour = seg.start < t0 + 4 * 3600 && seg.end > t0 + 3 * 3600;
            if (inRestlessHour) {
                assertEquals("restless hour is light sleep", 1, seg.stage);
            }
            if (seg.stage == 2) {
                deep += seg.end - seg.start;
            }
        }
        assertTrue("quiet hours are mostly deep sleep: " + deep, deep > 3 * 3600);
        assertTrue(result.sleepEfficiency > 0 && result.sleepEfficiency <= 100);

        // Fewer than one movement per two hours: the band was not worn.
        ArrayList<SleepAnalyzer.SleepSample> few = new ArrayList<>();
        for (int h = 0; h < 3; h++) {
            few.add(new SleepAnalyzer.SleepSample(t0 + h * 4 * 3600, 10, 0, false));
        }
        SleepAnalyzer.SleepResult off = SleepAnalyzer.analyzeSleep(few, new ArrayList<>(), new ArrayList<>());
        assertEquals(1, off.segments.size());
        assertEquals(4, off.segments.get(0).stage);
        assertNotEquals(2, off.segments.get(0).stage);
    }

    /** A night in which the band felt only an alarm's ringing: no wear, not a crash. */
    @Test
    public void aNightOfOnlyAnAlarmsStepsIsNotWorn() {
        long t0 = 1700000000L;
        ArrayList<SleepAnalyzer.SleepSample> alarm = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            alarm.add(new SleepAnalyzer.SleepSample(t0 + i, 1, SleepAnalyzer.SleepSample.TYPE_STEP, false));
        }
        SleepAnalyzer.SleepResult result = SleepAnalyzer.analyzeSleep(alarm, new ArrayList<>(), new ArrayList<>());
        assertEquals(1, result.segments.size());
        assertEquals(4, result.segments.get(0).stage);
    }

    /** An offline workout (mode 2) of a man of 30 (maximum heart rate 186) with a band, started at t0 (s). */
    private static WorkoutTracker offlineWorkout(long t0) {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = StorageHelper.getInstance(app);
        settings.setGender("male");
        settings.setBirthday(Calendar.getInstance().get(Calendar.YEAR) - 30, 0, 1);
        settings.setWeight(70);
        settings.setFirmwareVersion("1.0.1610.13P");
        HealthStore store = new HealthStore(app);
        WorkoutTracker tracker = new WorkoutTracker();
        tracker.start(0, app, t0 * 1000L, store, store.createWorkoutId(t0, 0), 2L, true);
        tracker.resetSession(t0);
        tracker.setMode(1, t0, false);
        return tracker;
    }

    /**
     * A band's offline sample of a later second than the one held counts its two steps. The next
     * second's sample moves on at the band's speed (160 steps a minute of about 1 m: about
     * 10 km/h) for a second of moving time, and the saved workout keeps the steps the band's
     * count rose by.
     */
    @Test
    public void anOfflineSampleOfALaterSecondCountsItsSteps() {
        long t0 = 1_700_000_000L;
        WorkoutTracker tracker = offlineWorkout(t0);
        tracker.initQBand(t0, 0, 1000);
        tracker.setOfflineSyncData((t0 + 1) * 1000L, 2001, (short) 160);
        tracker.setOfflineSyncData((t0 + 2) * 1000L, 2001, (short) 160);
        tracker.processSample(t0 + 2);
        assertEquals(2L, tracker.totalSteps);
        tracker.setOfflineSyncData((t0 + 3) * 1000L, 2001, (short) 160);
        tracker.updateSteps(t0 + 3, 1004);
        tracker.processSample(t0 + 3);
        assertEquals(10000.0, tracker.maxSpeed, 1000);
        assertEquals(1L, tracker.movingTime);
        tracker.setMode(2, t0 + 3, false);
        tracker.setMode(3, t0 + 3, false);
        assertEquals(4L, new HealthStore(RuntimeEnvironment.getApplication()).getSummary(tracker.workoutId).getSteps());
    }

    /**
     * A minute at 120 bpm on a band with heart rate (zone 2 of 186, 112 to 130 bpm: 5 km/h by
     * heart rate) estimates 59 s at 5 km/h, ends of degree 1, not the top one, and saves all of
     * it (1000 per mille) in zone 2.
     */
    @Test
    public void theEndsDegreeByHeartRateFollowsTheZones() {
        long t0 = 1_700_100_000L;
        Application app = RuntimeEnvironment.getApplication();
        StorageHelper.getInstance(app).saveDevice(new AppSettings.DeviceInfo(ble.BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:01", "Wristband HR"));
        WorkoutTracker tracker = offlineWorkout(t0);
        for (long t = t0 + 1; t <= t0 + 60; t++) {
            tracker.setOfflineHeartRate(t, 120);
            tracker.processSample(t);
        }
        assertEquals(5000.0 / 3600 * 59, tracker.estimatedDistance, 0.01);
        tracker.setMode(2, t0 + 60, false);
        tracker.setMode(3, t0 + 60, false);
        assertEquals(1L, tracker.bestTime);
        assertEquals(1000L, new HealthStore(app).listForPeriod(tracker.workoutId, 0).get(2).getY());
    }

    /**
     * A workout with GPS ends on its last fix, here one of the device at 12 m: the closing point
     * of the route is where and how high the run ended. Its VO2max: 150 bpm is 80.6 % of 186,
     * a rate of 69.6 % by the table; 3 m/s (180 m/min) on the flat needs 0.2 * 180 + 3.5 = 39.5,
     * so 39.5 / 69.6 = 56.8 %.
     */
    @Test
    public void aWorkoutsClosingRoutePointIsItsLastFix() {
        long t0 = 1_700_200_000L;
        WorkoutTracker tracker = offlineWorkout(t0);
        for (long t = t0 + 1; t <= t0 + 31; t++) {
            android.location.Location fix = new android.location.Location("gps");
            fix.setLatitude(25.0 + (t - t0) * 3 / 111000.0);
            fix.setLongitude(121.5);
            fix.setAccuracy(5);
            fix.setSpeed(3);
            fix.setAltitude(t <= t0 + 30 ? 10 : 12);
            fix.setTime(t * 1000L);
            tracker.setOfflineHeartRate(t, 150);
            if (t <= t0 + 30) {
                tracker.onLocation(fix);
            } else {
                tracker.onLocationUpdate(fix);
            }
            tracker.processSample(t);
        }
        tracker.setMode(2, t0 + 31, false);
        tracker.setMode(3, t0 + 31, false);
        HealthStore store = new HealthStore(RuntimeEnvironment.getApplication());
        ArrayList<app.training.SportWaypoint> route = store.getWaypoints(tracker.workoutId);
        app.training.SportWaypoint last = route.get(route.size() - 1);
        assertEquals(25.0008, last.getLatitude(), 0.0002);
        assertEquals(121.5, last.getLongitude(), 0.0001);
        assertEquals(12.0, last.getAltitude(), 0);
        assertEquals(56.8, store.getSummary(tracker.workoutId).getVo2Value(), 0.1);
    }

    /** A workout starts with no band ever paired, so with no firmware known. */
    @Test
    public void aWorkoutStartsWithNoBandPaired() {
        Application app = RuntimeEnvironment.getApplication();
        HealthStore store = new HealthStore(app);
        new WorkoutTracker().start(0, app, 1_700_300_000_000L, store, store.createWorkoutId(1_700_300_000L, 0), 1L, false);
    }
}
