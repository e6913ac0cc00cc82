/*
 * Gives every pod event callback an empty default body, so a subclass overrides only the events it
 * needs and leaves the rest as no-ops. The events cover sync progress, data and record delivery,
 * counters and errors, each tagged with the connection it came from.
 */
package com.branotix.bluetooth.le.profile.jpod;

import app.ble.callback.BleCallbacks;
import app.ble.gatt.BleGattConnection;
import util.DownloadProgress;

/**
 * As a BleCallbacks subclass, an instance can be passed wherever BleCallbacks is expected.
 */
public abstract class PodEventListener extends BleCallbacks {
	public void onSyncStart(BleGattConnection conn, int mode) {}
	public void onSyncEnd(BleGattConnection conn, int status) {}
	public void onTimestamp(BleGattConnection conn, long deviceId, int status) {}
	public void onProgress(BleGattConnection conn, int min, int max) {}
	public void onError(BleGattConnection conn, int count, int status) {}
	public void onResult(BleGattConnection conn, int command, int status) {}
	public void onData(BleGattConnection conn, int mode, byte[] data) {}
	public void onUpdateStatus(BleGattConnection conn, int status) {}
	public void onReset(BleGattConnection conn) {}
	public void onPacket(BleGattConnection conn, int mode, int sequence) {}
	public void onNotify(BleGattConnection conn, int notifyCount, int sequence) {}
	public void onComplete(BleGattConnection conn) {}
	public void onRecord(BleGattConnection conn, JPodRecord record, int status) {}
	public void onMode(BleGattConnection conn, int status) {}
	public void onPosition(BleGattConnection conn, AccelSample data) {}
	public void onStart(BleGattConnection conn) {}

	/**
	 * The value arrives as Object, so an override must check its type before casting.
	 */
	public void onValue(final BleGattConnection conn, Object value, int mode) {}
	public void onInfo(BleGattConnection conn, int mode, DownloadProgress data) {}
	public void onRequest(BleGattConnection conn, JPodLocation location, int status) {}
	public void onDailyCounters(BleGattConnection conn, int location, DailyCounters data, int status) {}
	public void onFinish(BleGattConnection conn, int mode) {}
}
