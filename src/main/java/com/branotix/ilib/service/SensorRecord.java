package com.branotix.ilib.service;

/**
 * Mutable field holder for one sensor sample, built on ElapsedTimer.
 */
class SensorRecord extends ElapsedTimer
{
    float speed;
    float accuracy;
    float heading;
    int   status;
    int   satellites;
    int   mode;
    double distance;
}
