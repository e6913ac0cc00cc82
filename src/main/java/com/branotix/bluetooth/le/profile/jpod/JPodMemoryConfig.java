/*
 * Computes a pod's flash memory layout as regions of kind, offset and size. applyDevice picks the
 * firmware buffer size and total memory size from the device model and firmware version. It then
 * rebuilds the four cached regions through buildRegion, and the getters only return those cached
 * objects. buildRegion also reads the shared chip type, so the regions reflect the chip type in
 * force when applyDevice last ran. A null device yields 512 KiB of memory with a 256 KiB buffer.
 */
package com.branotix.bluetooth.le.profile.jpod;

import ble.BleUuids;
import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;
import model.ValueRange;

import java.util.UUID;

public class JPodMemoryConfig {
    public static class Region {
        public final int kind;
        public final ValueRange range;

        public Region(int kind, int offset, int size) {
            this.kind = kind;
            this.range = new ValueRange(offset, size);
        }
    }

    private Region defaultRegion;
    private Region region1;
    private Region region3;
    private Region region5;

    /**
     * These defaults hold until applyDevice chooses otherwise; a null model keeps whatever values
     * were set before.
     */
    private int maxSize = 524288;
    private int bufferSize = 262144;

    private UUID deviceUuid;
    private String deviceVersion;

    public JPodMemoryConfig(BleDevice device) {
        applyDevice(device);
    }

    public Region getRegion1() {
        return region1;
    }

    public Region getDefaultRegion() {
        return defaultRegion;
    }

    public Region getRegion5() {
        return region5;
    }

    /**
     * Derives one region from bufferSize, maxSize, the model and the chip type. For the default
     * layout on a non-NRF chip, data starts at 262144 with 262144 bytes and the map is 65536 bytes
     * at 0. The image then starts at 65536 with 262144 − 65536 − 20480 = 176128 bytes.
     */
    Region buildRegion(int kind) {
        int start = 0;
        int size = 0;
        int fwSize = bufferSize;

        int dataStart = fwSize;
        int dataSize = 1048576;

        // The 0x1069 model places its 1 MiB data area at 1 MiB, ending at the 2 MiB total. The
        // four models below place 720896 bytes at 1376256, which also ends at 2097152. Other
        // models take all memory after the firmware buffer.
        if (BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(deviceUuid)) {
            dataStart = 1048576;
        }
        else if (BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(deviceUuid) ||
                 BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(deviceUuid) ||
                 BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(deviceUuid) ||
                 BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(deviceUuid)) {
            dataSize = 720896;
            dataStart = 1376256;
        }
        else
            dataSize = maxSize - fwSize;

        int offset = 0;
        int mapSize = 0;

        // For these four models the map runs from 262144 to 1376256, exactly where their data
        // region begins.
        if (BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(deviceUuid) ||
            BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(deviceUuid) ||
            BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(deviceUuid) ||
            BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(deviceUuid)) {
            mapSize = 1114112;
            offset = 262144;
        }
        else if (AbstractJPodProfile.chipType == SocType.SOC_NRF) {
            mapSize = 0x80000; // 512 KiB
            offset = 0x20000;  // 128 KiB
        }
        else {
            mapSize = 0x10000; // 64 KiB
        }

        int imageOffset = offset + mapSize;

        // The image area is the firmware buffer minus the map and three blocks of 4096, 12288 and
        // 4096 bytes, the same sizes as kinds 1, 4 and 2.
        int maxImageSize = fwSize - mapSize - 4096 - 12288 - 4096;

        // Kind -1 spans all memory, 100 the firmware buffer, 1, 2 and 4 fixed blocks, 3 the data
        // area, 5 the map and 6 the image; any other kind yields an empty region at 0.
        switch (kind) {
            case -1:
                start = 0;
                size = maxSize;
                break;

            case 100:
                start = 0;
                size = fwSize;
                break;
            case 1:
                start = 110592;
                size = 4096;
                break;
            case 2:
                start = 126976;
                size = 4096;
                break;
            case 3:
                start = dataStart;
                size = dataSize;
                break;
            case 4:
                start = 114688;
                size = 12288;
                break;
            case 5:
                start = offset;
                size = mapSize;
                break;
            case 6:
                start = imageOffset;
                size = maxImageSize;
                break;

            default:
                start = 0;
                size = 0;
                break;
        }

        return new Region(kind, start, size);
    }

    public ValueRange getRange() {
        return new ValueRange(0, maxSize);
    }

    public Region getRegion3() {
        return region3;
    }

    /**
     * The 0x30 model always gets a 128 KiB buffer. The alias model gets 256 KiB with a version
     * newer than 1.0.1410.06A or with no version at all. It gets 128 KiB for older or malformed
     * versions, because compareVersions returns Integer.MIN_VALUE for those. Every other model
     * gets 256 KiB.
     */
    public void applyDevice(BleDevice device) {

        BleDeviceInfo info = null;
        if (device != null) {
            info = device.getDeviceInfo();
            deviceUuid = device.modelUuid;
        }
        else
            deviceUuid = null;

        deviceVersion = (info != null) ? info.getFirmwareVersion() : null;

        if (deviceUuid != null) {
            if (deviceVersion != null) {
                if (!deviceUuid.equals(BleUuids.VENDOR_CHARACTERISTIC_0X30)) {
                    if (!deviceUuid.equals(BleUuids.VENDOR_SERVICE_ALIAS2)) {
                        bufferSize = 262144;
                    }
                    else if (deviceVersion.length() == 0) {
                        // An empty version returns before the regions are rebuilt once a layout
                        // exists, so the previous layout stays in place.
                        if (defaultRegion != null)
                            return;
                    }
                    else if (JPodProfile.compareVersions(deviceVersion, "1.0.1410.06A") > 0) {
                        bufferSize = 262144;
                    }
                    else {
                        bufferSize = 131072;
                    }
                }
                else {
                    bufferSize = 131072;
                }
            }
            else if (!deviceUuid.equals(BleUuids.VENDOR_CHARACTERISTIC_0X30)) {
                bufferSize = 262144;
            }
            else {
                bufferSize = 131072;
            }

            // Six models address 2 MiB in total; every other model addresses 512 KiB.
            if (BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(deviceUuid) ||
                BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(deviceUuid) ||
                BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(deviceUuid) ||
                BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(deviceUuid) ||
                BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(deviceUuid) ||
                BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(deviceUuid))
                maxSize = 2097152;
            else
                maxSize = 524288;
        }

        // All four cached regions are rebuilt after the sizes change, so the getters match the
        // current device; kinds 2, 4, 6 and 100 are only available through buildRegion.
        defaultRegion = buildRegion(-1);
        region1 = buildRegion(1);
        region3 = buildRegion(3);
        region5 = buildRegion(5);
    }
}
