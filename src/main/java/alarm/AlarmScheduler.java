package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Alarms for a fixed set of actions: each alarm comes back as a broadcast to this app, which the
 * scheduler hands to its listener with the action and the request code it was scheduled with.
 */
public class AlarmScheduler {

    public interface AlarmReceiver {
        void onAlarm(Context context, String action, int requestCode);
    }

    private static final String EXTRA_CODE = "alarm_request_code";

    public AlarmReceiver listener;

    private final Context context;
    private final Set<String> scheduled = new HashSet<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            scheduled.remove(intent.getAction());
            if (listener != null) {
                listener.onAlarm(ctx, intent.getAction(), intent.getIntExtra(EXTRA_CODE, 0));
            }
        }
    };

    public AlarmScheduler(Context context, String[] actions) {
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        ContextCompat.registerReceiver(this.context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void setReceiver(AlarmReceiver listener) {
        this.listener = listener;
    }

    private PendingIntent pendingIntent(String action, int requestCode, int flags) {
        Intent intent = new Intent(action).setPackage(context.getPackageName()).putExtra(EXTRA_CODE, requestCode);
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Fires action after delayMs (elapsed time), waking the phone when wakeup is set; exact asks
     * for an exact time where the system allows it. A pending alarm of the action is replaced.
     */
    public void schedule(String action, boolean wakeup, boolean exact, int requestCode, long delayMs) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int type = wakeup ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
        long at = SystemClock.elapsedRealtime() + delayMs;
        PendingIntent pi = pendingIntent(action, requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        if (exact && am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(type, at, pi);
        } else {
            am.setAndAllowWhileIdle(type, at, pi);
        }
        scheduled.add(action);
    }

    public boolean isScheduled(String action) {
        return scheduled.contains(action);
    }

    public void cancel(String action) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent(action, 0, PendingIntent.FLAG_UPDATE_CURRENT));
        scheduled.remove(action);
    }

    public void cancelAll() {
        for (String action : new HashSet<>(scheduled)) {
            cancel(action);
        }
    }

    /** Cancels every alarm and stops listening. */
    public void release() {
        cancelAll();
        context.unregisterReceiver(receiver);
    }
}
