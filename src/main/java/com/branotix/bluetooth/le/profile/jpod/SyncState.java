/*
 * Holds the pod's clock sync and status state and converts between host and device time.
 * parseClock fixes the static clockOffset, which every instance shares, and scales by the static
 * tickScale, which PanicRecord also uses. parseStatus and parseAccel record the latest status and
 * accelerometer reading, and reset clears per-sync fields.
 */
package com.branotix.bluetooth.le.profile.jpod;

import static ble.BtUtils.readUint16;
import static ble.BtUtils.readUint32;

import java.util.UUID;

class SyncState {
	
	static long clockOffset;
	static double tickScale; // chip dependent tick scale factor
	
	private long rtcBase;
	private int version;
	private int sequence = -1;

	long statusCode = -1;
	int flags = 0;

	JPodLocation	dataBlock = new JPodLocation();
	AccelSample		lastAccel = new AccelSample();

	SyncState() {
		// This also resets the static chipType and tickScale, so the real chip must be set after
		// construction.
		setChipType(null);
	}
	
	// Conversion helpers
	
	static long toSeconds(long ms) {
		// With clockOffset 500, toSeconds(2500) is 3 and toTicks(3) gives back 2500.
		return (ms + clockOffset) / 1000;
	}
	
	static long toTicks(long epochInSeconds) {
		return (epochInSeconds * 1000) - clockOffset;
	}
	
	static long toRawTicks(long ms) {
		long raw = ms - clockOffset;
		if (tickScale != 0)
			raw /= tickScale;
		return raw;
	}

	// Accessors
	
	long getClockOffset() {
		return clockOffset;
	}
	long getRtcBase() {
		return rtcBase;
	}
	int getVersion() {
		return version;
	}
	
	// Properties helpers

	boolean isStatusZero() {
		return statusCode == 0;
	}
	
	boolean hasFlags() {
		return flags != 0;
	}
	
	// Update state
	
	boolean parseStatus(byte[] data) {
		if (data == null || data.length < 5)
			return false;
		
		statusCode = readUint32(data, 1);
		
		// optional magic followed by flags
		if (data.length - 5 >= 8) {
			long magic = readUint32(data, 5);
			// Flags need 13 bytes and the expected magic value; only their low byte is kept.
			if (magic == 538248215L) {
				long flags = readUint32(data, 9);
				this.flags = (int) (flags & 0xff);  
			}
		}
		
		return true;
	}
	
	boolean parseAccel(byte[] data, long hostTime) {
		if (data == null || data.length < 7)
			return false;
		
		short x = (short) readUint16(data, 1);
		short y = (short) readUint16(data, 3);
		short z = (short) readUint16(data, 5);
		
		// rtcClock 0 makes this sample fail AccelSample.isValid.
		lastAccel.rtcClock = 0;
		lastAccel.hostTime = hostTime;
		lastAccel.axes[0] = x;
		lastAccel.axes[1] = y;
		lastAccel.axes[2] = z;
		
		return true;
	}
	
	boolean parseClock(byte[] data, long hostTime) {
		if (data == null || data.length < 20)
			return false;
		
		int offs = 1;
		short x, y, z;
		
		version = readUint16(data, offs);
		offs += 2;
		
		long rtcRaw = readUint32(data, offs);
		// The 32-bit counter is shifted into the upper bits of a 48-bit value.
		long rtcBase = rtcRaw << 16;
		long hostTimeUs = hostTime * 1000;
		this.rtcBase = rtcBase; 
		clockOffset  = hostTimeUs - rtcBase;
		offs += 4;
		
		x = (short) readUint16(data, offs);
		offs += 2;
		y = (short) readUint16(data, offs);
		offs += 2;
		z = (short) readUint16(data, offs);
		offs += 2;
		
		lastAccel.rtcClock = rtcBase;
		lastAccel.hostTime = hostTime;
		lastAccel.axes[0] = x;
		lastAccel.axes[1] = y;
		lastAccel.axes[2] = z;
		
		// The 20-byte minimum leaves 7 bytes here, so the sequence, and on nRF the high bits, are
		// always present.
		if (data.length - offs >= 2) {
			sequence = readUint16(data, offs);
			offs += 2;
		}
		
		if (data.length - offs >= 2 && AbstractJPodProfile.chipType == SocType.SOC_NRF) {
			long baseHi = readUint16(data, offs);
			offs += 2;
			
			// unshifted 48-bit counter, scaled by the chip tick factor
			rtcBase = (long) (((baseHi << 32) | rtcRaw) * tickScale);
			this.rtcBase = rtcBase;
			clockOffset = hostTimeUs - rtcBase;
			lastAccel.rtcClock = rtcBase;
		}
		
		return true;
	}

	void reset(boolean clearStatus) {
		version = 0;
		rtcBase = 0;
		// A fresh object, so references to the old one keep their values; clockOffset is not
		// reset.
		lastAccel = new AccelSample();
		sequence = -1;
		
		if (clearStatus) {
			statusCode = -1;
			flags = 0;
		}
	}
	
	void setChipType(UUID bleChipUuid) {
		
		SocType soc = SocType.fromUuid(bleChipUuid);

		AbstractJPodProfile.chipType = soc;
		
		// On non-CSR chips one tick is 1000000/32768 units, so 32768 ticks scale to 1000000.
		tickScale = soc == SocType.SOC_CSR ? 1 : (1000000.0d / 32768);
	}
}
