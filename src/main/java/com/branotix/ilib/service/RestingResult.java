package com.branotix.ilib.service;

/** The day's resting heart rate and the window it was taken from. */
class RestingResult {
    long start;
    long end;
    double value;
}
