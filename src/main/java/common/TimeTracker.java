package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts from the first start on: when it started (seconds), the last upload of its totals and
 * the totals (amount, count) kept in preferences.
 */
public class TimeTracker {

    private static final String PREFS = "time_tracker";

    public long startTime;
    public long lastSyncTime;
    public long amount;
    public int count;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static TimeTracker getInstance(Context context) {
        SharedPreferences p = prefs(context);
        TimeTracker tt = new TimeTracker();
        tt.startTime = p.getLong("start", 0);
        tt.lastSyncTime = p.getLong("last_sync", 0);
        tt.amount = p.getLong("amount", 0);
        tt.count = p.getInt("count", 0);
        return tt;
    }

    /** Records the start time once; later calls keep it. */
    public static void start(Context context) {
        if (!isEnabled(context)) {
            prefs(context).edit().putLong("start", System.currentTimeMillis() / 1000L).apply();
        }
    }

    public static boolean isEnabled(Context context) {
        return prefs(context).getLong("start", 0) != 0;
    }

    public static void setLastSyncTime(Context context, long seconds) {
        prefs(context).edit().putLong("last_sync", seconds).apply();
    }
}
