package com.branotix.fenvazo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.bluetooth.le.profile.commands.DeviceSettings;
import com.branotix.ilib.service.SensorService;

/**
 * Sends the pending settings (the opening screen's, else the activity's) to the band and syncs it:
 * binds the SensorService, asks it for a sync, waits until the band reports synced (or is lost, or time runs out), then tells the
 * activity (ConfigListener) and the screens (SyncListener) how it went, and closes.
 */
public class ConfigDialog extends DialogFragment {

    /** Results given to SyncListener.onSyncResult: 0 is done. */
    public static final int RESULT_SYNC_DONE = 0;
    public static final int SYNC_DONE = RESULT_SYNC_DONE;
    public static final int SYNC_CODE = RESULT_SYNC_DONE;
    public static final int MENU_REFRESH = RESULT_SYNC_DONE;
    /** The band did not take the sync: it has data to sync first. */
    public static final int RESULT_FAILED = 1;
    public static final int OPTION_SYNC_ERROR = RESULT_FAILED;
    /** The band is not connected. */
    public static final int RESULT_ERROR_SWITCH = 2;
    /** The band was connected but the settings were not written in time. */
    public static final int OPTION_WRITE_ERROR = 3;

    /** Actions given to ConfigListener.onConfigAction. */
    public static final int ACTION_CONFIRM_SYNC = 0;
    public static final int ACTION_SYNC_ERROR = 1;
    public static final int ACTION_TROUBLESHOOT = 2;
    public static final int ACTION_WRITE_ERROR = 3;

    private static final int SYNC_STATE_SYNCED = 2;
    private static final int SYNC_STATE_LOST = 4;
    private static final long POLL_MS = 500;
    private static final long TIMEOUT_MS = 60000;

    public interface ConfigListener {
        void onConfirmConfig();

        void onConfigAction(int action);

        /** The settings to send when no screen that opened the dialog gives them. */
        DeviceSettings getDeviceSettings();
    }

    public interface SyncListener {
        void onSyncResult(int result);

        /** The settings the screen wants on the band; they are sent before the sync. */
        DeviceSettings getDeviceSettings();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SensorService service;
    private boolean bound;
    private long startedAt;

    public static ConfigDialog newInstance(String title) {
        ConfigDialog dialog = new ConfigDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        dialog.setArguments(args);
        return dialog;
    }

    /** The same sync, after the settings were reset to their defaults. */
    public static ConfigDialog newResetInstance(String title) {
        ConfigDialog dialog = newInstance(title);
        dialog.getArguments().putBoolean("reset", true);
        return dialog;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((SensorService.SensorBinder) binder).getService();
            if (!service.isReadyFor(false)) {
                finish(RESULT_ERROR_SWITCH, ACTION_TROUBLESHOOT);
            } else if (settingsToSend() != null && !service.startMeasure(settingsToSend())) {
                finish(RESULT_FAILED, ACTION_SYNC_ERROR);
            } else if (!service.requestSyncIfReady()) {
                finish(RESULT_FAILED, ACTION_SYNC_ERROR);
            } else {
                startedAt = System.currentTimeMillis();
                handler.postDelayed(poll, POLL_MS);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /** The settings of the screen that opened the dialog, else the activity's (the menu's sync). */
    private DeviceSettings settingsToSend() {
        if (getParentFragment() instanceof SyncListener) return ((SyncListener) getParentFragment()).getDeviceSettings();
        return getActivity() instanceof ConfigListener ? ((ConfigListener) getActivity()).getDeviceSettings() : null;
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            int state = service != null ? service.getSyncState() : SYNC_STATE_LOST;
            if (state == SYNC_STATE_SYNCED) {
                finish(RESULT_SYNC_DONE, ACTION_CONFIRM_SYNC);
            } else if (state == SYNC_STATE_LOST) {
                finish(RESULT_ERROR_SWITCH, ACTION_TROUBLESHOOT);
            } else if (System.currentTimeMillis() - startedAt > TIMEOUT_MS) {
                finish(OPTION_WRITE_ERROR, ACTION_WRITE_ERROR);
            } else {
                handler.postDelayed(this, POLL_MS);
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean reset = getArguments() != null && getArguments().getBoolean("reset");
        return new AlertDialog.Builder(getActivity())
            .setTitle(getArguments() != null ? getArguments().getString("title") : null)
            .setMessage(reset ? R.string.config_dialog_reset_msg : R.string.config_dialog_msg)
            .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!bound) {
            bound = requireContext().bindService(new Intent(requireContext(), SensorService.class),
                connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (bound) {
            requireContext().unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    /** Tells the activity and every screen that listens how the sync went, then closes. */
    private void finish(int result, int action) {
        handler.removeCallbacksAndMessages(null);
        if (getActivity() instanceof ConfigListener) {
            ((ConfigListener) getActivity()).onConfigAction(action);
        }
        Fragment parent = getParentFragment();
        if (parent instanceof SyncListener) {
            ((SyncListener) parent).onSyncResult(result);
        } else if (getActivity() != null) {
            for (Fragment f : getActivity().getSupportFragmentManager().getFragments()) {
                if (f instanceof SyncListener) ((SyncListener) f).onSyncResult(result);
            }
        }
        dismissAllowingStateLoss();
    }
}
