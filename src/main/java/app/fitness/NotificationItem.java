package app.fitness;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the band is told about one kind of phone notification (type 1 mail, 3 calendar, 9 apps
 * …) and the packages that count as that kind. Kept as JSON in the default SharedPreferences
 * under MA_KEY_NOTIFICATIONS_LIST_SETTING followed by the type.
 */
public class NotificationItem {
    private static final String KEY = "MA_KEY_NOTIFICATIONS_LIST_SETTING";
    /** On (1) or off (0) for each of the eleven types when nothing is stored. */
    private static final int[] DEFAULT_STATES = { 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 0 };

    public int type;
    public int enabled;
    public final List<String> packages = new ArrayList<>();

    public NotificationItem(int type, int enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    /** Reads an item from its stored JSON text. */
    public NotificationItem(String json) {
        try {
            JSONObject o = new JSONObject(json);
            type = o.optInt("type");
            enabled = o.optInt("enabled");
            JSONArray a = o.optJSONArray("packages");
            for (int i = 0; a != null && i < a.length(); i++) packages.add(a.getString(i));
        } catch (JSONException e) {
            // an unreadable item stays off with no packages
        }
    }

    public static int[] getDefaultStates() {
        return DEFAULT_STATES.clone();
    }

    public static String getPrefKey(int type) {
        return KEY + type;
    }

    /**
     * The stored item of that type, or its default: mail (1) and calendar (3) then count the mail
     * and calendar apps NotificationListener knows, as it did before any list was stored.
     */
    public static NotificationItem load(int type, Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(getPrefKey(type), "");
        if (json.length() > 0) {
            return new NotificationItem(json);
        }
        NotificationItem item = new NotificationItem(type, type < DEFAULT_STATES.length && DEFAULT_STATES[type] >= 1 ? 1 : 0);
        if (type == 1) {
            Collections.addAll(item.packages, "com.google.android.gm", "com.android.email", "com.htc.android.mail");
        } else if (type == 3) {
            Collections.addAll(item.packages, "com.android.calendar", "com.android.worldclock", "com.google.android.calendar",
                    "com.google.android.worldclock", "com.htc.calendar", "com.htc.android.worldclock", "am.sunrise.android.calendar");
        }
        return item;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("type", type).put("enabled", enabled).put("packages", new JSONArray(packages)).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
