/*
 * Stacks two TimePickers in one alert, the first for the start and the second for the end, each
 * set from a minutes-since-midnight argument. Results go to the fragment that showed the dialog,
 * not to the activity. OK reports both times and sets a flag, so the dismissal that follows is not
 * reported as well. Any other way of closing reports only onTimeRangeDismissed.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.R;

/**
 * Picks a time range (the band's bright period) as two times of day, given and returned in
 * minutes since midnight. OK gives them to the parent, an OnTimeRangeSetListener; any other way
 * of closing tells it the range was left as it was.
 */
public class TimeRangePickerFragment extends DialogFragment {

    public interface OnTimeRangeSetListener {
        void onTimeRangeSet(int start, int end);

        void onTimeRangeDismissed();
    }

    /**
     * Only OK sets this flag. onDismiss checks it, because the dismissal after OK would otherwise
     * also call onTimeRangeDismissed.
     */
    private boolean set;

    public static TimeRangePickerFragment newInstance(int start, int end, boolean is24Hour) {
        TimeRangePickerFragment f = new TimeRangePickerFragment();
        Bundle args = new Bundle();
        args.putInt("start", start);
        args.putInt("end", end);
        args.putBoolean("is24", is24Hour);
        f.setArguments(args);
        return f;
    }

    private TimePicker picker(int minutes) {
        TimePicker p = new TimePicker(requireContext());
        p.setIs24HourView(requireArguments().getBoolean("is24"));
        // Splits minutes into hour and minute: 450 gives 7 and 30, and 1380 gives 23 and 0.
        p.setHour(minutes / 60);
        p.setMinute(minutes % 60);
        return p;
    }

    private OnTimeRangeSetListener listener() {
        // A listener that is not the parent fragment gets nothing, not even the dismissal.
        return getParentFragment() instanceof OnTimeRangeSetListener ? (OnTimeRangeSetListener) getParentFragment() : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePicker start = picker(requireArguments().getInt("start"));
        TimePicker end = picker(requireArguments().getInt("end"));
        LinearLayout both = new LinearLayout(requireContext());
        both.setOrientation(LinearLayout.VERTICAL);
        both.addView(start);
        both.addView(end);
        return new AlertDialog.Builder(requireActivity())
            .setTitle(R.string.time_range_title)
            .setView(both)
            .setPositiveButton(android.R.string.ok, (d, which) -> {
                set = true;
                if (listener() != null) {
                    // Each picker is read back into minutes since midnight as hour times 60 plus
                    // minute, so 22:15 gives 1335.
                    listener().onTimeRangeSet(start.getHour() * 60 + start.getMinute(), end.getHour() * 60 + end.getMinute());
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!set && listener() != null) listener().onTimeRangeDismissed();
    }
}
