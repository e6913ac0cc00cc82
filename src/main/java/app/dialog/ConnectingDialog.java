/*
 * Shows a non-cancelable animated dialog that binds to the sensor service. On connect or
 * disconnect it tells the parent fragment whether the sensor is in a connected state, then
 * dismisses itself. The mode from the "TAG" argument is passed back unchanged with each report.
 * The bind starts in onCreateDialog and is released in onDestroy, guarded by bound.
 */
package app.dialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

import com.branotix.ilib.service.SensorService;

public class ConnectingDialog extends DialogFragment {
    private static final String logTag = ConnectingDialog.class.getSimpleName();
    private View contentView;
    private Dialog dialog;
    private SensorService sensorService;
    /**
     * True from the bind request until the unbind, so onDestroy unbinds only what this instance
     * bound.
     */
    private boolean bound;
    private int mode;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sensorService = ((SensorService.SensorBinder)service).getService();
            onServiceStateChanged(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sensorService = null;
            onServiceStateChanged(false);
        }
    };

    public static ConnectingDialog newInstance(int mode) {
        ConnectingDialog dialog = new ConnectingDialog();
        Bundle args = new Bundle();
        args.putInt("TAG", mode);
        dialog.setArguments(args);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Sensor states 3, 4 and 5 count as connected and every other state as not connected. In each
     * case the dialog is dismissed after the report.
     */
    private void onServiceStateChanged(boolean connected) {
        Fragment fragment = getParentFragment();

        if (connected) {
            int state = sensorService.getSnrState();
            if (state == 3 ||
                    state == 4 ||
                    state == 5) {
                ((ConnectionListener) fragment).onConnectionChanged(true, mode);
            } else {
                ((ConnectionListener) fragment).onConnectionChanged(false, mode);
            }
        } else {
            if (fragment instanceof ConnectionListener) {
                ((ConnectionListener) fragment).onConnectionChanged(false, mode);
            }
        }

        dialog.dismiss();
    }

    private void bindSensorService() {
        Intent intent = new Intent(getActivity(), SensorService.class);
        // Flags 0 means no BIND_AUTO_CREATE. The callback arrives only once the service is
        // running, and the dialog stays up until then.
        getActivity().bindService(intent, connection, 0);
        bound = true;
    }

    private void unbindSensorService() {
        getActivity().unbindService(connection);
        bound = false;
        // Cleared here as well because onServiceDisconnected is not called for an unbind that this
        // side requested.
        sensorService = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            this.mode = args.getInt("TAG");
        }

        contentView = getActivity().getLayoutInflater().inflate(2131427452, null);

        dialog = new Dialog(getActivity(), 2131624122);
        dialog.setTitle(null);
        dialog.setContentView(contentView);

        contentView.findViewById(R.id.text_message).setVisibility(View.VISIBLE);
        final TextView messageTextView = (TextView)contentView.findViewById(R.id.text_message);
        messageTextView.setText(2131559144);
        messageTextView.invalidate();

        ImageView image = (ImageView) contentView.findViewById(R.id.stateImage);

        // The spinner is the ImageView's background, which must be an AnimationDrawable for this
        // cast. It starts animating right away.
        Drawable drawable = image.getBackground();
        ((AnimationDrawable)drawable).start();

        bindSensorService();

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds whenever a bind was requested, connected or not.
        if (bound) {
            unbindSensorService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public interface ConnectionListener {
        void onConnectionChanged(boolean connected, int mode);
    }
}
