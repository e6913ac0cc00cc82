/*
 * A mutable holder for one activity stretch, filled through setters and read back through getters.
 * No field is checked or derived from another. The heart-rate list starts empty, so getHeartRates
 * returns null only after setHeartRates(null). The getter hands out the live list, so callers
 * adding to it change this point.
 */
package googlefit2;

import java.util.ArrayList;

/**
 * One stretch of activity (times in ms): its kind, steps, calories (cal), distance (m) and the
 * heart rates measured in it.
 */
public class FitDataPoint {

    /** A heart rate (bpm) over [start, end] ms. */
    public static class Sample {
        /**
         * A plain field triple with no checks. Nothing keeps start at or before end.
         */
        public long start;
        public long end;
        public long value;
    }

    private int activityType;
    private long startTime;
    private long endTime;
    private long steps;
    private long calories;
    private double distance;
    /**
     * Starts as an empty list rather than null, so samples can be added without first calling the
     * setter.
     */
    private ArrayList<Sample> heartRates = new ArrayList<>();

    public int getActivityType() {
        return activityType;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getSteps() {
        return steps;
    }

    public void setSteps(long steps) {
        this.steps = steps;
    }

    public long getCalories() {
        return calories;
    }

    public void setCalories(long calories) {
        this.calories = calories;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public ArrayList<Sample> getHeartRates() {
        return heartRates;
    }

    public void setHeartRates(ArrayList<Sample> heartRates) {
        this.heartRates = heartRates;
    }
}
