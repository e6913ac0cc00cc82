/*
 * Mutable record of a timed entry with optional sleep segments, plus a static in-place sort by
 * time.
 */
package com.branotix.ilib.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SortableRecord
{
    public long    time;
    public double  distance;
    public short   type;
    public long    duration;
    public boolean valid;
    public boolean moving;
    public ArrayList<SleepAnalyzer.SleepSegment> segments;

    public SortableRecord()
    {
        this.time     = 0;
        this.distance = 0.0;
        // -1 marks a record with no type yet; it is not 1001, so it gets no priority when times
        // tie.
        this.type     = -1;
        this.duration = 0;
        this.valid    = false;
        this.moving   = false;
        this.segments = null;
    }

    /**
     * Sorts in place, earliest time first. On equal times, records of type 1001 compare as earlier
     * than records of any other type.
     */
    public static void sortByTime(final List<SortableRecord> list)
    {
        // Sort.
        Collections.sort(list, new Comparator<SortableRecord>() {

            @Override
            public int compare(SortableRecord lhs, SortableRecord rhs)
            {
                final long diff = lhs.time - rhs.time;

                if (diff < 0)
                    return (-1);

                if (diff == 0)
                    return (rhs.type == 1001) ? ((lhs.type == 1001) ? 0 : 1) : ((lhs.type == 1001) ? -1 : 0);

                return (1);
            }
        });
    }
}
