package app.fitness;

import android.content.Context;

/**
 * What the paired band can do.
 */
public class FeatureManager {
    /** Whether a fitness band is paired (a strap alone has no fitness features). */
    public static boolean hasFitnessFeature(Context context) {
        return AppSettings.getInstance(context).getBoundDevice() != null;
    }
}
