package com.branotix.fenvazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.ilib.gcm.FcmTokenService;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.fenvazo.ui.workout.WorkoutTrackingFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import app.fitness.UserProfile;
import app.picker.SyncPreferences;
import band.StandInBand;
import ble.BleEnvironment;
import ble.BleUuids;
import speech.StandInSpeech;

/** The speech service that MainActivity and the workout bind, on a phone with a speech engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInSpeech.class)
public class TTSServiceTest {
    /** The band, once connected, sends its live values. */
    private StandInBand band;

    @After
    public void tearDown() {
        NetAccessToken.setCurrent(null);
    }

    @Test
    public void aPushMessageDuringAWorkoutIsSpoken() {
        Context context = RuntimeEnvironment.getApplication();
        UserProfile me = new UserProfile();
        me.uid = "7";
        UserProfile.saveProfile(context, me);
        NetAccessToken.setCurrent(new NetAccessToken("token", 7, 0));
        TTSService.TtsBinder binder = (TTSService.TtsBinder) Robolectric.setupService(TTSService.class).onBind(new Intent());
        binder.getService().enableAlerts();
        waitFor(() -> binder.getService().isReady(), 10);

        UserProfile.PushMessage2 push = new UserProfile.PushMessage2(System.currentTimeMillis() / 1000, "8", "7", "Bob", "", 1, "See you at the gym", "");
        FcmTokenService.deliver(context, "ilife", push.toJsonString());

        waitFor(() -> StandInSpeech.spoken().contains("See you at the gym"), 10);
    }

    /**
     * A plan day's workout on the live screen with the band in reach at 137 bpm, started without
     * skipping its countdown: the countdown is spoken, then the report due every 20 s of the
     * workout: time, distance and, as the band's rate is in range, zone and heart rate.
     */
    @Test
    public void aPlanWorkoutSpeaksItsCountdownAndItsReports() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        StandInBand inReach = new StandInBand("Wristband HR", "00:18:8C:50:00:41", 70);
        inReach.install();
        // the band paired as the wizard leaves it
        AppSettings settings = StorageHelper.getInstance(app);
        settings.saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, inReach.address, inReach.name));
        settings.setFirmwareVersion(inReach.firmware);
        SyncPreferences voice = SyncPreferences.load(app);
        voice.feedbackMode = 1;
        voice.intervalSeconds = 20;
        voice.feedbackItems[5] = true;
        SyncPreferences.save(app, voice);
        com.fenvazo.ui.workout.WorkoutTrackingFragmentTest.connectServices(app);
        // connected: the band has told its features
        waitFor(() -> AppSettings.getInstance(app).getDeviceFeatures() != 0, 60);
        band = inReach;
        long planId = com.fenvazo.ui.workout.WorkoutTrackingFragmentTest.planOfIndoorRuns(app, "Spring plan", 1200, 1800, 2400);

        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.replaceFragmentWithBack(WorkoutTrackingFragment.newTrainingInstance(planId));
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.n7f0801dc) instanceof WorkoutTrackingFragment, 10);
        WorkoutTrackingFragment live = (WorkoutTrackingFragment) main.getSupportFragmentManager().findFragmentById(R.id.n7f0801dc);
        // speech is ready: the voice volume reminder, then the heart-rate dialog
        waitFor(() -> live.getChildFragmentManager().findFragmentByTag("KEY_REMINDER_TTS_VOLUME") != null, 10);
        ok(live, "KEY_REMINDER_TTS_VOLUME");
        waitFor(() -> live.getChildFragmentManager().findFragmentByTag("DETECT_HR_DIALOG") != null, 10);
        ok(live, "DETECT_HR_DIALOG");
        waitFor(() -> live.getChildFragmentManager().findFragmentByTag("DETECT_HR_DIALOG") == null, 10);

        live.getChildFragmentManager().findFragmentById(R.id.n7f08029e).getView().performClick();
        waitFor(() -> StandInSpeech.spoken().contains("One"), 60);
        List<String> said = StandInSpeech.spoken();
        int five = said.indexOf("Five");
        assertTrue(said.toString(), five >= 0);
        assertEquals(said.toString(), List.of("Five", "Four", "Three", "Two", "One"), said.subList(five, five + 5));

        waitFor(() -> StandInSpeech.spoken().contains("Heart rate 137"), 150);
        said = StandInSpeech.spoken();
        int rate = said.indexOf("Heart rate 137");
        int time = rate;
        while (time > 0 && !said.get(time).startsWith("Time ")) time--;
        assertTrue(said.toString(), said.get(time + 1).startsWith("Distance ") && said.get(rate - 1).startsWith("Zone "));
    }

    private static void ok(Fragment screen, String tag) {
        DialogFragment dialog = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Each looper runs what is due, then the clock moves 10 ms and a few ms pass (the screen's
     * countdown and update timers tick in real seconds), until the condition holds; a band in
     * reach sends its live values.
     */
    private void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        for (int i = 0; !condition.getAsBoolean() && System.nanoTime() < end; i++) {
            // the band's live values, twice a second
            if (band != null && i % 50 == 0) band.notifyLive(3 * 256, 80, 2000 + i / 50, 40, 0, 137);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(StandInSpeech.spoken().toString(), condition.getAsBoolean());
    }
}
