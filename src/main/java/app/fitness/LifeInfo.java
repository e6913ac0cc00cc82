/*
 * Keeps a JSON snapshot of profile, goals, battery, time zone and last sync time in the default
 * shared preferences under "KEY_LIFE_APP_INFO". save and saveBattery each load the stored snapshot
 * through createFromContext. toJson then refreshes the profile fields from AppSettings and
 * UserProfile before the result is committed back, so battery, battery time and time zone carry
 * over from one save to the next.
 */
package app.fitness;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class LifeInfo {
    private int version = 1;
    public long uid = -1;
    private String name;
    private String gender;
    private double height;
    private double weight;
    private int age;
    private int[] birthday = new int[3];
    private int goalSteps;
    private int goalCalories;
    private String unit;
    public long batteryTime = -1;
    public int battery = 0;
    /**
     * Offset of the default zone in seconds, e.g. UTC+8 gives 28800000 ms / 1000 = 28800; a stored
     * snapshot replaces it in parseJson, and a snapshot without the key yields 0.
     */
    public int timeZone = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;

    public long lastSyncTime = -1;

    private AppSettings as;

    private Context context;

    /**
     * An empty string, the default when the key is absent, leaves every field at its initializer.
     */
    private void loadFromPrefs(Context context) {
        String jsonStr = PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_LIFE_APP_INFO", "");
        if (jsonStr.length() > 0) {
            parseJson(jsonStr);
        }
    }

    /**
     * Missing keys fall back to the org.json defaults (0, empty string, NaN for the doubles); a
     * malformed string throws in the constructor before any field changes, and false is returned.
     */
    private boolean parseJson(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);

            version = json.optInt("ver");
            uid = json.optLong("life_uid");
            name = json.optString("life_name");
            gender = json.optString("life_gender");
            height = json.optDouble("life_height");
            weight = json.optDouble("life_weight");

            age = json.optInt("life_age");
            birthday[0] = json.optInt("life_birthday_yy");
            birthday[1] = json.optInt("life_birthday_mm");
            birthday[2] = json.optInt("life_birthday_dd");

            goalSteps = json.optInt("life_goal_step");
            goalCalories = json.optInt("life_goal_calories");
            unit = json.optString("life_unit");
            battery = json.optInt("life_battery");
            batteryTime = json.optLong("life_battery_time");
            timeZone = json.optInt("life_time_zone");

            lastSyncTime = json.optLong("life_last_sync_time");
        } catch (Exception e) { return false; }
        return true;
    }

    private static LifeInfo createFromContext(Context context) {
        LifeInfo li = new LifeInfo();
        li.loadFromPrefs(context);
        // toJson reads this field, so an instance must come from this method before it is
        // serialized.
        li.context = context;
        return li;
    }

    /**
     * Returns the JSON just stored; if toJson fails, an empty string is returned and stored, which
     * loadFromPrefs later treats as nothing stored.
     */
    public static String save(Context context) {
        LifeInfo li = createFromContext(context);

        // Save to prefs
        String newJsonStr = li.toJson();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("KEY_LIFE_APP_INFO", newJsonStr)
                .commit();

        return newJsonStr;
    }

    public static void saveBattery(Context context, int battery, long batteryTime) {
        LifeInfo li = createFromContext(context);

        // Set after loading and before toJson, so the new reading replaces the stored one while
        // the other carried-over fields stay.
        li.battery = battery;
        li.batteryTime = batteryTime;

        // Save to prefs
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("KEY_LIFE_APP_INFO", li.toJson())
                .commit();
    }

    /**
     * Profile, goal and sync fields loaded by parseJson are overwritten here, so only version,
     * battery, batteryTime and timeZone reach the JSON from the stored snapshot; any exception
     * inside the try yields an empty string.
     */
    private String toJson() {
        JSONObject json = new JSONObject();
        as = AppSettings.getInstance(context);
        UserProfile up = UserProfile.load(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        lastSyncTime = prefs.getLong("MA_LAST_SYNC_OK_TIME", -1);

        try {
            long latestUID = -1;
            // The written uid comes from UserProfile, not from the uid field, which is left
            // untouched; an empty uid writes -1, and a non-numeric one throws
            // NumberFormatException, so the result is empty.
            if (!up.uid.isEmpty()) {
                latestUID = Long.valueOf(up.uid);
            }

            name = as.getName();
            gender = as.getGender();
            height = as.getHeight();
            weight = as.getWeight();

            age = as.getAge();
            // The array must hold at least three entries, written below as year, month and day; a
            // shorter one throws and the result is empty.
            birthday = as.getBirthday();

            goalSteps = as.getGoalSteps();
            goalCalories = as.getGoalCalories();
            unit = as.getUnit();

            json.put("ver", version);
            json.put("life_uid", latestUID);
            json.put("life_name", name);
            json.put("life_gender", gender);
            json.put("life_height", height);
            json.put("life_weight", weight);
            json.put("life_age", age);
            json.put("life_birthday_yy", birthday[0]);
            json.put("life_birthday_mm", birthday[1]);
            json.put("life_birthday_dd", birthday[2]);
            json.put("life_goal_step", goalSteps);
            json.put("life_goal_calories", goalCalories);
            json.put("life_unit", unit);
            json.put("life_battery", battery);
            json.put("life_battery_time", batteryTime);
            json.put("life_time_zone", timeZone);
            json.put("life_last_sync_time", lastSyncTime);
            return json.toString();
        } catch (Exception e) { return ""; }

    }
}
