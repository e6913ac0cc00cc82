/*
 * Holds start and end times, a distance, and a sample count and last time that start at -1.
 */
package com.branotix.ilib.service;

class SessionStats
{
	long startTime = 0, endTime = 0;
	int sampleCount = -1;
	long lastTime = -1;
	double distance = 0.0;
}
