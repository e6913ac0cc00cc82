/*
 * Decodes a type 12 record into a list of Android Location fixes. create checks the type and
 * minimum length, and parseLocations walks fixed 30-byte entries after an 8-byte head, turning
 * packed date fields and scaled integers into Location values. Callers get a read-only view of the
 * list, and a record without any fix reports itself invalid.
 */
package com.branotix.bluetooth.le.profile.jpod;

import android.location.Location;
import ble.BtUtils;
import app.location.gps.ZoneOffsetLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocationRecord extends JPodRecord {
    private static final String TAG;
    private List<Location> locations;

    static {
        TAG = LocationRecord.class.getSimpleName();
    }

    LocationRecord(JPodRecord.HeadInfo info) {
        super(info);
        this.locations = new ArrayList<>(4);
    }

    /**
     * Data shorter than the 8-byte head, or a record of another type, gives null.
     */
    static LocationRecord create(JPodRecord.HeadInfo info, byte[] data) {
        if (info != null && (data != null) && (data.length >= 8)) {
            if (info.getType() != 12) {
                return null;
            }

            return LocationRecord.parseLocations(info, data);
        }

        return null;
    }

    public List<Location> getLocations() {
        return Collections.unmodifiableList(this.locations);
    }

    private static LocationRecord parseLocations(JPodRecord.HeadInfo info, byte[] data) {
        // At most 120 payload bytes are read, room for 4 entries; 200 bytes of data give end 128.
        int end = Math.min(data.length - 8, 120) + 8;
        LocationRecord record = new LocationRecord(info);
        ZoneOffsetLookup.GpsTime time = new ZoneOffsetLookup.GpsTime();
        record.loadPayload(data);
        int offset = 8;
        // entries of 30 bytes each
        while (end - offset >= 30) {
            int marker0 = BtUtils.readUint8(data, offset);
            offset++;
            int marker1 = BtUtils.readUint8(data, offset);
            offset++;
            int year = BtUtils.readUint8(data, offset);
            offset++;
            int month = BtUtils.readUint8(data, offset);
            offset++;
            // Four 0xFF bytes end the list, while four zero bytes mark an empty slot whose other
            // 26 bytes are skipped.
            if (marker0 == 255 && marker1 == 255 && (year == 255) && month == 255) {
                break;
            }

            if (marker0 == 0 && marker1 == 0 && (year == 0) && month == 0) {
                offset += 26;
                continue;
            }

            Location location = new Location("QBand");
            int dayHour = BtUtils.readUint8(data, offset);
            offset++;
            int hourMinute = BtUtils.readUint8(data, offset);
            offset++;
            int secondMillis = BtUtils.readUint16(data, offset);
            offset += 2;
            time.year = 2000 + year;
            time.month = month & 15;
            // Day is the top 5 bits of the first byte; hour joins its low 3 bits with the top 2
            // bits of the next byte; minute is that byte's low 6 bits. Bytes 0x7B and 0x9E give
            // day 15, hour 3 << 2 | 2 = 14, minute 30, and 12345 in the 16-bit field gives 12 s
            // 345 ms.
            time.day = dayHour >> 3;
            time.hour = (hourMinute >> 6 | (dayHour & 7) << 2);
            time.minute = (hourMinute & 63);
            time.second = (secondMillis / 1000);
            time.millisecond = secondMillis % 1000;
            location.setTime(time.toMillis());
            // Two bytes here are skipped unread.
            offset += 2;
            long flags = BtUtils.readUint32(data, offset);
            offset += 4;
            int latitude = BtUtils.readInt32(data, offset);
            offset += 4;
            int longitude = BtUtils.readInt32(data, offset);
            offset += 4;
            int altitude = BtUtils.readInt32(data, offset);
            offset += 4;
            int speed = BtUtils.readUint16(data, offset);
            offset += 2;
            int bearing = BtUtils.readUint16(data, offset);
            offset += 2;
            // An entry with zero flags, coordinates and altitude is dropped even though its time
            // was decoded.
            if (flags != 0 || latitude != 0 || longitude != 0 || altitude != 0) {
                // Coordinates are stored in units of 1e-7 degrees, so 525200000 becomes 52.52;
                // altitude, speed and bearing are divided by 100.
                location.setLatitude(latitude / 1E07);
                location.setLongitude(longitude / 1E07);
                location.setAltitude(altitude / 100.0);
                location.setSpeed(speed / 100.0F);
                location.setBearing(bearing / 100.0F);
                record.locations.add(location);
            }
        }

        return record;
    }

    @Override
    public boolean isInvalid() {
        return this.locations.isEmpty();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{%s, items=%d}", super.toString(), Integer.valueOf(this.locations.size()));
    }
}
