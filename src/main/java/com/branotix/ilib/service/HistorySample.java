package com.branotix.ilib.service;

/**
 * One entry of a workout's history, as the workout engine keeps it: by time (seconds, with the
 * distance covered, cm) or by distance (meters, with the time taken). -1 marks a missing value.
 */
class HistorySample {
    /** duration: the second of the workout a time entry stands at (its slot's bound); time: the seconds a distance entry took. */
    long time, duration;
    long meters, distance, elapsedDistance, distLimit;
    long speed, pace, heartRate, steps, calorie, calories;
    short cadence, activityLevel;
    long altitude, movingSpeed, moveTime, moveLength;
    long countSum, amountSum, cumulativeValue;
}
