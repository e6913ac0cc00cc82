package app.history;

import android.content.Context;
import android.content.res.TypedArray;

import com.branotix.fenvazo.R;

import app.util.AppUtils2;

/** Names, icons and durations of workouts for the history and dashboard screens. */
public class Formatter {
    private final Context context;

    public Formatter(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The sport type's name; a type outside the list gives an empty name. */
    public String getSportName(int type) {
        String[] names = context.getResources().getStringArray(R.array.sport_names);
        return type >= 0 && type < names.length ? names[type] : "";
    }

    /** The sport type's icon, from the same icon sets as the workout cells; 0 when it has none. */
    public int getTypeIcon(int type) {
        TypedArray icons = context.getResources().obtainTypedArray(AppUtils2.isExtendedTypeStrict(context) ? R.array.icons : R.array.icons_black);
        int id = icons.getResourceId(type, 0);
        icons.recycle();
        return id;
    }

    /** Seconds as h:mm:ss, or m:ss under an hour. */
    public String formatDuration(long seconds) {
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }
}
