/*
 * Static helpers for BLE code: little-endian reads and writes of integers in byte arrays,
 * conversion of MAC addresses to longs, and Android permission and location checks. The permission
 * and location checks depend on both the device SDK level and the app's targetSdkVersion.
 * isLocationEnabled first asks isLocationNeeded, so both apply the same rule: location is not
 * needed on S and later when the app also targets S or later.
 */
package ble;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public final class BtUtils {

    /**
     * Example: "AA:BB:CC:DD:EE:FF" gives 0xAABBCCDDEEFF. Empty text or a count other than six
     * parts gives 0, and a non-hex part makes Integer.valueOf throw NumberFormatException.
     */
    public static long macToLong(String macAddress) {
        if (TextUtils.isEmpty(macAddress)) {
            return 0;
        }
        final String[] parts = TextUtils.split(macAddress, ":");
        if (parts.length != 6) {
            return 0;
        }
        long value = 0;
        for (String part : parts) {
            value = (value << 8) + Integer.valueOf(part, 16).intValue();
        }
        return value;
    }

    public static int readInt16(byte[] buffer, int offset) {
        // The cast sign-extends the value. For example, bytes FF FF read as 0xFFFF and then as -1.
        return (short) readUint16(buffer, offset);
    }

    public static int readInt32(byte[] buffer, int offset) {
        // The high half is shifted into bit 31, so the result is a signed int: bytes FF FF FF FF
        // give -1.
        return readUint16(buffer, offset) | (readUint16(buffer, offset + 2) << 16);
    }

    public static long readInt64(byte[] buffer, int offset) {
        // readUint32 returns a masked long, so the low half is not sign-extended; only the top
        // byte decides the sign of the result.
        return readUint32(buffer, offset) | (readUint32(buffer, offset + 4) << 32);
    }

    public static int readUint16(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8);
    }

    public static long readUint32(byte[] buffer, int offset) {
        // Masks the signed int into the range 0 to 4294967295. For example, -1 becomes 0xFFFFFFFF.
        return readInt32(buffer, offset) & 0xFFFFFFFFL;
    }

    public static BigInteger readUint64(byte[] buffer, int offset) {
        final BigInteger unsigned = BigInteger.valueOf(readInt64(buffer, offset));
        // A negative signed value is lifted by 2^64. For example, eight FF bytes read as -1 and
        // become 18446744073709551615.
        return (unsigned.signum() < 0) ? unsigned.add(BigInteger.ONE.shiftLeft(64)) : unsigned;
    }

    public static int readUint8(byte[] buffer, int offset) {
        return buffer[offset] & 0xFF;
    }

    /**
     * Returns only the permissions not yet granted, and an empty array when none are missing. On S
     * and later with an S target it checks the scan and connect permissions. On M and later
     * otherwise it checks fine location for scanning only, and below M it checks nothing.
     */
    public static String[] getRequiredPermissions(Context context, boolean scanDevice, boolean connectDevice) {
        List<String> permissionList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S) {
            if (scanDevice) {
                if (PermissionChecker.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add("android.permission.BLUETOOTH_SCAN");
                }
            }
            if (connectDevice) {
                if (PermissionChecker.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add("android.permission.BLUETOOTH_CONNECT");
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (scanDevice) {
                if (PermissionChecker.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add("android.permission.ACCESS_FINE_LOCATION");
                }
            }
        }
        return permissionList.toArray(new String[]{});
    }

    public static boolean hasFlag(int flags, int mask) {
        return (flags & mask) == mask;
    }

    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        if (!BtUtils.isLocationNeeded(context))
        {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            // A missing LocationManager counts as location being disabled.
            return locationManager == null ? false : locationManager.isLocationEnabled();
        } else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            }
            catch (Settings.SettingNotFoundException exp)
            {
                // A missing setting counts as location being off.
                return false;
            }
            // Zero is LOCATION_MODE_OFF, so any other mode counts as enabled.
            return locationMode != 0;
        } else {
            return true;
        }
    }

    public static boolean isLocationNeeded(Context context) {
        // Reads the target SDK from the application context's ApplicationInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (context.getApplicationContext()).getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S) {
            return false;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static byte[] writeInt32(int value, byte[] buffer) {
        return writeLittleEndian(value, 4, buffer, 0);
    }

    public static byte[] writeLittleEndian(long value, int size, byte[] buffer, int offset) {
        // A null or too-short buffer is replaced by a new array written at offset 0, so callers
        // must use the returned array.
        if (buffer == null || buffer.length - offset < size) {
            buffer = new byte[size];
            offset = 0;
        }
        for (int i = 0; i < size; i++) {
            // Example: 0x12345678 with size 4 writes 78 56 34 12.
            buffer[offset + i] = (byte) (((value >>> (i * 8)) & 0xFF));
        }
        return buffer;
    }

    public static String readUtf8String(byte[] payload, int offset, int limit) {
        if (limit <= 0) {
            // A limit of zero or less means the rest of the payload after offset.
            limit = payload.length - offset;
        }
        // Drops only one trailing NUL byte; any NUL bytes before it stay in the string.
        if (limit > 0 && payload[offset + limit - 1] == 0) {
            limit -= 1;
        }
        try {
            return new String(payload, offset, limit, "UTF-8");
        } catch (Exception ex) {

        }
        // A decoding failure yields an empty string.
        return "";
    }
}
