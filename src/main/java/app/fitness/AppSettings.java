/*
 * Keeps the app's settings in one SharedPreferences store and offers typed getters and setters
 * over fixed keys, each getter with its own default. Single values go through the small i/l/f/b/s
 * readers and through put, which picks the typed writer and removes the key on null. Clock times
 * are split into _hh and _mm keys, and arrays and device records are saved as JSON text. Paired
 * devices form one ordered JSON list with the band at the front and strap (HEART_RATE_ALIAS2)
 * entries at the back. Firmware details are one JSON object, which setFirmwareInfo stages in
 * memory until persist writes it. getDeviceSettings and getSettingsRecord gather the stored values
 * into the band's settings and into a record.
 */
package app.fitness;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import com.branotix.bluetooth.le.profile.commands.DeviceSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app-wide settings: the user's profile, goals, reminders, band options and the paired devices.
 * One instance per process (getInstance, or iLifeApp.getAppComponent/getSettings); every value
 * lives in the app's default SharedPreferences, where the settings screen writes it, under the
 * setting_* names that screen uses for the same value.
 */
public class AppSettings {
    /**
     * Holds the paired devices as one JSON array of DeviceInfo objects, with the band kept in
     * front.
     */
    private static final String KEY_DEVICES = "KEY_PAIRED_DEVICES";
    /**
     * Holds one FirmwareInfo as a JSON object; the key is absent until saveFirmwareInfo first
     * runs.
     */
    private static final String KEY_FIRMWARE = "KEY_FIRMWARE_INFO";
    private static final String KEY_TARGET = "KEY_TARGET_DEVICE";

    /**
     * The process-wide instance, created lazily under the class lock by getInstance and replaced
     * by createInstance.
     */
    private static AppSettings instance;

    private final Context context;
    /**
     * Not final, because reload swaps in a freshly opened preferences object.
     */
    private SharedPreferences prefs;
    /**
     * Firmware details staged by setFirmwareInfo. They are held in memory only, so they are lost
     * unless persist runs in this process.
     */
    private FirmwareInfo pendingFirmware;

    /** A paired BLE device: its service UUID, address and name. */
    public static class DeviceInfo {
        public UUID uuid;
        /**
         * Starts equal to uuid. toJson does not save it, so a device read back by fromJson gets it
         * from uuid again.
         */
        public UUID type;
        public String address;
        public String name;
        public int deviceType;
        public String userId;
        /**
         * Seconds since 1970, set by updateLastSeen; 0 until then.
         */
        public long lastSeen;

        /**
         * type starts as the same UUID; the other fields stay at null or 0 until they are set.
         */
        public DeviceInfo(UUID uuid, String address, String name) {
            this.uuid = uuid;
            this.type = uuid;
            this.address = address;
            this.name = name;
        }

        public DeviceInfo(String uuid, String address, String name) {
            // Empty or null text gives a null UUID, which stands for the band. Any other text that
            // is not a UUID makes UUID.fromString throw IllegalArgumentException.
            this(TextUtils.isEmpty(uuid) ? null : UUID.fromString(uuid), address, name);
        }

        public String getAddress() {
            return address;
        }

        public boolean isValid() {
            // 17 is the length of a colon-separated Bluetooth address such as 00:11:22:33:44:55. A
            // null address or any other length is invalid.
            return address != null && address.length() == 17;
        }

        JSONObject toJson() throws JSONException {
            // A null uuid is written as empty text, so fromJson, going through the String
            // constructor, reads it back as null.
            return new JSONObject().put("uuid", uuid == null ? "" : uuid.toString()).put("address", address)
                    .put("name", name).put("deviceType", deviceType).put("userId", userId).put("lastSeen", lastSeen);
        }

        static DeviceInfo fromJson(JSONObject o) {
            // A missing address or name comes back as null rather than as empty text; missing
            // numbers come back as 0.
            DeviceInfo d = new DeviceInfo(o.optString("uuid"), o.optString("address", null), o.optString("name", null));
            d.deviceType = o.optInt("deviceType");
            d.userId = o.optString("userId", null);
            d.lastSeen = o.optLong("lastSeen");
            return d;
        }
    }

    /** What the band and the firmware server told about the band last. */
    public static class FirmwareInfo {
        public String address;
        public String model;
        public long deviceId;
        public String firmwareRevision;
        public String hardwareRevision;
        public String softwareRevision;
        public String version;
        public String currentVersion;
        public String firmwareKey;
        public String serialNumber;
        public long syncTime;
        public String account;
        public String token;
        public String serverAddress;
        public String host;
        public long timestamp;
        public String user;
        public String password;
        public String code;

        /** Forgets everything read from the band. */
        public void clear() {
            // Every field goes back to null or 0, the login and server values included.
            address = model = firmwareRevision = hardwareRevision = softwareRevision = version = null;
            currentVersion = firmwareKey = serialNumber = account = token = serverAddress = host = null;
            user = password = code = null;
            deviceId = syncTime = timestamp = 0;
        }

        JSONObject toJson() throws JSONException {
            // Null fields are left out, because JSONObject.put with a null value removes the name;
            // fromJson's optString(name, null) then restores them as null.
            return new JSONObject().put("address", address).put("model", model).put("deviceId", deviceId)
                    .put("firmwareRevision", firmwareRevision).put("hardwareRevision", hardwareRevision)
                    .put("softwareRevision", softwareRevision).put("version", version)
                    .put("currentVersion", currentVersion).put("firmwareKey", firmwareKey)
                    .put("serialNumber", serialNumber).put("syncTime", syncTime).put("account", account)
                    .put("token", token).put("serverAddress", serverAddress).put("host", host)
                    .put("timestamp", timestamp).put("user", user).put("password", password).put("code", code);
        }

        static FirmwareInfo fromJson(JSONObject o) {
            FirmwareInfo f = new FirmwareInfo();
            f.address = o.optString("address", null);
            f.model = o.optString("model", null);
            f.deviceId = o.optLong("deviceId");
            f.firmwareRevision = o.optString("firmwareRevision", null);
            f.hardwareRevision = o.optString("hardwareRevision", null);
            f.softwareRevision = o.optString("softwareRevision", null);
            f.version = o.optString("version", null);
            f.currentVersion = o.optString("currentVersion", null);
            f.firmwareKey = o.optString("firmwareKey", null);
            f.serialNumber = o.optString("serialNumber", null);
            f.syncTime = o.optLong("syncTime");
            f.account = o.optString("account", null);
            f.token = o.optString("token", null);
            f.serverAddress = o.optString("serverAddress", null);
            f.host = o.optString("host", null);
            f.timestamp = o.optLong("timestamp");
            f.user = o.optString("user", null);
            f.password = o.optString("password", null);
            f.code = o.optString("code", null);
            return f;
        }
    }

