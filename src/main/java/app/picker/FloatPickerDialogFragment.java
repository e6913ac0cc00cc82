/*
 * Shows a two-part decimal picker, with whole units and a tenths digit, and reports the chosen
 * value together with the unit flag it was opened with. onCreateDialog picks the unit label and
 * caps the whole part by unit system. It then splits the start value into picker positions and
 * sets the initial text. Each picker change and the show event call updateResult, which rebuilds
 * the text and enables or disables OK. OK sends whole + tenths / 10 and the flag to a
 * FloatListener on the parent fragment or the activity, and Cancel reports a cancel.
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

public class FloatPickerDialogFragment extends DialogFragment {

    static final private String tag = FloatPickerDialogFragment.class.getSimpleName();

    private View dialogView;
    private NumberPicker wholePicker;
    private NumberPicker tenthsPicker;
    private TextView valueText;
    private AlertDialog dialog;
    private float defaultValue;
    private boolean metric;

    public FloatPickerDialogFragment() {
        // Retaining the instance keeps the pickers and the dialog reference across activity
        // re-creation.
        setRetainInstance(true);
    }

    /**
     * Adds the two parts in thousandths before dividing, e.g. whole 12 and tenths 3 give (12000 +
     * 300) / 1000 = 12.3. OK is enabled for any value above 0.0. getButton only finds the OK
     * button after the dialog has been shown.
     */
    private void updateResult() {
        int whole = wholePicker.getValue();
        int tenths = tenthsPicker.getValue();
        float result = (whole * 1000 + tenths * 100) / 1000f;

        valueText.setText(String.format("%.1f", result));

        boolean enable = whole > 0 || tenths > 0;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
    }

    /**
     * The parent fragment is checked first, then the activity. If neither implements
     * FloatListener, nothing is reported.
     */
    private void notifyCancel() {
        FloatListener listener = null;

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof FloatListener)
            listener = (FloatListener) parentFragment;
        else {
            Activity parentActivity = getActivity();

            if (parentActivity instanceof FloatListener) {
                listener = (FloatListener) parentActivity;
            }
        }

        if (listener == null)
            return;

        listener.onFloatCancel();
    }

    /**
     * Uses the same lookup as notifyCancel. metric is passed back unchanged, so the receiver knows
     * which unit system the value belongs to.
     */
    private void notifyValue(float value) {
        FloatListener listener = null;

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof FloatListener)
            listener = (FloatListener) parentFragment;
        else {
            Activity parentActivity = getActivity();

            if (parentActivity instanceof FloatListener) {
                listener = (FloatListener) parentActivity;
            }
        }

        if (listener == null)
            return;

        listener.onValueSet(value, metric);
    }

    /**
     * onCreateDialog reads the start value from "fDef" and the unit flag from "isMetric".
     */
    public static FloatPickerDialogFragment newInstance(int type, float value, boolean metric) {
        FloatPickerDialogFragment fragment = new FloatPickerDialogFragment();

        Bundle b = new Bundle();
        b.putInt("nTag", type);
        b.putFloat("fDef", value);
        b.putBoolean("isMetric", metric);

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

        defaultValue = getArguments().getFloat("fDef");
        metric = getArguments().getBoolean("isMetric");

        // The label starts as the metric string and is replaced by the other unit resource when
        // metric is false.
        String unit = getActivity().getResources().getString(R.string.metric_kmh);

        if (!metric)
            unit = getActivity().getResources().getString(R.string.metric_mph);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context).
                setTitle(getActivity().getResources().getString(R.string.app_support_training_max_speed)).
                setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Gives the same number updateResult shows, e.g. 12 + 3 / 10f = 12.3.
                        float value = wholePicker.getValue() + tenthsPicker.getValue() / 10f;

                        notifyValue(value);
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

        dialogView = inflater.inflate(R.layout.dialog_num_picker, null);

        TextView unitTextView = (TextView) dialogView.findViewById(R.id.numberUnitText);
        unitTextView.setText(unit);

        valueText = (TextView) dialogView.findViewById(R.id.numberValueText);

        // Shows the locale's decimal separator
        TextView separatorText = (TextView) dialogView.findViewById(R.id.minutesSeparatorText);
        // Character 1 of 0.1 formatted in the default locale is the separator, e.g. a comma in
        // locales that write 0,1.
        separatorText.setText(String.format("%.1f", (double) 0.1).substring(1, 2));

        // Truncation splits the value, e.g. 12.34 becomes whole 12 and tenths (int) 123.4 % 10 =
        // 3. Anything past the first decimal is dropped.
        int wholeValue = (int) defaultValue;
        int tenthsValue = ((int) (defaultValue * 10)) % 10;

        String[] displayTenths = new String[]{"0", "1", "2", "3", "4", "5", "6", "7",
                "8", "9"};

        wholePicker = (NumberPicker) dialogView.findViewById(R.id.numberPickerMinutes);
        wholePicker.setMinValue(0);

        int max;

        // The non-metric cap is AppUtils2.kmToMiles(200) truncated to an int; the metric cap is
        // 200.
        if (!metric)
            max = (int) app.util.AppUtils2.kmToMiles(200);
        else
            max = 200;

        // A start value above the cap opens at the cap, e.g. 250 in metric opens at 200 whole
        // units. The tenths digit is kept.
        if (wholeValue > max)
            wholeValue = max;

        wholePicker.setMaxValue(max);
        wholePicker.setValue(wholeValue);
        wholePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wholePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker np, int oldValue, int newValue) {
                updateResult();
            }
        });

        tenthsPicker = (NumberPicker) dialogView.findViewById(R.id.numberPickerSeconds);
        tenthsPicker.setMinValue(0);
        tenthsPicker.setMaxValue(9);
        tenthsPicker.setValue(tenthsValue);
        // The labels "0" to "9" match picker values 0 to 9 one to one, so the digit shown is the
        // tenths value.
        tenthsPicker.setDisplayedValues(displayTenths);
        tenthsPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tenthsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker np, int oldValue, int newValue) {
                updateResult();
            }
        });

        dialog.setView(dialogView);

        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        // Runs updateResult once the OK button exists, which disables OK when the start value is
        // 0.0.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                updateResult();
            }
        });

        // Sets the initial text from the picker values after clamping, so it matches the pickers
        // rather than the raw argument.
        int whole = wholePicker.getValue();
        int tenths = tenthsPicker.getValue();
        float result = (whole * 1000 + tenths * 100) / 1000f;

        valueText.setText(String.format("%.1f", result));

        return dialog;
    }

    /**
     * The host implements this. onValueSet receives the one-decimal value and the unit flag.
     */
    public interface FloatListener {
        void onFloatCancel();

        void onValueSet(float value, boolean metric);
    }
}
