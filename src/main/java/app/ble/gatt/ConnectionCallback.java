/*
 * Reports a connection attempt's outcome as a GATT status plus the resulting connection state;
 * GattManager both implements it and forwards to it.
 */
package app.ble.gatt;

import com.branotix.bluetooth.le.BleDevice;

public interface ConnectionCallback {
	void onConnectionResult(BleGattConnection bleGattConnection, BleDevice bleDevice, int gattStatus, int connectionState);
}
