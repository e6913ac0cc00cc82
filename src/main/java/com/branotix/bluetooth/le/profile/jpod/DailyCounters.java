/*
 * Decodes a daily counters response into an immutable record of a day tag and step, jump, other
 * and bike revolution counts, and checks the tag against the accepted range.
 */
package com.branotix.bluetooth.le.profile.jpod;

import static ble.BtUtils.readUint16;
import static ble.BtUtils.readUint32;
import static ble.BtUtils.readUint8;

public class DailyCounters {
	public final int dayTag;
	public final long steps;
	public final long jumps;
	public final long other;
	public final long bikeRevos;

	public DailyCounters(int dayTag, long steps, long jumps, long other, long bikeRevos) {
		this.dayTag = dayTag;
		this.steps = steps;
		this.jumps = jumps;
		this.other = other;
		this.bikeRevos = bikeRevos;
	}
	
	public static DailyCounters parse(byte[] data) {
		
		// Nine bytes are required: a 1-byte tag, 4-byte steps and two 2-byte counts.
		if (data == null || data.length < 9) {
			return null; // invalid response
		}
		
		int dayTag = readUint8(data, 0);
		// A firmwareLevel of 0 makes steps 0.
		long stepsRaw = readUint32(data, 1) * JPodProfile.firmwareLevel;
		long jumps = readUint16(data, 5);
		long other = readUint16(data, 7);
		long bikeRevos = 0;
		
		// Bike revolutions are read only when at least 13 bytes arrive; otherwise they stay 0.
		if (data.length - 9 >= 4)
			bikeRevos = readUint32(data, 9);
		
		return new DailyCounters(dayTag, stepsRaw, jumps, other, bikeRevos);
	}
	
	public static boolean isDayTag(int tag) {
		// Accepts 0xf0 to 0xf6, seven tags; 0xf7 is rejected.
		return tag >= 0xf0 && tag < 0xf7;
	}
	
	public boolean isValid() {
		return isDayTag(dayTag);
	}

	@Override
	public String toString() {
		return "[isValid=" + isValid() + ", dayTag=" + dayTag 
				+ ", steps=" + steps + ", jumps=" + jumps + ", other=" + other
				+ ", bikeRevos" + bikeRevos + "]";
	}
}
