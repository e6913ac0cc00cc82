package com.branotix.bluetooth.le.profile.jpod;

import app.ble.callback.BleCallbacks;
import app.ble.gatt.BleGattConnection;
import util.DownloadProgress;

/**
 * Every callback is an empty no-op, so a subclass overrides only the events it handles and ignores
 * the rest. Mode arguments are passed through unchanged.
 */
public abstract class PodEventListener extends BleCallbacks {
	public void onSyncStart(BleGattConnection conn, int mode) {}
	public void onSyncEnd(BleGattConnection conn, int mode) {}
	public void onTimestamp(BleGattConnection conn, long clock, int mode) {}
	public void onProgress(BleGattConnection conn, int min, int max) {}
	public void onError(BleGattConnection conn, int errorCode, int mode) {}
	public void onResult(BleGattConnection conn, int value, int mode) {}
	public void onData(BleGattConnection conn, int mode, byte[] data) {}
	public void onUpdateStatus(BleGattConnection conn, int status) {}
	public void onReset(BleGattConnection conn) {}
	public void onPacket(BleGattConnection conn, int mode, int sequence) {}
	public void onNotify(BleGattConnection conn, int notifyCount, int sequence) {}
	public void onComplete(BleGattConnection conn) {}
	public void onRecord(BleGattConnection conn, JPodRecord record, int seqNum) {}
	public void onMode(BleGattConnection conn, int newMode) {}
	public void onPosition(BleGattConnection conn, AccelSample data) {}
	public void onStart(BleGattConnection conn) {}

	/**
	 * The value is untyped; the receiver must know its type from the mode.
	 */
	public void onValue(final BleGattConnection conn, Object value, int mode) {}
	public void onInfo(BleGattConnection conn, int mode, DownloadProgress data) {}
	public void onRequest(BleGattConnection conn, JPodLocation data, int mode) {}
	public void onDailyCounters(BleGattConnection conn, int location, DailyCounters data, int mode) {}
	public void onFinish(BleGattConnection conn, int mode) {}
}
