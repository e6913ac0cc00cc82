/*
 * Linear searches for subclasses: the first DayRecord whose extra id equals the argument yields
 * its record id, the first workout whose minimum pace equals it yields its workout id, and no
 * match yields 0.
 */
package app.training;

import java.util.ArrayList;

abstract class TableHelper
{
    protected long findRecordIdByExtraId(long extraId, ArrayList<DayRecord> records)
    {
        for (DayRecord item : records)
            if (item.getExtraId() == extraId)
                return item.getRecordId();
        return 0;
    }

    protected long findWorkoutIdByMinPace(long minPace, ArrayList<WorkoutSummary2> workouts)
    {
        for (WorkoutSummary2 item : workouts)
            if (item.getMinPace() == minPace)
                return item.getWorkoutId();
        return 0;
    }
}
