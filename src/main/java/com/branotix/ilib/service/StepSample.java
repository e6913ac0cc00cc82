package com.branotix.ilib.service;

/** A live step sample from the band: time, steps, distance, cadence, rate and state flags. */
class StepSample extends SampleSlot {
    long timeMs;
    int steps;
    long distanceCm;
    float cadence;
    float rate;
    short flags;
    int state;
    short mode;
    int eventCount;
}
