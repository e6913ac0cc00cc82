/*
 * Parses a step notification into cumulative steps, jumps and the last jump air time, plus step
 * and jump deltas against a previous record. The static parse returns null on any exception and
 * uses prev only when it is a StepRecord.
 */
package com.branotix.bluetooth.le.profile.jpod;

import static ble.BtUtils.readUint16;
import static ble.BtUtils.readUint32;

import app.sensor.ble.SensorMeasurement;

public class StepRecord extends SensorMeasurement {
	private static final String TAG2 = StepRecord.class.getSimpleName();
	
	private long steps;
	private int jumps;
	private int lastJumpAirTime = -1;
	private int stepsDelta;
	private int jumpsDelta;
	
	public float ratio = -1;
	
	public static SensorMeasurement parse(
			byte[] data, 
			int location, 
			long timestamp, 
			SensorMeasurement prev) {
		
		StepRecord previous = null;
		
		if (prev != null) {
			if (prev instanceof StepRecord)
				previous = (StepRecord) prev;
		}
		
		StepRecord result;
		try {
			result = new StepRecord();
			result.parseWithPrevious(data, location, timestamp, previous);
		} catch (Exception e) {
			return null;
		}
		
		return result;
	}
	
	@Override
	public boolean isMoving() {
		return hasFlag(128);
	}
	
	@Override
	public int parse(byte[] data) {
		int i = super.parse(data);
		int remaining = data.length - i;
		
		// Fewer than 6 bytes after the base fields, or no moving flag (128), zeroes the counts.
		if (remaining < 6 || !isMoving()) {
			steps = 0;
			jumps = 0;
			lastJumpAirTime = -1;
			return i;
		}
		
		// A firmwareLevel of 0 returns with the counts untouched.
		if (JPodProfile.firmwareLevel == 0) {
			return i;
		}
		
		steps = readUint32(data, i) * JPodProfile.firmwareLevel; 
		i += 4;
		jumps = readUint16(data, i);
		i += 2;
		remaining -= 6;
		if (remaining >= 2) {
			lastJumpAirTime = readUint16(data, i);
			i += 2;
		} else {
			lastJumpAirTime = -1;
		}

		return i;
	}
	
	/**
	 * true gives the running total, false the delta from the previous record.
	 */
	public long getSteps(boolean total) {
		return total ? steps : stepsDelta;
	}
	
	protected int parseWithPrevious(
			byte[] data,
			int location,
			long timestamp,
			StepRecord prev) {

		int i = parse(data);
		
		// Set after parse, so the record carries the host receive time.
		this.timestamp = timestamp;
		setLocation(location);
		
		if (prev == null) {
			stepsDelta = 0;
			jumpsDelta = 0;
		} else {
			// Deltas are kept only when positive: 100 then 130 steps gives +30, while a drop to 5
			// leaves 0.
			long d = steps - prev.steps;
			if (d > 0)
				stepsDelta = (int) d;
			
			d = jumps - prev.jumps;
			if (d > 0)
				jumpsDelta = (int) d;
		}
		
		return i;
	}

	@Override
	public String toString() {
		return "{" + super.toString()
				+ ", steps=" + steps
				+ " (+" + stepsDelta + ")"
				+ ", jumps=" + jumps 
				+ " (+" + jumpsDelta + ")"
				+ ", lastJumpAirTime="
					+ lastJumpAirTime
				+ "}";
	}
}
