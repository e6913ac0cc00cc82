package com.branotix.ilib.service;

/** The part of a workout (summaryId) that falls in one day: start and end in seconds. */
class SummaryRange {
    long summaryId;
    long start;
    long end;
}
