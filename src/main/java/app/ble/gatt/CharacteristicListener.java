/*
 * Callback for notifications from a BleGattConnection, given the characteristic UUID and an
 * untyped payload.
 */
package app.ble.gatt;

import java.util.UUID;

public interface CharacteristicListener {
	void onNotification(BleGattConnection bleGattConnection, UUID uuid, Object data);
}
