/*
 * Holds one point of a workout's route as plain fields, each with a getter and setter. Position
 * and altitude are doubles, and the remaining values are whole numbers.
 */
package app.training;

/**
 * One point of a workout's route (a SportWaypointInfo row): time, position, altitude, speed,
 * distance so far, flag, heart rate and duration so far.
 */
public class SportWaypoint {
    /**
     * Links the point to its workout, but nothing here checks that the workout exists.
     */
    private long workoutId;
    private long time;
    private double latitude;
    private double longitude;
    private double altitude;
    private long speed;
    private long distance;
    /**
     * Stored and returned as given, with no meaning applied here.
     */
    private long flag;
    private int heartRate;
    private long duration;

    public long getWorkoutId() { return workoutId; }
    public void setWorkoutId(long workoutId) { this.workoutId = workoutId; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public double getAltitude() { return altitude; }
    public void setAltitude(double altitude) { this.altitude = altitude; }
    public long getSpeed() { return speed; }
    public void setSpeed(long speed) { this.speed = speed; }
    public long getDistance() { return distance; }
    public void setDistance(long distance) { this.distance = distance; }
    public long getFlag() { return flag; }
    public void setFlag(long flag) { this.flag = flag; }
    public int getHeartRate() { return heartRate; }
    public void setHeartRate(int heartRate) { this.heartRate = heartRate; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
}
