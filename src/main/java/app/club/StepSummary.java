/*
 * Holds step, calorie and distance totals for a time range given by startTime and endTime.
 */
package app.club;

public class StepSummary
{
    public long startTime;
    public long endTime;
    public long totalDistance;
    public long totalCalories;
    public long totalSteps;

    public StepSummary() {
        init();
    }

    /**
     * Times start at -1 and totals at 0, so a new summary reads as having no range yet.
     */
    private void init() {
        startTime = -1;
        endTime = -1;
        totalDistance = 0;
        totalCalories = 0;
        totalSteps = 0;
    }

    @Override
    public String toString() {
        String s = "";
        s = "utcTimeStart =" + startTime;
        s += " utcTimeEnd=" + endTime;
        s += " totalSteps=" + totalSteps;
        s += " totalCalories=" + totalCalories;
        s += " totalDistance=" + totalDistance;
        s += "\n";
        return s;
    }
}
