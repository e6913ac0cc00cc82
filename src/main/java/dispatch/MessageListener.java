package dispatch;

import app.ble.gatt.BleGattConnection;
import util.DownloadProgress;

/**
 * The band's firmware upload as DeviceSyncThread reports it; added through
 * SensorService.addEventListener.
 */
public interface MessageListener {
    /** The upload began (status 0) or could not begin (any other status). */
    void onUploadStarted(BleGattConnection connection, int status);

    void onUploadProgress(BleGattConnection connection, int step, int status);

    void onUploadCompleted(BleGattConnection connection);

    void onProgress(int msgId, DownloadProgress progress);
}
