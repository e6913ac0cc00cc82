/*
 * Lets the user step the shown day back from today toward a lower bound, and reports each chosen
 * time to the parent fragment. shiftDays holds the offset in days, where 0 is today and negatives
 * are past days. The button handlers, resetToToday and setShift each write the offset to the
 * default shared preferences and then call updateDisplay. updateDisplay posts the resulting time
 * through a Handler, which forwards it to a parent implementing CalendarShiftListener only while
 * the fragment is resumed. onCreateView takes the offset from arguments, then saved state, then
 * preferences, with later sources winning.
 */
package app.dashboard;

import android.app.Activity;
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

import com.branotix.fenvazo.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarShiftFragment extends Fragment
{
	private static final String TAG = CalendarShiftFragment.class.getSimpleName();
	
	private View rootView;

	private boolean resumed = false;
	/**
	 * Created in the constructor, so it is bound to the looper of the constructing thread.
	 * Delivery is deferred, which lets handleMessage re-check resumed when the message arrives.
	 */
	private Handler handler;
	
	private long shiftDays = 0;
	private long appStartTime = 0;
	
	public interface CalendarShiftListener
	{
		public void onDateClick();
		
		public void onDateSelected(long selectedSeconds);
	}
	
	/**
	 * Create a new instance of fragment, providing "shift" as an argument.
	 */
	public static CalendarShiftFragment newInstance(long shift) 
	{
		CalendarShiftFragment f = new CalendarShiftFragment();

		// Supply the day shift as an argument.
		Bundle args = new Bundle();
		args.putLong("shift", shift);
		
		f.setArguments(args);

		return f;
	}

	public CalendarShiftFragment() 
	{
		handler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{
				// A message posted before onPause but delivered after it is dropped here, so the
				// parent is never called while this fragment is paused.
				if (!resumed) { return; }
				
				switch (msg.what) 
				{
					case 0:
						Fragment f = getParentFragment();
						if (f instanceof CalendarShiftListener)
						{
							CalendarShiftListener l = (CalendarShiftListener)f;
							// msg.obj is the millisecond time computed in updateDisplay, boxed as
							// a Long.
							l.onDateSelected((Long)msg.obj);
						}
						break;
				}
			}
		};
	}

	private void updateDisplay()
	{
		TextView t = (TextView)rootView.findViewById(R.id.txtCalendarLabel);
		
		// Future days are not allowed, so any positive shift, including one passed to setShift, is
		// drawn as today.
		if (shiftDays > 0) 
		{
			shiftDays = 0;
		}
		
		Button nextButton = (Button)rootView.findViewById(R.id.btnNext);
		// Next is enabled only while a past day is shown, so nextDay does nothing on today.
		nextButton.setEnabled(shiftDays != 0);
		
		// shiftDays is a long, so the product is computed in long. A shift of -3 subtracts
		// 259,200,000 ms from the current time. appStartTime is in seconds, hence the
		// multiplication by 1000.
		long newTime = System.currentTimeMillis() + (shiftDays * 24 * 60 * 60 * 1000);
		long minTime = appStartTime * 1000;
		
		Button previousButton = (Button)rootView.findViewById(R.id.btnPrevious);
		
		// Previous stays enabled only while the shown time is more than one whole day after the
		// lower bound. Otherwise it is disabled and the reported time is pinned to the bound
		// itself.
		if (newTime >= minTime && (newTime - minTime) > (24 * 60 * 60 * 1000))
		{
			previousButton.setEnabled(true);
		}
		else 
		{
			previousButton.setEnabled(false);
			
			newTime = minTime;
		}
		
		final Date date = new Date(newTime);
		final SimpleDateFormat sdf = new SimpleDateFormat("E, MMM d, y");
		final Date appStartDate = new Date(minTime);
		
		if (shiftDays >= 0)
		{
			t.setText(R.string.lblTodayNormal);
		}
		else 
		{
			if (shiftDays == -1)
			{
				t.setText(getActivity().getString(R.string.lblDateYesterday));
			}
			else 
			{
				// Older days are formatted from the possibly pinned time, so the label matches
				// what is sent to the parent.
				t.setText(AppUtils2.formatDateFull(getActivity(), date));				
			}
		}
		
		// Posted rather than called directly, so the listener runs later on the handler's looper
		// and only if the fragment is still resumed.
		Message msg = new Message();
		msg.what = 0;
		msg.obj = new Long(newTime);
		handler.sendMessage(msg);		
	}
	
	public long getSelectedDate()
	{
		long newTime = System.currentTimeMillis() + (shiftDays * 24 * 60 * 60 * 1000);
		long minTime = appStartTime * 1000;
		
		// This test is the exact negation of the one in updateDisplay, so for the same shift and
		// clock the result matches the last time sent to the parent.
		if (newTime < minTime || (newTime - minTime) <= (24 * 60 * 60 * 1000))
		{
			newTime = minTime;			
		}
		
		return newTime;
	}
	
	public void nextDay()
	{
		Button b = (Button)rootView.findViewById(R.id.btnNext);
		
		// The enabled state left by the last updateDisplay is the guard, so this needs the view to
		// exist and onResume to have drawn it.
		if (b.isEnabled())
		{
			shiftDays++;
			
			if (shiftDays > 1) { shiftDays = 0; }
			
			Activity act = getActivity();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDays);
			// commit writes synchronously, so the stored offset is in place before the display
			// refreshes.
			editor.commit();		
			
			updateDisplay();
		}
	}
	
	public void previousDay()
	{
		Button b = (Button)rootView.findViewById(R.id.btnPrevious);
		
		// Previous is disabled once the lower bound is reached, so repeated calls cannot step
		// below it.
		if (b.isEnabled())
		{
			shiftDays--;
			
			Activity act = getActivity();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDays);
			editor.commit();		
			
			updateDisplay();
		}
	}
	
	public void resetToToday()
	{
		shiftDays = 0;

		// Save the date, shift value.
		Activity act = getActivity();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDays);
		editor.commit();		
		
		updateDisplay();
	}
	
	public void setShift(long newShift)
	{
		// The raw value is persisted before updateDisplay clamps positives to 0. onCreateView
		// later ignores a stored positive value.
		shiftDays = newShift;

		// Save the date, shift value.
		Activity act = getActivity();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDays);
		editor.commit();		
		
		updateDisplay();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		
		if (args != null)
		{
			shiftDays = args.getLong("shift");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final long currentTime = System.currentTimeMillis();

		Activity act = getActivity();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
		
		appStartTime = 1325376000;	// Set default to: 2012-jan-1.
		
		rootView = inflater.inflate(R.layout.fragment_calendar_shift, container, false);

		if (savedInstanceState != null)
		{
			// Saved state overrides both the argument read in onCreate and the default lower bound
			// set above.
			shiftDays = savedInstanceState.getLong("m_shiftDay");
			appStartTime = savedInstanceState.getLong("m_appStart");
		}
		
		// Restore the last selected date.
		final long lastShift = settings.getLong("MA_LAST_CAL_SELECT_DATE_SHIFT", 1);		
		
		// The default of 1 stands for "nothing stored". Only a stored 0 or negative offset
		// replaces the argument or saved-state value.
		if (lastShift <= 0)
		{
			shiftDays = lastShift;
		}

		Button previousButton = (Button)rootView.findViewById(R.id.btnPrevious);
		// The button and its surrounding group both step back one day.
		previousButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				previousDay();
			};
		});
		
		ViewGroup previousGroup = (ViewGroup)rootView.findViewById(R.id.groupPrevious);
		previousGroup.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				previousDay();
			}
		});
		
		Button nextButton = (Button)rootView.findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				nextDay();
			};
		});
		
		// A long press on Next jumps straight to today, whatever the current offset.
		nextButton.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v) {
				resetToToday();
				
				return true;
			}
		});

		ViewGroup nextGroup = (ViewGroup)rootView.findViewById(R.id.groupNext);
		nextGroup.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				nextDay();
			};
		});
		
		nextGroup.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v) {
				resetToToday();
				
				return true;
			}
		});
		
		TextView t = (TextView)rootView.findViewById(R.id.txtCalendarLabel);
		// Tapping the label changes no date; it only calls onDateClick on a parent that implements
		// CalendarShiftListener.
		t.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment f = getParentFragment();
				if (f instanceof CalendarShiftListener)
				{
					CalendarShiftListener l = (CalendarShiftListener)f;
					l.onDateClick();
				}
			}
		});

		return rootView;
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}
	
	@Override
	public void onPause() 
	{
		// Cleared first, so a message still queued is ignored by the handler.
		resumed = false;
		
		super.onPause();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

		// Set before updateDisplay, so the message it posts is delivered rather than dropped.
		resumed = true;

		updateDisplay();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		outState.putLong("m_shiftDay", shiftDays);
		outState.putLong("m_appStart", appStartTime);
		
		super.onSaveInstanceState(outState);
	}
}
