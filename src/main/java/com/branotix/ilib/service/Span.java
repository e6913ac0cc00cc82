/*
 * Plain holder of a start time, an end time and a distance value.
 */
package com.branotix.ilib.service;

class Span
{
    long   startTime;
    long   endTime;
    double distance;
}
