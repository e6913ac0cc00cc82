/*
 * Mutable per-sample speed entry, plus a static in-place sort by ascending speed.
 */
package com.branotix.ilib.service;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SpeedRecord
{
    public long time;
    public long elapsed;
    public boolean valid;
    public boolean moving;
    public double  distance;
    public double  speed;
    public int     index;

    public SpeedRecord()
    {
        this.time     = 0;
        this.elapsed  = 0;
        this.valid    = false;
        this.moving   = false;
        this.distance = 0.0;
        this.speed    = 0.0;
        // -1 marks an entry that has not been given an index yet.
        this.index    = -1;
    }

    public static void sortBySpeed(final List<SpeedRecord> list)
    {
        // Sort.
        Collections.sort(list, new Comparator<SpeedRecord>() {

            @Override
            public int compare(SpeedRecord lhs, SpeedRecord rhs)
            {
                // Ascending by speed. Equal speeds return 0 and keep their list order, because
                // Collections.sort is stable.
                final double diff = lhs.speed - rhs.speed;

                if (diff < 0)
                    return (-1);

                if (diff == 0)
                    return 0;

                return (1);
            }
        });
    }
}
