/*
 * Runs the receiving side of the phone-to-phone transfer: a vertical layout shows this phone's
 * address, a status line and a Receive button. The button arms addressAccepted, registers this
 * fragment as listener and starts ConnectionManager in mode 1. The first sender announcement then
 * opens a password dialog, and a correct password connects to that address. Each incoming chunk is
 * written to the cache by BackupEngine.writeData and passed to unpack, while status and error
 * callbacks reach the status line on the UI thread.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.drivebackup.BackupEngine;

/**
 * The install screen of the phone-to-phone transfer: receives the records another phone sends
 * (ConnectionManager, mode 1) after the user types the password that phone shows, and unpacks
 * them.
 */
public class HomeFragment extends Fragment implements ConnectionManager.NetworkStateListener {

    private TextView statusView;
    /** Set by Receive; the first sender found then takes it, so its repeated announcements ask once. */
    private volatile boolean addressAccepted;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // ConnectionManager is initialised before its instance is asked for the local address
        // shown on the next lines.
        ConnectionManager.init(getActivity());
        TextView address = new TextView(getActivity());
        address.setText(ConnectionManager.getInstance().getLocalAddress());
        statusView = new TextView(getActivity());
        Button receive = new Button(getActivity());
        receive.setText(com.branotix.fenvazo.R.string.share_receive);
        receive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is armed before the listener is added and start(1) is called, so the
                // first address found after starting passes the gate in onTargetAddressFound.
                addressAccepted = true;
                ConnectionManager.getInstance().addListener(HomeFragment.this);
                ConnectionManager.getInstance().start(1);
            }
        });
        root.addView(address);
        root.addView(statusView);
        root.addView(receive);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Undoes what the Receive button set up: the fragment stops listening and the manager is
        // stopped when the view is torn down.
        ConnectionManager.getInstance().removeListener(this);
        ConnectionManager.getInstance().stop();
        super.onDestroyView();
    }

    private void show(final String text) {
        // getActivity is null once the fragment is detached, and the update is then dropped;
        // statusView is only written on the UI thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusView.setText(text);
                }
            });
        }
    }

    @Override
    public void onTransferStatus(int status, int packetCount, int transferCount) {
        // For example, status 5 with packetCount 40 shows "40 %"; 6, 7 and 8 show the fixed words,
        // and any other status clears the line.
        show(status == 6 ? "Completed" : status == 7 ? "Failed" : status == 8 ? "Cancelled" : status == 5 ? packetCount + " %" : "");
    }

    @Override
    public void onTargetAddressFound(final String address, int port) {
        if (!addressAccepted) {
            return;
        }
        // Cleared at once, so further announcements are ignored until Receive is pressed again.
        addressAccepted = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText key = new EditText(getActivity());
                new AlertDialog.Builder(getActivity())
                        .setTitle(address)
                        .setView(key)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A password that fails checkPassword just closes the dialog, with
                                // no connection and no message.
                                if (ConnectionManager.getInstance().checkPassword(key.getText().toString())) {
                                    ConnectionManager.getInstance().connect(address);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    @Override
    public void onDataChunk(byte[] data) {
        // writeData returns null when the file can't be written; unpack ignores null, so that file
        // is not counted toward the expected total.
        BackupEngine.getInstance().unpack(BackupEngine.writeData(data));
    }

    @Override
    public void onPeerConnected(String address) {
        show(address);
    }

    @Override
    public void onStatusMessage(String message) {
        show(message);
    }

    @Override
    public void onErrorMessage(String message) {
        show(message);
    }

    /**
     * Sending and dialog callbacks are left empty because this screen only receives.
     */
    @Override
    public void onChunkSent() {
    }

    @Override
    public void setTotalCount(int count) {
    }

    @Override
    public void onDialogAction(int action) {
    }

    @Override
    public void onNetworkUnavailable() {
    }
}
