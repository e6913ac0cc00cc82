package com.branotix.ilib.service;

import java.util.ArrayList;
import java.util.Collections;

/** A sleep window's resting heart rate (value, with its deviation) as a candidate for the day's. */
class RestingCandidate {
    long start;
    long end;
    double value;
    double deviation;
    int state;
    boolean primary;
    boolean longEnough;

    /** Lowest rate first. */
    static void sort(ArrayList<RestingCandidate> candidates) {
        Collections.sort(candidates, (a, b) -> Double.compare(a.value, b.value));
    }
}
