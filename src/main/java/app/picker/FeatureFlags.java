package app.picker;

/**
 * What a sport type implies: the indoor types (1 running/walking, 3 other, 8 gym, 9 yoga, as
 * SportTypeDialog stores them) run without GPS.
 */
public class FeatureFlags {
    public static boolean isEnabled(int sportType) {
        return sportType == 1 || sportType == 3 || sportType == 8 || sportType == 9;
    }
}
