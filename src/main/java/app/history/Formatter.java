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

    /** The sport type's name; a type outside the list gives an empty name. */
    public String getSportName(int type) {
        String[] names = context.getResources().getStringArray(R.array.sport_names);
        return type >= 0 && type < names.length ? names[type] : "";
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
