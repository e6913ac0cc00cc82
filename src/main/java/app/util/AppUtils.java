package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import util.NetworkUtils;

/** Handlers, chart marker placement and the date and number texts of the chart screens. */
public class AppUtils {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Runs database work off the main thread; made by init. */
    public static Handler workerHandler;

    public static synchronized void init(Context context) {
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread("AppUtils.worker");
            thread.start();
            workerHandler = new Handler(thread.getLooper());
        }
    }

    // ---- markers over charts ------------------------------------------------------------------

    /** Centres target horizontally on x, a position inside chart. */
    public static void alignToX(View chart, float x, View target) {
        target.setX(chart.getLeft() + x - target.getWidth() / 2f);
    }

    /** Centres panel on x like alignToX but keeps it margin px inside the chart's edges. */
    public static void alignHeaderToX(View chart, float x, int margin, View panel) {
        float left = chart.getLeft() + x - panel.getWidth() / 2f;
        float min = chart.getLeft() + margin;
        float max = chart.getRight() - margin - panel.getWidth();
        panel.setX(Math.max(min, Math.min(left, max)));
    }

    /** Centres marker vertically on y, a position inside chart. */
    public static void setBubblePosition(View chart, float y, View marker) {
        marker.setY(chart.getTop() + y - marker.getHeight() / 2f);
    }

    /** Lays view out again on the activity's thread, after its size or position changed. */
    public static void refreshLayout(Activity activity, final View view) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.requestLayout();
            }
        });
    }

    /** Stretches cursor over top..bottom (positions in its parent) and lays it out again. */
    public static void layoutCursor(Activity activity, View cursor, int top, int bottom) {
        android.view.ViewGroup.LayoutParams lp = cursor.getLayoutParams();
        lp.height = bottom - top + 1;
        cursor.setLayoutParams(lp);
        cursor.setY(top);
        refreshLayout(activity, cursor);
    }

    // ---- dates --------------------------------------------------------------------------------

    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public static boolean isSameMonth(Date a, Date b) {
        Calendar ca = calendar(a), cb = calendar(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.MONTH) == cb.get(Calendar.MONTH);
    }

    /** The same week, weeks starting on Sunday. */
    public static boolean isSameWeek(Date a, Date b) {
        return NetworkUtils.weekIndex(a.getTime()) == NetworkUtils.weekIndex(b.getTime());
    }

    /** Days from start to end (both in seconds or both in milliseconds, see NetworkUtils.toDate). */
    public static int daysBetween(long end, long start) {
        return NetworkUtils.dayIndex(NetworkUtils.toDate(end).getTime()) - NetworkUtils.dayIndex(NetworkUtils.toDate(start).getTime());
    }

    // ---- texts --------------------------------------------------------------------------------

    /** Minutes as hours and minutes, such as 450 as "7:30". */
    public static String formatDuration(long minutes) {
        return String.format(Locale.getDefault(), "%d:%02d", minutes / 60, minutes % 60);
    }

    public static String formatCount(int count) {
        return NumberFormat.getIntegerInstance().format(count);
    }

    /** Metres as kilometres with two decimals. */
    public static String formatDistanceText(int meters) {
        return String.format(Locale.getDefault(), "%.2f", meters / 1000.0);
    }
}
