// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness.data;

public final class Value {
    private int intValue;
    private float floatValue;
    private String activity;

    public void setInt(int value) {
        intValue = value;
    }

    public void setFloat(float value) {
        floatValue = value;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public int asInt() {
        return intValue;
    }

    public float asFloat() {
        return floatValue;
    }

    public String asActivity() {
        return activity;
    }
}
