package app.picker;

import android.content.Context;

import app.util.AppUtils2;

/**
 * The span of the user's heart-rate zones, from the bottom of zone 1 to the top of zone 5, that a
 * heart-rate alert limit must lie outside of.
 */
public class HeartRateZoneSpan {
    public final int min;
    public final int max;

    private HeartRateZoneSpan(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static HeartRateZoneSpan getInstance(Context context) {
        return new HeartRateZoneSpan(AppUtils2.getRangeBounds(1, context)[0], AppUtils2.getRangeBounds(5, context)[1]);
    }
}
