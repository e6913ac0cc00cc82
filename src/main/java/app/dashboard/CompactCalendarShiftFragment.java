/*
 * Lets the user step the shown day back from today toward a lower bound, with previous and next
 * buttons and a tappable label, and reports each chosen time to the parent. shiftDays is 0 for
 * today and negative for past days. Every change is saved to default shared preferences before
 * updateDisplay redraws and posts the time through a Handler. The Handler forwards the time to a
 * parent implementing CompactCalendarShiftListener only while the fragment is resumed.
 * onCreateView takes the offset from arguments, then saved state, then preferences.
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

public class CompactCalendarShiftFragment extends Fragment
{
	private static final String TAG = CompactCalendarShiftFragment.class.getSimpleName();
	
	private View rootView;

	private boolean resumed = false;
	/**
	 * Built in the constructor and bound to that thread's looper. Because the message is delivered
	 * later, handleMessage can re-check resumed when it arrives.
	 */
	private Handler handler;
	
	private long shiftDays = 0;
	private long appStartTime = 0;
	
	public interface CompactCalendarShiftListener
	{
		public void onDateClick();
		
		public void onDateSelected(long selectedSeconds);
	}
	
	/**
	 * Create a new instance of fragment, providing "shift" as an argument.
	 */
	public static CompactCalendarShiftFragment newInstance(long shift) 
	{
		CompactCalendarShiftFragment f = new CompactCalendarShiftFragment();

		// Supply the day shift as an argument.
		Bundle args = new Bundle();
		args.putLong("shift", shift);
		
		f.setArguments(args);

		return f;
	}

	public CompactCalendarShiftFragment() 
	{
		handler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{
				// Drops messages that arrive after onPause, so the parent hears only about dates
				// chosen while this fragment is active.
				if (!resumed) { return; }
				
				switch (msg.what) 
				{
					case 0:
						Fragment f = getParentFragment();
						if (f instanceof CompactCalendarShiftListener)
						{
							CompactCalendarShiftListener l = (CompactCalendarShiftListener)f;
							// Receives the millisecond time from updateDisplay as a boxed Long.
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
		
		// Positive shifts are never shown; setShift(2) ends up drawn and reported as today.
		if (shiftDays > 0) 
		{
			shiftDays = 0;
		}
		
		Button nextButton = (Button)rootView.findViewById(R.id.btnNext);
		// Next works only from a past day, which is what makes nextDay a no-op on today.
		nextButton.setEnabled(shiftDays != 0);
		
		// Computed in long because shiftDays is long: a shift of -1 gives the current time minus
		// 86,400,000 ms. appStartTime holds seconds.
		long newTime = System.currentTimeMillis() + (shiftDays * 24 * 60 * 60 * 1000);
		long minTime = appStartTime * 1000;
		
		Button previousButton = (Button)rootView.findViewById(R.id.btnPrevious);
		
		// When the shown time would be within one day of the lower bound or before it, Previous is
		// disabled and the time is pinned to the bound.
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
				// Days older than yesterday are labelled from the pinned time, matching what the
				// parent receives.
				t.setText(AppUtils2.formatDateFull(getActivity(), date));				
			}
		}
		
		// Posted instead of called directly, so the resumed check happens when the handler runs.
		Message msg = new Message();
		msg.what = 0;
		msg.obj = new Long(newTime);
		handler.sendMessage(msg);		
	}
	
	public long getSelectedDate()
	{
		long newTime = System.currentTimeMillis() + (shiftDays * 24 * 60 * 60 * 1000);
		long minTime = appStartTime * 1000;
		
		// Mirrors the test in updateDisplay with the opposite sense, so callers get the same time
		// the parent was last sent.
		if (newTime < minTime || (newTime - minTime) <= (24 * 60 * 60 * 1000))
		{
			newTime = minTime;			
		}
		
		return newTime;
	}
	
	public void nextDay()
	{
		Button b = (Button)rootView.findViewById(R.id.btnNext);
		
		// Relies on the enabled state from the last updateDisplay, so onCreateView and onResume
		// must have run.
		if (b.isEnabled())
		{
			shiftDays++;
			
			if (shiftDays > 1) { shiftDays = 0; }
			
			Activity act = getActivity();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("MA_LAST_CAL_SELECT_DATE_SHIFT", shiftDays);
			// commit writes synchronously before the redraw.
			editor.commit();		
			
			updateDisplay();
		}
	}
	
	public void previousDay()
	{
		Button b = (Button)rootView.findViewById(R.id.btnPrevious);
		
		// A disabled Previous at the bound stops the offset from moving further back.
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
		// Stored as given, even if positive; updateDisplay then shows today, and onCreateView will
		// not restore a positive stored value.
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
		
		rootView = inflater.inflate(R.layout.fragment_compact_calendar_shift, container, false);

		if (savedInstanceState != null)
		{
			// Saved state overrides the argument and the default bound.
			shiftDays = savedInstanceState.getLong("m_shiftDay");
			appStartTime = savedInstanceState.getLong("m_appStart");
		}
		
		// Restore the last selected date.
		final long lastShift = settings.getLong("MA_LAST_CAL_SELECT_DATE_SHIFT", 1);		
		
		// A stored value of 1 or more, including the default 1 when nothing was stored, leaves the
		// argument or saved-state offset in place.
		if (lastShift <= 0)
		{
			shiftDays = lastShift;
		}

		Button previousButton = (Button)rootView.findViewById(R.id.btnPrevious);
		previousButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				previousDay();
			};
		});
		
		Button nextButton = (Button)rootView.findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				nextDay();
			};
		});
		
		// A long press on Next returns to today from any past day.
		nextButton.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v) {
				resetToToday();
				
				return true;
			}
		});

		TextView t = (TextView)rootView.findViewById(R.id.txtCalendarLabel);
		// The label tap changes no date and only notifies a parent that implements
		// CompactCalendarShiftListener.
		t.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment f = getParentFragment();
				if (f instanceof CompactCalendarShiftListener)
				{
					CompactCalendarShiftListener l = (CompactCalendarShiftListener)f;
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
		// Cleared before the superclass call so queued messages are ignored.
		resumed = false;
		
		super.onPause();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

		// Must be true before updateDisplay posts its message, or the parent would never receive
		// the current date.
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
