/*
 * Non-cancelable progress dialog that shows a looping animation and an optional message while a
 * Handler re-posts polling every 100 ms. Each tick dismisses when finished is set, when
 * AppSettings reports Google Fit disabled, or when the static countdown reaches zero; the
 * countdown case also reports result 4 to callback once. onCreateDialog assigns dialog before
 * calling startPolling, which posts nothing while dialog is null.
 */
package ui.dialog;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.R;

import googlefit2.FitConnectionListener;
import app.fitness.AppSettings;

public class GoogleFitProgressDialog extends DialogFragment {
    private static final String TAG = GoogleFitProgressDialog.class.getSimpleName();

    private Dialog dialog;

    public FitConnectionListener callback = null;
    /**
     * Public so a caller can set it true; the next tick then dismisses the dialog.
     */
    public boolean finished = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = "";

        Bundle args = getArguments();
        if (args != null) {
            message = args.getString("message");
            // Only a starting value; each tick replaces it with the current setting whenever
            // settings is available.
            googleFit = args.getBoolean("googleFit");
        }

        settings = AppSettings.getInstance(getActivity());

        contentView = getActivity().getLayoutInflater().inflate(R.layout.layout_alert_dlg_bg, null);

        dialog = new Dialog(getActivity(), R.style.TransparentProgressDialog);
        dialog.setTitle(null);

        dialog.setContentView(contentView);

        ImageView animationView = (ImageView) contentView.findViewById(R.id.animation);
        // The view's background must be an AnimationDrawable, otherwise the cast throws.
        AnimationDrawable animation = (AnimationDrawable) animationView.getBackground();
        animation.start();

        showMessage(message);

        startPolling();

        return dialog;
    }

    /**
     * Static, so every instance shares one countdown; it drops by 1 per 100 ms tick, so 600 lasts
     * about 60 s, and only newInstance resets it.
     */
    private static int remainingSeconds = 600;
    private View contentView;
    private AppSettings settings;

    /**
     * Creates a non-cancelable dialog showing the given message and resets the
     * polling countdown.
     *
     * @param message text shown in the dialog
     */
    public static GoogleFitProgressDialog newInstance(String message) {
        remainingSeconds = 600;
        GoogleFitProgressDialog dialogFragment = new GoogleFitProgressDialog();
        Bundle result = new Bundle();
        result.putString("message", message);
        result.putBoolean("googleFit", true);
        dialogFragment.setArguments(result);
        dialogFragment.setCancelable(false);
        return dialogFragment;
    }

    private boolean googleFit = false;

    private Handler handler = new Handler();
    private Runnable polling = new Runnable() {

        @Override
        public void run() {
            if (finished) {
                dismissAndStop();
                return;
            }

            if (settings != null) {
                googleFit = settings.isGoogleFitEnabled();
            }
            if (googleFit == false) {
                dismissAndStop();
                return;
            }

            if (remainingSeconds <= 0) {
                dismissAndStop();
                if (callback != null) {
                    callback.onConnectionResult(4);
                    // Cleared so the timeout result is delivered at most once.
                    callback = null;
                }
                return;
            }

            int delaySeconds = remainingSeconds % 10;

            remainingSeconds--;

            // Removing first keeps at most one pending tick on this handler.
            handler.removeCallbacks(polling);
            handler.postDelayed(polling, 100);
        }
    };

    private void startPolling() {
        if (dialog != null) {
            // A fresh Handler is needed because dismissAndStop sets the field to null; it binds to
            // the calling thread's Looper.
            handler = new Handler();

            handler.removeCallbacks(polling);
            handler.postDelayed(polling, 100);
        }

    }

    /**
     * The null checks let this be called again after the dialog and handler are already gone.
     */
    public void dismissAndStop() {
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = null;
        if (handler != null) {
            handler.removeCallbacks(polling);
        }
        handler = null;

        finished = true;
    }

    @Override
    public void onDestroyView() {
        // Drops the pending tick when the view goes away, without setting finished.
        if (handler != null) {
            handler.removeCallbacks(polling);
        }
        super.onDestroyView();
    }

    public void showMessage(String message) {
        // Null or empty text leaves the message view untouched; contentView must already be
        // inflated, so this works only after onCreateDialog.
        if (message == null || message.length() <= 0) {
            return;
        }

        contentView.findViewById(R.id.txt_Message).setVisibility(View.VISIBLE);
        TextView txt_Message = (TextView) contentView.findViewById(R.id.txt_Message);
        txt_Message.setText(message);
        txt_Message.invalidate();
    }
}
