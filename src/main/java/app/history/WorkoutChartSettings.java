package app.history;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The picks of a finished workout's chart page, kept in the default preferences. Row 0 is the
 * split {type (1 distance, 0 time), length (metres, or thousandths of a mile, or minutes)}; rows 1
 * to 3 are {data type (3 speed, 5 pace, 11 heart rate, 6 altitude), 0}: the chart's two series and
 * the stats table's three columns.
 */
public class WorkoutChartSettings {
    private static final String KEY = "KEY_WORKOUT_CHART_SETTINGS";

    public int[][] selections = { { 1, 1000 }, { 3, 0 }, { 11, 0 }, { 6, 0 } };

    /** The saved picks, or the defaults (1 km or 1 mile splits; speed, heart rate, altitude). */
    public static WorkoutChartSettings load(Context context) {
        WorkoutChartSettings settings = new WorkoutChartSettings();
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null);
        if (saved != null) {
            String[] values = saved.split(",");
            for (int i = 0; i < values.length && i < 8; i++) {
                settings.selections[i / 2][i % 2] = Integer.parseInt(values[i]);
            }
        }
        return settings;
    }

    public static void save(Context context, WorkoutChartSettings settings) {
        StringBuilder saved = new StringBuilder();
        for (int[] row : settings.selections) {
            saved.append(saved.length() == 0 ? "" : ",").append(row[0]).append(',').append(row[1]);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, saved.toString()).apply();
    }
}
