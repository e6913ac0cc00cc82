package heartrate;

import android.content.Context;

import app.fitness.AppSettings;
import app.picker.SyncPreferences;
import app.util.AppUtils2;

import com.branotix.fenvazo.R;

/**
 * Where the heart rate comes from: the band's optical sensor (modes 0 off, 1 during workouts, 2
 * all day), or a heart-rate strap (the HRM10 sync). The settings screen reads these to show the
 * heart-rate rows.
 */
public class HeartRateSources {

    /** The band has an optical sensor, so its heart rate can be synced. */
    public static boolean isOpticalSyncAllowed(Context context) {
        return AppUtils2.hasFeatureSetA(context);
    }

    /** The strap's heart rate (HRM10) is synced. */
    public static boolean isHrm10SyncAllowed(Context context) {
        return SyncPreferences.load(context).hrm10Enabled;
    }

    /** The name of an optical sensor mode; empty for the other modes. */
    public static String getModeSummary(int mode, Context context) {
        String[] names = context.getResources().getStringArray(R.array.optical_heart_rate_modes);
        return mode >= 0 && mode < names.length ? names[mode] : "";
    }

    /** Keeps the optical sensor mode, for the band's next sync. */
    public static void applySensorMode(int mode, Context context) {
        SyncPreferences preferences = SyncPreferences.load(context);
        preferences.sensorMode = mode;
        SyncPreferences.save(context, preferences);
        AppSettings.getInstance(context).setSensorMode(mode);
    }
}
