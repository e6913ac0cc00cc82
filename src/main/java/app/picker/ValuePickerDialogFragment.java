/*
 * Shows one number picker whose positions map onto a value scale chosen by an integer type, and
 * reports the chosen value as a float tagged with that type. The factories store type, default,
 * title, unit and an optional flag or extra in the arguments. onCreateDialog builds one label per
 * position and turns the default into a position. Picker changes and the show event call
 * updateValueText, which converts the position back, shows it and, for type 21, checks OK against
 * HeartRateZoneSpan limits. OK repeats the conversion and notifies a ValueListener on the parent
 * fragment or activity.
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

import app.util.AppUtils2;

public class ValuePickerDialogFragment extends DialogFragment {

    static final private String tag = ValuePickerDialogFragment.class.getSimpleName();

    private View dialogView;
    private NumberPicker valuePicker;
    private TextView valueText;
    private AlertDialog dialog;
    private String title;
    private String unit;
    private int type;
    private int defaultValue;
    private float defaultFloat;
    private boolean metric;
    /**
     * A threshold list that formatValue uses to add zone names to the type 21 labels.
     */
    private AppUtils2.ThresholdTable zones;
    /**
     * Read only by updateConfirm for type 21. 0 selects the above-max rule and any other value the
     * below-min rule. It reads as 0 when the factory did not set it.
     */
    private int extra;
    /**
     * Loaded lazily by the first updateConfirm call.
     */
    private HeartRateZoneSpan range;

    public ValuePickerDialogFragment() {
        setRetainInstance(true);
    }

    /**
     * Converts the position the same way the OK handler does. Types 17 and 18 multiply by 100
     * (position 25 shows 2500), type 20 shows the position itself, and type 19 goes through
     * convertValue with one decimal. Only type 21 touches the OK button.
     */
    private void updateValueText(int type) {
        int value = valuePicker.getValue();

        if (type == 19) {
            valueText.setText(String.format("%.1f", convertValue(value)));

            return;
        }

        switch (type) {
            case 17:
            case 18:
                value *= 100;

                break;

            case 20:
                value *= 1;

                break;

            case 21:
                // Maps position p to 30 + (p - 1), e.g. position 121 becomes 150 bpm.
                value -= 1;

                value = 30 + value * 1;

                updateConfirm(value);

                break;

            default:
                break;
        }

        valueText.setText(String.valueOf(value));
    }

    /**
     * For type 21 with extra 0, OK needs a value above range.max; if max is 180, then 181 enables
     * OK and 180 disables it. With any other extra the value must be below range.min. For any
     * other type OK is enabled.
     */
    private void updateConfirm(int value) {
        if (range == null)
            range = HeartRateZoneSpan.getInstance(getActivity());

        boolean confirm = type != 21 ||
                (extra == 0 ? value > range.max : value < range.min);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(confirm);
    }

    /**
     * Same parent-fragment-then-activity lookup. The type is passed so one listener can serve
     * several pickers.
     */
    private void notifyNegative(int type) {
        ValueListener listener = null;

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ValueListener)
            listener = (ValueListener) parentFragment;
        else {
            Activity parentActivity = getActivity();

            if (parentActivity instanceof ValueListener) {
                listener = (ValueListener) parentActivity;
            }
        }

        if (listener == null)
            return;

        listener.onCancel(type);
    }

    /**
     * value is already on the scale shown in the labels, not a picker position.
     */
    private void notifyPositive(int type, float value) {
        ValueListener listener = null;

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ValueListener)
            listener = (ValueListener) parentFragment;
        else {
            Activity parentActivity = getActivity();

            if (parentActivity instanceof ValueListener) {
                listener = (ValueListener) parentActivity;
            }
        }

        if (listener == null)
            return;

        listener.onValueSelected(type, value);
    }

    // Picker positions 1..10 map to 0.1..1.0, later ones to 1.5, 2.0, ... in steps of 0.5
    private float convertValue(float value) {
        // For example, position 14 gives 1 + 4 * 0.5 = 3.0, and position 7 gives 0.7.
        if (value > 10)
            return 1 + ((value - 10) * 0.5f);

        return value * 0.1f;
    }

    /**
     * For type 19. The start value goes under "fDef" and the unit flag under "bMetric", which sets
     * how many positions exist. "nDef" is not set, so it reads as 0.
     */
    public static ValuePickerDialogFragment newFloatInstance(
            int type,
            float value,
            String title,
            String unit,
            boolean metric) {

        ValuePickerDialogFragment fragment = new ValuePickerDialogFragment();

        Bundle b = new Bundle();
        b.putInt("nTag", type);
        b.putFloat("fDef", value);
        b.putString("sTitle", title);
        b.putString("sUnit", unit);
        b.putBoolean("bMetric", metric);

        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Integer variant. "nExtra" is not set, so onCreateDialog reads it as 0.
     */
    public static ValuePickerDialogFragment newIntInstance(int type, int value, String title, String unit) {
        ValuePickerDialogFragment fragment = new ValuePickerDialogFragment();

        Bundle b = new Bundle();
        b.putInt("nTag", type);
        b.putInt("nDef", value);
        b.putString("sTitle", title);
        b.putString("sUnit", unit);

        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Also stores "nExtra", which updateConfirm reads for type 21.
     */
    public static ValuePickerDialogFragment newIntInstanceWithExtra(
            int type,
            int value,
            String title,
            String unit,
            int extra) {

        ValuePickerDialogFragment fragment = new ValuePickerDialogFragment();

        Bundle b = new Bundle();
        b.putInt("nTag", type);
        b.putInt("nDef", value);
        b.putInt("nExtra", extra);
        b.putString("sTitle", title);
        b.putString("sUnit", unit);

        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Scans zones.values in order and stops at the first match. Entries 0 and 5 match only on
     * equality, and entry 5 uses the running_vvo2max label. Every other entry matches one above
     * its bound and gives zone i + 1. With bounds 100, 120, 140, 160, 180, 200: 100 is zone 1, 121
     * is zone 2, 200 gets the running_vvo2max label, and 150 stays plain.
     */
    public String formatValue(int value) {
        String zone = null;

        int count = zones.values.size();

        for (int i = 0; i < count; i++) {
            int bound = zones.values.get(i);

            if (i == 0) {
                if (bound == value) {
                    zone = String.format(" - %s %d", getString(R.string.fitness_zone), i + 1);

                    break;
                }
            }
            else if (i == 5) {
                if (bound == value) {
                    zone = String.format(" - %s", getString(R.string.running_vvo2max));

                    break;
                }
            }
            else if ((bound + 1) == value) {
                zone = String.format(" - %s %d", getString(R.string.fitness_zone), i + 1);

                break;
            }
        }

        if (zone != null)
            return String.format("%d%s", value, zone);

        return String.format("%d", value);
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

        // getInt and getFloat return 0, and getBoolean returns false, for keys the chosen factory
        // did not set.
        type = getArguments().getInt("nTag");
        defaultValue = getArguments().getInt("nDef");
        defaultFloat = getArguments().getFloat("fDef");
        title = getArguments().getString("sTitle");
        unit = getArguments().getString("sUnit");
        extra = getArguments().getInt("nExtra");
        metric = getArguments().getBoolean("bMetric");
        // Loaded before the labels are built, because formatValue reads it for every type 21
        // label.
        zones = AppUtils2.newThresholdTable(getActivity());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context).
                setTitle(title).
                setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positions start at 1; the switch turns the position into a value on the
                        // labelled scale.
                        float value = valuePicker.getValue();

                        switch (type) {
                            case 17:
                            case 18:
                                value *= 100;

                                break;

                            case 19:
                                value = convertValue(value);

                                break;

                            case 20:
                                value *= 1;

                                break;

                            case 21:
                                value = 30 + (value - 1) * 1;

                                break;

                            default:
                                break;
                        }

                        notifyPositive(type, value);
                    }
                }).
                setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyNegative(type);
                    }
                });

        dialog = dialogBuilder.create();

        LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();

        dialogView = inflater.inflate(R.layout.dialog_value_picker, null);

        TextView unitTextView = (TextView) dialogView.findViewById(R.id.numberUnitText);
        unitTextView.setText(unit);

        valueText = (TextView) dialogView.findViewById(R.id.numberValueText);

        String displayValues[];

        // The default position for the hundreds scale, e.g. 2500 opens at 25. Each branch below
        // replaces it for its own scale.
        int num_default_value = defaultValue / 100;
        // count is the number of positions and labels. For type 19 it is 18 in non-metric mode and
        // 28 in metric mode, reaching 5.0 and 10.0.
        int count = 18;

        if (type == 19) {
            if (metric)
                count = 28;

            displayValues = new String[count];

            // Reverses convertValue. For example, 0.5 gives 5, and 2.0 gives (int) (0.5 / 0.5 +
            // 10) + 1 = 12, which convertValue turns back into 2.0.
            num_default_value = defaultFloat <= 1 ? (int) (defaultFloat * 10) :
                    (int) ((defaultFloat - 1.5f) / 0.5f + 10) + 1;

            // Label index i belongs to position i + 1, so each label matches what convertValue
            // returns for that position.
            for (int i = 0; i < count; i++) {
                if (i < 10)
                    displayValues[i] = String.format("%.1f", (i + 1) * 0.1f);
                else
                    displayValues[i] = String.format("%.1f", 1.5f + ((i - 10) * 0.5f));
            }

            // This raw text is shown only until the show listener replaces it with the formatted
            // position.
            valueText.setText(String.valueOf(defaultFloat));
        }
        else {
            if (type == 21) {
                // 191 positions cover 30..220 bpm.
                count = 191;

                // For example, a default of 150 bpm opens at position 121.
                num_default_value = (defaultValue - 30) / 1 + 1;

                displayValues = new String[count];

                for (int i = 0; i < count; i++)
                    displayValues[i] = formatValue(30 + i);
            }
            else {
                int slice_value = 100;

                // Type 17 covers 100..100000 in steps of 100, type 18 covers 100..10000, and type
                // 20 covers 1..30.
                switch (type) {
                    case 17:
                        num_default_value = defaultValue / 100;
                        count = 1000;

                        break;

                    case 18:
                        num_default_value = defaultValue / 100;
                        count = 100;

                        break;

                    case 20:
                        num_default_value = defaultValue / 1;
                        count = 30;
                        slice_value = 1;

                        break;

                    default:
                        count = 0;
                        slice_value = 0;

                        break;
                }

                displayValues = new String[count];

                // Each label is position * slice_value, which matches the conversion the OK
                // handler uses.
                for (int i = 0; i < count; i++)
                    displayValues[i] = String.valueOf((i + 1) * slice_value);
            }

            valueText.setText(String.valueOf(defaultValue));
        }

        valuePicker = (NumberPicker) dialogView.findViewById(R.id.numberPickerValue);
        // The label array has exactly count entries, one for each position 1..count.
        valuePicker.setDisplayedValues(displayValues);
        valuePicker.setMinValue(1);
        valuePicker.setMaxValue(count);
        valuePicker.setValue(num_default_value);
        valuePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        valuePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker np, int oldValue, int newValue) {
                updateValueText(type);
            }
        });

        dialog.setView(dialogView);

        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        // Runs once OK exists, so the type 21 confirm rule applies as soon as the dialog appears.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                updateValueText(type);
            }
        });

        return dialog;
    }

    /**
     * The host implements this. type repeats the factory's type, and value is already on the
     * displayed scale.
     */
    public interface ValueListener {
        void onCancel(int type);

        void onValueSelected(int type, float value);
    }
}
