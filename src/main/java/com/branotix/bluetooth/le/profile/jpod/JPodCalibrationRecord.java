/*
 * Decodes calibration records of head type 1 or 10 into an array of three-channel samples. parse
 * checks for a head and at least eight bytes, then picks the decoder by type. Both decoders skip
 * the first eight bytes and fill the samples array sized by the constructor. Only the type 1
 * layout carries per-sample values, a position and flags; for type 10 these stay zero.
 */
package com.branotix.bluetooth.le.profile.jpod;

import ble.BtUtils;

import java.util.Arrays;
import java.util.Locale;

public class JPodCalibrationRecord extends JPodRecord {
    public static class Sample {
        public int value;
        public final int[] channels;

        /**
         * The varargs array becomes the channels array directly; each decoder passes exactly three
         * axes.
         */
        Sample(int... values) {
            channels = values;
        }
    }

    private int position;
    private int flags;
    private final Sample[] samples;

    JPodCalibrationRecord(HeadInfo head) {
        super(head);
        // Type 10 gets 20 slots and every other type 25, matching the counts the two decoders
        // read.
        samples = new Sample[head.getType() == 10 ? 20 : 25];
    }

    static JPodCalibrationRecord parse(HeadInfo info, byte[] data) {
        if (info == null
            || data == null
            || data.length < 8)
            return null;

        switch (info.getType()) {
            case 1:
                return parseV1(info, data);

            case 10:
                return parseV10(info, data);

            default:
                return null;
        }
    }

    private static JPodCalibrationRecord parseV1(HeadInfo head, byte[] payload) {
        if (head == null
            || head.getType() != 1
            || payload == null
            || payload.length < 8)
            return null;

        JPodCalibrationRecord record = new JPodCalibrationRecord(head);
        int offset = 8;

        // Padding to 128 bytes lets the fixed layout, which reads up to byte 111, run without
        // bounds checks; the added bytes decode as zeros.
        if (payload.length < 128)
            payload = Arrays.copyOf(payload, 128);

        for (int r = 0; r < 25; ++r) {
            // Each axis is one signed byte moved into the high byte of a short, so 0x02 becomes
            // 512 and 0xFF becomes -256; the 25 triples take bytes 8 to 82.
            short ax = (short) payload[offset++];
            short ay = (short) payload[offset++];
            short az = (short) payload[offset++];

            ax <<= 8;
            ay <<= 8;
            az <<= 8;

            record.samples[r] = new Sample(ax, ay, az);
        }

        // The 25 unsigned byte values follow at bytes 83 to 107, one per sample, in the same order
        // as the triples.
        for (int r = 0; r < 25; ++r) {
            int value = BtUtils.readUint8(payload, offset++);
            record.samples[r].value = value;
        }

        // Position and flags are 16-bit fields at bytes 108 and 110.
        record.position = BtUtils.readUint16(payload, offset);
        record.flags = BtUtils.readUint16(payload, offset + 2);

        return record;
    }

    private static JPodCalibrationRecord parseV10(HeadInfo head, byte[] payload) {
        int offset = 8;
        // The scan is capped at 120 bytes after the header and never runs past the payload. A full
        // 128-byte payload gives exactly 20 six-byte triples. A 50-byte payload gives size 50 and
        // 7 triples, and the remaining entries stay null.
        int size = 8 + Math.min(payload.length - 8, 120);
        int index = 0;

        JPodCalibrationRecord record = new JPodCalibrationRecord(head);

        // Each pass reads three signed 16-bit axes; a trailing fragment shorter than six bytes is
        // ignored.
        while (offset + 6 <= size) {
            int ax = BtUtils.readInt16(payload, offset);
            offset += 2;
            int ay = BtUtils.readInt16(payload, offset);
            offset += 2;
            int az = BtUtils.readInt16(payload, offset);
            offset += 2;

            if (index < record.samples.length)
                record.samples[index++] = new Sample(ax, ay, az);
        }

        return record;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{%s, pos=%d, flags=%d}", super.toString(), position, flags);
    }
}
