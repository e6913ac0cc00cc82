package com.branotix.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A phone notification handed to the app's listener service is passed on for the band. */
@RunWith(RobolectricTestRunner.class)
public class BandNotificationListenerTest {

    private static StatusBarNotification posted(String pkg, String title, String text) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle(title).setContentText(text).setWhen(1234L).build();
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 1234L);
    }

    @Test
    public void mailNotificationIsRebroadcastWithSenderSubjectAndBody() {
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onNotificationPosted(posted("com.google.android.gm", "Ann", "Lunch?\nAt noon by the lake"));

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.branotix.fenvazo.listener.ACTION_NOTIFICATION", intent.getAction());
        assertEquals("com.google.android.gm", intent.getStringExtra("NOTIF_PACKAGE"));
        assertEquals("Ann", intent.getStringExtra("NOTIF_SENDER"));
        assertEquals("Lunch?", intent.getStringExtra("NOTIF_TITLE"));
        assertEquals("At noon by the lake", intent.getStringExtra("NOTIF_MESSAGE"));
        assertNull(intent.getStringExtra("NOTIF_SUBTITLE"));
        assertEquals(1234L, intent.getLongExtra("NOTIF_TIME", 0));
    }
}
