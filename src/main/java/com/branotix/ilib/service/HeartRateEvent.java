package com.branotix.ilib.service;

/** A heart-rate reading of the workout engine: its time (elapsed, ms) and rate (bpm). */
class HeartRateEvent extends ElapsedTimer {
    int heartRate;
}
