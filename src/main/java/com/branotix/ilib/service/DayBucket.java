package com.branotix.ilib.service;

/** One 30-second slot of the daily activity diary: its offset in the day and what was counted. */
class DayBucket {
    long offset;
    /** -1 while the slot holds no steps, as the tracker reads an empty slot. */
    short steps = -1;
    long distance;
    long calories;
}
