package com.branotix.bluetooth.le.profile.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.jpod.AbstractJPodProfile;
import com.branotix.bluetooth.le.profile.jpod.JPodServiceManager;
import com.branotix.bluetooth.le.profile.jpod.StepProfile;

import app.sensor.ble.SensorMeasurement;
import ble.BleUuids;

/**
 * Profile 0 of a DeviceSession: the live steps of StepProfile, and the command channel of a
 * CommandProfile on the same characteristic. While this profile is active it is the delegate, so
 * it hands the command channel's write and read results (packets it owns) to it. The band's live
 * records are Q60Measures, Q6xHRMeasures on the models that measure the heart rate (flag 0x1000).
 */
public class PodDevice extends StepProfile implements CommandProfile.Provider {
    private final CommandProfile commands;

    public PodDevice(JPodServiceManager manager) {
        super(manager);
        commands = new CommandProfile(0, manager);
    }

    @Override
    public CommandProfile getCommandProfile() {
        return commands;
    }

    @Override
    protected SensorMeasurement parseStepRecord(byte[] data, int location, long timestamp, SensorMeasurement prev) {
        BleDevice device = getBleDevice();
        Class<? extends Q60Measure> type = device != null && BleUuids.isVendorFlag1000(device.modelUuid)
                ? Q6xHRMeasure.class : Q60Measure.class;
        SensorMeasurement record = Q60Measure.instantiate(type, data, location, timestamp, prev);
        if (record != null)
            manager.writeValue(STEP_CHARACTERISTIC_UUID, record);
        return record;
    }

    boolean flushKeys(boolean force) {
        return commands.flushKeys(force);
    }

    @Override
    public boolean activate() {
        commands.activate();
        return super.activate();
    }

    @Override
    public void release() {
        commands.release();
        super.release();
    }

    private boolean ownsCommand(Object arg) {
        return arg instanceof AbstractJPodProfile.CommandPacket
                && ((AbstractJPodProfile.CommandPacket) arg).owner == commands;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, Object arg, int status) {
        if (ownsCommand(arg))
            commands.onCharacteristicWrite(characteristic, arg, status);
        else
            super.onCharacteristicWrite(characteristic, arg, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, Object arg, int status) {
        if (ownsCommand(arg))
            commands.onCharacteristicRead(characteristic, arg, status);
        else
            super.onCharacteristicRead(characteristic, arg, status);
    }
}
