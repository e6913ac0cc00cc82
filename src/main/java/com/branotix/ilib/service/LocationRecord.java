/*
 * Mutable field holder for one location sample, adding position, motion and source values to those
 * of ElapsedTimer.
 */
package com.branotix.ilib.service;

class LocationRecord extends ElapsedTimer
{
    double latitude;
    double longitude;
    double distance;
    double speed;

    float  accuracy;
    float  heading;

    int    type;
    double altitude;
    double rawAltitude;
    int    provider;
    int    status;
}
