/*
 * Receives backup-search callbacks from BackupEngine and replays each one through a Handler onto
 * the thread that built this object, where it updates fields shared with its TransferFragment. A
 * listing is stored in backupFiles and turned into the restore list only while the fragment's
 * connecting flag is set. Errors clear transferring and either show a restore error or restart
 * authorization with a fresh result callback. Completion only clears transferring.
 */
package app.dialog;

import android.os.Handler;

import java.util.ArrayList;

import app.drivebackup.DriveEntry;
import app.drivebackup.FileListCallback;
import util.NetworkUtils;

import com.branotix.fenvazo.R;

class TransferDiscoveryCallback implements FileListCallback {
  final TransferFragment fragment;
  private final Handler handler;

  TransferDiscoveryCallback(TransferFragment fragment) {
    this.fragment = fragment;
    // A no-argument Handler binds to the Looper of the constructing thread, so this object must be
    // built on a thread that has one.
    this.handler = new Handler();
  }

  private void applyBackupList(ArrayList backupFiles) {
    fragment.backupFiles = backupFiles;
    if (fragment.connecting) {
      fragment.updateBackupList();
    }
  }

  private void handleResult(int requestCode) {
    fragment.transferring = false;
    // The network check comes first, so with no network every error code produces the file-list
    // failure plus network error text.
    if (!NetworkUtils.isNetworkAvailable(fragment.getActivity())) {
      String message = fragment.getString(R.string.file_list_fail) + "\n"
        + fragment.getString(R.string.network_error);
      fragment.showRestoreError(message);
    } else if (requestCode == 1008) {
      fragment.connecting = false;
      fragment.showRestoreError(fragment.getActivity().getResources().getString(R.string.no_sd_card_error));
    } else if (requestCode == 2276) {
      fragment.transferManager.requestAuthorization(2276,
        new SendResultCallback(this));
    } else if (requestCode == 2277) {
      fragment.transferManager.requestAuthorization(2277,
        new ReceiveResultCallback(this));
    } else {
      fragment.showRestoreError(fragment.getActivity().getResources()
        .getString(R.string.file_list_fail));
    }
  }

  private void clearBusy() {
    fragment.transferring = false;
  }

  @Override
  public void onFilesListed(final ArrayList<DriveEntry> files) {
    this.handler.post(() -> applyBackupList(files));
  }

  @Override
  public void onError(final int code) {
    this.handler.post(() -> handleResult(code));
  }

  @Override
  public void onComplete() {
    this.handler.post(this::clearBusy);
  }
}
