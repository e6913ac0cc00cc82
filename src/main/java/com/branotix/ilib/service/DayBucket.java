package com.branotix.ilib.service;

/** One 30-second slot of the daily activity diary: its offset in the day and what was counted. */
class DayBucket {
    long offset;
    short steps;
    long distance;
    long calories;
}
