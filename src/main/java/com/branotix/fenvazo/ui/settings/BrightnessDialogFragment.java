/*
 * Shows a two-row dialog of brightness settings read from AppSettings, and writes the user's
 * changes back. The adapter builds both rows: row 0 has its own layout with a time range, and
 * tapping its container opens a TimeRangePickerFragment as a child. A tap on either list row opens
 * an AppConfig value dialog, tagged "BRIGHT_TIME" or "BRIGHT_OTHER". The callbacks onTimeRangeSet
 * and onValueChanged save the result or show it in the matching visible row, then refresh the main
 * activity. The OK button passes a confirmation to a ConfirmListener.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.branotix.fenvazo.R;
import app.fitness.AppSettings;
import display.DisplayUtils;

public class BrightnessDialogFragment extends DialogFragment
implements AppConfig.StorageConfig, TimeRangePickerFragment.OnTimeRangeSetListener {

    /**
     * Implemented by the parent fragment or, if that one doesn't implement it, by the host
     * activity.
     */
    public interface ConfirmListener {
        void onConfirm();
    }

    private static final String TAG = BrightnessDialogFragment.class.getSimpleName();

    private AlertDialog dialog;

    private ListView listView;
    private String[] options;
    private String selectedMode;
    private View customView;

    /**
     * The parent fragment takes priority over the activity; if neither implements ConfirmListener,
     * OK only closes the dialog.
     */
    private void dispatchConfirm() {
        Object parent = getParentFragment();
        if (!(parent instanceof BrightnessDialogFragment.ConfirmListener)) {
            parent = getActivity();
            if (!(parent instanceof BrightnessDialogFragment.ConfirmListener)) {
                return;
            }
        }
        ((BrightnessDialogFragment.ConfirmListener) parent).onConfirm();
    }

    /**
     * values holds exactly two entries, one for position 0 and one for position 1, so the options
     * array is expected to have two items.
     */
    private class OptionsAdapter extends BaseAdapter {

        private Context context;
        private String[] options;
        private String[] values;
        private LayoutInflater inflater;
        private AppSettings settings;

        public OptionsAdapter(Context context, String[] options) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.options = options;
            this.settings = AppSettings.getInstance(this.context);
            this.values = buildValues();
        }

        /**
         * Read once when the adapter is built; later changes reach the screen because
         * onValueChanged writes into the visible row.
         */
        private String[] buildValues() {
            return new String[]{
                    String.valueOf(settings.getBrightTimeValue()),
                    String.valueOf(settings.getBrightOtherValue())
            };
        }

        public int getCount() {
            return options.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new view on every call; position 0 uses its own layout with the time range,
         * while other rows show their label from options.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;
            // Different view for first setting
            if (position == 0) {
                view = inflater.inflate(2131427384, null);
            } else {
                view = inflater.inflate(2131427383, null);
            }

            this.settings = AppSettings.getInstance(context);

            ((TextView) view.findViewById(R.id.value_text)).
                    setText(values[position]);


            if (position == 0) {
                boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
                // The array is ordered start hour, start minute, end hour, end minute, as the
                // formatTimeRange call below uses it.
                final int[] times = settings.getBrightTimeRange();

                ((LinearLayout) view.findViewById(R.id.item_container))
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                settings = AppSettings.getInstance(context);
                                // Reads the range again at tap time so the picker opens on the
                                // saved value, converted to minutes after midnight, e.g. 7:30
                                // becomes 450.
                                int[] times = settings.getBrightTimeRange();
                                int start = (times[0] * 60)
                                        + times[1];
                                int end = (times[2] * 60)
                                        + times[3];
                                showTimePicker(start, end);
                            }
                        });

                ((TextView) view.findViewById(R.id.selected_times_text)).
                        setText(BrightnessDialogFragment.formatTimeRange(
                                times[0],
                                times[1],
                                times[2],
                                times[3]));

            } else {
                ((TextView) view.findViewById(R.id.label_text)).
                        setText(options[position]);
            }
            return view;
        }
    }

    /**
     * Formats both ends through SettingsFragment.formatTime, always passing true as its third
     * argument, and joins them with " - ".
     */
    public static
    String formatTimeRange(int startHour, int startMinute, int endHour, int endMinute) {
        String start = SettingsFragment.formatTime(startHour, startMinute, true);
        String end =  SettingsFragment.formatTime(endHour, endMinute, true);
        return start + " - " + end;
    }

    private void showTimePicker(int start, int end) {
        DialogFragment frag = null;
        FragmentManager fm = getChildFragmentManager();
        String timePickerTag = "BRIGHTNESS_TIME_PICKER";

        // The tag lookup stops repeated taps from stacking pickers; the picker can't be cancelled
        // and gets the device's 24-hour setting.
        if (fm.findFragmentByTag(timePickerTag) == null) {
            frag = TimeRangePickerFragment
                    .newInstance(start, end,
                            DateFormat.is24HourFormat(getActivity()));
            frag.setCancelable(false);
            frag.show(fm, timePickerTag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();

        // The number of rows in the adapter comes from this string array.
        options = context.getResources().
                getStringArray(2130837504);

        OptionsAdapter adapter = new OptionsAdapter(context, options);

        AlertDialog confirmDialog =
                new AlertDialog.Builder(context)
                    .setTitle(2131559277)
                    .setAdapter(adapter, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dispatchConfirm();
                        }
                    })
                    .create();

        listView = confirmDialog.getListView();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 maps to "BRIGHT_OTHER" and any other position to "BRIGHT_TIME". The
                // key is both the child dialog's tag, which blocks duplicates, and the mode given
                // to AppConfig.
                selectedMode = "BRIGHT_TIME";

                if (position == 1) {
                    selectedMode = "BRIGHT_OTHER";
                }

                final FragmentManager fm = getChildFragmentManager();
                if (fm.findFragmentByTag(selectedMode) == null) {
                    DialogFragment frag = AppConfig.newInstance(selectedMode);
                    frag.setCancelable(false);
                    frag.show(fm, selectedMode);
                }
            }
        });

        confirmDialog.setView(customView);
        dialog = confirmDialog;

        // Changes the window's attributes in place to give the dialog a translucent animation.
        Window window = confirmDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.windowAnimations = android.R.style.Animation_Translucent;

        return dialog;

    }

    @Override public void onPause() {
        super.onPause();
        // Clears focus on the dialog's list through DisplayUtils when the dialog pauses.
        DisplayUtils.clearListFocus(dialog.getListView());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // Brightness time range listener
    @Override public void onTimeRangeSet(int start, int end) {

        // Converts minutes after midnight back into hour and minute, e.g. 1335 becomes 22:15,
        // before saving through setBrightTime.
        int startHour = start / 60;
        int startMinute = start % 60;
        int endHour = end / 60;
        int endMinute = end % 60;

        AppSettings.getInstance(getActivity())
                .setBrightTime(startHour, startMinute, endHour, endMinute);
        boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());

        ((TextView)  listView.getChildAt(0).
                findViewById(R.id.selected_times_text)).
                setText(BrightnessDialogFragment.formatTimeRange(
                        startHour, startMinute, endHour, endMinute));

        SettingsFragment.refreshMainActivity(true, getActivity());
    }

    // Brightness value listener
    @Override
    public void onValueChanged(int value, String key) {
        // "BRIGHT_OTHER", matched ignoring case, goes to row 1; any other key updates row 0.
        int index = 0;

        if (key.equalsIgnoreCase("BRIGHT_OTHER")) {
            index = 1;
        }

        ((TextView)  listView.getChildAt(index).findViewById(R.id.value_text)).
                setText(String.valueOf(value));

        SettingsFragment.refreshMainActivity(true, getActivity());
        // Values above 7 also show a power hint under the brightness title string.
        if (value > 7) {
            SettingsFragment.showPowerHint(getString(2131559277), getContext());
        }
    }

    /**
     * Dismissing the time picker leaves the saved range and the rows unchanged.
     */
    @Override public void onTimeRangeDismissed() {
    }
}
