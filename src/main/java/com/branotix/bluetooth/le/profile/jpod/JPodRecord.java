package com.branotix.bluetooth.le.profile.jpod;

import ble.BtUtils;
import java.io.Serializable;
import java.util.List;

/**
 * Holds one record's head plus an optional raw payload. The clone shares head and payload with the
 * original, because super.clone is shallow.
 */
public class JPodRecord implements Cloneable {
	public  byte[] payload;
	long timeOffsetUs = -1;	// -1 when no offset is set
	HeadInfo head;
	int flags;
	
	/**
	 * On NRF chips this is one 32-bit read. Otherwise the first 16-bit value becomes the upper
	 * half, e.g. 0x0001 and 0x0002 give 0x00010002.
	 */
	public static long readTimestamp(byte[] data, int start) {
		long sec, extra;
		if (AbstractJPodProfile.chipType == SocType.SOC_NRF) {
			return BtUtils.readUint32(data, start);
		} else {
			sec = BtUtils.readUint16(data, start);
			extra =  BtUtils.readUint16(data, start+2);
		}
		return sec << 16 | extra;
	}
	
	/**
	 * Reads 6 bytes: a 16-bit value as bits 32..47, then the 32-bit timestamp at start + 2.
	 */
	public static long readWideTimestamp(byte[] data, int start) {
		long top = BtUtils.readUint16(data, start);
		return top << 32 | readTimestamp(data, start + 2);
	}
	
	/**
	 * Returns null when data is shorter than 20 bytes or fewer than 19 bytes follow start. If hi
	 * is given, it is filled in and returned instead of a new HeadInfo.
	 */
	static HeadInfo parseHead(int rid, byte[] data, int start, HeadInfo hi) {
		if (data==null || data.length < 20) return null;
		if (data.length - start < 19) return null;
		int type = BtUtils.readUint16(data, start);
		start += 2;
		long sec = JPodRecord.readWideTimestamp(data, start);
		if (AbstractJPodProfile.chipType == SocType.SOC_NRF) {
			sec *= SyncState.tickScale; // scale tick size
		}
		if (hi==null) {
			hi = new HeadInfo(rid, type, sec);
		} else {
			hi.id = rid;
			hi.type = type;
			hi.clockUs = sec;
		}
		return hi;
	}
	
	JPodRecord(HeadInfo hi) { head=hi; }
	
	static class HeadInfo implements Cloneable, Serializable {
		/**
		 * An id of -1 marks the head as invalid (see isValid).
		 */
		public HeadInfo() { this(-1, 4, 0); }		
		public HeadInfo(int id, int type, long clockUs) {
			this.id = id;
			this.type = type;
			this.clockUs = clockUs;
		}

		@Override
		public HeadInfo clone() {
			try {
				return (HeadInfo) super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
		
		void copy(HeadInfo other) {
			id = other.id;
			type = other.type;
			clockUs = other.clockUs;
		}
		/**
		 * Type packs the parameter in bits 8..15 and the record type in the low byte, e.g. 0x0304
		 * gives param 3, type 4.
		 */
		int getParam() { return (type>>>8)&0xff; }
		int getType() { return type&0xff; }
		boolean isValid() { return id != -1; }
		/**
		 * Keeps type, so a reset head still reports its record type.
		 */
		void reset() {
			id = -1;
			clockUs = 0;
		}
		@Override
		public String toString() {
			return String.format("{id=%d, type=%d (0x%x), clock=0x%x}",
					id, getType(), type, clockUs);
		}
		
		private static final long serialVersionUID = 9028129217576961L;
		int id;
		private int type;
		long clockUs;
	}

	@Override
	public JPodRecord clone() {
		try {
			return (JPodRecord) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	/**
	 * Converts a clock value: with the time offset set, adds it and divides
	 * by 1000, otherwise converts through SyncState.
	 */
	long convertClock(long clockUs) {
		// Example: clock 5000000 with offset 1000000 gives 6000.
		if (hasOffset()) {
			return (clockUs + timeOffsetUs)/1000;
		}
		return SyncState.toSeconds(clockUs);
	}
	
	// copies up to 120 bytes following the 8-byte head
	void loadPayload(byte[] data) {
		copyPayload(data, 8, 120);
	}
	
	/**
	 * Copies a section of data into payload, cropped to the end of data.
	 * Nothing happens if start is outside data or len is not positive.
	 * 
	 * @param data  original data array to save section of.
	 * @param start start location to begin save.
	 * @param len length of section.
	 */
	void copyPayload(byte[] data, int start, int len) {
		// Data must not be null. Otherwise payload is only replaced here, with a new array.
		if (start >= 0 && start < data.length && len > 0) {
			len = Math.min(data.length - start, len);
			byte[] copy = new byte[len];
			System.arraycopy(data, start, copy, 0, copy.length);
			payload = copy;
		}
	}

	public long getClockUs() { return head.clockUs; }
	
	public int getId() { return head.id; }
	
	public long getAdjustedClockUs() { return convertClock(head.clockUs); }
	
	public int getRecordType() {
		return head.getType();
	}
	
	/**
	 * True if r is at or before this record in history and every record from r up to this one is
	 * earlier than this record's clock. Type-7 records are exempt. Lookup uses indexOf, so only
	 * the first occurrence counts.
	 */
	boolean precedesIn(JPodRecord r, List<JPodRecord> history) {
		int i = history.indexOf(r);
		int j = history.indexOf(this);
		if (i == -1 || j == -1 || i > j) return false;
		long clock = getClockUs();
		while (i < j) {
			JPodRecord other = history.get(i);
			if (clock <= other.getClockUs() &&
				other.getRecordType() != 7) {
				return false; // history out of order
			}
			++i;
		}
		return true;
	}
	
	/**
	 * True if this record is at or before r in history and r's clock is later than every record
	 * from this one up to r.
	 */
	boolean followsIn(JPodRecord r, List<JPodRecord> history) {
		int i = history.indexOf(this);
		int j = history.indexOf(r);
		if (i == -1 || j == -1 || i > j) return false;
		long clock = r.getClockUs();
		while (i < j) {
			if (clock <= history.get(i).getClockUs()) return false; // history out of order
			++i;
		}
		return true;
	}
	
	/**
	 * True if this record is in history and earlier than clockUs, and no later entry reaches
	 * clockUs.
	 */
	boolean isLatestAt(long clockUs, List<JPodRecord> history) {
		int i = history.indexOf(this);
		if (i == -1) return false;
		if (getClockUs() >= clockUs) return false;
		while (++i < history.size()) {
			if (clockUs <= history.get(i).getClockUs()) return false; // history OOO
		}
		return true;
	}
	
	public boolean isInvalid() {
		return !head.isValid();
	}
	
	/**
	 * Returns true if the time offset flag is set.
	 * @return true if a time offset has been set
	 */
	public boolean hasOffset() {
		return (flags & 1) != 0;
	}
	
	/**
	 * -1 clears the offset. The flag bit is kept in step with timeOffsetUs, so hasOffset and
	 * convertClock agree.
	 */
	void setOffset(long off) {
		if (off == -1) {
			timeOffsetUs = -1;
			flags &= ~1;
		} else {
			timeOffsetUs = off;
			flags |= 1;
		}
	}
	
	@Override
	public String toString() {
		return String.format("{Head=%s, flags=0x%x}", head.toString(), flags);
	}
}
