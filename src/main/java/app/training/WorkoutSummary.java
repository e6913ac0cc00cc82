/*
 * Serializable container for one workout's totals: times, speeds, distance, duration, elevation
 * gain, lap count and calories, plus a workout id visible only to the package and to subclasses.
 * The constructor marks unmeasured values with sentinels. A fresh instance reads -1 for start
 * time, end time, duration and elevation gain, and NaN for both speeds and the distance. Calories,
 * lap count and workout id start at 0.
 */
package app.training;

import java.io.Serializable;

public class WorkoutSummary implements Serializable {

   private long workoutId;
   private long startTime;
   private double averageSpeed;
   private double maxSpeed;
   private double totalDistance;
   private long endTime;
   private long duration;
   private long elevationGain;
   private long lapCount;
   private int calories;

   /**
    * NaN never compares equal, not even to itself, so the double fields must be tested with
    * Double.isNaN rather than ==.
    */
   public WorkoutSummary() {
      setStartTime(-1);
      setAverageSpeed(Double.NaN);
      setMaxSpeed(Double.NaN);
      setTotalDistance(Double.NaN);

      setEndTime(-1);
      setDuration(-1);
      setCalories(0);
      setElevationGain(-1);
   }

   public double getTotalDistance() {
      return totalDistance;
   }

   public long getDuration() {
      return duration;
   }

   public long getElevationGain() {
      return elevationGain;
   }

   public long getLapCount() {
      return lapCount;
   }

   public int getCalories() {
      return calories;
   }

   public double getAverageSpeed() {
      return averageSpeed;
   }

   public double getMaxSpeed() {
      return maxSpeed;
   }

   public long getEndTime() {
      return endTime;
   }

   public long getStartTime() {
      return startTime;
   }

   protected long getWorkoutId() {
      return workoutId;
   }

   public void setTotalDistance(double totalDistance) {
      this.totalDistance = totalDistance;
   }

   public void setDuration(long duration) {
      this.duration = duration;
   }

   public void setElevationGain(long elevationGain) {
      this.elevationGain = elevationGain;
   }

   public void setLapCount(long lapCount) {
      this.lapCount = lapCount;
   }

   public void setCalories(int calories) {
      this.calories = calories;
   }

   public void setAverageSpeed(double averageSpeed) {
      this.averageSpeed = averageSpeed;
   }

   public void setMaxSpeed(double maxSpeed) {
      this.maxSpeed = maxSpeed;
   }

   public void setEndTime(long endTime) {
      this.endTime = endTime;
   }

   public void setStartTime(long startTime) {
      this.startTime = startTime;
   }

   protected void setWorkoutId(long workoutId) {
      this.workoutId = workoutId;
   }
}
