package chart;

/**
 * A recorded value as a chart reads it: its time in milliseconds, its value (or the recorder's
 * fallback for a missing one) and its flags.
 */
public interface ChartPoint {
    double getTime();

    double getValueOrFallback();

    int getFlags();
}
