/*
 * Reads a file of fixed 2304-byte records and derives a validity window from the hour counters in
 * its first and last records, or from a single record held in memory. ZoneSource caches that
 * window in two forms: raw GPS seconds, and a Unix-seconds copy derived through
 * ZoneOffsetLookup.adjustStart. Each subclass's loadValidity fills the cache lazily.
 * ZoneFileSource can also read every record, keeping copies of those whose own window passes a
 * filter.
 */
package app.location.gps;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.location.gps.ZoneOffsetLookup.ZoneOffsetFilter;
import app.location.gps.ZoneOffsetLookup.ZoneOffsets;
import ble.BtUtils;
import logging.Logger;
import util.NetworkUtils;

public class ZoneDataReader {

    private static final String TAG = "g";

    public static class ZoneRecord extends ZoneSource {

        public final byte[] data;

        /**
         * Validity goes straight into the GPS slot, so getCachedValidity does not reparse data
         * unless it is null.
         */
        ZoneRecord(ZoneOffsets validity, byte[] data) {
            cache[0] = validity;
            this.data = data;
        }

        /**
         * A single record has no end record, so its window spans the base 6 hours.
         */
        @Override
        ZoneOffsets loadValidity() {
            if (data == null || data.length < 4) {
                return null;
            }
            return parseOffsets(data, null);
        }
    }

    public static class ZoneFileSource extends ZoneSource {

        public final File file;

        ZoneFileSource(File file) {
            this.file = file;
        }

        @Override
        ZoneOffsets loadValidity() {
            RandomAccessFile input = null;
            try {
                byte[] raw = new byte[4];
                byte[] rawEnd = new byte[4];
                input = new RandomAccessFile(file, "r");
                input.readFully(raw);
                // the last record of the file starts 2304 bytes before its end
                input.seek(input.length() - 2304);
                input.readFully(rawEnd);
                return parseOffsets(raw, rawEnd);
            } catch (Exception e) {
                Logger.error(TAG, "getValidityPeriod, read error", e);
            } finally {
                NetworkUtils.closeQuietly(input);
            }
            return null;
        }

        public ZoneRecord[] readEntries(ZoneOffsetFilter filter) {
            DataInputStream input = null;
            List<ZoneRecord> result = new ArrayList<>();
            try {
                final byte[] buffer = new byte[2304];
                input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                // Only whole records are read; any bytes past the last full record are ignored.
                final int n = (int) (file.length() / 2304);
                for (int i = 0; i < n; i++) {
                    input.readFully(buffer);
                    ZoneOffsets validity = parseOffsets(buffer, null);
                    if (filter.accept(validity)) {
                        // The buffer is reused for every record, so each kept record gets its own
                        // copy.
                        result.add(new ZoneRecord(validity, Arrays.copyOf(buffer, buffer.length)));
                    }
                }
                return result.toArray(new ZoneRecord[0]);
            } catch (EOFException ignored) {
                // a truncated file still yields the records read so far
                return result.toArray(new ZoneRecord[0]);
            } catch (Exception e) {
                // other errors, the filter's included, also yield the records read so far
                Logger.error(TAG, "readEntries, read error", e);
                return result.toArray(new ZoneRecord[0]);
            } finally {
                NetworkUtils.closeQuietly(input);
            }
        }

        public ZoneRecord[] readEntriesMatching(ZoneOffsets validity) {
            final ZoneOffsets expected;
            // Without an explicit window, records are matched against this file's own cached
            // GPS-seconds window.
            if (validity == null) {
                expected = getCachedValidity(false);
            } else {
                expected = validity;
            }

            return readEntries(new ZoneOffsetFilter() {
                @Override
                public boolean accept(ZoneOffsets val) {
                    return val.matches(expected);
                }
            });
        }
    }

    public static abstract class ZoneSource {

        /**
         * Slot 0 holds the validity in GPS seconds, slot 1 the same in Unix seconds derived from it.
         */
        ZoneOffsets[] cache = new ZoneOffsets[2];

        abstract ZoneOffsets loadValidity();

        /**
         * The start is the first record's hour count. The duration is 6 hours plus the hours
         * between the first and last records, and both are multiplied by 3600. For a first record
         * at 100 hours and a last at 148, this gives start 360000 and a duration of 6 + 48 = 54
         * hours, or 194400 seconds.
         */
        ZoneOffsets parseOffsets(byte[] raw, byte[] rawEnd) {
            if (raw == null || raw.length < 4 || (rawEnd != null && rawEnd.length < 4)) {
                return null;
            }

            // the first three bytes hold the hour value, read as a little 32-bit number
            final byte[] buf = new byte[4];
            buf[0] = raw[0];
            buf[1] = raw[1];
            buf[2] = raw[2];
            // Zeroing the top byte caps the value at 16777215 hours.
            buf[3] = 0;

            int startOffset = (int) BtUtils.readUint32(buf, 0);

            int endOffset = 6;

            if (rawEnd != null) {
                buf[0] = rawEnd[0];
                buf[1] = rawEnd[1];
                buf[2] = rawEnd[2];
                buf[3] = 0;

                endOffset += (int) BtUtils.readUint32(buf, 0) - startOffset;
            }

            return new ZoneOffsets(60 * 60 * startOffset, 60 * 60 * endOffset);
        }

        /**
         * Reloading the GPS slot clears the Unix slot so it is rederived. A failed load
         * returns a fresh ZoneOffsets without caching it, so the next call retries.
         */
        public ZoneOffsets getCachedValidity(boolean unixSeconds) {
            // The first Unix-seconds request loads the GPS slot if needed, then fills slot 1 from
            // it with the same duration. Later requests read slot 1 directly.
            if (cache[unixSeconds ? 1 : 0] == null) {
                if (!unixSeconds) {
                    cache[0] = loadValidity();
                    cache[1] = null;
                } else {
                    if (cache[0] == null) {
                        cache[0] = loadValidity();
                    }

                    if (cache[0] != null) {
                        long newStart = ZoneOffsetLookup.adjustStart(cache[0].start);
                        cache[1] = new ZoneOffsets(newStart, cache[0].duration);
                    }
                }
            }
            return cache[unixSeconds ? 1 : 0] != null ? cache[unixSeconds ? 1 : 0] : new ZoneOffsets();
        }
    }
}
