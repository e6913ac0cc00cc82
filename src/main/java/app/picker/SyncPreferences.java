/*
 * Round-trips every field through a single JSON string under one preferences key. load starts from
 * the field initializers and overwrites only those the stored JSON carries, so keys added later
 * fall back to their defaults. save serialises every field, so a caller loads, changes fields,
 * then saves. get, getInstance and from all return a fresh load, and two instances do not see each
 * other's changes until one is saved and the other reloaded.
 */
package app.picker;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The workout settings: sport type, target, voice feedback, heart-rate alerts, the sensors to use
 * and whether the band shows and syncs the workout. Kept as JSON in the default SharedPreferences;
 * callers change the fields and save.
 */
public class SyncPreferences {
    /**
     * The whole settings object lives under this one key; nothing else is stored per field.
     */
    private static final String KEY = "KEY_WORKOUT_SETTINGS";

    /** Sport type, as SportTypeDialog stores it: 1, 3, 8 and 9 indoor, the others outdoor. */
    public int sportType;
    /** Target kind: 0 distance, 1 time, 2 calories, 3 steps, 4 none. */
    public int targetType = 4;
    public int targetValue;
    public boolean voiceEnabled = true;
    public boolean ttsEnabled = true;
    public int intervalSeconds = 300;
    public boolean hrAlertEnabled;
    public int maxHeartRate = 180;
    public int minHeartRate = 100;
    public boolean autoPause;
    public int centerSetting;
    public boolean deviceScreen = true;
    public boolean externalHrm;
    public boolean hrm10Enabled;
    public boolean pulseSensorEnabled;
    public int sensorMode;
    public boolean syncEnabled = true;
    public boolean autoStop;
    /** Spoken reports: 0 by distance, 1 by time. */
    public int feedbackMode;
    /** What a spoken report says: time, distance, pace, steps, calories, heart rate. */
    public boolean[] feedbackItems = { true, true, true, false, false, false };
    public boolean hrZoneVoice;
    /** The heart-rate limits are set by hand rather than from the zones. */
    public boolean manualHrMode;

    /**
     * With no stored string, the initializer defaults are returned unchanged.
     */
    public static SyncPreferences load(Context context) {
        SyncPreferences p = new SyncPreferences();
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null);
        if (json == null) {
            return p;
        }
        // Malformed text makes the JSONObject constructor throw before any field is set, so the
        // result is then all defaults. The opt calls do not throw; a missing key keeps the current
        // value.
        try {
            JSONObject o = new JSONObject(json);
            p.sportType = o.optInt("sportType", p.sportType);
            p.targetType = o.optInt("targetType", p.targetType);
            p.targetValue = o.optInt("targetValue", p.targetValue);
            p.voiceEnabled = o.optBoolean("voiceEnabled", p.voiceEnabled);
            p.ttsEnabled = o.optBoolean("ttsEnabled", p.ttsEnabled);
            p.intervalSeconds = o.optInt("intervalSeconds", p.intervalSeconds);
            p.hrAlertEnabled = o.optBoolean("hrAlertEnabled", p.hrAlertEnabled);
            p.maxHeartRate = o.optInt("maxHeartRate", p.maxHeartRate);
            p.minHeartRate = o.optInt("minHeartRate", p.minHeartRate);
            p.autoPause = o.optBoolean("autoPause", p.autoPause);
            p.centerSetting = o.optInt("centerSetting", p.centerSetting);
            p.deviceScreen = o.optBoolean("deviceScreen", p.deviceScreen);
            p.externalHrm = o.optBoolean("externalHrm", p.externalHrm);
            p.hrm10Enabled = o.optBoolean("hrm10Enabled", p.hrm10Enabled);
            p.pulseSensorEnabled = o.optBoolean("pulseSensorEnabled", p.pulseSensorEnabled);
            p.sensorMode = o.optInt("sensorMode", p.sensorMode);
            p.syncEnabled = o.optBoolean("syncEnabled", p.syncEnabled);
            p.autoStop = o.optBoolean("autoStop", p.autoStop);
            p.feedbackMode = o.optInt("feedbackMode", p.feedbackMode);
            p.hrZoneVoice = o.optBoolean("hrZoneVoice", p.hrZoneVoice);
            p.manualHrMode = o.optBoolean("manualHrMode", p.manualHrMode);
            // Copies position by position, up to the shorter of the stored array and the six
            // slots. A stored array of four leaves items 4 and 5 at their defaults, and extra
            // stored entries are ignored. optBoolean(i) yields false for an entry that is not a
            // boolean.
            org.json.JSONArray items = o.optJSONArray("feedbackItems");
            for (int i = 0; items != null && i < items.length() && i < p.feedbackItems.length; i++) {
                p.feedbackItems[i] = items.optBoolean(i);
            }
        } catch (JSONException e) {
            // unreadable settings give the defaults
        }
        return p;
    }

    /**
     * Each of these three calls parses the stored JSON again and hands back a new object.
     */
    public static SyncPreferences get(Context context) {
        return load(context);
    }

    public static SyncPreferences getInstance(Context context) {
        return load(context);
    }

    public static SyncPreferences from(Context context) {
        return load(context);
    }

    /**
     * Writes every field, overwriting the whole stored object. apply makes the value visible to a
     * following load at once and writes it to disk later.
     */
    public static void save(Context context, SyncPreferences p) {
        try {
            String json = new JSONObject().put("sportType", p.sportType).put("targetType", p.targetType)
                    .put("targetValue", p.targetValue).put("voiceEnabled", p.voiceEnabled).put("ttsEnabled", p.ttsEnabled)
                    .put("intervalSeconds", p.intervalSeconds).put("hrAlertEnabled", p.hrAlertEnabled)
                    .put("maxHeartRate", p.maxHeartRate).put("minHeartRate", p.minHeartRate).put("autoPause", p.autoPause)
                    .put("centerSetting", p.centerSetting).put("deviceScreen", p.deviceScreen)
                    .put("externalHrm", p.externalHrm).put("hrm10Enabled", p.hrm10Enabled)
                    .put("pulseSensorEnabled", p.pulseSensorEnabled).put("sensorMode", p.sensorMode)
                    .put("syncEnabled", p.syncEnabled).put("autoStop", p.autoStop).put("feedbackMode", p.feedbackMode)
                    .put("hrZoneVoice", p.hrZoneVoice).put("manualHrMode", p.manualHrMode).put("feedbackItems", new org.json.JSONArray(p.feedbackItems)).toString();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, json).apply();
        } catch (JSONException e) {
            // not stored
        }
    }

    /** Seconds between two spoken reports. */
    public long getIntervalSeconds() {
        // The int field widens to long, so the value is unchanged.
        return intervalSeconds;
    }

    public int getTargetValue() {
        return targetValue;
    }
}
