/*
 * Keeps the names in use and the two name lists as flat keys in the default preferences and reads
 * them back on demand. load takes a one-time snapshot that the instance getters serve; every
 * static method reads or writes the preferences directly, so the snapshot goes stale after any
 * static change until load runs again. A list is rebuilt from its count and numbered slots by
 * names(). add and delete keep that count and those slots in step. The select and find methods map
 * between a list position and the name in use.
 */
package app.picker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The user-named sport types: the outdoor and the indoor name in use (one pair for the sport
 * setting, one for workouts) and, for each side, the list of names typed so far, which
 * TypeDialogFragment offers. A single space means "no name". Kept in the default SharedPreferences.
 */
public class SportTypeSettings {
    /**
     * Each prefix keys one side: PREFIX_COUNT with PREFIX_0 … PREFIX_(count-1) holds the list, and
     * PREFIX_NAME and PREFIX_WORKOUT_NAME hold the names in use.
     */
    private static final String OUTDOOR = "KEY_SPORT_TYPE_OUTDOOR";
    private static final String INDOOR = "KEY_SPORT_TYPE_INDOOR";

    public String outdoorName;
    public String indoorName;
    public String workoutOutdoorName;
    public String workoutIndoorName;
    /**
     * Filled only by load and never changed afterwards, so they do not follow later static edits.
     */
    private List<String> outdoorNames;
    private List<String> indoorNames;

    /**
     * Each key is read on its own; a missing name comes back as " " and a missing count as an
     * empty list.
     */
    public static SportTypeSettings load(Context context) {
        SportTypeSettings s = new SportTypeSettings();
        s.outdoorName = getOutdoorName(context);
        s.indoorName = getIndoorName(context);
        s.workoutOutdoorName = getWorkoutOutdoorName(context);
        s.workoutIndoorName = getWorkoutIndoorName(context);
        s.outdoorNames = names(context, OUTDOOR);
        s.indoorNames = names(context, INDOOR);
        return s;
    }

    public int getOutdoorNameCount() {
        return outdoorNames.size();
    }

    public int getIndoorNameCount() {
        return indoorNames.size();
    }

    public String getOutdoorNameAt(int index) {
        return outdoorNames.get(index);
    }

    public String getIndoorNameAt(int index) {
        return indoorNames.get(index);
    }

    public static String getOutdoorName(Context context) {
        return prefs(context).getString(OUTDOOR + "_NAME", " ");
    }

    public static String getIndoorName(Context context) {
        return prefs(context).getString(INDOOR + "_NAME", " ");
    }

    public static String getWorkoutOutdoorName(Context context) {
        return prefs(context).getString(OUTDOOR + "_WORKOUT_NAME", " ");
    }

    public static String getWorkoutIndoorName(Context context) {
        return prefs(context).getString(INDOOR + "_WORKOUT_NAME", " ");
    }

    public static void setOutdoorName(Context context, String name) {
        prefs(context).edit().putString(OUTDOOR + "_NAME", name).apply();
    }

    public static void setIndoorName(Context context, String name) {
        prefs(context).edit().putString(INDOOR + "_NAME", name).apply();
    }

    public static void setWorkoutOutdoorName(Context context, String name) {
        prefs(context).edit().putString(OUTDOOR + "_WORKOUT_NAME", name).apply();
    }

    public static void setWorkoutIndoorName(Context context, String name) {
        prefs(context).edit().putString(INDOOR + "_WORKOUT_NAME", name).apply();
    }

    public static void addOutdoorName(Context context, String name) {
        add(context, OUTDOOR, name);
    }

    public static void addIndoorName(Context context, String name) {
        add(context, INDOOR, name);
    }

    /**
     * Writes the count as given, with no slot written. Raising it makes names() return " " for
     * slots never stored, and lowering it hides the tail without removing those keys.
     */
    public static void setOutdoorNameCount(Context context, int count) {
        prefs(context).edit().putInt(OUTDOOR + "_COUNT", count).apply();
    }

    public static void setIndoorNameCount(Context context, int count) {
        prefs(context).edit().putInt(INDOOR + "_COUNT", count).apply();
    }

    /** Where the name in use (the workout's or the setting's) stands in the list, or -1. */
    public static int findOutdoorNameIndex(Context context, boolean workout) {
        // indexOf returns the first equal entry. Because add accepts duplicates, a later copy is
        // never found. The result is -1 when the name in use is not in the list, as with the
        // default " " and a list lacking " ".
        return names(context, OUTDOOR).indexOf(workout ? getWorkoutOutdoorName(context) : getOutdoorName(context));
    }

    public static int findIndoorNameIndex(Context context, boolean workout) {
        return names(context, INDOOR).indexOf(workout ? getWorkoutIndoorName(context) : getIndoorName(context));
    }

    /** The listed name at index becomes the outdoor name in use. */
    public static void selectOutdoorName(Context context, int index) {
        // index must lie in 0..count-1, or List.get throws IndexOutOfBoundsException and nothing
        // is written.
        setOutdoorName(context, names(context, OUTDOOR).get(index));
    }

    public static void selectIndoorName(Context context, int index) {
        setIndoorName(context, names(context, INDOOR).get(index));
    }

    public static void deleteOutdoorName(Context context, int index) {
        delete(context, OUTDOOR, index);
    }

    public static void deleteIndoorName(Context context, int index) {
        delete(context, INDOOR, index);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Builds a new list on every call, so the caller may change it without touching the stored
     * slots.
     */
    private static List<String> names(Context context, String side) {
        SharedPreferences p = prefs(context);
        int count = p.getInt(side + "_COUNT", 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(p.getString(side + "_" + i, " "));
        }
        return names;
    }

    /**
     * Appends at slot count and raises the count in the same editor, so both land together. With a
     * count of 2, the name goes to _2 and the count becomes 3.
     */
    private static void add(Context context, String side, String name) {
        int count = prefs(context).getInt(side + "_COUNT", 0);
        prefs(context).edit().putString(side + "_" + count, name).putInt(side + "_COUNT", count + 1).apply();
    }

    /**
     * Compacts the list and rewrites the count and every remaining slot. For [A, B, C], deleting
     * index 1 writes COUNT 2, _0 A and _1 C; the old _2 stays stored but lies past the count and
     * is never read. A bad index throws before anything is written.
     */
    private static void delete(Context context, String side, int index) {
        List<String> names = names(context, side);
        names.remove(index);
        SharedPreferences.Editor e = prefs(context).edit().putInt(side + "_COUNT", names.size());
        for (int i = 0; i < names.size(); i++) {
            e.putString(side + "_" + i, names.get(i));
        }
        e.apply();
    }
}
