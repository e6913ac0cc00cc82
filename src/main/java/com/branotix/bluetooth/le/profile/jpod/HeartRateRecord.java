/*
 * Builds heart rate records from a header and raw bytes, choosing a decoder by record type: 0x08
 * holds one bpm byte per interval, 0x09 a base bpm followed by 4-bit deltas, and 0x0b the same
 * with a leading scale byte that stretches the interval. Each decoder reads at most 120 payload
 * bytes after the 8-byte header and keeps only samples with a usable bpm. Each sample stores an
 * offset that getTimestamp adds to the record clock.
 */
package com.branotix.bluetooth.le.profile.jpod;

import static ble.BtUtils.readUint8;

import logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class HeartRateRecord extends JPodRecord {
	private static final String TAG = HeartRateRecord.class.getSimpleName();
	
	public class HeartRateSample {
		public long offset;
		public int bpm;
		
		HeartRateSample(long offset, int bpm) {
			this.offset = offset;
			this.bpm = bpm;
		}
		
		public long getTimestamp() {
			return getClockUs() + offset;
		}
		
		public long getEpochTime() {
			return convertClock(getTimestamp());
		}
	}
	
	private List<HeartRateSample> samples = new ArrayList<HeartRateSample>(120);
	
	HeartRateRecord(HeadInfo head) {
		super(head);
	}
	
	static HeartRateRecord fromBytes(HeadInfo head, byte[] bytes) {
		if (head == null || bytes == null || bytes.length < 8)
			return null;
		
		switch (head.getType()) {
		case 0x08:
			return parseSequence(head, bytes);

		case 0x09:
			return parseDeltaHr(head, bytes);
			
		case 0x0b:
			return parseDeltaHrScaled(head, bytes);
			
		default:
			return null;
		}
	}
	
	private static HeartRateRecord parseSequence(HeadInfo head, byte[] bytes) {
		
		// payload follows the 8-byte header, at most 120 bytes
		int i = 0, n = 8, total = bytes.length;
		int end = n + Math.min(total - n, 120);
		HeartRateRecord record = new HeartRateRecord(head);
		record.loadPayload(bytes);
		
		long offset = 0;
		
		for (i = n; i < end; i++, offset += 1000000) {
			int v = readUint8(bytes, i);
			// 0 and 255 are dropped, but the offset still advances, so later samples keep their
			// place in time.
			if (v != 0 && v != 255) {
				record.samples.add(record.new HeartRateSample(offset, v));
			}
		}
		
		return record;
	}

	private static HeartRateRecord parseDeltaHr(HeadInfo head, byte[] bytes) {
		return parseDeltaHrData(head, bytes, false);
	}

	private static HeartRateRecord parseDeltaHrScaled(HeadInfo head, byte[] bytes) {
		return parseDeltaHrData(head, bytes, true);
	}
	
	private static HeartRateRecord parseDeltaHrData(HeadInfo head, byte[] bytes, boolean scaled) {
		int i = 0, n = 8, total = bytes.length;
		int end = n + Math.min(total - n, 120);
		HeartRateRecord record = new HeartRateRecord(head);
		record.loadPayload(bytes);

		if (n < end) {
			int valueDelta;
			long offset = 0;
			int step = 1000000;
	
			if (scaled) {
				// A scale of 0 keeps the default step of 1000000.
				int scale = readUint8(bytes, n++);
				if (scale != 0)
					step = 1000000 * scale;
			}
	
			if (n >= end)
				return record;
			int v = readUint8(bytes, n++);
			if (v == 0 || v == 255) {
				Logger.log(TAG, "Empty HR record! bpm=" + v);
				return record;
			}
	
			record.samples.add(record.new HeartRateSample(0, v));
			// Each byte holds two deltas, low nibble first, each meaning nibble minus 7 (-7 to
			// +7); from a base of 80, byte 0x9a gives 83 and then 85.
			for (i = n; i < end; i++) {
				int nibble = readUint8(bytes, i);
				for (int k = 0; k < 2; k++) {
					// The offset advances for every nibble, including skipped 0x0f nibbles and
					// rejected deltas.
					offset += step;
	
					valueDelta = (nibble >> (k * 4)) & 0x0f;
	
					// delta 0x0f carries no sample
					if (valueDelta == 0x0f)
						continue;
	
					int next = v + (valueDelta - 7);
					if (next < 0) {
						Logger.logFormat(TAG, "Wrong HR delta at data[%dh%d], diffN=%d, bpmNext=%d", i + 1, (k % 2), valueDelta, next);
					} else {
						record.samples.add(record.new HeartRateSample(offset, next));
						v = next;
					}
				}
			}
		}
		
		return record;
	}

	@Override
	public boolean isInvalid() {
		return samples.isEmpty();
	}
	
	public List<HeartRateSample> getSamples() {
		return Collections.unmodifiableList(samples);
	}

	@Override
	public String toString() {
		return String.format(Locale.US,
				"{%s, items=%d}",
				super.toString(), samples.size());
	}
}
