/*
 * Holds a sensor location decoded from a byte buffer. parse fills the location id, a signed pair
 * of deltas for each of the three axes, and the flags; toString shows them with the name from
 * getLocationName. The copy constructor builds an instance with its own delta arrays.
 */
package com.branotix.bluetooth.le.profile.jpod;

import ble.BtUtils;

/**
 * Sensor location with two delta values per axis and flags.
 */
public class JPodLocation {
	public int flags;
	public int location;
	public final int[][] deltas;	// per axis X, Y, Z: two values

	public JPodLocation() {
		deltas = new int[3][];
		for (int i=0; i<deltas.length; ++i) {
			deltas[i] = new int[2];
		}
	}
	
	public JPodLocation(JPodLocation other) {
		flags = other.flags;
		location = other.location;
		// Each row is cloned, so writing to this copy's deltas does not change the arrays of
		// other.
		deltas = new int[3][];
		deltas[0] = other.deltas[0].clone();		
		deltas[1] = other.deltas[1].clone();		
		deltas[2] = other.deltas[2].clone();		
	}
	

	/**
	 * @param id location number, 1..4 are named.
	 * @return the location name, or "UNKNOWN".
	 */
	public static final String getLocationName(int id) {
		switch (id) {
		case 1: return "ON SHOE";
		case 2: return "IN SHOE";
		case 3: return "BODY";
		case 4: return "INDOOR BIKE";
		}
		return "UNKNOWN";
	}

    boolean parse(byte[] data) {
        // Needs 17 bytes because flags, the last field, ends at offset 0x10, while byte 0 is never
        // read; a shorter buffer leaves every field unchanged and returns false.
        if (data==null || data.length < 17) return false;

        location = BtUtils.readUint16(data, 0x01);
        // Deltas are read as signed values, unlike location and flags.
        deltas[0][0] = BtUtils.readInt16(data, 0x03);
        deltas[0][1] = BtUtils.readInt16(data, 0x05);

        deltas[1][0] = BtUtils.readInt16(data, 0x07);
        deltas[1][1] = BtUtils.readInt16(data, 0x09);

        deltas[2][0] = BtUtils.readInt16(data, 0x0b);
        deltas[2][1] = BtUtils.readInt16(data, 0x0d);

        flags = BtUtils.readUint16(data, 0x0f);
    	return true;
    }

    @Override
    public String toString() {
        return  "Location = " + getLocationName(location) + "("+location + ")" +
        		", dX=[" + deltas[0][0] + "," + deltas[0][1] + "]" +
                ", dY=[" + deltas[1][0] + "," + deltas[1][1] + "]" +
                ", dZ=[" + deltas[2][0] + "," + deltas[2][1] + "]" +
                ", Flags=0x" + Integer.toHexString(flags);
    }
}
