package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives the results of GattOperations. target is the caller's read target or write value.
 */
public interface OperationCallback {
	void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

	void onCharacteristicRead(BluetoothGattCharacteristic characteristic, Object target, int status);

	void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, Object target, int status);

	void onDescriptorRead(BluetoothGattDescriptor descriptor, int status);

	void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status);

	void onServicesDiscovered(int status);
}
