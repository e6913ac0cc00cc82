/*
 * Shows an hours-and-minutes picker dialog and reports the chosen total in seconds. newInstance
 * stores the starting seconds and the title in the arguments bundle. onCreateDialog reads them,
 * splits the seconds into hour and minute positions, and wires the pickers, the OK and Cancel
 * buttons and a show hook. Each picker change and the show event call updateTexts, which copies
 * the picker values into two text views and enables or disables OK. OK converts the pickers back
 * to seconds and Cancel reports a cancel, both to a DurationListener on the parent fragment or,
 * failing that, the hosting activity.
 */
package app.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class DurationPickerDialogFragment extends DialogFragment {

    static final private String tag = DurationPickerDialogFragment.class.getSimpleName();

    private View dialogView;
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private TextView hoursText;
    private TextView minutesText;
    private int defaultSeconds;
    private String title;
    private AlertDialog dialog;

    public DurationPickerDialogFragment() {
        // Retaining the instance keeps this object and its fields across activity re-creation,
        // instead of building a new fragment.
        setRetainInstance(true);
    }

    /**
     * Needs the dialog, both pickers and both text views that onCreateDialog sets up. The OK
     * button returned by getButton exists only once the dialog has been shown.
     */
    private void updateTexts() {
        hoursText.setText(String.valueOf(hoursPicker.getValue()));
        minutesText.setText(String.valueOf(minutesPicker.getValue()));

        // OK is disabled for 0:00. This runs when a picker changes and when the dialog is shown.
        boolean enable = hoursPicker.getValue() > 0 || minutesPicker.getValue() > 0;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
    }

    /**
     * A parent fragment that implements DurationListener takes priority over the activity. If
     * neither implements it, the cancel is dropped without any error.
     */
    private void notifyCancel() {
        DurationListener listener = null;

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof DurationListener)
            listener = (DurationListener) parentFragment;
        else {
            Activity parentActivity = getActivity();

            if (parentActivity instanceof DurationListener) {
                listener = (DurationListener) parentActivity;
            }
        }

        if (listener == null)
            return;

        listener.onDurationCancel();
    }

    /**
     * Uses the same listener lookup as notifyCancel. seconds is the total that the OK handler
     * computed.
     */
    private void notifyDuration(int seconds) {
        DurationListener listener = null;

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof DurationListener)
            listener = (DurationListener) parentFragment;
        else {
            Activity parentActivity = getActivity();

            if (parentActivity instanceof DurationListener) {
                listener = (DurationListener) parentActivity;
            }
        }

        if (listener == null)
            return;

        listener.onDurationSet(seconds);
    }

    /**
     * Use this factory rather than the constructor, because onCreateDialog reads "nDef" and
     * "sTitle" from the arguments bundle.
     */
    public static DurationPickerDialogFragment newInstance(int seconds, String title) {
        DurationPickerDialogFragment fragment = new DurationPickerDialogFragment();

        Bundle b = new Bundle();
        b.putInt("nDef", seconds);
        b.putString("sTitle", title);

        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        // The argument is in seconds, but only whole minutes survive the split below. For example,
        // 5430 seconds opens as 1 h 30 min, and OK then returns 5400.
        defaultSeconds = getArguments().getInt("nDef");
        title = getArguments().getString("sTitle");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context).
                setTitle(title).
                setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Converts back to seconds, e.g. 2 h 15 min gives 2 * 3600 + 15 * 60 =
                        // 8100.
                        int seconds = hoursPicker.getValue() * 60 * 60 + minutesPicker.getValue() * 60;

                        notifyDuration(seconds);
                    }
                }).
                setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyCancel();
                    }
                });

        dialog = dialogBuilder.create();

        LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();

        dialogView = inflater.inflate(R.layout.dialog_duration_picker, null);

        hoursText = (TextView) dialogView.findViewById(R.id.hoursValueText);
        minutesText = (TextView) dialogView.findViewById(R.id.minutesValueText);

        // Integer division splits the value, e.g. 5400 seconds gives 1 hour and (5400 - 3600) / 60
        // = 30 minutes.
        int hours = defaultSeconds / (60 * 60);
        int minutes = (defaultSeconds - hours * 60 * 60) / 60;

        hoursPicker = (NumberPicker) dialogView.findViewById(R.id.numberPickerHours);
        hoursPicker.setMinValue(0);
        // With hours 0..24 and minutes 0..59, the largest duration the pickers can show is 24 h 59
        // min.
        hoursPicker.setMaxValue(24);
        hoursPicker.setValue(hours);
        // Blocking descendant focus stops the picker's inner edit field from taking focus, so
        // values change by scrolling rather than typing.
        hoursPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker np, int oldValue, int newValue) {
                updateTexts();
            }
        });

        minutesPicker = (NumberPicker) dialogView.findViewById(R.id.numberPickerDurationMinutes);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setValue(minutes);
        minutesPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker np, int oldValue, int newValue) {
                updateTexts();
            }
        });

        // The texts are filled here because setValue does not fire the change listeners, so
        // nothing else would set them before the dialog is shown.
        hoursText.setText(String.valueOf(hours));
        minutesText.setText(String.valueOf(minutes));

        dialog.setView(dialogView);

        // Deferred to the show event because updateTexts needs the OK button, which is not
        // available before then.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                updateTexts();
            }
        });

        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        return dialog;
    }

    /**
     * The host fragment or activity implements this to receive the result. onDurationSet gets the
     * total in seconds.
     */
    public interface DurationListener {
        void onDurationCancel();

        void onDurationSet(int seconds);
    }
}
