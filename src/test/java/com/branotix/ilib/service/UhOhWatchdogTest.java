/*
 * Runs one watchdog check under Robolectric and checks what follows from it. The watchdog is
 * started, its checks are scheduled, and the scheduled check alarm is fired by hand. The main
 * looper then runs the queued work, and the test reads the broadcasts sent and the services
 * started.
 */
package com.branotix.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import alarm.AlarmScheduler;

/** The watchdog's check, its event and the receiver that answers it. */
@RunWith(RobolectricTestRunner.class)
public class UhOhWatchdogTest {

    @Test
    public void aCheckThatFindsTheBandServiceDownSendsItsEventAndTheServiceIsStartedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UhOhWatchdog watchdog = new UhOhWatchdog(app, new AlarmScheduler(app, new String[]{"UHOH_CHECK"}), null, null);
        watchdog.start();
        watchdog.startChecks(0);
        // the UHOH_CHECK alarm goes off
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The alarm is fired by sending its pending intent, not by moving the clock, so
        // startChecks must already have scheduled it.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // Without this idle, the broadcast and the receiver's service start would still be queued
        // when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is taken as the watchdog's event.
        UhOhEvent event = UhOhEvent.fromIntent(sent.get(sent.size() - 1));
        assertEquals(UhOhEvent.IssueType.APP_SERVICE_NOT_RUNNING, event.issue);
        // UhOhEventReceiver (manifest) takes the event and starts the service again
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SensorService.class.getName(), started.getComponent().getClassName());
        watchdog.stop();
    }
}
