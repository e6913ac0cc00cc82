package app.picker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The fields the live workout screen's four cells show (WorkoutFormatter's types), kept per sport
 * type. Indoor sports start without the GPS fields.
 */
public class CellConfig {
    private static final String PREFS = "KEY_WORKOUT_CELLS";
    /** Duration, distance, heart rate, current pace. */
    private static final int[] OUTDOOR = {1, 3, 8, 11};
    /** Duration, calories, heart rate, steps. */
    private static final int[] INDOOR = {1, 7, 8, 13};

    public int[] cellTypes;

    public static CellConfig load(Context context, int sportType) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int[] defaults = FeatureFlags.isEnabled(sportType) ? INDOOR : OUTDOOR;
        CellConfig config = new CellConfig();
        config.cellTypes = new int[defaults.length];
        for (int i = 0; i < defaults.length; i++) {
            config.cellTypes[i] = prefs.getInt(sportType + "_" + i, defaults[i]);
        }
        return config;
    }

    public static void save(Context context, int sportType, CellConfig config) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < config.cellTypes.length; i++) {
            editor.putInt(sportType + "_" + i, config.cellTypes[i]);
        }
        editor.apply();
    }
}
