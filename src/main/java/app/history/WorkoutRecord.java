/*
 * Wraps one WorkoutSummary2 for display in a list, adding a selected flag, an elapsed value set
 * from outside, the start day of month and a title taken from the type description. Most getters
 * read straight from the summary. getFlags and hasPhoto instead query a DataManager, built from
 * the loader's context, on each call.
 */
package app.history;

import java.util.Date;

import app.training.DataManager;
import app.training.WorkoutSummary2;

public class WorkoutRecord {

    private final WorkoutSummary2 summary;
    /**
     * Used only for its context when reading flags.
     */
    private final WorkoutLoader loader;
    private int dayOfMonth;
    private boolean selected = false;
    /**
     * Stays 0 until setElapsed is called.
     */
    private long elapsed;
    private String title;

    public WorkoutRecord(WorkoutLoader loader, WorkoutSummary2 summary) {
        this.loader = loader;

        this.summary = summary;
        // The summary time is in seconds, so it is multiplied by 1000 for Date. getDate then gives
        // the day in the device's default time zone.
        Date date = new Date(summary.getTime() * 1000L);
        dayOfMonth = date.getDate();
        selected = false;
        title = summary.getTypeDescription();
    }

    public long getAscent() {
        return summary.getRiseHeight();
    }

    public long getDescent() {
        return summary.getDropHeight();
    }

    public long getElapsed() {
        return elapsed;
    }

    public long getDistance() {
        return (long)summary.getDistance();
    }

    /**
     * Splits the duration into hours, minutes and seconds: 3725 gives 1 hour with 125 seconds
     * left, which gives 2 minutes and 5 seconds, printed as 01:02:05. Hours do not wrap, so 90000
     * gives 25:00:00.
     */
    public String formatDuration() {
        long seconds = getDuration();

        int h = (int)(seconds / (60 * 60));
        seconds = seconds - (h * 60 * 60);
        int m = (int)(seconds / 60);
        seconds = seconds - (m * 60);
        int s = (int)seconds;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    public long getDuration() {
        return summary.getDuration();
    }

    public boolean isSelected() {
        return selected;
    }

    public long getAverageHeartRate() {
        return summary.getAvgHeartRate();
    }

    String getNotes() {
        return "";
    }

    public long getMaxHeartRate() {
        return summary.getMaxHeartRate();
    }

    public long getStartEpoch() {
        return summary.getTime();
    }

    public long getSteps() {
        return summary.getSteps();
    }

    public void setElapsed(long value) {
        elapsed = value;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getId() {
        return summary.getWorkoutId();
    }

    /** The sport type. */
    public int getCategory() {
        return summary.getType();
    }

    public String getDescription() {
        return summary.getTypeDescription();
    }

    public long getAverageSpeed() {
        return summary.getAvgSpeed();
    }

    /** Kilocalories, as shown. */
    public String getCalories() {
        // Integer division drops the remainder, so 2499 shows as 2.
        return String.valueOf(summary.getCalories() / 1000);
    }

    /** The workout's mode; 2 marks the variant drawn in blue. */
    public long getSubType() {
        return summary.getMode();
    }

    /** The workout's sensor and mark flags, as stored with it. */
    public long getFlags() {
        // Each call builds a DataManager and reads the value stored under this workout's id.
        return new DataManager(loader.getContext()).getValueByKey(getId());
    }

    public boolean hasPhoto() {
        // Tests the bit with value 4; for example, flags 5 give true and flags 3 give false. Each
        // call repeats the lookup in getFlags.
        return (getFlags() & 4L) == 4L;
    }

    @Override
    public String toString() {
        // Returns the type description captured in the constructor.
        return title;
    }
}
