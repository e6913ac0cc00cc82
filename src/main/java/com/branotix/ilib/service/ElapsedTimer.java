/*
 * Holds one mutable elapsed count, starting at zero, for package code.
 */
package com.branotix.ilib.service;

class ElapsedTimer {
	long elapsed = 0;
}
