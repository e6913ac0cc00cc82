package com.branotix.ilib.service;

import app.ble.gatt.BleGattConnection;
import util.DownloadProgress;

/**
 * Sync and measurement events of SensorService, added through addMeasureListener and fired by
 * CallbackDispatcher.
 */
public interface ServiceCallback {
    void onGattStatus(BleGattConnection connection, int status);

    void onDataReceived(BleGattConnection connection, Object data, int status);

    void onConnectionEvent(BleGattConnection connection, int connectionState, int status);

    void onMessage(int msgId, Object data);

    void onProgress(int percent, DownloadProgress progress);
}
