package app.training;

import logging.Logger;

/**
 * Holder of per-session counters, zone data and flags; reset clears it to zero for the next
 * session.
 */
public class LoggerServiceInfo {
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

    private long[] zoneCounts = new long[4];
    private boolean[] flags = new boolean[37];
    private long flagBits;

    public void setPauseTime(long l) {
        pauseTime = l;
    }

    public void setLapCount(long l) {
        lapCount = l;
    }

    public void setElevation(long l) {
        elevation = l;
    }

    public void setZoneCount(long l) {
        zoneCount = l;
    }

    public void setLaps(long l) {
        laps = l;
    }

    public void setStrideLength(long l) {
        strideLength = l;
    }

    public void setZoneIndex(long l) {
        zoneIndex = l;
    }

    public void setZoneDuration(long l) {
        zoneDuration = l;
    }

    public void setStepCount(long l) {
        stepCount = l;
    }

    public void setSpeedSum(long l) {
        speedSum = l;
    }

    public void setDistance(long l) {
        distance = l;
    }

    public void setMaxAltitude(long l) {
        maxAltitude = l;
    }

    /**
     * Keeps the given array itself, so later changes by the caller show up here. reset clears four
     * entries, so a non-null array shorter than 4 makes it throw.
     */
    void setZoneCounts(long[] ia) {
        zoneCounts = ia;
    }

    public void setCalories(long l) {
        calories = l;
    }

    public void setZoneTime(long l) {
        zoneTime = l;
    }

    public void setSessionStart(long l) {
        sessionStart = l;
    }

    public void setSessionEnd(long l) {
        sessionEnd = l;
    }

    public void setCadence(long l) {
        cadence = l;
    }

    public void setFlagBits(long l) {
        flagBits = l;
    }

    public void setMinAltitude(long l) {
        minAltitude = l;
    }

    /**
     * Shares the array the same way as setZoneCounts. reset clears 37 entries, so a non-null array
     * must hold at least 37.
     */
    public void setFlags(boolean[] ba) {
        flags = ba;
    }

    public void setHeartRate(long l) {
        heartRate = l;
    }

    public void setMaxSpeed(long l) {
        maxSpeed = l;
    }

    public void setDuration(long l) {
        duration = l;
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
     * Returns the live array; writing into it changes this object.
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

    /**
     * Returns the live array, as getZoneCounts does.
     */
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
     * Zone fields are cleared through resetTimers, so both paths leave them the same way. Null
     * arrays are skipped.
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

        resetTimers();

        if (zoneCounts != null)
            for (int i = 0; i < 4; i++)
                zoneCounts[i] = 0;

        if (flags != null)
            for (int i = 0; i < 36 + 1; i++)
                flags[i] = false;

        flagBits = 0;
    }

    /**
     * Clears only the zone timing fields. zoneIndex becomes -1, not 0, unlike every other counter.
     */
    public void resetTimers() {
        zoneTime = 0;
        zoneCount = 0;
        zoneDuration = 0;
        zoneIndex = -1;
    }
}
