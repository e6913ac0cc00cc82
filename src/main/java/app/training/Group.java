package app.training;

/**
 * One lap of a workout (a SportLapsInfo row): its index, distance in meters and start and stop
 * times.
 */
public class Group {
    public long workoutId;
    public long lapIndex;
    public long lapDistance;
    public long lapStartTime;
    public long lapStopTime;
}
