/*
 * Decodes a type-5 record whose payload holds, in order and each only if enough bytes remain, an
 * app panic code, a firmware panic code, a 48-bit RTC stamp and a 64-bit host time. When both
 * stamps are present, the record's offset is set to host time minus RTC time.
 */
package com.branotix.bluetooth.le.profile.jpod;

import ble.BtUtils;

public class PanicRecord extends JPodRecord {
	private int appPanic;
	private int fwPanic;
	private long syncedRtcClock = 0xffffffffffffL; // 48-bit all ones: no timestamp
	private long syncedHostTime = -1;
	
	PanicRecord(HeadInfo head) {
		super(head);
	}

	static PanicRecord parse(HeadInfo head, byte[] bytes) {
		if (head == null || head.getType() != 5 || 
				bytes == null || bytes.length < 8)
			return null;
		
		PanicRecord record = new PanicRecord(head);
		record.loadPayload(bytes);
		
		int n = Math.min(bytes.length - 8, 120);
		int p = 8;
		
		int appPanic = 0;
		int fwPanic = 0;
		long rtcClock = 0xffffffffffffL;
		long hostTime = -1;
		
		if (n >= 2) {
			appPanic = BtUtils.readUint16(bytes, p);
			n -= 2;
			p += 2;
		}
		
		if (n >= 2) {
			fwPanic = BtUtils.readUint16(bytes, p);
			n -= 2;
			p += 2;
		}
		
		if (n >= 6) {
			rtcClock = readWideTimestamp(bytes, p);
			if (AbstractJPodProfile.chipType == SocType.SOC_NRF) {
				// The sentinel is left unscaled so the checks below still recognise it.
				if (rtcClock != 0xffffffffffffL)
					rtcClock *= SyncState.tickScale; // scale chip ticks
			}
			p += 6;
			n -= 6;
		}
		
		if (n >= 8) {
			long hostTimeHigh = readTimestamp(bytes, p);
			p += 4;
			long hostTimeLow = readTimestamp(bytes, p);
			// The first 4 bytes are the high half.
			hostTime = (hostTimeHigh << 32) | hostTimeLow; 
		}
		
		// These fields are set before setOffset because the override reads them.
		record.appPanic = appPanic;
		record.fwPanic = fwPanic;
		record.syncedRtcClock = rtcClock;
		record.syncedHostTime = hostTime;
		
		// A host time of 0 is treated like a missing one.
		if (rtcClock != 0xffffffffffffL && hostTime != -1 && hostTime != 0) {
			hostTime -= rtcClock;
			record.setOffset(hostTime);
		}
		
		return record;
	}
	
	@Override
	void setOffset(long value) {
		long lastOffset = 0;
		if (syncedRtcClock == 0xffffffffffffL || syncedHostTime == -1) {
			super.setOffset(value);
			return;
		}
		
		lastOffset = syncedHostTime - syncedRtcClock;
		
		int cmp =
				value < lastOffset ? -1 : 
				(value == lastOffset ? 0 : 1); 
		super.setOffset(value);
	}

	@Override
	public String toString() {
		return String.format(
				"{%s, appPanic=0x%x, fwPanic=0x%x, syncedRtcClock=0x%x, syncedHostTime=0x%x}",
				super.toString(), 
				appPanic, fwPanic, syncedRtcClock, syncedHostTime);
	}
}
