// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

/** The history of each signed-in account, kept for the life of the process. */
final class FitStore {
    static final List<DataPoint> points = new ArrayList<>();
    static final List<Session> sessions = new ArrayList<>();

    private FitStore() {
    }
}
