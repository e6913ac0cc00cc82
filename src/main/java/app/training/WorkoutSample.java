/*
 * Holds one sample point as an x and y pair together with a workout id and a type, which only the
 * package and subclasses can set; toString prints all four as decimal numbers.
 */
package app.training;

public class WorkoutSample {
    private long type;
    private long workoutId;
    private long x;
    private long y;

    public WorkoutSample() {
    }

    public WorkoutSample(long x, long y) {
        this.setX(x);
        this.setY(y);
    }

    public long getType() {
        return this.type;
    }

    protected long getWorkoutId() {
        return this.workoutId;
    }

    public long getX() {
        return this.x;
    }

    public long getY() {
        return this.y;
    }

    protected void setType(long type) {
        this.type = type;
    }

    protected void setWorkoutId(long workoutId) {
        this.workoutId = workoutId;
    }

    public void setX(long x) {
        this.x = x;
    }

    public void setY(long y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return String.format("workoutid=%d,type=%d,x=%d,y=%d", this.workoutId, this.type, this.x, this.y);
    }
}
