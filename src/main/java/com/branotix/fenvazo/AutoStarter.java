/*
 * Decides, on boot, app update and two app-specific broadcast actions, whether to start
 * SensorService. onReceive maps each action to a service action plus flags: whether to start,
 * whether to skip when the service already runs, and whether to forward an external command. For
 * starting cases it installs a NotificationListener callback and then builds a
 * foreground-notification service intent. Boot starts depend on canAutoStart, which lazily loads
 * the AppSettings field that the update branch also reuses.
 */
package com.branotix.fenvazo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;

import ble.BleEnvironment;

import app.util.AppUtils2;

import com.branotix.ilib.service.NotificationListener;
import com.branotix.ilib.service.SensorService;
import com.branotix.fenvazo.ui.MainActivity;

import app.fitness.AppSettings;

public class AutoStarter extends BroadcastReceiver {
    private static final String TAG = AutoStarter.class.getSimpleName();
    private AppSettings settings;

    /**
     * Returns true only when Bluetooth is ready and both the service and auto-start settings are
     * enabled.
     */
    private boolean canAutoStart(Context context) {
        if (settings == null) {
            settings = AppSettings.getInstance(context);
        }

        if (BleEnvironment.isBluetoothReady() == false) {
            return false;
        } else if (settings.isServiceEnabled() == false) {
            return false;
        } else if (settings.isAutoStartEnabled() == false) {
            return false;
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String packageName = context.getPackageName();
        String serviceAction = null;
        boolean doStart = false;
        // When true, a request is dropped if the service already runs; of the starting actions,
        // only the restart action keeps this default.
        boolean doRestart = true;
        boolean preCmd = false;
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            serviceAction = "com.branotix.ilib.service.ACTION_AUTO_START";
            doStart = canAutoStart(context);
            doRestart = false;
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Debug.isDebuggerConnected();
            if (settings == null) {
                settings = AppSettings.getInstance(context);
            }
            // Reset stored state after the app is updated.
            settings.setLastVersionCode(-1);
            settings.setLastVersionName(null);
        } else if ((packageName + ".ACTION_RESTART").equals(action)) {
            doStart = true;
            serviceAction = "com.branotix.ilib.service.ACTION_AUTO_START";
        } else if ((packageName + ".ACTION_EXTLCMD").equals(action)) {
            // Only intents that SensorService recognises as carrying an external command set any
            // flags; otherwise nothing starts.
            if (SensorService.hasExternalCommand(intent)) {
                serviceAction = "com.branotix.ilib.service.ACTION_EXTERNAL";
                doStart = true;
                doRestart = false;
                preCmd = true;
            }
        }

        if (doStart && serviceAction != null) {
            boolean isRunning = SensorService.isServiceRunning(context);
            boolean restart = intent.getBooleanExtra("SVC_REQUIRED", true);
            // Continues when SVC_REQUIRED is true (the default when absent) or the service runs;
            // with the extra false and the service stopped, only the command is handled and
            // nothing starts.
            if (!(restart || isRunning)) {
                if (preCmd) {
                    SensorService.handleNonServiceCommand(intent);
                }
                return;
            }
            final Context appContext = context.getApplicationContext();
            String msg = context.getString(R.string.notification_connected_background);
            msg = NotificationListener.sourcePackage = msg;
            // The callback is installed even when the restart check below returns early.
            NotificationListener.packageCallback = new NotificationListener.PackageCallback() {
                @Override
                public void onPackage(String source) {
                    AppUtils2.showNotification(appContext, source);
                }
            };
            if (isRunning && doRestart) {
                // Ignore a restart request when the service is running.
                return;
            }
            Intent serviceIntent = new Intent(context, SensorService.class);
            serviceIntent.setAction(serviceAction);
            serviceIntent.putExtra("FRGND_NOTIFICATION_CLASS", MainActivity.class.getName());
            serviceIntent.putExtra("FRGND_NOTIFICATION_TITLE", context.getString(R.string.app_name));
            serviceIntent.putExtra("FRGND_NOTIFICATION_MESSAGE", msg);
            serviceIntent.putExtra("FRGND_NOTIFICATION_IMAGEID", AppUtils2.getSmallIconRes());
            if (preCmd) {
                // Copies the broadcast's extras so the service receives the external command
                // itself.
                serviceIntent.putExtras(intent);
            }
            // From Android O on, a background app must use startForegroundService, which obliges
            // the service to call startForeground shortly afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