    /** The user's settings as one blob record (type 3847) for the record store. */
    public static class SettingsRecord {
        /**
         * Seconds since 1970, as getSettingsRecord stamps it.
         */
        public long time;
        public long type;
        /**
         * The bytes of the JSON text of the profile and goals in the platform charset, or empty
         * when building the text failed.
         */
        public byte[] data;
    }

    private AppSettings(Context context) {
        this.context = context;
        // Uses the default SharedPreferences, the same file the settings screen writes, so both
        // see one set of values.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            // The application context outlives any activity, so the singleton does not keep a
            // screen alive; the given context is used only when the application context is null.
            instance = new AppSettings(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public static AppSettings get(Context context) {
        return getInstance(context);
    }

    public static synchronized AppSettings createInstance(Context context) {
        // Replaces the singleton with one built on the given context as it is, without switching
        // to the application context. Callers that still hold the old instance keep it and its
        // preferences object.
        instance = new AppSettings(context);
        return instance;
    }

    /** Writes pending changes of the instance to storage. */
    public static void flush(Context context) {
        // Creates the instance first if none exists yet.
        getInstance(context).flush();
    }

    /** Whole years from the birth date (month 0-based) to today. */
    public static int calculateAge(int year, int month, int day) {
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - year;
        // A birthday still ahead this year takes one year off. Example: for a birth on day 15 of
        // month 5, the age on day 10 of month 5 is one less than the difference in years, and on
        // day 15 it equals that difference. Months follow Calendar's 0-based numbering.
        if (now.get(Calendar.MONTH) < month || (now.get(Calendar.MONTH) == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age;
    }

    public static int calcAge(int year, int month, int day) {
        return calculateAge(year, month, day);
    }

    public static int getAge(int year, int month, int day) {
        return calculateAge(year, month, day);
    }

    public static int toSecondsOfDay(int hour, int minute) {
        // Example: 16:00 gives 57600 and 07:30 gives 27000. There is no range check, so 25:00
        // gives 90000.
        return hour * 3600 + minute * 60;
    }

    // ---- storage ----

    private int i(String key, int def) {
        // Here and in the other one-letter readers, a value stored under the key with another type
        // makes the SharedPreferences getter throw ClassCastException.
        return prefs.getInt(key, def);
    }

    private long l(String key, long def) {
        return prefs.getLong(key, def);
    }

    private float f(String key, float def) {
        return prefs.getFloat(key, def);
    }

    private boolean b(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    private String s(String key, String def) {
        return prefs.getString(key, def);
    }

    private void put(String key, Object value) {
        SharedPreferences.Editor e = prefs.edit();
        // Null removes the key, so the matching getter falls back to its default.
        if (value == null) {
            e.remove(key);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            e.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else {
            // Any other type, Double included, is stored as its toString text and must be read
            // back as a String.
            e.putString(key, value.toString());
        }
        // apply writes in the background and returns at once; the device and firmware savers use
        // commit instead.
        e.apply();
    }

    private int[] hhmm(String key, int hour, int minute) {
        // Hour and minute live in two int keys, key_hh and key_mm, next to the key itself, which
        // for reminders holds the on/off boolean. The different names keep the two types apart.
        return new int[] { i(key + "_hh", hour), i(key + "_mm", minute) };
    }

    private void putHhmm(String key, int hour, int minute) {
        prefs.edit().putInt(key + "_hh", hour).putInt(key + "_mm", minute).apply();
    }

    private String join(Object array) {
        JSONArray a = new JSONArray();
        // int and long values go in as JSON numbers, so {1990, 0, 1} becomes [1990,0,1].
        if (array instanceof int[]) for (int v : (int[]) array) a.put(v);
        else if (array instanceof long[]) for (long v : (long[]) array) a.put(v);
        else if (array instanceof double[]) for (double v : (double[]) array) a.put(String.valueOf(v));
        return a.toString();
    }

    private JSONArray array(String key) {
        try {
            // A missing key reads as "[]". Text that is not a JSON array also gives an empty
            // array, so callers see both cases as no data.
            return new JSONArray(s(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public String getString(String key, String def) {
        return s(key, def);
    }

    public void flush() {
        // Commits through a fresh editor with the blocking commit rather than with apply.
        prefs.edit().commit();
    }

    /** Reads the values again from the file, for values another process wrote. */
    public void reload() {
        // The default preferences file is named after the package plus "_preferences", so this
        // reopens that same file. MODE_MULTI_PROCESS makes Android re-read it when another process
        // has changed it.
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    public void load() {
        reload();
    }

    public void prepare() {
        reload();
    }

    public void notifyChanged() {
        flush();
    }

    /** Listens to these settings and to the default SharedPreferences, where the per-app lists live. */
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        // After reload, prefs may be a different object from the one getDefaultSharedPreferences
        // returns, so registering on both hears changes made through either.
        prefs.registerOnSharedPreferenceChangeListener(l);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(l);
    }

    public void registerPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        registerOnSharedPreferenceChangeListener(l);
    }

    public void unregisterPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        // Unregisters from both objects, the same two the registration used.
        prefs.unregisterOnSharedPreferenceChangeListener(l);
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(l);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    /** Forgets every setting and paired device. */
    public void resetAll() {
        // Clears the whole file, the paired-device list and the firmware record included, and
        // commits before returning.
        prefs.edit().clear().commit();
        pendingFirmware = null;
    }

    // ---- profile ----

    public String getName() {
        return s("setting_profile_name", "");
    }

    public String getUserName() {
        return getName();
    }

    public String getProfileName(boolean raw) {
        // With raw set, the result is null when no name was ever stored, so callers can tell an
        // unset name from an empty one.
        return raw ? s("setting_profile_name", null) : getName();
    }

    public void setName(String name) {
        put("setting_profile_name", name);
    }

    public String getGender() {
        return s("setting_profile_gender", "male");
    }

    public String getGender(boolean raw) {
        // With raw set, the result is null while unset; otherwise the default is male.
        return raw ? s("setting_profile_gender", null) : getGender();
    }

    public String getGenderString() {
        return getGender();
    }

    public void setGender(String gender) {
        put("setting_profile_gender", gender);
    }

    public float getHeight() {
        return f("setting_profile_height", 175f);
    }

    public float getHeight(boolean raw) {
        // With raw set, the result is -1 while no height is stored; otherwise 175 cm is assumed.
        return raw ? f("setting_profile_height", -1f) : getHeight();
    }

    public void setHeight(float cm) {
        put("setting_profile_height", cm);
    }

    public float getWeight() {
        return f("setting_profile_weight", 65f);
    }

    public float getWeight(boolean raw) {
        // With raw set, the result is -1 while no weight is stored; otherwise 65 kg is assumed.
        return raw ? f("setting_profile_weight", -1f) : getWeight();
    }

    public void setWeight(float kg) {
        put("setting_profile_weight", kg);
        // Each weight set here stays flagged until setWeightPending(false) is called.
        setWeightPending(true);
    }

    /** A weight was entered that Google Fit has not been given yet. */
    public boolean isWeightPending() {
        return b("KEY_WEIGHT_PENDING", false);
    }

    public void setWeightPending(boolean pending) {
        put("KEY_WEIGHT_PENDING", pending);
    }

    /** The last weight of the plan summary, in kg. */
    public float getStoredValue() {
        return getWeight();
    }

    /** Year, month (0-based) and day of birth. */
    public int[] getBirthday() {
        int[] raw = getBirthDateValue(true);
        // Falls back to year 1990, month 0, day 1 when no birth year is stored.
        return raw != null ? raw : new int[] { 1990, 0, 1 };
    }

    public int[] getBirthDate() {
        return getBirthday();
    }

    public int[] getBirthDateValue(boolean raw) {
        // Only the year key decides whether a birth date exists; month and day fall back to 0 and
        // 1 on their own.
        if (!prefs.contains("setting_birthday_yy")) {
            // raw gives null. Otherwise getBirthday supplies the default, and because getBirthday
            // asks with raw set, the two calls do not loop.
            return raw ? null : getBirthday();
        }
        return new int[] { i("setting_birthday_yy", 1990), i("setting_birthday_mm", 0), i("setting_birthday_dd", 1) };
    }

    public void setBirthday(int year, int month, int day) {
        // All three parts go into one editor, so a reader never sees a new year with an old month.
        prefs.edit().putInt("setting_birthday_yy", year).putInt("setting_birthday_mm", month)
                .putInt("setting_birthday_dd", day).apply();
    }

    public int getAge() {
        int[] b = getBirthday();
        // The age is computed on each call from the stored or default birth date, so it moves on
        // with the clock without any write.
        return calculateAge(b[0], b[1], b[2]);
    }

    /** Basal metabolic rate in kcal a day (Mifflin-St Jeor). */
    public int getBmrValue() {
        // Example: 65 kg, 175 cm and age 30 give 650 + 1093.75 - 150 = 1593.75.
        double bmr = 10 * getWeight() + 6.25 * getHeight() - 5 * getAge();
        // Male, in any letter case, adds 5, so 1598.75 rounds to 1599. Any other gender text takes
        // 161 off, so 1432.75 rounds to 1433.
        return (int) Math.round("male".equalsIgnoreCase(getGender()) ? bmr + 5 : bmr - 161);
    }

    /** Stride length in cm from the height, unless the user set one. */
    public float getStride() {
        // Only a stored setting_profile_step overrides. Otherwise the stride is computed on each
        // call, so it follows later height changes; for a male of 175 cm it is 175 * 0.415 =
        // 72.625 cm.
        return f("setting_profile_step", getHeight() * ("male".equalsIgnoreCase(getGender()) ? 0.415f : 0.413f));
    }

    public String getUnit() {
        return s("setting_units", "metric");
    }

    public String getUnits() {
        return getUnit();
    }

    public String getUnitSystem() {
        return getUnit();
    }

    public void setUnit(String unit) {
        put("setting_units", unit);
    }

    public void setUnits(String unit) {
        setUnit(unit);
    }

    public void setUnitSystem(String unit) {
        setUnit(unit);
    }

    public boolean isMetric() {
        // Only "imperial", in any letter case, counts as imperial; every other value, unknown text
        // included, reads as metric.
        return !"imperial".equalsIgnoreCase(getUnit());
    }

    /** 0 metric, 1 imperial. */
    public int getUnitType() {
        return isMetric() ? 0 : 1;
    }

    /** Distances with two decimals instead of one. */
    public boolean isPrecisionMode() {
        return b("KEY_PRECISION_MODE", false);
    }

    public int getLevel() {
        return i("KEY_LEVEL", 0);
    }

    // ---- heart rate ----

    public boolean isAutoMaxHeartRate() {
        return b("setting_heart_auto_max", true);
    }

    public int getMaxHeartRate() {
        // Auto mode ignores any stored maximum; for example, age 30 gives 190. With auto off, an
        // unset maximum falls back to the same 220 minus age.
        return isAutoMaxHeartRate() ? 220 - getAge() : i("setting_heart_max", 220 - getAge());
    }

    public int getMaxHr() {
        return getMaxHeartRate();
    }

    public int getHeartRate() {
        // Reads the stored maximum whether auto mode is on or not, unlike getMaxHeartRate.
        return i("setting_heart_max", 220 - getAge());
    }

    public boolean isHrSyncEnabled() {
        return b("setting_heart_optical", false);
    }

    public int getSyncMode() {
        return i("KEY_HR_SYNC_MODE", 0);
    }

    /** The optical heart-rate sensor's mode; -1 when it is to be asked again. */
    public void setSensorMode(int mode) {
        put("KEY_SENSOR_MODE", mode);
    }

    public void setSampleType(int type) {
        put("KEY_SAMPLE_TYPE", type);
    }

    // ---- goals and reminders ----

    public int getGoalSteps() {
        return i("setting_goal_steps", 10000);
    }

    public int getStepGoal() {
        return getGoalSteps();
    }

    public int getGoal() {
        return getGoalSteps();
    }

    public void setGoalSteps(int steps) {
        put("setting_goal_steps", steps);
    }

    /** The daily calorie goal in calories (kcal times 1000); the screen keeps kcal under setting_goal_calories. */
    public int getGoalCalories() {
        // The default 2000000 stands for 2000 kcal.
        return i("KEY_GOAL_CALORIES", 2000000);
    }

    public int getCalorieGoal() {
        return getGoalCalories();
    }

    public void setGoalCalories(int calories) {
        put("KEY_GOAL_CALORIES", calories);
    }

    public void setCalorieGoal(int calories) {
        setGoalCalories(calories);
    }

    public boolean isGoalStepsEnabled() {
        return b("setting_goal_steps_switch", true);
    }

    public void setGoalStepsEnabled(boolean on) {
        put("setting_goal_steps_switch", on);
    }

    public boolean isGoalCaloriesEnabled() {
        return b("setting_goal_calories_switch", false);
    }

    public void setGoalCaloriesEnabled(boolean on) {
        put("setting_goal_calories_switch", on);
    }

    public boolean isGoalReminderAEnabled() {
        return b("setting_goal_reminder_a", false);
    }

    public void setGoalReminderAEnabled(boolean on) {
        put("setting_goal_reminder_a", on);
    }

    public int[] getGoalReminderATime() {
        // The enable flag and the time share the name setting_goal_reminder_a, with the time in
        // its _hh and _mm keys. The default time is 16:00.
        return hhmm("setting_goal_reminder_a", 16, 0);
    }

    public void setGoalReminderATime(int hour, int minute) {
        putHhmm("setting_goal_reminder_a", hour, minute);
    }

    public boolean isGoalReminderBEnabled() {
        return b("setting_goal_reminder_b", false);
    }

    public void setGoalReminderBEnabled(boolean on) {
        put("setting_goal_reminder_b", on);
    }

    public int[] getGoalReminderBTime() {
        return hhmm("setting_goal_reminder_b", 20, 0);
    }

    public void setGoalReminderBTime(int hour, int minute) {
        putHhmm("setting_goal_reminder_b", hour, minute);
    }

    public boolean isWeightReminderEnabled() {
        return b("setting_weight_reminder", false);
    }

    public void setWeightReminderEnabled(boolean on) {
        put("setting_weight_reminder", on);
    }

    public int[] getWeightReminderTime() {
        return hhmm("setting_weight_reminder", 21, 0);
    }

    public void setWeightReminderTime(int hour, int minute) {
        putHhmm("setting_weight_reminder", hour, minute);
    }

    public boolean isMoveReminderEnabled() {
        return b("setting_move_reminder", false);
    }

    public boolean isMoveReminderOn() {
        return isMoveReminderEnabled();
    }

    public void setMoveReminderEnabled(boolean on) {
        put("setting_move_reminder", on);
    }

    /** Minutes of sitting before the band reminds. */
    public int getMoveReminderInterval() {
        // Defaults to 30 minutes.
        return i("setting_move_reminder_time", 30);
    }

    public void setMoveReminderInterval(int minutes) {
        put("setting_move_reminder_time", minutes);
    }

    public boolean isSedentaryAlertEnabled() {
        // Reads the same stored flag as the move reminder; the two names never hold separate
        // values.
        return isMoveReminderEnabled();
    }

    public int getSedentaryMinutes() {
        return getMoveReminderInterval();
    }

    public boolean isUvAlertEnabled() {
        return b("setting_uv_alert", false);
    }

    public void setUvAlertEnabled(boolean on) {
        put("setting_uv_alert", on);
    }

    public int getUvLevel() {
        return i("setting_uv_level", 8);
    }

    public void setUvLevel(int level) {
        put("setting_uv_level", level);
    }

    // ---- sleep ----

    public boolean isAutoSleepEnabled() {
        return b("setting_auto_sleep_mode", false);
    }

    public void setAutoSleepEnabled(boolean on) {
        put("setting_auto_sleep_mode", on);
    }

    public int[] getSleepStartTime() {
        // The default window runs from 22:00 to the 07:00 default end below, so it crosses
        // midnight.
        return hhmm("setting_auto_sleep_mode_start", 22, 0);
    }

    public int[] getAutoSleepStartTime() {
        return getSleepStartTime();
    }

    public void setSleepStartTime(int hour, int minute) {
        putHhmm("setting_auto_sleep_mode_start", hour, minute);
    }

    public int[] getSleepEndTime() {
        return hhmm("setting_auto_sleep_mode_end", 7, 0);
    }

    public int[] getAutoSleepEndTime() {
        return getSleepEndTime();
    }

    public void setSleepEndTime(int hour, int minute) {
        putHhmm("setting_auto_sleep_mode_end", hour, minute);
    }

    // ---- do not disturb (notifications) ----

    public boolean isRangeEnabled() {
        return b("KEY_DND_RANGE", false);
    }

    public int[] getRangeStart() {
        // Uses keys separate from the auto sleep window, with the same 22:00 to 07:00 defaults.
        return hhmm("KEY_DND_RANGE_START", 22, 0);
    }

    public int[] getRangeEnd() {
        return hhmm("KEY_DND_RANGE_END", 7, 0);
    }

    /** Bits of the notification kinds that raise an alert on the band (2: mail). */
    public long getRaiseOptions() {
        // The default has all 32 low bits set, so every notification kind raises an alert until
        // the user clears some.
        return l("KEY_RAISE_OPTIONS", 0xffffffffL);
    }

    /** Alerts on the band show briefly, without the full text. */
    public boolean isBriefMode() {
        return b("KEY_BRIEF_MODE", false);
    }

    /**
     * The fields a band notice of the kind with this mask bit shows: 1 its kind, 2 the sender,
     * 4 the title (else the content), 8 the sub text, 16 the extra text; in brief mode kind and
     * title only.
     */
    public int getNotifyFields(int kindBit) {
        // Brief mode gives 1|4 = 5; otherwise the result is 1|2|4|16 = 23.
        return isBriefMode() ? 1 | 4 : 1 | 2 | 4 | 16;
    }

    public boolean isNotificationEnabled() {
        return b("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", false);
    }

    public void setNotificationsActive(boolean on) {
        put("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", on);
    }

    public String getMessageDisplay() {
        return s("setting_message_display", "SINGLE");
    }

    public int getShakeTimes() {
        return i("setting_message_shake_times", 2);
    }

    public void setShakeTimes(int times) {
        put("setting_message_shake_times", times);
    }

    // ---- band display ----

    public int getLedSeconds() {
        return i("setting_device_led_sec", 20);
    }

    public void setLedSeconds(int seconds) {
        put("setting_device_led_sec", seconds);
    }

    public String getWakeScreen() {
        return s("setting_wake_screen", "SINGLE");
    }

    public void setWakeScreen(String value) {
        put("setting_wake_screen", value);
    }

    public String getWearDirection() {
        return s("setting_wear_direction", "OBVERSE");
    }

    public void setWearDirection(String value) {
        put("setting_wear_direction", value);
    }

    public boolean isGestureEnabled() {
        return b("setting_gesture_screen_on", true);
    }

    public void setGestureEnabled(boolean on) {
        put("setting_gesture_screen_on", on);
    }

    public boolean isClockFaceEnabled() {
        return b("setting_clock_face", true);
    }

    public void setClockFaceEnabled(boolean on) {
        put("setting_clock_face", on);
    }

    public boolean isModeDisplayEnabled() {
        return b("setting_mode_display", true);
    }

    public void setModeDisplayEnabled(boolean on) {
        put("setting_mode_display", on);
    }

    /** The band's display orientation, OBVERSE or REVERSE. */
    public String getDisplayMode() {
        return s("KEY_DISPLAY_MODE", "OBVERSE");
    }

    public void setDisplayMode(String mode) {
        put("KEY_DISPLAY_MODE", mode);
    }

    /** The dashboard's display mode (1 or 2). */
    public void setDisplayMode(int mode) {
        put("KEY_DASHBOARD_DISPLAY_MODE", mode);
    }

    public void setDisplayOption(int option) {
        put("KEY_DASHBOARD_DISPLAY_OPTION", option);
    }

    public void setSelectMode(int mode) {
        put("KEY_DASHBOARD_SELECT_MODE", mode);
    }

    public void setModeIndex(int mode) {
        put("MA_LAST_DEVICE_MODE_IDX", mode);
    }

    /** The inspect charts' time step, an index into their list of steps. */
    public int getIndex() {
        return i("inspect_time_option", 0);
    }

    public void setIndex(int index) {
        put("inspect_time_option", index);
    }

    public void setLastPage(int page) {
        put("KEY_LAST_PAGE", page);
    }

    public boolean useTodayHeader() {
        return b("pref_key_setting_display_header", true);
    }

    public boolean isViewAsAdmin() {
        return b("KEY_VIEW_AS_ADMIN", false);
    }

    /** Milliseconds of the day shown by the dashboard (now, shifted by the selected offset). */
    public int getDisplayMillis() {
        Calendar c = Calendar.getInstance();
        // Milliseconds since local midnight plus the stored offset; for example, 01:00 with offset
        // 0 gives 3600000. The sum is not wrapped to one day.
        return (int) (c.getTimeInMillis() - startOfDay(c)) + getOffsetMillis();
    }

    private static long startOfDay(Calendar now) {
        // Clones the calendar so the caller's keeps its time; only the clone is moved back to
        // midnight.
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public int getOffsetMillis() {
        return i("KEY_OFFSET_MILLIS", 0);
    }

    public String getOrientation() {
        return s("KEY_ORIENTATION", "VERTICAL");
    }

    public void setOrientation(String value) {
        put("KEY_ORIENTATION", value);
    }

    public String getSnapMode() {
        return s("KEY_SNAP_MODE", "SINGLE");
    }

    public void setSnapMode(String value) {
        put("KEY_SNAP_MODE", value);
    }

    public int getRepeatCount() {
        // THRICE gives 3; TWICE, the default, and any other text give 2.
        return "THRICE".equals(s("KEY_REPEAT_MODE", "TWICE")) ? 3 : 2;
    }

    public void setRepeatMode(String value) {
        put("KEY_REPEAT_MODE", value);
    }

    public String getPin() {
        // Kept as text, so leading zeros in the PIN are preserved.
        return s("KEY_PIN", "0");
    }

    public void setPin(String pin) {
        put("KEY_PIN", pin);
    }

    /**
     * A stored style that is not a plain integer makes parseInt throw NumberFormatException.
     */
    public int getAppStyle() {
        // the settings screen's style list stores its value as text
        return Integer.parseInt(s("setting_style", "0"));
    }

    public int getBrightTimeValue() {
        return i("setting_bright_time_level", 5);
    }

    public void setBrightTimeLevel(int level) {
        put("setting_bright_time_level", level);
    }

    public int getBrightOtherValue() {
        return i("setting_bright_other_level", 5);
    }

    public void setBrightOtherLevel(int level) {
        put("setting_bright_other_level", level);
    }

    public int getBrightSportLevel() {
        return i("setting_bright_sport_level", 5);
    }

    public void setBrightSportLevel(int level) {
        put("setting_bright_sport_level", level);
    }

    /** Start hour, start minute, end hour and end minute of the bright period. */
    public int[] getBrightTime() {
        // By default the bright period runs from 07:00 to 19:00.
        return new int[] { i("setting_bright_start_hh", 7), i("setting_bright_start_mm", 0),
                i("setting_bright_end_hh", 19), i("setting_bright_end_mm", 0) };
    }

    public int[] getBrightTimeRange() {
        return getBrightTime();
    }

    public void setBrightTime(int startHour, int startMinute, int endHour, int endMinute) {
        // All four values go into one editor and are applied together.
        prefs.edit().putInt("setting_bright_start_hh", startHour).putInt("setting_bright_start_mm", startMinute)
                .putInt("setting_bright_end_hh", endHour).putInt("setting_bright_end_mm", endMinute).apply();
    }

    /** Bits of the screens the band shows during a workout. */
    public long getScreenMask() {
        // The default 0xff turns on the low eight screen bits.
        return l("KEY_SCREEN_MASK", 0xffL);
    }

    /** Bits of the weekdays the remote display runs on. */
    public long getDayMask() {
        // The default 0x7f sets seven bits, one per weekday, so every day is on.
        return l("KEY_DAY_MASK", 0x7fL);
    }

    /** Whether the band's remote display is switched on (ProfileSettings). */
    public boolean isRemoteEnabled() {
        // Reads a separate store through ProfileSettings on each call rather than these
        // preferences.
        return ProfileSettings.load(context).isActive();
    }

    public void setWorkoutTypeName(String name) {
        put("KEY_WORKOUT_TYPE_NAME", name);
    }

    /** The name the user gave the custom sport type. */
    public String getTypeDescription() {
        return s("KEY_WORKOUT_TYPE_NAME", "");
    }

    public void setPlanWizardLaunched(boolean launched) {
        put("KEY_PLAN_WIZARD_LAUNCHED", launched);
    }

    public boolean shouldShowGuide() {
        return b("KEY_SHOW_GUIDE", true);
    }

    public void setShowGuide(boolean show) {
        put("KEY_SHOW_GUIDE", show);
    }

    // ---- app and service ----

    public boolean isDefaultsInitialized() {
        return b("KEY_DEFAULTS_INITIALIZED", false);
    }

    public void setDefaultsInitialized(boolean done) {
        put("KEY_DEFAULTS_INITIALIZED", done);
    }

    public boolean isAutoStartEnabled() {
        return b("setting_auto_start_app", true);
    }

    public void setAutoStartApp(boolean on) {
        put("setting_auto_start_app", on);
    }

    public boolean isServiceEnabled() {
        return b("KEY_SERVICE_ENABLED", true);
    }

    public boolean isSensorEnabled() {
        return b("KEY_SENSOR_ENABLED", true);
    }

    /** The number of runs of the sensor service that did not end cleanly, or -1. */
    public int getRunState(int def) {
        return i("KEY_RUN_STATE", def);
    }

    public void setRunState(int state) {
        put("KEY_RUN_STATE", state);
    }

    public void setAutoResetBt(boolean on) {
        put("KEY_AUTORESET_BT", on);
    }

    public boolean isConnectionLostAlert() {
        return b("setting_connection_lost_alert", true);
    }

    public boolean isConnectionAlertEnabled() {
        return isConnectionLostAlert();
    }

    public void setConnectionLostAlert(boolean on) {
        put("setting_connection_lost_alert", on);
    }

    public boolean isConnectionLostTts() {
        return b("setting_connection_lost_tts", false);
    }

    public void setConnectionLostTts(boolean on) {
        put("setting_connection_lost_tts", on);
    }

    public boolean isGoogleFitEnabled() {
        return b("setting_google_fit", false);
    }

    public boolean isGoogleFitSyncOn() {
        return isGoogleFitEnabled();
    }

    public void setGoogleFitEnabled(boolean on) {
        put("setting_google_fit", on);
    }

    public void setLastVersionCode(int code) {
        put("KEY_LAST_VERSION_CODE", code);
    }

    public void setLastVersionName(String name) {
        put("KEY_LAST_VERSION_NAME", name);
    }

    public String getFcmToken() {
        return s("K_NEWVER_REGGCMTOKEN", "");
    }

    public void setFcmToken(String token) {
        put("K_NEWVER_REGGCMTOKEN", token);
    }

    // ---- account and sync ----

    public String getToken() {
        return s("KEY_ACCESS_TOKEN", null);
    }

    public String getTeamName() {
        return s("MA_KEY_TEAM_NAME", null);
    }

    /** Seconds since 1970 from which records sync to the server, or -1 when off. */
    public long getSyncTime() {
        // -1 means off. isSyncEnabled tests >= 0, so any stored 0 or later time counts as on.
        return l("KEY_SYNC_TIME", -1L);
    }

    public void setSyncTime(long time) {
        put("KEY_SYNC_TIME", time);
    }

    public long getLocationTime() {
        return l("KEY_LOCATION_TIME", -1L);
    }

    public void setLocationTime(long time) {
        put("KEY_LOCATION_TIME", time);
    }

    public boolean isSyncEnabled() {
        return getSyncTime() >= 0;
    }

    public long getDiaryStartTime() {
        // Shares KEY_SYNC_TIME, so setting the sync time also moves the diary start.
        return getSyncTime();
    }

    public long getLocationStartTime() {
        return getLocationTime();
    }

    public long getLastSyncTime() {
        return l("MA_LAST_SYNC_OK_TIME", -1L);
    }

    public void setLastSyncTime(long time) {
        put("MA_LAST_SYNC_OK_TIME", time);
    }

    public boolean isAutoSyncEnabled() {
        return b("KEY_AUTO_SYNC", true);
    }

    /** When remote care last asked for the band's live values; negative while remote care is refused. */
    public long getLastIcuTime() {
        return l("KEY_LAST_ICU_TIME", 0L);
    }

    public boolean isSyncAllowed() {
        return isAutoSyncEnabled();
    }

    public boolean isEpoUpdateEnabled() {
        return b("KEY_EPO_UPDATE", true);
    }

    /** A band is paired and syncs on its own. */
    public boolean isReadyForSync() {
        // Needs both a stored non-strap device and auto sync. getPrimaryDevice parses the whole
        // device list each time it is called.
        return getPrimaryDevice() != null && isAutoSyncEnabled();
    }

    public boolean keepsLiveMode() {
        return b("KEY_KEEP_LIVE_MODE", false);
    }

    /**
     * The band's settings as the user set them here: the profile (sex, age, weight, height,
     * stride), the step and calorie goals with their reminders, auto sleep, the UV alert, the
     * display's lit time and brightness schedule and the band's name. Settings the app keeps none
     * of stay at DeviceSettings' defaults.
     */
    public DeviceSettings getDeviceSettings() {
        DeviceSettings ds = new DeviceSettings();
        // Sex goes as a flag that is true only for male, in any letter case.
        ds.getUserInfo().set("male".equalsIgnoreCase(getGender()), getAge(), getWeight(), getHeight(), getStride());
        // A disabled goal is sent as 0.
        ds.getGoalsAndReminders().setGoals(isGoalStepsEnabled() ? getGoalSteps() : 0,
                isGoalCaloriesEnabled() ? getGoalCalories() : 0);
        int[] a = getGoalReminderATime();
        int[] b = getGoalReminderBTime();
        // A disabled reminder is sent as -1 and an enabled one as seconds of the day; for example,
        // the default 16:00 gives 57600.
        ds.getGoalsAndReminders().setReminders(isGoalReminderAEnabled() ? toSecondsOfDay(a[0], a[1]) : -1,
                isGoalReminderBEnabled() ? toSecondsOfDay(b[0], b[1]) : -1);
        int[] start = getSleepStartTime();
        int[] end = getSleepEndTime();
        // Both ends are -1 while auto sleep is off. With the default window switched on, they are
        // 79200 and 25200.
        ds.setAutoSleep(isAutoSleepEnabled() ? toSecondsOfDay(start[0], start[1]) : -1,
                isAutoSleepEnabled() ? toSecondsOfDay(end[0], end[1]) : -1);
        // The UV alert is sent as level 0 when it is off.
        ds.setUvAlert(isUvAlertEnabled() ? getUvLevel() : 0);
        ds.setBacklightOffDelay(getLedSeconds());
        // Example: the default period 07:00 to 19:00 becomes 25200 to 68400 seconds, and level 5
        // becomes 50 percent.
        int[] bright = getBrightTime();
        // the levels (1 to 10) as the band's contrast in percent: within the bright period, else
        ds.getBrightnessSchedule().set(toSecondsOfDay(bright[0], bright[1]), toSecondsOfDay(bright[2], bright[3]),
                getBrightTimeValue() * 10, getBrightOtherValue() * 10);
        // Without a paired band, the name stays at DeviceSettings' own default.
        String name = getDeviceName();
        if (name != null) {
            ds.deviceName = name;
        }
        return ds;
    }

    /** The profile and goals as one settings record stamped now. */
    public SettingsRecord getSettingsRecord() {
        SettingsRecord r = new SettingsRecord();
        // The time is in seconds, not milliseconds.
        r.time = System.currentTimeMillis() / 1000L;
        r.type = 3847;
        try {
            int[] birthday = getBirthday();
            // The birthday goes in as JSON array text nested inside the object, such as
            // "[1990,0,1]".
            r.data = new JSONObject().put("name", getName()).put("gender", getGender()).put("height", getHeight())
                    .put("weight", getWeight()).put("birthday", join(birthday)).put("goalSteps", getGoalSteps())
                    .put("goalCalories", getGoalCalories()).put("unit", getUnit()).toString().getBytes();
        } catch (JSONException e) {
            // On a JSON failure the record is still returned, with an empty payload.
            r.data = new byte[0];
        }
        return r;
    }

    // ---- stride table ----

    /** The step-length table the tracker learned, or null while none is stored. */
    public int[] getStrideTable() {
        // An empty or unreadable stored array counts as no table.
        JSONArray a = array("KEY_STEP_TABLE_VALUES");
        if (a.length() == 0) {
            return null;
        }
        int[] v = new int[a.length()];
        // Entries that are not numbers read as 0.
        for (int n = 0; n < v.length; n++) v[n] = a.optInt(n);
        return v;
    }

    public void setStepTableValues(int[] values) {
        // Writes the same key as setStrideIntSamples, so the two setters overwrite each other.
        put("KEY_STEP_TABLE_VALUES", join(values));
    }

    public void setStepTableCounts(long[] counts) {
        put("KEY_STEP_TABLE_COUNTS", join(counts));
    }

    public void setStepLengths(double[] lengths) {
        put("KEY_STEP_LENGTHS", join(lengths));
    }

    public void setFwDistPercent(double percent) {
        // Stored as text, not as a float.
        put("KEY_FW_DIST_PERCENT", String.valueOf(percent));
    }

    public void setStepTableUpdated(boolean updated) {
        put("KEY_STEP_TABLE_UPDATED", updated);
    }

    public void setStrideIntSamples(int[] samples) {
        put("KEY_STEP_TABLE_VALUES", join(samples));
    }

    public void setStrideLongSamples(long[] samples) {
        put("KEY_STEP_TABLE_COUNTS", join(samples));
    }

    public void setStrideDoubleSamples(double[] samples) {
        put("KEY_STEP_LENGTHS", join(samples));
    }

    /** The stride lengths (cm) per cadence bucket the workout engine stored, or null. */
    public int[] getStrideLenTbl() {
        // Reads the same key as getStrideTable, so both return the same values.
        JSONArray a = array("KEY_STEP_TABLE_VALUES");
        if (a.length() == 0) {
            return null;
        }
        int[] v = new int[a.length()];
        for (int n = 0; n < v.length; n++) v[n] = a.optInt(n);
        return v;
    }

    /** The step counts behind each stride length, or null. */
    public long[] getStrideCountTbl() {
        JSONArray a = array("KEY_STEP_TABLE_COUNTS");
        if (a.length() == 0) {
            return null;
        }
        long[] v = new long[a.length()];
        // Entries that are not numbers read as 0.
        for (int n = 0; n < v.length; n++) v[n] = a.optLong(n);
        return v;
    }

    /** The stride lengths before rounding, or null. */
    public double[] getStrideLenTempTbl() {
        JSONArray a = array("KEY_STEP_LENGTHS");
        if (a.length() == 0) {
            return null;
        }
        double[] v = new double[a.length()];
        // Entries that cannot be read as a number give NaN.
        for (int n = 0; n < v.length; n++) v[n] = a.optDouble(n);
        return v;
    }

    /** Marks that the stride table was rebuilt from the height. */
    public void setStrideTableReset(boolean reset) {
        put("KEY_STRIDE_TABLE_RESET", reset);
    }

    // ---- devices ----

    private List<DeviceInfo> devices() {
        // Parses the stored list on each call, so each returned DeviceInfo is a fresh object;
        // changes reach storage only through saveDevices.
        List<DeviceInfo> list = new ArrayList<>();
        JSONArray a = array(KEY_DEVICES);
        for (int n = 0; n < a.length(); n++) {
            JSONObject o = a.optJSONObject(n);
            // Entries that are not JSON objects are skipped, and the next save drops them.
            if (o != null) list.add(DeviceInfo.fromJson(o));
        }
        return list;
    }

    private void saveDevices(List<DeviceInfo> list) {
        JSONArray a = new JSONArray();
        try {
            for (DeviceInfo d : list) a.put(d.toJson());
        } catch (JSONException e) {
            // If any device fails to convert, nothing is written and the old list stays.
            return;
        }
        // commit writes before returning, unlike the apply used by put.
        prefs.edit().putString(KEY_DEVICES, a.toString()).commit();
    }

    /** Saves the device, replacing the one with the same service UUID (null stands for the band). */
    public void saveDevice(DeviceInfo device) {
        List<DeviceInfo> list = devices();
        for (int n = list.size() - 1; n >= 0; n--) {
            DeviceInfo d = list.get(n);
            // Matches on the service UUID only, so a null-UUID band replaces any other null-UUID
            // entry, whatever its address.
            if (d.uuid == null ? device.uuid == null : d.uuid.equals(device.uuid)) list.remove(n);
        }
        // Bands go to index 0, so findDevice(null), which returns the first non-strap entry, picks
        // the newest one. HEART_RATE_ALIAS2 entries are appended at the end. A band whose UUID
        // differs from an older band's does not remove it; it only moves in front of it.
        list.add(device.uuid == null || !device.uuid.equals(ble.BleUuids.HEART_RATE_ALIAS2) ? 0 : list.size(), device);
        saveDevices(list);
    }

    /** The paired device with that service UUID; null asks for the band (the first device that is no strap). */
    public DeviceInfo findDevice(UUID uuid) {
        for (DeviceInfo d : devices()) {
            // With null, any entry whose UUID is not HEART_RATE_ALIAS2 matches, a null UUID
            // included; otherwise the UUIDs must be equal.
            if (uuid == null ? !ble.BleUuids.HEART_RATE_ALIAS2.equals(d.uuid) : uuid.equals(d.uuid)) return d;
        }
        return null;
    }

    public DeviceInfo getPairedDevice(UUID uuid) {
        return findDevice(uuid);
    }

    public DeviceInfo getPrimaryDevice() {
        return findDevice(null);
    }

    public DeviceInfo getBoundDevice() {
        return findDevice(null);
    }

    public DeviceInfo getDeviceInfo() {
        return findDevice(null);
    }

    /** The device of a sensor type: 1 is the heart-rate strap, others the band. */
    public DeviceInfo getDeviceInfo(int sensorType) {
        // Type 1 maps to the HEART_RATE_ALIAS2 device; every other number asks for the band.
        return findDevice(sensorType == 1 ? ble.BleUuids.HEART_RATE_ALIAS2 : null);
    }

    public boolean isKnownDevice(String address) {
        for (DeviceInfo d : devices()) {
            // The address compare ignores letter case; a null address argument never matches.
            if (d.address != null && d.address.equalsIgnoreCase(address)) return true;
        }
        return false;
    }

    public String getDeviceName() {
        DeviceInfo d = getDeviceInfo();
        return d != null ? d.name : null;
    }

    public void updateLastSeen(String address) {
        List<DeviceInfo> list = devices();
        for (DeviceInfo d : list) {
            // Each entry with that address is stamped with seconds since 1970, and the list is
            // saved even when none matched.
            if (d.address != null && d.address.equalsIgnoreCase(address)) d.lastSeen = System.currentTimeMillis() / 1000L;
        }
        saveDevices(list);
    }

    /** Binds the device as the band, or with null forgets the band. */
    public void setActiveDevice(DeviceInfo device) {
        if (device != null) {
            // A non-null device is only saved, which replaces just the entry with its own UUID.
            saveDevice(device);
            return;
        }
        List<DeviceInfo> list = devices();
        for (int n = list.size() - 1; n >= 0; n--) {
            // Null removes every entry except the HEART_RATE_ALIAS2 ones, so a paired strap stays.
            if (!ble.BleUuids.HEART_RATE_ALIAS2.equals(list.get(n).uuid)) list.remove(n);
        }
        saveDevices(list);
    }

    /** Binds the band the service connects to (the pairing wizard's pick, at once); null forgets it. */
    public void setTargetDevice(DeviceInfo device) {
        // Clearing first means no older band is left behind the new device.
        setActiveDevice(null);
        if (device != null) saveDevice(device);
    }

    public DeviceInfo getTargetDevice() {
        return getPrimaryDevice();
    }

    public void clearTarget() {
        // Forgets the band but keeps strap entries.
        setActiveDevice(null);
    }

    public void setDeviceAddress(String address) {
        // The record is a copy. saveDevice writes it back in place of the entry with its UUID and
        // moves it to the front; without a paired band nothing happens.
        DeviceInfo d = getPrimaryDevice();
        if (d != null) {
            d.address = address;
            saveDevice(d);
        }
    }

    public void setFirmwareInfo(FirmwareInfo info) {
        pendingFirmware = info;
    }

    public void clearPending() {
        pendingFirmware = null;
    }

    /** Stores the wizard's firmware info (its target device is bound when it is set). */
    public void persist() {
        // Staged info is written, and the stage is emptied either way.
        if (pendingFirmware != null) saveFirmwareInfo(pendingFirmware);
        clearPending();
    }

    /** The device account of the paired band (its firmware record's account), null when none. */
    public String getAccountId() {
        FirmwareInfo info = getFirmwareInfo();
        return info != null ? info.account : null;
    }

    public FirmwareInfo getFirmwareInfo() {
        String json = s(KEY_FIRMWARE, null);
        // Null when nothing was ever saved; unparseable JSON also gives null.
        if (json == null) return null;
        try {
            return FirmwareInfo.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveFirmwareInfo(FirmwareInfo info) {
        try {
            // commit finishes the write before returning; if toJson throws, nothing is stored.
            prefs.edit().putString(KEY_FIRMWARE, info.toJson().toString()).commit();
        } catch (JSONException e) {
            // not stored
        }
    }

    private void updateFirmware(String field, String value) {
        FirmwareInfo info = getFirmwareInfo();
        // With no record yet, a fresh one is started, so a single version can still be saved.
        if (info == null) info = new FirmwareInfo();
        // "fw" sets both firmwareRevision and version; any field other than "hw" and "fw" goes to
        // currentVersion.
        if ("hw".equals(field)) info.hardwareRevision = value;
        else if ("fw".equals(field)) info.firmwareRevision = info.version = value;
        else info.currentVersion = value;
        saveFirmwareInfo(info);
    }

    public void setHardwareVersion(String version) {
        updateFirmware("hw", version);
    }

    public void setFirmwareVersion(String version) {
        updateFirmware("fw", version);
    }

    public void setInstalledVersion(String version) {
        updateFirmware("installed", version);
    }

    public void setUpdatedDevice(String address) {
        put("KEY_UPDATED_DEVICE", address);
    }

    /**
     * The paired band's model class, from the device type its catalog model gives it: 17 a band
     * with no heart-rate sensor of its own (outside feature set A), 18 one with it, 19 one with it
     * in feature set D (the sensor models the heart-rate dialog names); 0 when none is paired.
     */
    public int getDeviceModel() {
        // With no band paired the result is 0, before any feature check runs.
        if (getDeviceInfo() == null) return 0;
        return !app.util.AppUtils2.hasFeatureSetA(context) ? 17 : app.util.AppUtils2.hasFeatureSetD(context) ? 19 : 18;
    }

    public int getDeviceFeatures() {
        return i("KEY_DEVICE_FEATURES", 0);
    }

    /** The feature flags the band reports in its status (0x10: it shows the heart rate). */
    public void setDeviceFeatures(int features) {
        put("KEY_DEVICE_FEATURES", features);
    }

    public int getNameStatus() {
        return i("KEY_NAME_STATUS", 0);
    }

    public void setNameStatus(int status) {
        put("KEY_NAME_STATUS", status);
    }
}
