/*
 * Receives either the device information read over a connection or, through onStatus, a bare
 * status code.
 */
package app.ble.gatt;

import com.branotix.bluetooth.le.profile.BleDeviceInfo;

public interface DeviceInfoCallback {
	void onDeviceInfo(BleGattConnection device, BleDeviceInfo info);

	void onStatus(BleGattConnection device, int status);
}
