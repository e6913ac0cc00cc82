/*
 * Shows an alert whose view is a single-line text field for a coupon code. OK passes the trimmed
 * text to the CouponInputListener that MessageDialog.findListener finds: the parent fragment, then
 * the target fragment, then the activity. Cancel, back and an outside touch all end in onCancel,
 * which reports onDialogsDismissed.
 */
package app.heartrate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.R;

/** Asks for the coupon code that joining a closed team needs. */
public class CouponDialog extends DialogFragment {

    public interface CouponInputListener {
        void onInputCoupon(String code);
        default void onDialogsDismissed() {}
    }

    public static CouponDialog newInstance() {
        return new CouponDialog();
    }

    private CouponInputListener getListener() {
        return MessageDialog.findListener(this, CouponInputListener.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(requireActivity());
        // The id lets the framework save and restore the typed text when the dialog is recreated.
        input.setId(R.id.coupon_code);
        input.setSingleLine(true);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.coupon_code)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CouponInputListener listener = getListener();
                        // An empty field is passed on as an empty string. With no listener, the
                        // code is dropped.
                        if (listener != null) listener.onInputCoupon(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calling onCancel here makes the Cancel button report the same dismissal
                        // as back or an outside touch.
                        onCancel(dialog);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The DialogFragment's own cancel handling runs before the listener is told.
        super.onCancel(dialog);
        CouponInputListener listener = getListener();
        if (listener != null) listener.onDialogsDismissed();
    }
}
