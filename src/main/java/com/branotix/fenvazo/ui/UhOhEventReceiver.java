/*
 * Handles app broadcasts about detected problems and test actions, and does nothing while the
 * setup wizard is active. A problem event either restarts the sensor service or opens a dialog
 * chosen by the issue's group. The NLS test posts a launcher notification, and the check test is
 * echoed back as a local broadcast carrying the same parameter.
 */
package com.branotix.fenvazo.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppUtils2;

import com.branotix.ilib.service.SensorService;
import com.branotix.ilib.service.UhOhEvent;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.setupwizard.SetupWizardActivity;

import java.util.Locale;

public class UhOhEventReceiver extends BroadcastReceiver {

    /**
     * Counts NLS test broadcasts for this process; it numbers the default text, so the third test
     * without KEY1 reads "Test #3".
     */
    private static int testCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SetupWizardActivity.isActive())
            return;

        String action = intent.getAction();
        if ("com.branotix.uhoh.ACTION_UHOHEVENT".equals(action)) {
            UhOhEvent event = UhOhEvent.fromIntent(intent);
            UhOhEvent.IssueType type = event.issue;
            UhOhEvent.Remedy remedy = event.remedy;
            int group = type.getGroup();
            // A missing app service with a restart remedy starts SensorService directly, passing
            // the activity class, title, message and icon it needs for its foreground
            // notification.
            if( type == UhOhEvent.IssueType.APP_SERVICE_NOT_RUNNING && remedy == UhOhEvent.Remedy.RESTART_APP ) {
                Intent startIntent = new Intent(context, SensorService.class);
                startIntent.setAction("com.branotix.ilib.service.ACTION_AUTO_START")
                        .putExtra("FRGND_NOTIFICATION_CLASS", MainActivity.class.getName())
                        .putExtra("FRGND_NOTIFICATION_TITLE", context.getString(R.string.xdlg_cannot_find_sensor_service_title))
                        .putExtra("FRGND_NOTIFICATION_MESSAGE", context.getString(R.string.xdlg_cannot_find_sensor_service_message))
                        .putExtra("FRGND_NOTIFICATION_IMAGEID", AppUtils2.getSmallIconRes());
                context.startService(startIntent);
            } else {
                Intent dialogIntent = null;
                Bundle extras = null;
                // Group 2 opens DialogNotifyProblem, group 3 DialogBTProblem and group 1
                // DialogAppProblem; any other group is ignored. FLAG_ACTIVITY_NEW_TASK is required
                // because a receiver's context is not an Activity.
                if( group == 2 ) {
                    dialogIntent = new Intent(context, DialogNotifyProblem.class);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    extras = new Bundle();
                } else if( group == 3 ) {
                    dialogIntent = new Intent(context, DialogBTProblem.class);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    extras = new Bundle();
                } else if( group == 1 ) {
                    dialogIntent = new Intent(context, DialogAppProblem.class);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    extras = new Bundle();
                } else {
                    return;
                }
                // The whole event is passed as the "event" parcelable so the dialog can show its
                // issue and remedy.
                extras.putParcelable("event", event);
                dialogIntent.putExtras(extras);
                context.startActivity(dialogIntent);
            }
        } else if ("com.branotix.uhoh.ACTION_TEST_NLS".equals(action)) {
            String message = intent.getStringExtra("KEY1");
            testCount++;
            if (message == null) {
                message = String.format(Locale.US, "Test #%d", testCount);
            }
            NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent launchActivity = new Intent(context, MainActivity.class);
            launchActivity.setAction(Intent.ACTION_MAIN);
            launchActivity.addCategory(Intent.CATEGORY_LAUNCHER);
            Notification newNotification = new Notification.Builder(context)
                    .setSmallIcon(AppUtils2.getSmallIconRes())
                    .setContentTitle("NLS Test")
                    .setContentText(message)
                    .setContentIntent(PendingIntent.getActivity(context, 0, launchActivity, PendingIntent.FLAG_IMMUTABLE))
                    .build();
            // Notification id 0 with auto-cancel means each test replaces the previous one and
            // disappears when tapped.
            newNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            notifyManager.notify(0, newNotification);
        } else if ("com.branotix.uhoh.ACTION_TEST_CHECK".equals(action)) {
            String param = intent.getStringExtra("KEY1");
            // The same action is re-sent through LocalBroadcastManager, so only receivers inside
            // this app process get the echoed PARAM.
            Intent testEndIntent = new Intent("com.branotix.uhoh.ACTION_TEST_CHECK");
            testEndIntent.putExtra("PARAM", param);
            LocalBroadcastManager.getInstance(context).sendBroadcast(testEndIntent);
        }
    }

    // Class name of this receiver
    private static final String TAG = UhOhEventReceiver.class.getSimpleName();
}
