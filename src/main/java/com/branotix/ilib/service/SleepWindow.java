package com.branotix.ilib.service;

/** A stretch of sleep in a day: start and end, the index of its last minute, and its kind. */
class SleepWindow {
    long start;
    long end;
    int lastIndex;
    boolean primary;
    boolean longEnough;
}
