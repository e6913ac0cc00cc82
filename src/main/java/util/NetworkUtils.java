package util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's shared static helpers: network state, handler posting, XML reading, the stored-profile
 * encryption and the calendar arithmetic.
 *
 * A day id counts local calendar days from 1970-01-01 (day id 0); consecutive days have
 * consecutive ids. Months passed as numbers are 1-based.
 */
public class NetworkUtils {

    private static final long DAY_MILLIS = 86400000L;

    // ---- network and system state -------------------------------------------------------------

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isServiceRunning(Context context, Class<?> service) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isActivityRunning(Context context, Class<?> activity) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if (info.topActivity != null && activity.getName().equals(info.topActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app's own login to the device account server: {user name, user key}, the device id and
     * a random key made on first use and kept in the app's preferences.
     */
    public static String[] getLoginInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String key = prefs.getString("login_key", null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            prefs.edit().putString("login_key", key).apply();
        }
        return new String[]{getDeviceUuid(context), key};
    }

    /** A random id made on first use and kept in the app's preferences. */
    public static String getDeviceUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static String getStorageRoot(Context context) {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** The named public method without parameters, made accessible, or null. */
    public static Method findMethod(Class<?> cls, String name) {
        try {
            Method method = cls.getMethod(name);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            return null;
        }
    }

    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (Exception ignored) {
        }
    }

    // ---- handlers ----------------------------------------------------------------------------

    /** Sends what/arg1/arg2/obj after delayMs. */
    public static boolean sendMessage(Handler handler, int what, int arg1, int arg2, Object obj, int delayMs) {
        Message msg = handler.obtainMessage(what, arg1, arg2, obj);
        return handler.sendMessageDelayed(msg, delayMs);
    }

    public static boolean sendEmptyMessage(Handler handler, int what) {
        return handler.sendEmptyMessage(what);
    }

    public static boolean postDelayed(Handler handler, Runnable task, int delayMs, boolean replace) {
        return postDelayed(handler, task, null, delayMs, replace);
    }

    public static boolean postDelayed(Handler handler, Runnable task, Object token, int delayMs) {
        return postDelayed(handler, task, token, delayMs, false);
    }

    /**
     * Posts task after delayMs under token (which removeCallbacksAndMessages(token) cancels). With
     * replace, a pending run of the same task is removed first so it runs once.
     */
    public static boolean postDelayed(Handler handler, Runnable task, Object token, int delayMs, boolean replace) {
        if (replace) {
            handler.removeCallbacks(task, token);
        }
        return handler.postAtTime(task, token, android.os.SystemClock.uptimeMillis() + delayMs);
    }

    // ---- XML ---------------------------------------------------------------------------------

    /** The text of the first element named tag under parent, or null when there is none. */
    public static String getChildText(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        if (list.getLength() == 0) {
            return null;
        }
        Node node = list.item(0);
        return node.getTextContent();
    }

    // ---- stored profile encryption -----------------------------------------------------------

    private static SecretKeySpec profileKey() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("fenvazo.profile".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }

    /** AES-CBC with a random IV put before the cipher text, Base64 without wrapping; "" on failure. */
    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, profileKey(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** The inverse of encrypt; "" when text is not encrypt's output (such as plain JSON). */
    public static String decrypt(String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            if (in.length < 32) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, profileKey(), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    // ---- rounding ----------------------------------------------------------------------------

    public static long round(double value) {
        return Math.round(value);
    }

    public static double roundToTenth(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    public static double roundTo(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    // ---- dates -------------------------------------------------------------------------------

    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    private static Calendar midnight(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** Callers pass seconds or milliseconds since the epoch: values below 10^11 are seconds. */
    public static Date toDate(long time) {
        return new Date(time < 100000000000L ? time * 1000L : time);
    }

    public static Date millisToDate(long millis) {
        return new Date(millis);
    }

    /** The app's bucket and record times: seconds since the epoch, as DataManager takes them. */
    public static long toMillis(Date date) {
        return date.getTime() / 1000L;
    }

    public static long toSeconds(Date date) {
        return date.getTime() / 1000L;
    }

    /** Seconds of the local midnight that starts date's day. */
    public static long toDayTimestamp(Date date) {
        return startOfDay(date).getTime() / 1000L;
    }

    public static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(toDate(time));
    }

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** 1 to 12. */
    public static int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static int getDayOfMonth(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /** Calendar.SUNDAY (1) to Calendar.SATURDAY (7). */
    public static int getDayOfWeek(Date date) {
        return calendar(date).get(Calendar.DAY_OF_WEEK);
    }

    /** Days from the calendar's first day of the week to its day, 0 to 6. */
    public static int weekdayOffset(Calendar cal) {
        return (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
    }

    /** A missing date (a header or out-of-month cell of the month view) is no day. */
    public static boolean isSameDay(Date a, Date b) {
        return a != null && b != null && toDayId(a.getTime() / 1000L) == toDayId(b.getTime() / 1000L);
    }

    /** Either both in seconds or both in milliseconds (see toDate). */
    public static boolean isSameDay(long a, long b) {
        return isSameDay(toDate(a), toDate(b));
    }

    public static boolean isDifferentDay(long a, long b) {
        return !isSameDay(a, b);
    }

    /** Negative, zero or positive as a's day is before, the same as or after b's day. */
    public static int compareDates(Date a, Date b) {
        return Integer.compare(toDayId(a.getTime() / 1000L), toDayId(b.getTime() / 1000L));
    }

    public static Date addDays(int days, Date date) {
        Calendar cal = calendar(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /** time in seconds or milliseconds (see toDate); the result in the same unit. */
    public static long addDays(int days, long time) {
        long later = addDays(days, toDate(time)).getTime();
        return time < 100000000000L ? later / 1000L : later;
    }

    /** The time (seconds or milliseconds, see toDate) days later, in milliseconds. */
    public static long dayOffset(int days, long time) {
        return addDays(days, toDate(time)).getTime();
    }

    public static Date startOfDay(Date date) {
        return midnight(calendar(date)).getTime();
    }

    public static long startOfDayMillis(Date date) {
        return startOfDay(date).getTime();
    }

    public static long toStartMillis(long millis) {
        return startOfDayMillis(new Date(millis));
    }

    /** The last millisecond of date's day. */
    public static Date endOfDay(Date date) {
        return new Date(addDays(1, startOfDay(date)).getTime() - 1L);
    }

    public static Date startOfWeek(Date date) {
        Calendar cal = midnight(calendar(date));
        cal.add(Calendar.DAY_OF_MONTH, -weekdayOffset(cal));
        return cal.getTime();
    }

    public static Date endOfWeek(Date date) {
        return new Date(addDays(7, startOfWeek(date)).getTime() - 1L);
    }

    public static Date startOfMonth(Date date) {
        Calendar cal = midnight(calendar(date));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    public static Date endOfMonth(Date date) {
        Calendar cal = calendar(startOfMonth(date));
        cal.add(Calendar.MONTH, 1);
        return new Date(cal.getTimeInMillis() - 1L);
    }

    /** seconds: the local midnight that starts the day of time (seconds). */
    public static long getDayStart(long seconds) {
        return dayIdToSeconds(toDayId(seconds));
    }

    /** seconds: the last second of the day of time (seconds). */
    public static long getDayEnd(long seconds) {
        return dayIdToSeconds(toDayId(seconds) + 1) - 1L;
    }

    // ---- day ids -----------------------------------------------------------------------------

    /** The day id of a time in seconds since the epoch, in the local time zone. */
    public static int toDayId(long seconds) {
        long millis = seconds * 1000L;
        long local = millis + java.util.TimeZone.getDefault().getOffset(millis);
        return (int) Math.floorDiv(local, DAY_MILLIS);
    }

    public static int currentDayId() {
        return toDayId(System.currentTimeMillis() / 1000L);
    }

    public static Calendar dayIdToCalendar(int dayId) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(1970, Calendar.JANUARY, 1);
        cal.add(Calendar.DAY_OF_MONTH, dayId);
        return cal;
    }

    /** The local midnight that starts the day, in milliseconds. */
    public static long dayIdToMillis(int dayId) {
        return dayIdToCalendar(dayId).getTimeInMillis();
    }

    public static long dayIdToSeconds(int dayId) {
        return dayIdToMillis(dayId) / 1000L;
    }

    /** month 1 to 12. */
    public static int dayIdOf(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return toDayId(cal.getTimeInMillis() / 1000L);
    }

    /** Seconds of the local midnight of the date; month 1 to 12. */
    public static long fromYearMonthDay(int year, int month, int day) {
        return dayIdToSeconds(dayIdOf(year, month, day));
    }

    /** The month (1 to 12) of a day id. */
    public static int monthIndex(int dayId) {
        return dayIdToCalendar(dayId).get(Calendar.MONTH) + 1;
    }

    // ---- chart buckets: indexes of days, weeks (from Sunday) and months since 1970 -------------

    /** time in seconds or milliseconds (see toDate). */
    public static int dayIndex(long time) {
        return toDayId(toDate(time).getTime() / 1000L);
    }

    /** 1970-01-01 was a Thursday: day id -4 is the Sunday that starts week 0. */
    public static int weekIndex(long millis) {
        return Math.floorDiv(dayIndex(millis) + 4, 7);
    }

    public static long weekStartMillis(int week) {
        return dayIdToMillis(week * 7 - 4);
    }

    public static int monthIndex(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(toDate(time));
        return (cal.get(Calendar.YEAR) - 1970) * 12 + cal.get(Calendar.MONTH);
    }

    public static long monthStartMillis(int month) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(1970 + Math.floorDiv(month, 12), Math.floorMod(month, 12), 1);
        return cal.getTimeInMillis();
    }

    /** The day id of a training plan day (its year, 1-based month and day). */
    public static int planDayId(app.training.TrainingPlan.PlanDay day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(day.year, day.month - 1, day.day);
        return toDayId(cal.getTimeInMillis() / 1000L);
    }

    /**
     * Basal energy in cal a second (Mifflin-St Jeor, kcal a day) for the sex, weight in kg, height
     * in cm and age: the unit of the trackers' calorie rates, which the dashboards multiply by the
     * seconds of a day.
     */
    public static double getCalorieRate(boolean male, float weight, float height, int age) {
        return (10.0 * weight + 6.25 * height - 5.0 * age + (male ? 5.0 : -161.0)) * 1000.0 / 86400.0;
    }
    /** The user's basal energy use in cal a second (as getCalorieRate), from the stored profile. */
    public static double getCaloriesPerSecond(Context context) {
        return app.fitness.AppSettings.getInstance(context).getBmrValue() * 1000.0 / 86400.0;
    }

    /** The band's call button: ends the ringing or running call, when the app may do so. */
    public static boolean handleCall(Context context) {
        if (context.checkSelfPermission(android.Manifest.permission.ANSWER_PHONE_CALLS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return ((android.telecom.TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
    }

    /** Moves a plan day to the date of a day id. */
    public static void setDayIndex(app.training.TrainingPlan.PlanDay day, int dayId) {
        Calendar cal = dayIdToCalendar(dayId);
        day.year = cal.get(Calendar.YEAR);
        day.month = cal.get(Calendar.MONTH) + 1;
        day.day = cal.get(Calendar.DAY_OF_MONTH);
    }

}
