/*
 * Shows a non-cancelable dialog fragment that tracks a backup, a restore of one or more files, or
 * progress driven from outside, chosen by an integer mode read from its arguments. onCreateDialog
 * inflates the content view and publishes its message text, progress drawable, bar and percent
 * label through static fields. It then builds an AlertDialog for the mode and, for modes 1 and 2,
 * starts a BackupEngine job whose Handler feeds updateProgress and showStatusMessage. Final
 * results go to the parent fragment through ResultListener in notifyResultAndStop, which also
 * switches off the sensor service's UI config mode. The service is bound in onCreate and unbound
 * in onDestroy, where the static views are released.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branotix.fenvazo.R;
import app.drivebackup.BackupEngine;
import app.heartrate.ProgressDrawable;
import app.heartrate.WaitDialog;
import logging.Logger;
import display.DisplayUtils;

import com.branotix.ilib.service.SensorService;

import java.util.ArrayList;

public class BackupRestoreDialog extends DialogFragment {
    private static final String logTag = BackupRestoreDialog.class.getSimpleName();
    private static final String simpleName = BackupRestoreDialog.class.getSimpleName();
    /**
     * Selects the variant: 1 runs a backup, 2 runs a restore, and 3 to 6 only display progress. It
     * is read from the "tag" argument in both onCreate and onCreateDialog.
     */
    private int mode;
    /**
     * Restore state: currentIndex points at the driveIds entry being restored and advances after
     * each successful file until it reaches fileCount - 1.
     */
    private ArrayList<String> driveIds;
    private int fileCount;
    private int currentIndex = 0;
    private View contentView;
    private AlertDialog dialog;
    /**
     * These four are static, so all instances share them. Each onCreateDialog overwrites them, and
     * onDestroy clears them only while progressDrawable is still that instance's ownDrawable.
     */
    public static TextView messageText = null;
    public static ProgressDrawable progressDrawable = null;
    public static ProgressBar progressBar;
    public static TextView percentText;
    private SensorService sensorService;
    /**
     * Once succeeded is set, the backup cancel button no longer cancels. Once cancelled is set,
     * status text stops and later success alerts are suppressed.
     */
    private boolean succeeded;
    private boolean cancelled;
    private Context context;
    private WaitDialog waitDialog;
    /**
     * Holds the drawable this instance created, apart from the static field, so onDestroy can tell
     * whether a newer dialog has replaced the shared views.
     */
    private ProgressDrawable ownDrawable;

    /**
     * Once connected, puts the service into UI config mode. notifyResultAndStop and onDestroy
     * switch it off again.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sensorService = ((SensorService.SensorBinder)service).getService();
            sensorService.setUiConfigMode(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sensorService = null;
        }
    };

    public interface ResultListener {
        void onResult(int result);
    }

    /**
     * Flags 0 means no BIND_AUTO_CREATE, so the connection only comes up if the service is already
     * running.
     */
    private void bindSensorService() {
        Intent intent = new Intent(getActivity(), SensorService.class);
        getActivity().bindService(intent, connection, 0);
    }

    private void unbindSensorService() {
        getActivity().unbindService(connection);
    }

    /**
     * Clears the field even when it is already null, so repeated calls do nothing further.
     */
    private void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        waitDialog = null;
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Used for modes that need no extra data. setCancelable(false) means the mode's own buttons
     * and key listener decide when the dialog ends.
     */
    public static BackupRestoreDialog newInstance(int mode) {
        BackupRestoreDialog dialog = new BackupRestoreDialog();
        Bundle args = new Bundle();
        args.putInt("tag", mode);
        dialog.setArguments(args);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Mode 2 needs this list; an empty list fails at driveIds.get(0) in startRestore.
     */
    public static BackupRestoreDialog newInstanceWithDriveIds(int mode, ArrayList<String> driveIds) {
        BackupRestoreDialog dialog = new BackupRestoreDialog();
        Bundle args = new Bundle();
        args.putInt("tag", mode);
        // onCreateDialog reads this list back under "driveIdAry" and takes fileCount from its
        // size.
        args.putStringArrayList("driveIdAry", driveIds);
        dialog.setArguments(args);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Only mode 6 reads "percent" and "msg"; onCreateDialog passes them to updateProgress and
     * setMessageText so the dialog opens at that state.
     */
    public static BackupRestoreDialog newInstanceWithProgress(int mode, float progress, String msg) {
        BackupRestoreDialog dialog = new BackupRestoreDialog();
        Bundle args = new Bundle();
        args.putInt("tag", mode);
        args.putFloat("percent", progress);
        args.putString("msg", msg);
        dialog.setArguments(args);
        dialog.setCancelable(false);

        return dialog;
    }

    public void showDialog(FragmentManager fm, String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(this, tag);
        // Allowing state loss lets the dialog be added even after the host has saved its state,
        // but then the transaction is not kept if that state is restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Null or empty text leaves the current message unchanged. Nothing happens while no message
     * view is published.
     */
    public void setMessageText(String text) {
        if (text != null && text.length() > 0) {
            if (messageText != null) {
                messageText.setText(text);
            }
        }
    }

    /**
     * progress is a percentage from 0 to 100, and the label truncates it, so 99.7 shows "99%".
     * Only exactly 100.0 hides the bar and stops the drawable.
     */
    public void updateProgress(float progress) {
        if (progressDrawable != null) {
            progressDrawable.setProgress(progress, false);
            percentText.setText(String.format("%d%%", (int)progress));
            if (progress == 100.0) {
                progressBar.setVisibility(View.INVISIBLE);
                progressDrawable.stop();
            }
        }
    }

    /**
     * The result reaches the parent only when it implements ResultListener. UI config mode is
     * switched off in either case.
     */
    private void notifyResultAndStop(int result) {
        Fragment fragment = getParentFragment();

        if (fragment instanceof ResultListener) {
            ((ResultListener)fragment).onResult(result);
        }

        if (sensorService != null) {
            sensorService.setUiConfigMode(false);
        }
    }

    /**
     * Maps engine status codes 500 to 506 to string resources. Any other code leaves only the file
     * prefix, and with no prefix the empty text is ignored by setMessageText.
     */
    private void showStatusMessage(int message) {
        Logger.debug(logTag, "message = " + message);
        // Nothing is shown after a cancel, or before onCreateDialog has set context.
        if (!cancelled) {
            if (context != null) {
                String statusMsg = "";
                String fileStr = "";
                switch(message) {
                    case 500:
                        statusMsg = context.getResources().getString(2131558714);
                        break;
                    case 501:
                        statusMsg = context.getResources().getString(2131559429);
                        break;
                    case 502:
                        statusMsg = context.getResources().getString(2131559433);
                        break;
                    case 503:
                        statusMsg = context.getResources().getString(2131559839);
                        break;
                    case 504:
                        statusMsg = context.getResources().getString(2131559436);
                        break;
                    case 505:
                        statusMsg = context.getResources().getString(2131558716);
                        break;
                    case 506:
                        statusMsg = context.getResources().getString(2131559784);
                        break;
                }
                // For a multi-file restore the position is prefixed. For example, the second of
                // three files gives "2/3" and a newline above the status.
                if (mode == 2 && fileCount > 1) {
                    fileStr = String.format("%d/%d", currentIndex + 1, fileCount) + "\n";
                }
                statusMsg = fileStr + statusMsg;

                setMessageText(statusMsg);
            }
        }
    }

    /**
     * The caller's text becomes the title and a fixed string the body. The OK button has no
     * listener and only closes this alert.
     */
    private void showResultAlert(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(message)
                .setMessage(2131559784)
                .setPositiveButton(android.R.string.ok, null)
                .create();

        // Keep dialog open when touched outside of it.
        alertDialog.setCanceledOnTouchOutside(false);
        // Uses the same translucent animation as the main dialog window.
        alertDialog.getWindow().getAttributes().windowAnimations =
                android.R.style.Animation_Translucent;

        alertDialog.show();
    }

    /**
     * Shown in the child fragment manager under "DIALOG_WAIT" after the backup cancel button is
     * tapped. dismissWaitDialog closes it when the engine reports back.
     */
    private void showWaitDialog() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("DIALOG_WAIT");
        if (fragment == null) {
            waitDialog = WaitDialog.newInstance();
        }
        waitDialog.show(fragmentManager, "DIALOG_WAIT");
    }

    // ****************************************************************
    // Backup Method
    // ****************************************************************
    private void startBackup() {
        Logger.debug(logTag, "startBackup()");
        // A Handler created with no arguments uses the calling thread's looper. Started from
        // onCreateDialog, messages are therefore handled on the UI thread.
        BackupEngine.getInstance().startBackup(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages that arrive after dismissDialog has cleared the field are dropped.
                if (dialog == null) {
                    return;
                }
                switch (msg.what) {
                    // 4700 carries progress in arg1 and a status code in arg2. The cancel button
                    // is disabled while the status is 500 and enabled for any other status.
                    case 4700:
                        updateProgress(msg.arg1 / 1.0f);
                        showStatusMessage(msg.arg2);
                        if (msg.arg2 == 500) {
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                        } else {
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                        }
                        break;

                    // 4701 carries the final result in arg1. 1000 reports 0 and alerts unless
                    // cancelled, and 1003 only toasts the String in obj. 1008 is passed through as
                    // is, 1005 becomes -2 after closing the wait dialog, and anything else becomes
                    // -1.
                    case 4701:
                        int result = msg.arg1;
                        if (result == 1000) {
                            succeeded = true;
                            // A success that arrives after the user cancelled is recorded and
                            // reported, but it is not shown.
                            if (cancelled) {
                                dismissWaitDialog();
                                notifyResultAndStop(0);
                                break;
                            }
                            Logger.debug(logTag, "Backup Success!");
                            showResultAlert(context.getResources().getString(2131558526));
                            notifyResultAndStop(0);
                        } else if (result == 1003) {
                            Object data = msg.obj;
                            if (data != null && data instanceof String) {
                                String toastString = String.format(getString(2131558527), msg.obj);
                                Toast.makeText(getActivity(), toastString, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            int errorCode = -1;
                            if (result == 1008) {
                                errorCode = result;
                            } else if (result == 1005) {
                                errorCode = -2;
                                dismissWaitDialog();
                            }
                            Logger.debug(logTag, "Backup Result = " + msg.arg1);
                            notifyResultAndStop(errorCode);
                        }
                        break;

                    case 4702:
                        // Only arg1 values 201 and 203 report -6; other values are ignored.
                        if (msg.arg1 == 201 ||
                                msg.arg1 == 203) {
                            Logger.debug(logTag, "Backup Result = " + msg.arg1);
                            notifyResultAndStop(-6);
                        }
                        break;
                }
            }
        });
    }

    // ****************************************************************
    // Restore Method
    // ****************************************************************
    private void startRestore() {
        Logger.debug(logTag, "startRestore()");
        // Restores the file at currentIndex. The next file starts only from this file's success
        // message, so files run one after another.
        String driveId = driveIds.get(currentIndex);
        BackupEngine.getInstance().startRestore(driveId, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (dialog == null) {
                    return;
                }
                switch (msg.what) {
                    // Each file gets an equal share of 100. With 2 files,
                    // 50% of the second file gives (50 + 100*1)/2 = 75.
                    case 4700:
                        // calc current datafile progress
                        float totalProgress = (msg.arg1 +
                                100.0f * currentIndex) / fileCount;
                        updateProgress(totalProgress);
                        showStatusMessage(msg.arg2);
                        // Status 506 closes the wait dialog.
                        if (msg.arg2 == 506) {
                            dismissWaitDialog();
                        }
                        break;

                    case 4701:
                        int result = msg.arg1;
                        if (result == 1000) {
                            // After a cancel, a success ends the chain without starting the next
                            // file or reporting a result.
                            if (cancelled) {
                                break;
                            }
                            if (currentIndex + 1 < fileCount) {
                                // More files left to restore
                                currentIndex++;
                                startRestore();
                            } else if (currentIndex + 1 == fileCount) {
                                // All files restored
                                Logger.debug(logTag, "Restore Success!");
                                succeeded = true;
                                showResultAlert(context.getResources().getString(2131559237));
                                // A complete restore is reported as -3.
                                notifyResultAndStop(-3);
                            }
                        } else {
                            // Any failure stops the chain at the current file: 1005 becomes -5
                            // after closing the wait dialog, 1008 is passed through, and every
                            // other result becomes -4.
                            int errorCode;
                            if (result == 1005) {
                                errorCode = -5;
                                dismissWaitDialog();
                            } else if (result == 1008) {
                                errorCode = result;
                            } else {
                                errorCode = -4;
                            }
                            notifyResultAndStop(errorCode);
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.mode = args.getInt("tag");
        }
        cancelled = false;
        succeeded = false;

        // Binding here pairs with the unbind in onDestroy, which runs once per instance.
        bindSensorService();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // context is kept for the handlers, showStatusMessage and showResultAlert, which all run
        // after this.
        context = getActivity();
        float progress = 0.0f;
        String msg = "";

        Bundle args = getArguments();
        if (args != null) {
            this.mode = args.getInt("tag");
            Logger.debug(logTag, "m_tag = " + mode);

            // Mode 2 takes its file list and count, and mode 6 takes its starting percent and
            // message.
            if (mode == 2) {
                driveIds = args.getStringArrayList("driveIdAry");
                fileCount = driveIds.size();
            } else if (mode == 6) {
                progress = args.getFloat("percent");
                msg = args.getString("msg");
            }
        }

        contentView = getActivity().getLayoutInflater().inflate(2131427450, null);
        messageText = (TextView) contentView.findViewById(R.id.message);
        messageText.setText("");

        percentText = (TextView) contentView.findViewById(R.id.percent);
        NinePatchDrawable border = (NinePatchDrawable) getResources().getDrawable(2131165800);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 2131165801);
        // The drawable joins a nine-patch border and a bitmap, and it is given half of a 14 dp
        // border width.
        float borderWidth = DisplayUtils.dpToPx(14.0f, context);
        progressDrawable = new ProgressDrawable(context, bitmap, border, borderWidth/2);
        ownDrawable = progressDrawable;

        ImageView imageview = (ImageView) contentView.findViewById(R.id.cemoji);
        imageview.setImageDrawable(progressDrawable);
        progressDrawable.start();

        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        // Mode 1's cancel button, unless the backup already succeeded, marks the dialog cancelled,
        // shows the wait dialog and asks the engine to cancel. The backup itself starts right
        // after the dialog is built.
        if (mode == 1) {
            dialog = new AlertDialog.Builder(context)
                    .setTitle(2131558526)
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!succeeded) {
                                cancelled = true;
                                showWaitDialog();
                                BackupEngine.getInstance().cancel();
                            }
                        }
                    })
                    .create();

            startBackup();
        } else if (mode == 2) {
            // Mode 2 has no buttons, so a restore cannot be cancelled from this dialog.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(2131559237)
                    .create();

            startRestore();
        } else if (mode == 3) {
            // Mode 3 starts at 0%, and its cancel button reports -7.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(2131558686)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyResultAndStop(-7);
                        }
                    })
                    .create();

            percentText.setText("0%");
        } else if (mode == 4) {
            // Mode 4 has no button; it shows 0% and a fixed message.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(2131558683)
                    .create();

            percentText.setText("0%");
            messageText.setText(2131559738);
        } else if (mode == 5) {
            // Mode 5 hides the progress image and percent label, and cancelling reports -9.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(2131558683)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyResultAndStop(-9);
                        }
                    })
                    .create();

            percentText.setText("");
            imageview.setVisibility(View.INVISIBLE);
            messageText.setText(2131559738);
        } else if (mode == 6) {
            // Mode 6 matches mode 3 but opens at the percent and message passed to
            // newInstanceWithProgress.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(2131558686)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyResultAndStop(-7);
                        }
                    })
                    .create();

            updateProgress(progress);
            setMessageText(msg);
        }
        dialog.setView(contentView);

        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        // Keeps the screen on while this window is visible.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only mode 5 reacts to back, by reporting -9 and dismissing. Returning false leaves the
        // key to the dialog's default handling, which does not cancel because the fragment is not
        // cancelable.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mode == 5) {
                        notifyResultAndStop(-9);
                        dialog.dismiss();
                    }
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops this instance's drawable and releases the static views if they are still its own.
        if (ownDrawable != null) {
            ownDrawable.stop();
        }
        if (progressDrawable == ownDrawable) {
            messageText = null;
            progressDrawable = null;
            progressBar = null;
            percentText = null;
        }
        // Turns UI config mode off even when no result was ever reported.
        if (sensorService != null) {
            sensorService.setUiConfigMode(false);
        }
        unbindSensorService();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
