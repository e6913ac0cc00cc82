// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness.data;

public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", "activity");
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", "activity");
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", "location");
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", "body");
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment", "activity");
    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight", "body");

    private final String name;
    private final String scope;

    private DataType(String name, String scope) {
        this.name = name;
        this.scope = scope;
    }

    public String getName() {
        return name;
    }

    /** The Fit scope ("activity", "location", "body") that reading and writing it needs. */
    public String getScopeGroup() {
        return scope;
    }
}
