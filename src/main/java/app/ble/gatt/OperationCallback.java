package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives the results of GattOperations. obj is the caller's read target or write value.
 */
public interface OperationCallback {
	void onCharacteristicChanged(BluetoothGattCharacteristic bluetoothGattCharacteristic);

	void onCharacteristicRead(BluetoothGattCharacteristic bluetoothGattCharacteristic, Object obj, int i);

	void onCharacteristicWrite(BluetoothGattCharacteristic bluetoothGattCharacteristic, Object obj, int i);

	void onDescriptorRead(BluetoothGattDescriptor bluetoothGattDescriptor, int i);

	void onDescriptorWrite(BluetoothGattDescriptor bluetoothGattDescriptor, int i);

	void onOperationFailed(int i);
}
