/*
 * Receives a download outcome code and the downloaded bytes, which are null on failure.
 */
package app.drivebackup;

import java.nio.ByteBuffer;

interface DownloadCallback {
    void onResult(int outcome, ByteBuffer buffer);
}
