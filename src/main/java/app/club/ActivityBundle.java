/*
 * Pairs workout summaries with step summaries in two public lists that the bundle owns.
 */
package app.club;

import java.util.ArrayList;

import app.training.WorkoutSummary2;

public class ActivityBundle
{
    public ArrayList<WorkoutSummary2> entries;
    public ArrayList<StepSummary> summaries;

    /**
     * Copies elements one by one into fresh lists, so later changes to the caller's lists don't
     * reach the bundle, while the elements themselves stay shared. A null argument leaves that
     * list empty.
     */
    public ActivityBundle(ArrayList<WorkoutSummary2> entries, ArrayList<StepSummary> summaries)
    {
        this.entries = new ArrayList<WorkoutSummary2>();
        this.summaries = new ArrayList<StepSummary>();

        if (entries != null)
            for (int i = 0; i < entries.size(); i++)
                this.entries.add(entries.get(i));

        if (summaries != null)
            for (int i = 0; i < summaries.size(); i++)
                this.summaries.add(summaries.get(i));
    }
}
