/*
 * Builds Bluetooth UUIDs on the base tail -1000-8000-00805f9b34fb and classifies them by reading
 * 4-hex-digit groups from their string form. Standard UUIDs carry a 16-bit number in the low half
 * of the first group. Vendor UUIDs carry 0x2AFF there and put a characteristic number in the
 * second group. The alias constants point at the same UUID instances as the constants they name.
 * The vendor and flag tests all read groups through parseUuidSegment.
 */
package ble;

import java.util.UUID;

public abstract class BleUuids {
    /**
     * Appears as group 1 of every vendor UUID and is the value isVendorUuid matches against.
     */
    private static final int VENDOR_FIXED_UUID = 0x2AFF;
    public static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");
    public static final UUID CLIENT_CONFIG = buildStandardUuid(0x2902);
    public static final UUID HEART_RATE_SERVICE = buildStandardUuid(0x180D);
    public static final UUID CYCLING_SPEED_SERVICE = buildStandardUuid(0x1816);
    public static final UUID RUNNING_SPEED_SERVICE = buildStandardUuid(0x1814);
    /**
     * Built like a standard UUID, but group 1 is still 0x2AFF, so isVendorUuid is true for it and
     * both flag tests are false, since its group 2 is zero.
     */
    public static final UUID VENDOR_SERVICE = buildStandardUuid(0x2AFF);

    public static final UUID HEART_RATE_SERVICE_ALIAS = HEART_RATE_SERVICE;
    public static final UUID CYCLING_SPEED_ALIAS = CYCLING_SPEED_SERVICE;
    public static final UUID RUNNING_SPEED_ALIAS = RUNNING_SPEED_SERVICE;
    public static final UUID RUNNING_SPEED_ALIAS2 = RUNNING_SPEED_ALIAS;
    public static final UUID VENDOR_SERVICE_ALIAS = VENDOR_SERVICE;

    public static final UUID HEART_RATE_ALIAS2 = HEART_RATE_SERVICE_ALIAS;
    public static final UUID CYCLING_SPEED_ALIAS2 = CYCLING_SPEED_ALIAS;
    /**
     * Example: 0x2AFF and 0x30 format to 00002aff-0030-1000-8000-00805f9b34fb.
     */
    public static final UUID VENDOR_CHARACTERISTIC_0X30 = buildVendorUuid(VENDOR_FIXED_UUID, 0x30);
    @Deprecated
    public static final UUID VENDOR_CHARACTERISTIC_0X30_DEPRECATED = VENDOR_CHARACTERISTIC_0X30;
    public static final UUID JPOD_ALT_UUID = VENDOR_CHARACTERISTIC_0X30;
    public static final UUID VENDOR_SERVICE_ALIAS2 = VENDOR_SERVICE_ALIAS;
    public static final UUID VENDOR_CHARACTERISTIC_0X62 = buildVendorUuid(VENDOR_FIXED_UUID, 0x62);
    public static final UUID VENDOR_CHARACTERISTIC_0X1062 = buildVendorUuid(VENDOR_FIXED_UUID, 0x1062);
    public static final UUID VENDOR_CHARACTERISTIC_0X66 = buildVendorUuid(VENDOR_FIXED_UUID, 0x66);
    public static final UUID VENDOR_CHARACTERISTIC_0X1066 = buildVendorUuid(VENDOR_FIXED_UUID, 0x1066);
    public static final UUID VENDOR_CHARACTERISTIC_0X68 = buildVendorUuid(VENDOR_FIXED_UUID, 0x68);
    public static final UUID VENDOR_CHARACTERISTIC_0X1068 = buildVendorUuid(VENDOR_FIXED_UUID, 0x1068);
    public static final UUID VENDOR_CHARACTERISTIC_0X1069 = buildVendorUuid(VENDOR_FIXED_UUID, 0x1069);
    public static final UUID VENDOR_CHARACTERISTIC_0X70 = buildVendorUuid(VENDOR_FIXED_UUID, 0x70);
    public static final UUID VENDOR_CHARACTERISTIC_0X1070 = buildVendorUuid(VENDOR_FIXED_UUID, 0x1070);
    public static final UUID VENDOR_CHARACTERISTIC_0X72 = buildVendorUuid(VENDOR_FIXED_UUID, 0x72);
    public static final UUID VENDOR_CHARACTERISTIC_0X1072 = buildVendorUuid(VENDOR_FIXED_UUID, 0x1072);
    public static final UUID VENDOR_CHARACTERISTIC_0X77 = buildVendorUuid(VENDOR_FIXED_UUID, 0x77);
    public static final UUID VENDOR_CHARACTERISTIC_0X1077 = buildVendorUuid(VENDOR_FIXED_UUID, 0x1077);
    public static final UUID VENDOR_CHARACTERISTIC_0X1177 = buildVendorUuid(VENDOR_FIXED_UUID, 0x1177);

