package com.branotix.bluetooth.le.profile;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import app.ble.gatt.GattProfile;
import ble.BleUuids;

/**
 * The standard Device Information service (0x180A). Once discovery has found it, it reads the
 * manufacturer, model, serial number and the hardware, firmware and software revisions (the
 * connection's queue runs them one after the other), then hands the BleDeviceInfo to the connection.
 */
public class DeviceInfoProfile extends GattProfile {
    public static final UUID serviceUuid = BleUuids.buildStandardUuid(0x180a);

    private static final UUID[] FIELDS = {
            BleUuids.buildStandardUuid(0x2a29), BleUuids.buildStandardUuid(0x2a24),
            BleUuids.buildStandardUuid(0x2a25), BleUuids.buildStandardUuid(0x2a27),
            BleUuids.buildStandardUuid(0x2a26), BleUuids.buildStandardUuid(0x2a28)};

    private BleDeviceInfo info;
    private BleDeviceInfo reading;
    /** Reads still to come. */
    private int next;

    public DeviceInfoProfile() {
        super(serviceUuid);
    }

    public BleDeviceInfo getDeviceInfo() {
        return info;
    }

    @Override
    protected void onStepChanged(int step) {
        if (step == 0) {
            info = null;
        }
    }

    /**
     * Called with 0 once the services are discovered: queues all the reads at once, ahead of the
     * band service's start-up (its status read saves the firmware info, which needs this info first).
     */
    @Override
    public void onServicesDiscovered(int reason) {
        if (reason == 0) {
            reading = new BleDeviceInfo();
            next = 1;
            for (UUID field : FIELDS) {
                if (readCharacteristic(field, null)) {
                    next++;
                }
            }
            readNext();
        }
    }

    /** Counts a read off; after the last one the info goes to the connection. */
    private void readNext() {
        if (--next == 0) {
            info = reading;
            writeValue(serviceUuid, info);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, Object target, int status) {
        if (reading == null) {
            return;
        }
        String value = status == 0 ? characteristic.getStringValue(0) : null;
        UUID uuid = characteristic.getUuid();
        if (FIELDS[0].equals(uuid)) reading.manufacturer = value;
        else if (FIELDS[1].equals(uuid)) reading.modelNumber = value;
        else if (FIELDS[2].equals(uuid)) reading.serialNumber = value;
        else if (FIELDS[3].equals(uuid)) reading.hardwareVersion = value;
        else if (FIELDS[4].equals(uuid)) reading.firmwareVersion = value;
        else if (FIELDS[5].equals(uuid)) reading.softwareVersion = value;
        readNext();
    }
}
