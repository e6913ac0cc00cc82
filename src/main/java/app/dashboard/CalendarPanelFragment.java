/*
 * Keeps a day offset from now, at most zero, and uses it to drive previous and next buttons, a
 * date label and a selected-day message to the parent fragment. The public stepping methods store
 * the offset in default shared preferences and then call updateDate. updateDate clamps the offset,
 * refreshes the buttons and label, and posts the selected time through the handler. Days before a
 * fixed start time cannot be chosen, and offsets that land there snap to the start.
 */
package app.dashboard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AppUtils2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarPanelFragment extends Fragment {
	public interface DateShiftListener {
		public void onDateLabelClick();
		public void onDateSelected(long selMillis);
	}

	private final static String TAG = CalendarPanelFragment.class.getSimpleName();

	private View rootView;
	private boolean visible = false;
	/**
	 * Bound to the looper of the thread that creates the fragment, so onDateSelected runs after
	 * updateDate returns; a message handled after onPause is dropped.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message m) {
			if (!visible){
				return;
			}
			switch (m.what) {
				case 0: {
					Fragment parent = CalendarPanelFragment.this.getParentFragment();
					if (parent instanceof DateShiftListener) {
						((DateShiftListener)parent).onDateSelected((Long)m.obj);
					}
				}
				break;
			}
		}
	};

	/**
	 * appStart is in seconds; it is multiplied by 1000 wherever it is compared with millisecond
	 * times.
	 */
	private long shiftDay = 0, appStart = 0; // 0=today, 1=tomorrow, -1=yesterday ...

	public static CalendarPanelFragment newInstance(long shiftDay) {
		CalendarPanelFragment f = new CalendarPanelFragment();

		Bundle args = new Bundle();
		args.putLong("shift", shiftDay);
		f.setArguments(args);

		return f;
	}

	private void updateDate() {
		TextView text = rootView.findViewById(R.id.txtUiShowDate);
		// A positive offset from setShiftDay or the arguments is pulled back to today here.
		if (shiftDay > 0) {
			shiftDay = 0;
		}
		Button nextButton = rootView.findViewById(R.id.btnActionNextDay);
		// Next is disabled at today, which stops nextDay from moving past zero.
		nextButton.setEnabled(shiftDay != 0);
		long shiftedMillis = System.currentTimeMillis() + shiftDay*86400L*1000L;
		Date d = new Date(shiftedMillis);
		long appStartMillis = appStart * 1000L;
		Button prevButton = rootView.findViewById(R.id.btnActionPrevDay);
		// Any time before the start, or no more than one day (86,400,000 ms) after it, is replaced
		// by the start itself and blocks going further back. Example: a shift that lands 12 hours
		// after the start shows and reports the start.
		if ((d.getTime() < appStartMillis) || (d.getTime() - appStartMillis <= 86400 * 1000L)) {
			prevButton.setEnabled(false);
			d = new Date(appStartMillis);
		} else {
			prevButton.setEnabled(true);
		}
		SimpleDateFormat dformat = new SimpleDateFormat("E, MMM d, y");
		Date firstDate = new Date(appStartMillis);

		// Offset 0 reads as today and -1 as yesterday; older days show the date in full form,
		// which may be the snapped start.
		if (shiftDay >= 0) {
			text.setText(R.string.ui_panel_calendar_today);
		} else if (shiftDay == -1) {
			text.setText(getActivity().getString(R.string.ui_panel_calendar_yesterday));
		} else {
			text.setText(AppUtils2.formatDateFull(getActivity(), d));
		}

		Message msg = new Message();
		msg.what = 0;
		msg.obj = new Long(d.getTime());
		handler.sendMessage(msg);
	}

	/**
	 * Computes the same snapped time as updateDate without touching views, but does not clamp a
	 * positive offset, so such an offset yields a future time.
	 */
	public long getSelectedMillis() {
		long shiftedMillis = System.currentTimeMillis() + shiftDay*86400L*1000L;
		Date d = new Date(shiftedMillis);
		long appStartMillis = appStart * 1000L;
		if ((d.getTime() < appStartMillis) || (d.getTime() - appStartMillis <= 86400 * 1000L)) {
			shiftedMillis = appStartMillis;
		}
		return shiftedMillis;
	}

	public void nextDay() {
		Button nextButton = rootView.findViewById(R.id.btnActionNextDay);
		if (!nextButton.isEnabled()) {
			return;
		}
		shiftDay++;
		if (shiftDay > 1) {
			shiftDay = 0;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// commit writes synchronously, so the stored offset is in place before updateDate reports
		// the new day.
		pref.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDay).commit();
		updateDate();
	}

	public void previousDay() {
		Button prevButton = rootView.findViewById(R.id.btnActionPrevDay);
		if (!prevButton.isEnabled()) {
			return;
		}
		shiftDay--;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pref.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDay).commit();
		updateDate();
	}

	public void resetToToday() {
		shiftDay = 0;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pref.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDay).commit();
		updateDate();
	}

	/**
	 * A positive value is stored as given but reset to zero in the field by updateDate;
	 * onCreateView later ignores it.
	 */
	public void setShiftDay(long value) {
		shiftDay = value;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pref.edit().putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDay).commit();
		updateDate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			shiftDay = args.getLong("shift");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		long nowMillis = System.currentTimeMillis();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		appStart = 1325376000L; // 1/1/2012:0:0:0 UTC
		rootView = inflater.inflate(R.layout.fragment_calendar_panel, container, false);

		// The offset is settled in order: arguments from onCreate, then saved state, then a stored
		// preference. The default of 1 and any positive stored value leave the earlier value in
		// place.
		if (savedInstanceState != null) {
			shiftDay = savedInstanceState.getLong("m_shiftDay");
			appStart = savedInstanceState.getLong("m_appStart");
		}

		long savedShiftDay = pref.getLong("MA_LAST_CAL_SELECT_DATE_SHIFT", 1);
		if (savedShiftDay <= 0) {
			shiftDay = savedShiftDay;
		}

		Button button = rootView.findViewById(R.id.btnActionPrevDay);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				previousDay();
			}
		});
		button = rootView.findViewById(R.id.btnActionNextDay);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextDay();
			}
		});
		button.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				resetToToday();
				return true;
			}
		});

		TextView text = rootView.findViewById(R.id.txtUiShowDate);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment parent = CalendarPanelFragment.this.getParentFragment();
				if (parent instanceof DateShiftListener) {
					((DateShiftListener)parent).onDateLabelClick();
				}
			}
		});

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		visible = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// visible is set before updateDate so that the message it posts is delivered.
		visible = true;
		updateDate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("m_shiftDay", shiftDay);
		outState.putLong("m_appStart", appStart);
		super.onSaveInstanceState(outState);
	}
}
