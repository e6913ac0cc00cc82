package app.history;

import android.content.Context;

import com.branotix.fenvazo.R;

/** The icon of a chart page pick: a split type (0 time, 1 distance) or a data type (3, 5, 6, 11). */
public class WorkoutIconProvider {

    public WorkoutIconProvider(Context context) {
    }

    public int getIconResId(int code) {
        switch (code) {
            case 0:
                return R.drawable.ic_timer_black_36dp;
            case 1:
                return R.drawable.ic_golf_course_black_36dp;
            case 5:
                return R.drawable.ic_hourglass_black_36dp;
            case 6:
                return R.drawable.ic_glyphicons_66_flight;
            case 11:
                return R.drawable.ic_heart_outline_black_36dp;
            default:
                return R.drawable.ic_glyphicons_82_dashboard_dark;
        }
    }
}
