/*
 * Mutable start and end stamps, a counter and active and paused switches, all starting at zero or
 * false.
 */
package com.branotix.ilib.service;

class StateFlags
{
    public long startTime;
    public long endTime;
    public int  count;
    public boolean active;
    public boolean paused;

    public StateFlags()
    {
        this.startTime = 0;
        this.endTime   = 0;
        this.count     = 0;
        this.active    = false;
        this.paused    = false;
    }
}
