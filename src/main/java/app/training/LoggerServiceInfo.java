/*
 * Holds the running totals and limits of one training session as plain long fields, plus per-zone
 * counters and a fixed-size flag array. All of it is read and written through setters and getters
 * with no checks or derived values. reset() returns every field to its starting state and hands
 * the zone timer fields to resetTimers(), so those can also be cleared alone without touching the
 * session totals. The two arrays are stored and returned by reference, so a caller that changes a
 * returned array changes this object's state.
 */
package app.training;

import logging.Logger;

public class LoggerServiceInfo {
    /**
     * Tag passed to Logger for every message this class writes.
     */
    private static final String TAG = "s";

    private long sessionStart;
    private long sessionEnd;
    private long distance;
    private long duration;
    private long calories;
    private long heartRate;
    private long pauseTime;
    private long lapCount;
    private long speedSum;
    private long maxSpeed;
    private long stepCount;
    private long elevation;
    private long minAltitude;
    private long maxAltitude;
    private long cadence;
    private long strideLength;
    private long laps;
    private long zoneTime;
    private long zoneCount;
    private long zoneDuration;
    private long zoneIndex;

    /**
     * Four counters, indexed 0 to 3; reset() clears exactly these four slots.
     */
    private long[] zoneCounts = new long[4];
    /**
     * Thirty-seven flags, indexed 0 to 36; reset() clears all thirty-seven by index.
     */
    private boolean[] flags = new boolean[37];
    private long flagBits;

    public void setPauseTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }

    public void setLapCount(long lapCount) {
        this.lapCount = lapCount;
    }

    public void setElevation(long elevation) {
        this.elevation = elevation;
    }

    public void setZoneCount(long zoneCount) {
        this.zoneCount = zoneCount;
    }

    public void setLaps(long laps) {
        this.laps = laps;
    }

    public void setStrideLength(long strideLength) {
        this.strideLength = strideLength;
    }

    public void setZoneIndex(long zoneIndex) {
        this.zoneIndex = zoneIndex;
    }

    public void setZoneDuration(long zoneDuration) {
        this.zoneDuration = zoneDuration;
    }

    public void setStepCount(long stepCount) {
        this.stepCount = stepCount;
    }

    public void setSpeedSum(long speedSum) {
        this.speedSum = speedSum;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public void setMaxAltitude(long maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    /**
     * Package-private, unlike the other setters. It keeps the caller's array itself, so later
     * writes by either side are shared, and reset() zeroes that array's first four entries.
     */
    void setZoneCounts(long[] zoneCounts) {
        this.zoneCounts = zoneCounts;
    }

    public void setCalories(long calories) {
        this.calories = calories;
    }

    public void setZoneTime(long zoneTime) {
        this.zoneTime = zoneTime;
    }

    public void setSessionStart(long sessionStart) {
        this.sessionStart = sessionStart;
    }

    public void setSessionEnd(long sessionEnd) {
        this.sessionEnd = sessionEnd;
    }

    public void setCadence(long cadence) {
        this.cadence = cadence;
    }

    public void setFlagBits(long flagBits) {
        this.flagBits = flagBits;
    }

    public void setMinAltitude(long minAltitude) {
        this.minAltitude = minAltitude;
    }

    /**
     * Keeps the caller's array itself rather than a copy; reset() will then clear its first
     * thirty-seven entries in place.
     */
    public void setFlags(boolean[] flags) {
        this.flags = flags;
    }

    public void setHeartRate(long heartRate) {
        this.heartRate = heartRate;
    }

    public void setMaxSpeed(long maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getPauseTime() {
        return pauseTime;
    }

    public long getLapCount() {
        return lapCount;
    }

    public long getElevation() {
        return elevation;
    }

    public long getZoneCount() {
        return zoneCount;
    }

    public long getLaps() {
        return laps;
    }

    public long getStrideLength() {
        return strideLength;
    }

    public long getZoneIndex() {
        return zoneIndex;
    }

    public long getZoneDuration() {
        return zoneDuration;
    }

    public long getStepCount() {
        return stepCount;
    }

    public long getSpeedSum() {
        return speedSum;
    }

    public long getDistance() {
        return distance;
    }

    public long getMaxAltitude() {
        return maxAltitude;
    }

    /**
     * Returns the live array, not a copy.
     */
    public long[] getZoneCounts() {
        return zoneCounts;
    }

    public long getCalories() {
        return calories;
    }

    public long getZoneTime() {
        return zoneTime;
    }

    public long getSessionStartTime() {
        return sessionStart;
    }

    public long getSessionEnd() {
        return sessionEnd;
    }

    public long getCadence() {
        return cadence;
    }

    public long getFlagBits() {
        return flagBits;
    }

    public long getMinAltitude() {
        return minAltitude;
    }

    public boolean[] getFlags() {
        return flags;
    }

    public long getHeartRate() {
        return heartRate;
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Zeroes all session fields, clears both arrays in place and clears the bit field; the three
     * log lines only mark the call in the log.
     */
    public void reset() {
        Logger.log(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
        Logger.log(TAG, "$$$ LoggerServiceInfo.reset() $$$");
        Logger.log(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");

        sessionStart = 0;
        sessionEnd = 0;
        distance = 0;
        duration = 0;
        calories = 0;
        heartRate = 0;
        pauseTime = 0;
        lapCount = 0;
        speedSum = 0;
        maxSpeed = 0;
        stepCount = 0;
        elevation = 0;
        minAltitude = 0;
        maxAltitude = 0;
        cadence = 0;
        strideLength = 0;
        laps = 0;

        // Clears the zone timer fields through the same method callers can use on their own, so
        // both paths leave those fields in the same state.
        resetTimers();

        // Arrays are cleared element by element rather than replaced, so any reference a caller
        // got from a getter sees the zeroed values; the null checks cover a null passed to the
        // setters.
        if (zoneCounts != null)
            for (int i = 0; i < 4; i++)
                zoneCounts[i] = 0;

        // The bound 36 + 1 gives 37 iterations, indices 0 through 36, matching the default array
        // length.
        if (flags != null)
            for (int i = 0; i < 36 + 1; i++)
                flags[i] = false;

        flagBits = 0;
    }

    /**
     * Clears only the four zone fields; session totals, counters and flags are left as they are.
     */
    public void resetTimers() {
        zoneTime = 0;
        zoneCount = 0;
        zoneDuration = 0;
        // Set to -1 rather than 0, the only field a reset leaves non-zero; getZoneIndex() right
        // after reset() returns -1.
        zoneIndex = -1;
    }
}
