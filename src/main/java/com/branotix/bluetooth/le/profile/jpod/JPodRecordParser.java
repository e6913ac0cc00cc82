/*
 * Decodes a raw record by reading its head and handing the bytes to the record class for its type;
 * unknown types and unreadable heads give null.
 */
package com.branotix.bluetooth.le.profile.jpod;

final class JPodRecordParser {
    public static JPodRecord parse(int id, byte[] data) {
        JPodRecord record = null;
        JPodRecord.HeadInfo info = JPodRecord.parseHead(id, data, 0, null);
        if (info == null) {
            return null;
        }

        // Types 1 and 10 share the calibration decoder, and 8, 9 and 11 share the heart-rate
        // decoder.
        switch (info.getType()) {
            case 1:
            case 10:
                record = JPodCalibrationRecord.parse(info, data);
                break;
            case 3:
                record = JPodStringRecord.parse(info, data);
                break;
            case 4:
                record = JPodActionRecord.parseActions(info, data);
                break;
            case 5:
                record = PanicRecord.parse(info, data);
                break;
            case 7:
                record = JPodListRecord.parse(info, data);
                break;
            case 8:
            case 9:
            case 11:
                record = HeartRateRecord.fromBytes(info, data);
                break;
            case 12:
                record = LocationRecord.create(info, data);
                break;
            default:
                break;
        }

        return record;
    }

    static boolean isLegacyType(int type) {
        // Only the low byte of the type is compared, so 0x10A counts like 10.
        int lowByte = type & 255;
        return lowByte == 10 || lowByte == 8 || lowByte == 9 || lowByte == 11;
    }
}
