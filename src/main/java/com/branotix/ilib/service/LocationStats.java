/*
 * Holds first and last times, both 0, and a maximum speed starting at -1.
 */
package com.branotix.ilib.service;

class LocationStats
{
	long firstTime = 0, lastTime = 0;
	double maxSpeed = -1;
}
