package com.branotix.ilib.service;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One minute of heart rate in a day: its start (and middle), length, rate (value) over count
 * readings, the sleep state then, and the steps, activity level and movement seen in it.
 */
class HeartRateMinute {
    long start;
    long mid;
    int duration;
    double value;
    long count;
    int state;
    long steps;
    long level;
    boolean moving;

    /** Lowest rate first. */
    static void sort(ArrayList<HeartRateMinute> minutes) {
        Collections.sort(minutes, (a, b) -> Double.compare(a.value, b.value));
    }
}
