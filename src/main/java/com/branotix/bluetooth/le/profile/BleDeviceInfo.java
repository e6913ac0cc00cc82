package com.branotix.bluetooth.le.profile;

/**
 * What a device's Device Information service (0x180A) holds: manufacturer, model number, serial
 * number and the hardware, firmware and software revisions.
 */
public class BleDeviceInfo implements Cloneable {

    public String manufacturer;
    public String modelNumber;
    public String serialNumber;
    public String hardwareVersion;
    public String firmwareVersion;
    public String softwareVersion;

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    /** The band's firmware string, such as "1.0.1404.28C"; empty until read. */
    public String getFirmwareVersion() {
        return firmwareVersion != null ? firmwareVersion : "";
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    @Override
    public BleDeviceInfo clone() {
        try {
            return (BleDeviceInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
