package app.fitness;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The band's remote display settings: its screens in their order (each an ItemState), whether the
 * display is on, the repeat time in half seconds and the step the settings editor is at. Kept as
 * JSON (toString) in the default SharedPreferences.
 */
public class ProfileSettings {
    private static final String KEY = "KEY_REMOTE_DISPLAY_SETTING";
    /** The number of screens the band's remote display has. */
    private static final int SCREENS = 8;

    public final ArrayList<ItemState> items = new ArrayList<>();
    public boolean enabled;
    public int repeatValue = 6;
    private int stepIndex = 1;

    public static ProfileSettings createDefault(Context context) {
        ProfileSettings s = new ProfileSettings();
        for (int i = 0; i < SCREENS; i++) {
            s.items.add(new ItemState(i, 1, 0));
        }
        return s;
    }

    /** Reads settings written by toString; the defaults when the text cannot be read. */
    public static ProfileSettings fromString(Context context, String text) {
        try {
            JSONObject o = new JSONObject(text);
            ProfileSettings s = new ProfileSettings();
            s.enabled = o.optBoolean("enabled");
            s.repeatValue = o.optInt("repeat", 6);
            s.stepIndex = o.optInt("step", 1);
            JSONArray a = o.getJSONArray("items");
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.getJSONObject(i);
                s.items.add(new ItemState(it.optInt("icon"), it.optInt("state"), it.optInt("flags")));
            }
            return s;
        } catch (JSONException | NullPointerException e) {
            return createDefault(context);
        }
    }

    public static ProfileSettings load(Context context) {
        return fromString(context, PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null));
    }

    public static void save(Context context, ProfileSettings settings) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, settings.toString()).apply();
    }

    /** Whether the remote display is switched on. */
    public static boolean isEnabled(AppSettings settings) {
        return settings.isRemoteEnabled();
    }

    /** The text of a step value (the steps are counted from 1). */
    public static String toDisplayValue(int step) {
        return String.valueOf(step);
    }

    @Override
    public String toString() {
        try {
            JSONArray a = new JSONArray();
            for (ItemState it : items) {
                a.put(new JSONObject().put("icon", it.iconIndex).put("state", it.state).put("flags", it.flags));
            }
            return new JSONObject().put("enabled", enabled).put("repeat", repeatValue).put("step", stepIndex)
                    .put("items", a).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public ItemState getItem(int index) {
        return items.get(index);
    }

    public List<ItemState> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public int getItemCount() {
        return items.size();
    }

    /** The number of screens shown. */
    public int getViewCount() {
        int n = 0;
        for (ItemState it : items) {
            if (it.state >= 1) n++;
        }
        return n;
    }

    /** The first screen shown, or 0. */
    public int getDefaultScreen() {
        for (ItemState it : items) {
            if (it.state >= 1) return it.iconIndex;
        }
        return 0;
    }

    public boolean isActive() {
        return enabled;
    }

    public void setActive(boolean active) {
        enabled = active;
    }

    /** Sets the repeat time in seconds (kept in half seconds). */
    public void setRepeat(float seconds) {
        repeatValue = Math.round(seconds * 2.0f);
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int index) {
        stepIndex = index;
    }
}
