package app.picker;

/**
 * What a sport type implies: the indoor types (7-11 in SportTypeDialog) run without GPS.
 */
public class FeatureFlags {
    public static boolean isEnabled(int sportType) {
        return sportType >= 7 && sportType <= 11;
    }
}
