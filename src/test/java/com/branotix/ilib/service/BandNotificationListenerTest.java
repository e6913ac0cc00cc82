/*
 * Robolectric tests of NotificationListener. The first posts notifications to the listener, bound
 * as the system binds it, and checks the broadcast intent's extras. It then checks the Notice that
 * EventNotifier builds from each event a started PhoneEventDetecter delivers. The second marks the
 * listener enabled and running, sets a packageCallback that drops the probe, and expects
 * checkNotificationAccess to report 4 after ten virtual seconds.
 */
package com.branotix.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.fitness.AppSettings;
import com.branotix.ilib.receiver.PhoneEventDetecter;

/**
 * A phone notification handed to the app's listener service is passed on, turned into a phone
 * event and then into the notice text SensorService shows on the band.
 */
@RunWith(RobolectricTestRunner.class)
public class BandNotificationListenerTest {

    /**
     * Builds a notification whose when time and post time are both 1234, so the NOTIF_TIME extra
     * can be checked exactly.
     */
    private static StatusBarNotification posted(String pkg, String title, String text) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle(title).setContentText(text).setWhen(1234L).build();
        // The package is used as both package and op package, with id 1 and no tag.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 1234L);
    }

    @Test
    public void mailCalendarAndChatNotificationsBecomeTheBandNoticeText() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setNotificationsActive(true);
        List<EventNotifier.Notice> notices = new ArrayList<>();
        EventNotifier notifier = new EventNotifier(settings);
        // Each event the detector reports becomes a Notice in posting order, so index 0 is the
        // mail notice and indexes 1 and 2 the later two.
        new PhoneEventDetecter(RuntimeEnvironment.getApplication(),
                e -> notices.add(notifier.buildNotice(RuntimeEnvironment.getApplication(), e))).start();

        // a fresh install: no list of mail or calendar apps stored; the listener bound as Android binds it
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        // Bound with the listener service interface intent, as the system binds it.
        listener.onBind(new Intent(NotificationListener.SERVICE_INTERFACE));
        listener.onNotificationPosted(posted("com.google.android.gm", "Ann", "Lunch?\nAt noon by the lake"));
        // Runs the posted work that sends the broadcast and delivers the event.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is the one for this notification.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.branotix.fenvazo.listener.ACTION_NOTIFICATION", intent.getAction());
        assertEquals("com.google.android.gm", intent.getStringExtra("NOTIF_PACKAGE"));
        assertEquals("Ann", intent.getStringExtra("NOTIF_SENDER"));
        // The content text is split at its line break: the first line becomes NOTIF_TITLE and the
        // rest NOTIF_MESSAGE, while the content title becomes NOTIF_SENDER.
        assertEquals("Lunch?", intent.getStringExtra("NOTIF_TITLE"));
        assertEquals("At noon by the lake", intent.getStringExtra("NOTIF_MESSAGE"));
        assertNull(intent.getStringExtra("NOTIF_SUBTITLE"));
        assertEquals(1234L, intent.getLongExtra("NOTIF_TIME", 0));

        EventNotifier.Notice notice = notices.get(0);
        // Kind 13 for this mail notice; its text joins title, sender and message with colons.
        assertEquals(13, notice.kind);
        assertEquals("Lunch?:Ann:At noon by the lake", notice.text);
        assertTrue(notifier.shouldNotify(RuntimeEnvironment.getApplication(), notice));

        // a calendar reminder, and a chat message whose text goes once
        listener.onNotificationPosted(posted("com.google.android.calendar", "Dentist", "10:30"));
        listener.onNotificationPosted(posted("com.whatsapp", "Bo", "Swim at 7?"));
        shadowOf(Looper.getMainLooper()).idle();
        // The calendar reminder is kind 4. The chat notice is text then sender, "Swim at 7?:Bo",
        // with the text once.
        assertEquals(4, notices.get(1).kind);
        assertEquals("Swim at 7?:Bo", notices.get(2).text);
    }

    @Test
    public void anAccessCheckAnswersWhenAnotherAppsNotificationComesBeforeTheProbe() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, NotificationListener.class);
        // Listed as an enabled listener and reported as a running service, so the check goes on to
        // its probe.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", component.flattenToString());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = component;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onBind(new Intent(NotificationListener.SERVICE_INTERFACE));
        // the probe is handed on, but it never shows up
        NotificationListener.packageCallback = probe -> { };
        List<Integer> results = new ArrayList<>();
        try {
            NotificationListener.checkNotificationAccess(app, results::add);
            listener.onNotificationPosted(posted("com.whatsapp", "Bo", "Swim at 7?"));
            // Ten virtual seconds cover the wait for the probe.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        } finally {
            NotificationListener.packageCallback = null;
        }
        // the missing probe is told after 10 s: a rebind was asked for
        assertEquals(Collections.singletonList(4), results);
    }
}
