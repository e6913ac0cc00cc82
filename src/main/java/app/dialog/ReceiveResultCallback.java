/*
 * Forwards an authorization result, unchanged, to handleTransferResult of the fragment held by the
 * discovery callback that created this object.
 */
package app.dialog;

import app.drivebackup.BackupEngine;

class ReceiveResultCallback implements BackupEngine.TransferResultCallback {
  final TransferDiscoveryCallback discoveryCallback;

  ReceiveResultCallback(TransferDiscoveryCallback callback) {
    discoveryCallback = callback;
  }

  @Override
  public void onResult(int requestCode, int resultCode) {
    discoveryCallback.fragment.handleTransferResult(requestCode, resultCode);
  }
}
