package com.branotix.ilib.service;

/**
 * One entry of a workout's history, as the workout engine keeps it: by time (seconds, with the
 * distance covered, cm) or by distance (meters, with the time taken). -1 marks a missing value
 * (-9999 for altitude), so a new entry holds none.
 */
class HistorySample {
    /** duration: the second of the workout a time entry stands at (its slot's bound); time: the seconds a distance entry took. */
    long time = -1, duration;
    /** meters: the distance a distance entry stands at; distance: the cm a time entry covered. */
    long meters, distance = -1;
    long speed = -1, pace = -1, heartRate = -1, steps = -1, calorie = -1;
    short cadence = -1;
    long altitude = -9999;
    /** a time entry's running value, carried from slot to slot */
    long cumulativeValue;
}
