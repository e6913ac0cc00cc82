/*
 * Serializable holder for one heart-rate reading, its time and the workout it belongs to, with a
 * helper that orders a list of readings by time.
 */
package app.training;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HeartRateSample implements Serializable {
    private long workoutId;
    private long time;
    private int value;

    public HeartRateSample() {
        // A new sample starts with value -1, while workoutId and time keep Java's default of 0.
        setValue(-1);
    }
    protected void setWorkoutId(long workoutId) {
        this.workoutId = workoutId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setValue(int value) {
        this.value = value;
    }

    protected long getWorkoutId() {
        return this.workoutId;
    }

    public long getTime() {
        return this.time;
    }

    public int getValue() {
        return this.value;
    }

    public static void sortByTime(List<HeartRateSample> values) {
        Collections.sort(values, new Comparator<HeartRateSample>(){
            public int compare(HeartRateSample src, HeartRateSample dst){
                // Only the sign of the difference is returned, so the list is sorted in place with
                // the earliest time first.
                long time = src.time - dst.time;

                if (time < 0) {
                    return -1;
                }
                else if (time == 0) {
                    return 0;
                }

                return 1;
            }
        });
    }


}
