/*
 * Hosts the transfer screen: the start, list and install buttons drive backup, restore and sync
 * through BackupEngine, and, when featureEnabled is set, tx, rx and cancel buttons run a
 * device-to-device transfer through ConnectionManager. Start and list clicks request authorization
 * with code 2276 (send) or 2277 (receive), and handleTransferResult then opens a ConnectingDialog.
 * onConnectionChanged acts on task 0 (backup dialog), 1 (backup search) or 2 (return home). A
 * search fills backupFiles and calls updateBackupList, which builds sorted titles and ids and
 * opens RestoreFragment, or defers that through doLater once state is saved. The transferring and
 * connecting flags are shared with the callbacks and gate clicks and list delivery.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.drivebackup.BackupEngine;
import app.drivebackup.DriveEntry;
import app.heartrate.MessageDialog;
import app.heartrate.WaitDialog;
import logging.Logger;
import util.NetworkUtils;
import app.util.AppUtils2;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * @class TransferFragment
 * Fragment that lets the user send or receive data and shows the transfer status.
 * User also gets a confirm dialog for these selections.
 */
public class TransferFragment extends Fragment implements View.OnClickListener,
  com.branotix.fenvazo.ui.StreetViewUpdateReceiver.StreetViewUpdateListener,
  ConnectionManager.NetworkStateListener, BackupEngine.TransferEventListener,
  BackupRestoreDialog.ResultListener, ConnectingDialog.ConnectionListener, WaitDialog.RestoreListener
{
  private static final String TAG = TransferFragment.class.getSimpleName();

  /**
   * Placeholder shown in peerAddressView until onPeerConnected or onStatusMessage replaces it.
   */
  final private String deviceIp = "---.---.---.---";
  private View rootView;
  private TextView titleView;

  private Button startButton;

  private TextView localIpView;
  private TextView remoteIpView;
  private Button txButton;
  private Button rxButton;
  private Button cancelButton;
  private TextView peerAddressView;
  private TextView statusView;
  private TextView errorView;

  /**
   * Number of files in the current device transfer; taken from the packed files or setTotalCount
   * and reset to 0 when tx or rx starts.
   */
  private int totalCount;
  /**
   * Chunks handled so far, raised by onChunkSent and onDataChunk; the status text shows sentCount
   * + 1 as the current item.
   */
  private int sentCount;

  /**
   * Non-null exactly while registered with the activity; both register and unregister check it, so
   * the receiver is not registered twice.
   */
  private com.branotix.fenvazo.ui.StreetViewUpdateReceiver networkReceiver;
  private Button listButton;

  /**
   * Child dialogs currently tracked; each reference is set to null once dismissed or removed so
   * later cleanup calls skip it.
   */
  private WaitDialog restoreFragment = null;
  private ConnectingDialog waitDialog = null;
  private BackupRestoreDialog backupDialog = null;

  private AlertDialog confirmDialog;
  private boolean retryEnabled = false;
  /**
   * Latest listing from the backup search, written by TransferDiscoveryCallback and read by
   * updateBackupList.
   */
  ArrayList<DriveEntry> backupFiles;
  /**
   * While true, onClick ignores every button and shows a waiting toast; set when a send
   * authorization succeeds and cleared by engine results, search errors or completion and
   * onConnectionChanged.
   */
  boolean transferring = false;
  /**
   * Set when a backup search starts. A listed backup set is applied only while this is true, and
   * result 2277 clears it.
   */
  boolean connecting = false;
  /**
   * The BackupEngine singleton, set in onCreate and set to null in onDestroy, so it may only be
   * used between those two calls.
   */
  BackupEngine transferManager;
  /**
   * Lets only the first found target address open the password prompt; reset to true by
   * onTxClicked and onRxClicked.
   */
  private boolean addressAccepted = true;

  /*****************
   * Restore Drive *
   *****************/

  // Titles and drive ids for the restore list
  private ArrayList<String> titleList = null;
  /**
   * Kept index-aligned with titleList and saved in the instance state so a deferred delivery
   * survives re-creation.
   */
  private String [] driveIdArray = null;

  /**
   * Set when a list is built after the state was saved; onResume then delivers it once and clears
   * the flag.
   */
  private boolean doLater = false;
  /**
   * True while direct delivery is allowed; cleared in onSaveInstanceState and set again at the end
   * of onResume.
   */
  private boolean gotoRestoreList = true;

  // When false, the send/receive controls are hidden.
  private boolean featureEnabled = false;

  /**
   * The reference is dropped even when it was already null, so a later showWaitDialog starts from
   * a clean state.
   */
  private void dismissWaitDialog() {
    if (waitDialog != null) {
      waitDialog.dismiss();
    }
    waitDialog = null;
  }

  /**
   * A null reference makes this a no-op, so repeated calls from errors, results and onDestroyView
   * do nothing extra.
   */
  private void removeRestoreFragment()
  {
    if (restoreFragment != null)
    {
      restoreFragment.stopWaiting();
      getChildFragmentManager().beginTransaction().remove(restoreFragment);
      restoreFragment = null;
    }
  }

  /**
   * Opens a ConnectingDialog for the task unless one tagged DIALOG_WAIT_SYNC is already attached,
   * so repeated triggers do not stack dialogs. Task 0 follows a send authorization (2276), 1 any
   * other authorization and 2 the install button.
   */
  private void showWaitDialog(int task)
  {
    FragmentManager fragmentManager = getChildFragmentManager();
    if (fragmentManager.findFragmentByTag("DIALOG_WAIT_SYNC") == null)
    {
      waitDialog = ConnectingDialog.newInstance(task);
      waitDialog.show(fragmentManager, "DIALOG_WAIT_SYNC");
    }
  }

  /**
   * Opens RestoreFragment with back navigation and then drops both arrays; with no activity
   * attached nothing happens and the arrays are kept.
   */
  private void deliverRestoreList() {
    MainActivity mainActivity = (MainActivity) getActivity();
    if (mainActivity != null) {
      mainActivity.replaceFragmentWithBack(RestoreFragment.newInstance(titleList, driveIdArray));
      // Clear these arrays since we are done with them
      titleList = null;
      driveIdArray = null;
    }
  }

  /**
   * Shared by every authorization callback. On RESULT_OK, request 2276 marks a transfer running
   * and opens wait task 0, while any other code opens task 1 without touching transferring. Any
   * other result shows a toast only when the network is down, and otherwise does nothing.
   */
  final void handleTransferResult(final int requestCode, final int resultCode) {
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 2276) {
        transferring = true;
        showWaitDialog(0);
      } else {
        showWaitDialog(1);
      }
    } else {
      if (!NetworkUtils.isNetworkAvailable(getActivity())) {
        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Time of the last accepted click on the elapsedRealtime clock; clicks within 1000 ms of it are
   * dropped.
   */
  private long lastClickTime = 0;

  /**
   * Built inside runOnUiThread so it can be called from any thread; Yes stops ConnectionManager,
   * No only closes, and touches outside the dialog do not close it.
   */
  private void showSocketTimeoutDialog()
  {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog progressDialog = new AlertDialog.Builder(getActivity())
          .setTitle("Socket Timeout")
          .setMessage("Failed to read data, do you want to Stop ?")
          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              ConnectionManager.getInstance().stop();
            }
          })
          .setNegativeButton("No", null)
          .create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.getWindow().getAttributes().windowAnimations
                = android.R.style.Animation_Translucent;
        progressDialog.show();
      }
    });
  }

  /**
   * Stops both the engine transfer and the connection, as the Cancel button does, after showing a
   * red status.
   */
  private void showNetworkError()
  {
    showStatus("Please check network!", Color.RED);
    transferManager.cancelTransfer();
    ConnectionManager.getInstance().stop();
  }

  /**
   * Creates a new instance of a TransferFragment with an empty arguments bundle.
   * @return A new TransferFragment instance
   */
  public static TransferFragment newInstance() {
    TransferFragment fragment = new TransferFragment ();
    Bundle args = new Bundle ();

    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Handles a click on the Cancel button and stops the running transfer.
   */
  private void onCancelClicked() {
    Logger.log(TAG, "onCancelBtnClicked");
    transferManager.cancelTransfer();
    ConnectionManager.getInstance().stop();
  }

  /**
   * Displays a confirm dialog for sending data.
   */
  private void showConfirmDialog()
  {
    // OK requests send authorization with code 2276 and routes the result to handleTransferResult;
    // Cancel only closes, and touches outside do not dismiss it.
    confirmDialog = new AlertDialog.Builder(getActivity())
      .setTitle(R.string.confirm_title)
      .setMessage(R.string.confirm_message_transfer)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          transferManager.requestAuthorization(2276, new BackupEngine.TransferResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode) {
              handleTransferResult(requestCode, resultCode);
            }
          });
        }
      })
      .setNegativeButton(android.R.string.cancel, null)
      .create();
    confirmDialog.setCanceledOnTouchOutside(false);
    WindowManager.LayoutParams layoutParams = confirmDialog.getWindow().getAttributes();
    layoutParams.windowAnimations = android.R.style.Animation_Translucent;
    confirmDialog.show();
  }

  /**
   * Install button path: opens wait task 2 directly, with no authorization step.
   */
  private void showSyncWait()
  {
    showWaitDialog(2);
  }

  /**
   * List button path: authorization code 2277, whose successful result makes handleTransferResult
   * open wait task 1.
   */
  private void requestReceive() {
    transferManager.requestAuthorization(2277,
      new BackupEngine.TransferResultCallback() {
        @Override
        public void onResult(int requestCode, int resultCode) {
          handleTransferResult(requestCode, resultCode);
        }
      });
  }

  /**
   * Resets the prompt gate, counters and texts before ConnectionManager.start(1), so a new session
   * shows fresh status and accepts a new target address.
   */
  private void onRxClicked() {
    Logger.log(TAG, "onRxBtnClicked");
    addressAccepted = true;
    totalCount = 0;
    sentCount = 0;
    statusView.setText(null);
    errorView.setText(null);
    ConnectionManager.getInstance().start(1);
    // Created during onClick, so this no-argument Handler runs on the main thread; it reacts only
    // to message 4700 and shows msg.arg1 as the import percentage.
    transferManager.setUnpackHandler(new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 4700) {
          showStatus("Importing ... " + msg.arg1 + " %", Color.BLUE);
        }
      }
    });
  }

  /**
   * Same resets as onRxClicked, then start(0); no unpack handler is set on this side.
   */
  private void onTxClicked() {
    Logger.log(TAG, "onTxBtnClicked");
    addressAccepted = true;
    totalCount = 0;
    sentCount = 0;
    statusView.setText(null);
    errorView.setText(null);
    ConnectionManager.getInstance().start(0);
  }

  /**
   * Called on every onResume; the null check keeps a second resume from registering another
   * receiver for connectivity and Wi-Fi state broadcasts.
   */
  private void registerNetworkReceiver() {
    if (networkReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      networkReceiver = new com.branotix.fenvazo.ui.StreetViewUpdateReceiver(this);
      getActivity().registerReceiver(networkReceiver, intentFilter);
    }
  }

  /**
   * Cancels the engine's backup search and clears its listener when the view goes away.
   */
  private void stopDiscovery() {
    BackupEngine.getInstance().cancelSearch();
    BackupEngine.getInstance().clearListener();
  }

  private void showErrorDialog(int messageId) {
    new AlertDialog.Builder(getActivity())
      .setTitle(R.string.confirm_title)
      .setMessage(messageId)
      .setPositiveButton(android.R.string.ok, null)
      .show();
  }

  /**
   * Builds titles sorted descending, for example "b","a","c" become "c","b","a", with
   * driveIdArray[i] holding the id for titleList[i]. A null or empty backup list leaves both
   * arrays null, and the list is still delivered or deferred.
   */
  final void updateBackupList() {
    // Clear these arrays to be safe
    titleList = null;
    driveIdArray = null;
    // Parse Drive Files and prepare title/id list for Restore List UI
    if (backupFiles != null && backupFiles.size() > 0) {
      for (int i = 0; i < backupFiles.size(); i++) {
      }
      titleList = new ArrayList<>();
      driveIdArray = new String [backupFiles.size()];
      for (int i = 0; i < backupFiles.size(); i++) {
        // Insert titles into ArrayList
        titleList.add(i, backupFiles.get(i).getName());
      }
      // reverseOrder gives descending natural String order, which compares character codes, so
      // uppercase titles sort after lowercase ones.
      Collections.sort(titleList, Collections.reverseOrder());
      // Insert driveIds in same order as titles
      for (int i = 0; i < backupFiles.size(); i++) {
        // Ids are matched back by name, and the first file with an equal name wins: files (x, "a")
        // and (y, "a") give titles "a", "a" and ids x, x.
        for (int j = 0; j < backupFiles.size(); j++) {
          if (titleList.get(i).equals(backupFiles.get(j).getName())) {
            driveIdArray[i] = backupFiles.get(j).getId();
            break;
          }
        }
      }
    }
    // Deliver the list now, or later if the state has been saved
    if (gotoRestoreList) {
      deliverRestoreList();
    }
    else {
      doLater = true;
    }
  }

  /**
   * Used by TransferDiscoveryCallback for listing failures; it also removes the restore wait
   * dialog so it does not stay up behind the alert.
   */
  final void showRestoreError(String message) {
    new AlertDialog.Builder(getActivity())
      .setTitle(R.string.restore_failed)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, null)
      .show();
    removeRestoreFragment();
  }

  /**
   * connecting is set first because applyBackupList only uses the list while it is true.
   */
  private void startBackupSearch() {
    connecting = true;
    BackupEngine.getInstance().searchBackups(new TransferDiscoveryCallback(this));
  }

  /**
   * Setting the field to null lets a later registerNetworkReceiver register a fresh receiver.
   */
  private void unregisterNetworkReceiver() {
    if (networkReceiver != null) {
      getActivity().unregisterReceiver(networkReceiver);
      networkReceiver = null;
    }
  }

  /**
   * Goes through runOnUiThread so callers on any thread can update the status view; a null message
   * clears it.
   */
  private void showStatus(final String message, final int color) {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        statusView.setText(message);
        statusView.setTextColor(color);
      }
    });
  }

  /**
   * With connected true, a result dialog tagged DIALOG_SYNC is shown once and titled by
   * resultTask: 0 gives the confirm title, 2 the sync entry title and anything else
   * restore-failed; the restore dialog is then removed and transferring cleared. With connected
   * false, task 0 opens a non-cancelable backup dialog, 1 starts the backup search and 2 returns
   * to HomeFragment.
   */
  @Override
  public void onConnectionChanged(boolean connected , int resultTask )
  {
    if (connected)
    {
      String message = getActivity().getString(R.string.sync_result_message) + "\n";
      String title = getActivity().getString(R.string.restore_failed);
      if (resultTask == 0)
      {
        title = getActivity().getString(R.string.confirm_title);
      }
      else if (resultTask == 2)
      {
        title = getActivity().getString(R.string.sync_title_entry);
      }
      FragmentManager fragmentManager = getChildFragmentManager();
      if (fragmentManager.findFragmentByTag("DIALOG_SYNC") == null)
      {
        MessageDialog.newInstance(2, 0, title, message,
          getString(android.R.string.ok), null).show(fragmentManager, "DIALOG_SYNC");
      }
      removeRestoreFragment();
      transferring = false;
    }
    else if (resultTask == 0)
    {
      FragmentManager fragmentManager = getChildFragmentManager();
      // Kept in backupDialog so onResult and onDestroyView can dismiss it.
      backupDialog = BackupRestoreDialog.newInstance(1);
      backupDialog.setCancelable(false);
      backupDialog.show(fragmentManager, "DIALOG_BACKUP");
    }
    else if (resultTask == 1)
    {
      startBackupSearch();
    }
    else if (resultTask == 2)
    {
      removeRestoreFragment();
      dismissWaitDialog();
      MainActivity mainActivity = (MainActivity) getActivity();
      if (mainActivity != null) {
        mainActivity.replaceFragmentWithBack(HomeFragment.newInstance());
      }
    }
  }

  /**
   * Status codes 0 to 8 map to fixed texts, and any other code shows "!!!" in red. For example,
   * status 4 with sentCount 2, totalCount 5, packetCount 40 and transferCount 1024 shows "Sending
   * ... (3/5)\n\t40 % (1024)".
   */
  @Override
  public void onTransferStatus(int status, int packetCount, int transferCount)
  {
    String statusText = null;

    switch (status)
    {
      case 0:
        // A null message clears the status text.
        statusText = null;
        showStatus(statusText, Color.BLUE);
        break;

      case 1:
        statusText = "Searching Device";
        showStatus(statusText, Color.BLUE);
        break;

      case 2:
        statusText = "Connected";
        showStatus(statusText, Color.BLUE);
        break;

      case 3:
        statusText = "Packing ... " + packetCount + " %";
        showStatus(statusText, Color.BLUE);
        break;

      case 4:
        statusText = "Sending ... (" + (sentCount + 1) + "/" + totalCount
          + ")\n\t" + packetCount + " % (" + transferCount + ")";
        showStatus(statusText, Color.BLUE);
        break;

      case 5:
        statusText = "Receiving ... (" + (sentCount + 1) + "/" + totalCount
          + ")\n\t" + packetCount + " % (" + transferCount + ")";
        showStatus(statusText, Color.BLUE);
        break;

      case 6:
        statusText = "Completed !";
        showStatus(statusText, Color.BLUE);
        break;

      case 7:
        statusText = "Failed !";
        showStatus(statusText, Color.RED);
        break;

      case 8:
        statusText = "Cancelled !";
        showStatus(statusText, Color.RED);
        break;

      default:
        statusText = "!!!";
        showStatus(statusText, Color.RED);
        break;
    }
  }

  /**
   * Recomputes the addresses before reading them, so both views show current values.
   */
  @Override
  public void onStreetViewUpdate() {
    NetworkUtils.isNetworkAvailable(getActivity());
    ConnectionManager.getInstance().updateAddresses();
    localIpView.setText(ConnectionManager.getInstance().getLocalAddress());
    remoteIpView.setText(ConnectionManager.getInstance().getRemoteAddress());
  }

  /**
   * Registers as pack listener so onPackProgress receives progress, then prepares the peer: null
   * packed files report prepare result 1, and otherwise the count and list go to ConnectionManager
   * with result 0.
   */
  @Override
  public void onPeerConnected(final String address) {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        peerAddressView.setText(address);
      }
    });
    transferManager.setPackListener(this);
    ArrayList<File> files = transferManager.getPackedFiles();
    if (files == null) {
      ConnectionManager.getInstance().sendPrepareResult(1);
    } else {
      // For example, 3 packed files give "(1/3)" in the first Sending status, because sentCount
      // starts at 0.
      totalCount = files.size();
      sentCount = 0;
      ConnectionManager.getInstance().setFileCount(totalCount);
      ConnectionManager.getInstance().setFiles(files);
      ConnectionManager.getInstance().sendPrepareResult(0);
      for (File file : files) {
        file.delete();
      }
    }
  }

  /**
   * The gate is cleared before the prompt is posted, so further addresses return early until
   * onTxClicked or onRxClicked resets it.
   */
  @Override
  public void onTargetAddressFound(final String address, int port) {
    Logger.log(TAG, "onUDPGotTargetAddress");
    if (!addressAccepted) {
      return;
    }

    addressAccepted = false;

    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A password of 4 digits connects to the found address, whose sender checks it: a wrong
        // one fails the transfer. Anything else shows an alert and does not prompt again.
        final EditText text = new EditText(getActivity());
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
          .setTitle("Receive Data")
          .setMessage("Please type the password to receive the data")
          .setView(text)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                String key = text.getText().toString();
                // Only a key accepted by checkPassword connects; otherwise an alert appears whose
                // OK and Cancel both just close it.
                if (ConnectionManager.getInstance().checkPassword(key)) {
                  Logger.log(TAG, "key matched");
                  ConnectionManager.getInstance().connect(address);
                } else {
                  Logger.log(TAG, "key unmatch");
                  AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle("Wrong Password")
                    .setMessage("Please type correct password shown on transmitter device")
                    .setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                      })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
                  alert.setCanceledOnTouchOutside(false);
                  alert.show();
                }
              }
            })
          .setNegativeButton(android.R.string.cancel, null)
          .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().windowAnimations
          = android.R.style.Animation_Translucent;
        dialog.show();
      }
    });
  }

  /**
   * Mirrors progress into the status text and ConnectionManager; at 100 the listener detaches
   * itself until onPeerConnected sets it again.
   */
  @Override
  public void onPackProgress(int progress) {
    showStatus("Packing ... " + progress + "%", Color.BLUE);
    ConnectionManager.getInstance().setPackProgress(progress);
    if (progress == 100) {
      transferManager.setPackListener(null);
    }
  }

  /**
   * Advances the position shown in the Sending and Receiving status lines.
   */
  @Override
  public void onChunkSent() {
    sentCount++;
  }

  @Override
  public void setTotalCount(int count) {
    // Overrides any count taken earlier from the packed files.
    totalCount = count;
  }

  /**
   * The backup dialog is dismissed for every result. -1 and 1008 also show an error dialog; 0 and
   * -1 to -5 clear transferring; -6 clears it and asks again for send authorization (2276), whose
   * success sets it once more. Any other value, 1008 included, leaves transferring as it is.
   */
  @Override
  public void onResult(int result) {
    if (backupDialog != null) {
      backupDialog.dismissDialog();
    }
    backupDialog = null;
    if (result == -1) {
      showErrorDialog(R.string.file_list_fail);
    } else if (result == 1008) {
      showErrorDialog(R.string.no_sd_card_error);
    }

    if (result == 0 ||
      result == -3 ||
      result == -1 ||
      result == -4 ||
      result == -2 ||
      result == -5) {
      this.transferring = false;
    }

    if (result == -6) {
      transferring = false;
      transferManager.requestAuthorization(2276, new BackupEngine.TransferResultCallback() {
        @Override
        public void onResult(int requestCode, int resultCode) {
          handleTransferResult(requestCode, resultCode);
        }
      });
    }
  }

  @Override
  public void onNetworkUnavailable() {
    // The toast appears only if the local check also fails, so a report while a network is
    // available shows nothing.
    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
      Toast.makeText(getActivity(), R.string.mobile_data_unavailable, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onDataChunk(byte[] data) {
    // Counts the chunk, then passes it through BackupEngine.writeData before unpacking.
    sentCount++;
    transferManager.unpack(BackupEngine.writeData(data));
  }

  @Override
  public void onStatusMessage(final String message) {
    // Reuses the peer address view for status text, posted to the UI thread.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        peerAddressView.setText(message);
      }
    });
  }

  @Override
  public void onErrorMessage(String message) {
    // Unlike showStatus this writes the view directly, so it must be called on the UI thread.
    errorView.setText(message);
    errorView.setTextColor(Color.RED);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Results for any other request code return before reaching super or the engine.
    if ((requestCode != 2276) &&
      (requestCode != 2277))
    {
      return;
    }

    if ((requestCode == 2277) && (connecting))
    {
      connecting = false;
    }
    super.onActivityResult(requestCode, resultCode, data);
    // The engine receives the result only after connecting has been updated.
    BackupEngine.getInstance().handleActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
  }

  @Override
  public void onClick(View view)
  {
    // Example: a click at 5200 ms after one accepted at 4500 ms is dropped, and lastClickTime
    // stays 4500.
    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
      return;
    }
    lastClickTime = SystemClock.elapsedRealtime();
    if (transferring) {
      Toast.makeText(getActivity(), R.string.transfer_waiting, Toast.LENGTH_SHORT).show();
      return;
    }
    // Buttons are told apart by comparing the clicked view with rootView.findViewById results.
    if (view == this.rootView.findViewById(R.id.transfer_btn_start))
    {
      if (!NetworkUtils.isNetworkAvailable(getActivity()))
      {
        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
      }
      else
      {
        // A start click during a backup search opens no dialog.
        if (connecting != true) {
          showConfirmDialog();
        }
      }
      // Runs whatever the network state, so any start click that passed the gates makes the list
      // button clickable.
      listButton.setClickable(true);
    }
    else if (view == this.rootView.findViewById(R.id.transfer_btn_list))
    {
      if (!NetworkUtils.isNetworkAvailable(getActivity()))
        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
      else
        requestReceive();
    }
    else if (view == this.rootView.findViewById(R.id.transfer_btn_install))
    {
      if (!NetworkUtils.isNetworkAvailable(getActivity()))
        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
      else
        showSyncWait();
    }
    else if (view == this.rootView.findViewById(R.id.transfer_btn_tx))
    {
      onTxClicked();
    }
    else if (view == this.rootView.findViewById(R.id.transfer_btn_rx))
    {
      onRxClicked();
    }
    else if (view == this.rootView.findViewById(R.id.transfer_btn_cancel))
    {
      onCancelClicked();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // onCreate runs after attach, so getActivity is available here for both engine inits.
    super.onCreate(savedInstanceState);
    // if null, do nothing. We just started up
    // if not null, the fragment is being re-created
    if (savedInstanceState != null) {
      doLater = savedInstanceState.getBoolean("doLater");
      gotoRestoreList = savedInstanceState.getBoolean("gotoRestoreList");
      driveIdArray = savedInstanceState.getStringArray("driveIdArray");
      titleList = savedInstanceState.getStringArrayList("titleList");
    }
    transferManager = BackupEngine.getInstance();
    transferManager.init(getActivity());
    ConnectionManager.init(getActivity());
    // The listener is added only with featureEnabled set; onDestroy removes it.
    if (featureEnabled) {
      ConnectionManager.getInstance().addListener(this);
    }
  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim)
  {
    Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
    // When the superclass gives no animation and a resource id is set, the animation is loaded
    // from that id; otherwise the superclass result, possibly null, is returned.
    if ((animation == null) && (nextAnim != 0))
    {
      animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
      if (animation != null) {
        animation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationEnd(Animation animation) {

          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }

          @Override
          public void onAnimationStart(Animation animation) {

          }
        });
      }
    }

    return animation;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);

    // Hides the edit-patient item while this screen is shown; a menu without it is left unchanged.
    MenuItem menuItem = menu.findItem(R.id.menu_edit_patient);
    if (menuItem != null) {
      menuItem.setVisible(false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    setHasOptionsMenu(true);

    // Reset on each new view, so a listing from a search started by an earlier view is not
    // applied.
    connecting = false;

    rootView = inflater.inflate(R.layout.fragment_transfer, container, false);

    //set view to accommodate touch events
    rootView.setFocusableInTouchMode(true);
    rootView.requestFocus();

    titleView = (TextView) rootView.findViewById(R.id.transfer_title);
    titleView.setText(AppUtils2.replaceDeviceName(getActivity(), getString(R.string.transfer)));

    startButton = (Button) rootView.findViewById(R.id.transfer_btn_start);
    startButton.setOnClickListener(this);
    listButton = (Button) rootView.findViewById(R.id.transfer_btn_list);
    listButton.setOnClickListener(this);
    Button button = (Button) rootView.findViewById(R.id.transfer_btn_install);
    button.setOnClickListener(this);

    txButton = (Button) rootView.findViewById(R.id.transfer_btn_tx);
    rxButton = (Button) rootView.findViewById(R.id.transfer_btn_rx);
    cancelButton = (Button) rootView.findViewById(R.id.transfer_btn_cancel);

    localIpView = (TextView) rootView.findViewById(R.id.transfer_local_ip);
    remoteIpView = (TextView) rootView.findViewById(R.id.transfer_remote_ip);
    peerAddressView = (TextView) rootView.findViewById(R.id.transfer_peer_address);
    statusView = (TextView) rootView.findViewById(R.id.transfer_status);
    errorView = (TextView) rootView.findViewById(R.id.transfer_err);

    txButton.setOnClickListener(this);
    rxButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);

    localIpView.setTextColor(Color.BLUE);
    remoteIpView.setTextColor(Color.BLUE);
    peerAddressView.setTextColor(Color.BLUE);
    statusView.setTextColor(Color.BLUE);

    localIpView.setText(ConnectionManager.getInstance().getLocalAddress());
    remoteIpView.setText(ConnectionManager.getInstance().getRemoteAddress());
    peerAddressView.setText(deviceIp);
    // With featureEnabled false, all device-transfer controls and labels are hidden and
    // ConnectionManager is not activated.
    if (featureEnabled) {
      ConnectionManager.getInstance().setActive(true);
    } else {
      txButton.setVisibility(View.GONE);
      rxButton.setVisibility(View.GONE);
      cancelButton.setVisibility(View.GONE);
      localIpView.setVisibility(View.GONE);
      remoteIpView.setVisibility(View.GONE);
      peerAddressView.setVisibility(View.GONE);
      statusView.setVisibility(View.GONE);
      errorView.setVisibility(View.GONE);

      rootView.findViewById(R.id.transfer_local_label).setVisibility(View.GONE);
      rootView.findViewById(R.id.transfer_remote_label).setVisibility(View.GONE);
      rootView.findViewById(R.id.transfer_peer_label).setVisibility(View.GONE);
      rootView.findViewById(R.id.transfer_status_label).setVisibility(View.GONE);
      rootView.findViewById(R.id.transfer_error_label).setVisibility(View.GONE);
    }

    return rootView;
  }

  @Override
  public void onDestroy()
  {
    // Shuts the engine down and releases receiver and listeners before transferManager is set to
    // null, which the setPackListener call still needs.
    BackupEngine.getInstance().shutdown();
    unregisterNetworkReceiver();
    transferManager.setPackListener(null);
    ConnectionManager.getInstance().removeListener(this);
    transferManager = null;
    super.onDestroy();
  }

  @Override
  public void onDestroyView()
  {
    // View-scoped cleanup: stops any backup search, drops the restore and backup dialogs and
    // deactivates ConnectionManager if onCreateView activated it.
    stopDiscovery();
    removeRestoreFragment();
    if (backupDialog != null) {
      backupDialog.dismissDialog();
    }
    backupDialog = null;
    if (featureEnabled) {
      ConnectionManager.getInstance().setActive(false);
    }
    super.onDestroyView();
  }

  @Override
  public void onResume()
  {
    ((MainActivity) getActivity()).applyActionBarMode(false, "");
    super.onResume();
    // Delivers a list deferred after onSaveInstanceState, then allows direct delivery again.
    if (doLater) {
      deliverRestoreList();
      doLater = false;
    }
    gotoRestoreList = true;
    registerNetworkReceiver();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Once the state is saved the list is not delivered directly any more;
    // it is kept here and delivered later through 'doLater'.
    gotoRestoreList = false;
    savedInstanceState.putBoolean("doLater", doLater);
    savedInstanceState.putBoolean("gotoRestoreList", gotoRestoreList);
    // The arrays are saved so a list built after saving survives re-creation and reaches onResume
    // through doLater.
    savedInstanceState.putStringArray("driveIdArray", driveIdArray);
    savedInstanceState.putStringArrayList("titleList", titleList);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Action 1 stops everything with a red network status, action 2 asks whether to stop after a
   * socket timeout, and other values do nothing.
   */
  @Override
  public void onDialogAction(int action) {
    if (action == 1) { // Network
      showNetworkError();
    } else if (action == 2) { // Socket Timeout
      showSocketTimeoutDialog();
    }
  }
}
