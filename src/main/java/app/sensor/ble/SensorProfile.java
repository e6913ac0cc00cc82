/*
 * Base for one selectable sensor profile that, while active, stands in as its manager's delegate
 * for GATT callbacks. activate runs the onActivated hook and then takes the delegate slot. release
 * gives the slot back to the manager only if this profile still holds it, then clears active.
 * Every callback except onServicesDiscovered does nothing here.
 */
package app.sensor.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import app.ble.gatt.GattProfile;
import app.ble.gatt.OperationCallback;

import java.util.UUID;

public abstract class SensorProfile implements OperationCallback {
    protected boolean active;
    protected final int index;
    protected final GattProfile manager;

    public SensorProfile(int index, GattProfile manager) {
        this.index = index;
        this.manager = manager;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onServicesDiscovered(int status) {
        // Only status 0 runs activation; other codes are ignored.
        if (status == 0) {
            activate();
        }
    }

    public void release() {
        // This check stops a profile that was already replaced from overwriting the delegate set
        // by the profile that replaced it.
        if (this.manager.delegate == this) {
            this.manager.delegate = this.manager;
        }
        this.active = false;
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        return this.manager.getCharacteristic(uuid);
    }

    public int getIndex() {
        return this.index;
    }

    public boolean activate() {
        // onActivated runs before delegate and active are set, so the hook still sees the previous
        // delegate and active as false.
        onActivated();
        this.manager.delegate = this;
        this.active = true;
        return true;
    }

    protected void onActivated() {
    }
}
