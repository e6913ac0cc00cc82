/*
 * Passes an authorization result's request and result codes straight to handleTransferResult of
 * the fragment reached through the creating discovery callback.
 */
package app.dialog;

import app.drivebackup.BackupEngine;

class SendResultCallback implements BackupEngine.TransferResultCallback {
  final TransferDiscoveryCallback discoveryCallback;

  SendResultCallback(TransferDiscoveryCallback callback) {
    discoveryCallback = callback;
  }

  @Override
  public void onResult(int requestCode, int resultCode) {
    discoveryCallback.fragment.handleTransferResult(requestCode, resultCode);
  }
}