    public static final UUID VENDOR_CHARACTERISTIC_0X1080 = buildVendorUuid(VENDOR_FIXED_UUID, 0x1080);
    public static final UUID VENDOR_CHARACTERISTIC_0X1082 = buildVendorUuid(VENDOR_FIXED_UUID, 0x1082);
    public static final UUID VENDOR_CHARACTERISTIC_0X3082 = buildVendorUuid(VENDOR_FIXED_UUID, 0x3082);

    public static final UUID VENDOR_CHARACTERISTIC_0X1090 = buildVendorUuid(VENDOR_FIXED_UUID, 0x1090);
    public static final UUID VENDOR_CHARACTERISTIC_0X3090 = buildVendorUuid(VENDOR_FIXED_UUID, 0x3090);

    public static boolean isVendorFlag2000(UUID flag) {
        // Group 2 is the characteristic number. For example, 0x3082 has both the 0x2000 and the
        // 0x1000 bits, while 0x1082 has only 0x1000.
        return isVendorUuid(flag) && (parseUuidSegment(flag.toString(), 2) & 0x2000) != 0;
    }

    public static boolean isVendorUuid(UUID characteristicOrServiceUUID) {
        // A null UUID gives false here, but the two flag tests above also rely on this to avoid
        // calling toString on null.
        return characteristicOrServiceUUID != null && parseUuidSegment(characteristicOrServiceUUID.toString(), 1) == VENDOR_FIXED_UUID;
    }

    public static boolean isVendorFlag1000(UUID flag) {
        return isVendorUuid(flag) && (parseUuidSegment(flag.toString(), 2) & 0x1000) != 0;
    }

    private static UUID buildVendorUuid(int vendorUuid, int characteristicUuid) {
        return UUID.fromString(String.format("%08x-%04x-1000-8000-00805f9b34fb", vendorUuid, characteristicUuid));
    }

    /**
     * The number fills the whole first group, so a value above 0xFFFF would spill into group 0 and
     * change what getShortUuid reads.
     */
    public static UUID buildStandardUuid(int characteristicUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", characteristicUuid));
    }

    // Reads the 4-hex-digit group at the given index; from index 2 on the dashes are ignored.
    public static int parseUuidSegment(String characteristicUuid, int segment) {
        // Example: for segment 2, "00002aff-0030-..." becomes "00002aff0030...", and characters 8
        // to 12 give "0030", which is 0x30.
        final int startIndex = segment * 4;
        final int endIndex = startIndex + 4;
        if (segment >= 2) {
            characteristicUuid = characteristicUuid.replace("-", "");
        }
        try {
            return Integer.parseInt(characteristicUuid.substring(startIndex, endIndex), 16);
        } catch (Exception ex) {

        }
        // A segment past the end of the string or non-hex text ends here, and -1 never equals
        // 0x2AFF.
        return -1;
    }

    public static int getShortUuid(UUID uuid) {
        // Example: 0000180d-0000-... gives 0x180D. Every vendor UUID gives 0x2AFF rather than its
        // characteristic number.
        return parseUuidSegment(uuid.toString(), 1);
    }
}
