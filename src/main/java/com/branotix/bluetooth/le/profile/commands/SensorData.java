package com.branotix.bluetooth.le.profile.commands;

/**
 * Data written to the band's sensor: its two keys (commands 0xB0/0xB1 in slot, with flags and
 * values in the argument) and the calibration record that DeviceSettings sends when it is set
 * (written at the address params give). Bit 0 of flags clears the keys instead of writing them.
 */
public class SensorData {
    public int flags;
    public int slot;
    public int[] values;
    public int[] params;
    byte[][] keys;
    byte[][] calibrationData;

    /** The two keys, first and second. */
    public byte[][] getKeys() {
        return keys;
    }

    /** The calibration data, first part first. */
    public byte[][] getCalibrationData() {
        return calibrationData;
    }
}
