package app.history;

import android.content.Context;
import android.content.res.TypedArray;

import com.branotix.fenvazo.R;

import com.fenvazo.ui.workout.WorkoutFormatter;

/** The workout formatter of the history and dashboard screens, which also names sport types and weather. */
public class Formatter extends WorkoutFormatter {
    private final Context context;

    public Formatter(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The stored sport type's name (0 outdoor and 1 indoor running/walking, 2 outdoor and 3 indoor
     * others, 4 cycling, 5 hiking, 6 mountain biking, 7 skating, 8 gym, 9 yoga, as SportTypeDialog
     * stores them); a type outside the list gives an empty name.
     */
    public String getSportName(int type) {
        String[] names = context.getResources().getStringArray(R.array.sport_names);
        return type >= 0 && type < names.length ? names[type] : "";
    }

    /** The stored sport type's icon, in the order of R.array.sport_names; an unknown type gives the running icon. */
    public int getSportIcon(int type) {
        int[] icons = { R.drawable.ic_run, R.drawable.ic_walk, R.drawable.ic_run, R.drawable.ic_gym,
                R.drawable.ic_bike_noshadow, R.drawable.ic_hiking_noshadow, R.drawable.ic_mountain_bike_noshadow,
                R.drawable.ic_skating_noshadow, R.drawable.ic_gym, R.drawable.ic_yoga };
        return type >= 0 && type < icons.length ? icons[type] : R.drawable.ic_run;
    }

    /**
     * The workout field type that a row of a finished workout's details shows (1 date, 3 average
     * and 4 top speed, 6 steps, 7 calories, 8 fat, 11 top, 12 ascent, 13 descent and 18 lowest
     * altitude, 15 time in the target zone, 17 distance accuracy, 19 best pace, 20 stride, 21
     * average and 22 top cadence, 23 laps).
     */
    private static int fieldOfRow(int row) {
        switch (row) {
            case 3: case 4: return TYPE_SPEED;
            case 6: case 21: case 22: return TYPE_STEPS;
            case 7: case 8: return TYPE_WORKOUT_KCAL;
            case 11: case 12: case 13: case 18: return TYPE_ALTITUDE;
            case 15: return TYPE_HMS_0PAD;
            case 17: return TYPE_DISTANCE;
            case 19: return TYPE_PACE;
            case 20: return TYPE_STRIDE_LENGTH;
            case 23: return TYPE_COUNTER;
            default: return TYPE_HMS;
        }
    }

    /** A detail row's value pattern: one decimal for speeds and stride, the time text as given, else a whole number. */
    public String getFormat(int row) {
        return row == 3 || row == 4 || row == 20 ? "%.1f" : row == 15 ? "%s" : "%d";
    }

    /** A detail row's unit. */
    public String getDescription(int row) {
        switch (row) {
            case 6: return context.getString(R.string.steps);
            case 8: return "g";
            case 20: return isMetric() ? "cm" : "in";
            case 21: case 22: return context.getString(R.string.cadency_units) + "/min";
            default: return getUnitLabel(fieldOfRow(row));
        }
    }

    public int getIconRes(int row) {
        return getIconResource(fieldOfRow(row));
    }

    /** The icon of a weather number as the weather lookup stores it (0 unknown .. 20). */
    public int getWeatherIcon(int weather) {
        TypedArray icons = context.getResources().obtainTypedArray(R.array.weather_icons);
        int id = icons.getResourceId(weather >= 0 && weather < icons.length() ? weather : 0, 0);
        icons.recycle();
        return id;
    }

    /** The name of a weather number, as a string resource. */
    public int getWeatherLabel(int weather) {
        return weather >= 0 && weather < WEATHER_NAMES.length ? WEATHER_NAMES[weather] : WEATHER_NAMES[0];
    }

    private static final int[] WEATHER_NAMES = {R.string.weather_unknown, R.string.weather_tornado, R.string.weather_storm,
            R.string.weather_thunderstorm, R.string.weather_sleet, R.string.weather_drizzle, R.string.weather_rain,
            R.string.weather_snow, R.string.weather_hail, R.string.weather_mist, R.string.weather_fog, R.string.weather_squalls,
            R.string.weather_windy, R.string.weather_cold, R.string.weather_cloudy, R.string.weather_partly_cloudy,
            R.string.weather_clear, R.string.weather_hot, R.string.weather_showers, R.string.weather_heavy_snow,
            R.string.weather_snow_showers};
}
