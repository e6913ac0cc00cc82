/*
 * Runs the dashboard screen. It binds to SensorService and, once connected, registers three
 * listeners whose callbacks become small what/value messages. A UI Handler applies those messages
 * to the status text, the battery, device-mode and UV icons, and the steps, calories and sleep
 * cards. Swipes, the day strip and the month calendar all lead to refreshForDate, which reads the
 * day's record from DataManager and overlays live or cached values for today. The fields for
 * today's steps and calories are shared by the measurement callback, refreshForDate and onPause,
 * which writes them to the TodayInfoCache preference. The binding, the data receiver and the
 * rebind timer last from onCreateView to onDestroyView, while the sync receiver and the resumed
 * flag follow onResume and onPause.
 */
package app.dashboard;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.commands.DeviceProfile;
import com.branotix.bluetooth.le.profile.commands.DeviceSettings;
import com.branotix.bluetooth.le.profile.commands.Q60Measure;
import com.branotix.bluetooth.le.profile.commands.Q6xHRMeasure;
import com.branotix.bluetooth.le.profile.jpod.JPodLocation;
import com.branotix.ilib.service.ActivityTracker2;
import com.branotix.ilib.service.BaseListener;
import com.branotix.ilib.service.EventLoggerService;
import com.branotix.ilib.service.SensorService;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.ConfigDialog;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.UserEventService;
import com.branotix.fenvazo.ui.inspect.InspectAttr;

import app.ble.callback.BleCallbacks;
import app.ble.callback.ProfileListener;
import app.ble.gatt.BleGattConnection;
import app.dashboard.ActionCardFragment;
import app.dashboard.CalendarPanelFragment;
import app.dashboard.CaloriesFragment;
import app.dashboard.ProgressValueFragment;
import app.dashboard.SleepSummaryFragment;
import app.dashboard.PalsStatsFragment;
import app.dashboard.UvIndexIconFragment;
import app.dashboard.UvInfoDialogFragment;
import app.dashboard.RecordListFragment;
import app.dashboard.SwipeGestureDetector;
import app.dashboard.TipResources;
import app.fitness.AppSettings;
import app.fitness.UserProfile;
import app.history.Formatter;
import com.branotix.fenvazo.ui.inspect.InspectController;
import logging.Logger;
import util.DownloadProgress;
import util.NetworkUtils;
import app.training.DataManager;
import app.training.DayRecord;
import app.training.EventRecord;
import app.training.WorkoutSummary2;
import display.DisplayUtils;
import app.util.AppUtils2;
import app.util.DashboardCallbacks;
import app.util.SyncStatusReceiver;
import app.util.DayDrawables;
import app.util.DayNames;
import app.util.MonthViewFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for its own child fragments (day strip, swipe detector, event list,
 * action card) and for the config dialog's sync result, so those children call back into the
 * methods below.
 */
public class DashboardFragment extends Fragment
	implements CalendarPanelFragment.DateShiftListener, SwipeGestureDetector.SwipeListener, RecordListFragment.ParentRefreshListener,
		ActionCardFragment.OnActionListener, DashboardCallbacks.DashboardActionListener, ConfigDialog.SyncListener
{
	private static final String TAG = DashboardFragment.class.getSimpleName();
	/**
	 * Day being shown, in milliseconds; zero or less means "today". onDateClicked resets it to 0
	 * when a future day is tapped, and onDateSelected sets it from the day strip.
	 */
	private long curDisplayMillis;
	/**
	 * Kept in preferences under MA_LAST_CALENDAR_EXPAND by setCalendarExpanded and read back in
	 * onCreateView.
	 */
	private boolean calendarExpanded;
	/**
	 * True from the end of onResume until onPause. It gates the delayed toast, event refreshes
	 * from service messages and refresh(), and updateDayPanel.
	 */
	private boolean resumed;
	/**
	 * Set by refreshForDate when the shown day is the current calendar day; measureListener pushes
	 * live steps and calories only while it is true.
	 */
	private boolean isToday;
	/**
	 * Runs rebindIfNeeded every 3 seconds between onCreateView and onDestroyView.
	 */
	private Timer refreshTimer;

	private Handler toastHandler;
	private Runnable toastRunnable;

	/**
	 * DayDrawables type of the device-mode icon last shown. It is restored from preferences in
	 * onCreateView and written back in onDestroyView.
	 */
	private int deviceModeIdx = 0;
	/**
	 * Index into batteryIconIds, 0 to 4.
	 */
	private int batteryIdx = 4;

	/**
	 * A value of -1 means no UV reading. It is reset to -1 on most sync-state changes, and while
	 * it is negative the UV button shows a tip toast instead of the dialog.
	 */
	private int uvIndex = -1;

	private long todaySteps = -1;		// invalid value, update from measurement update or loading file
	private long todayCalories = -1;	// invalid value, update from measurement update or loading file
	private long todayTimeSecs = -1;	// steps and calories will be valid while this time = today

	/**
	 * Registered in onResume and released in onPause.
	 */
	private SyncStatusReceiver syncReceiver;
	/**
	 * Registered in onCreateView and released in onDestroyView; it delivers user events as JSON in
	 * an intent.
	 */
	private DashboardReceiver dataReceiver = null;

	/**
	 * Built once and reused. It restarts the beat after each cycle, and it sets itself back to
	 * null after a cancel so the next beat builds a fresh one.
	 */
	private Animator.AnimatorListener heartAnimListener = null;
	private ObjectAnimator heartScaleUp;
	private ObjectAnimator heartScaleDown;
	private AnimatorSet heartAnimSet;

	/**
	 * Handles the expanded month calendar. Taps either jump to today or shift the day strip; the
	 * title collapses the calendar again.
	 */
	private MonthViewFragment.DateSelectListener calendarListener = new MonthViewFragment.DateSelectListener()
	{
		@Override
		public void onDateClicked(Date date)
		{
			// daysFromToday returns 1 for any moment not before now, so a positive value means a
			// future tap. That snaps the view back to today.
			long days = daysFromToday(date);
			if (days > 0) {
				curDisplayMillis = 0;
				refreshForDate(System.currentTimeMillis());
			}
			else {
				// For past days the value is zero or negative, for example -3 for three days back,
				// and it moves the day strip by that many days.
				CalendarPanelFragment frag = (CalendarPanelFragment)getChildFragmentManager().findFragmentById(R.id.date_shift_id);
				if (frag != null)
					frag.setShiftDay(days);
			}
		}

		@Override
		public void onDateChanged(Date date)
		{
		}

		@Override
		public void onTitleClicked()
		{
			// Collapses back to the day strip. When today is being shown, the shift is reset to 0
			// so today's card is rebuilt.
			setCalendarExpanded(false);

			// if -> refresh Today card again
			if (curDisplayMillis <= 0) {
				CalendarPanelFragment frag = (CalendarPanelFragment)getChildFragmentManager().findFragmentById(R.id.date_shift_id);
				if (frag != null)
					frag.setShiftDay(0);
			}
		}
	};

	/**
	 * Only onStateChanged acts; it maps connection states to sync-status messages and empties the
	 * heart-rate display where the feature is on.
	 */
	private ProfileListener profileListener = new ProfileListener()
	{
		@Override
		public void onDeviceStatus(BleGattConnection connection, int role)
		{
		}

		@Override
		public void onParameterResult(BleGattConnection connection, int value, int status)
		{
		}

		@Override
		public void onLocationRead(BleGattConnection connection, JPodLocation location, int status)
		{
		}

		@Override
		public void onStateChanged(BleGattConnection connection, int state)
		{
			// Idle, scanning and states 3 and 4 clear the heart rate; the ready state (2) leaves
			// it as it is.
			switch (state) {
			case 0:
				sendUiMessage(1, 0); // idle
				if (isFeatureEnabled())
					showHeartRate(null);
				break;
			case 1:
				sendUiMessage(1, 1); // scanning
				if (isFeatureEnabled())
					showHeartRate(null);
				break;
			case 2:
				sendUiMessage(1, 2); // ready
				break;
			case 3:
			case 4:
				if (isFeatureEnabled())
					showHeartRate(null);
				break;
			}

			// The start button is enabled only in sensor state 2. This listener is registered only
			// after the service is connected, so sensorService is set here.
			startButton.setEnabled(sensorService.getSnrState() == 2);
		}

		@Override
		public void onRecordCountRead(BleGattConnection connection, int count, int status)
		{
		}

		@Override
		public void onCommandResult(BleGattConnection connection, int command, int status)
		{
		}

		@Override
		public void onDeviceIdRead(BleGattConnection connection, long deviceId, int status)
		{
		}
	};

	/**
	 * Receives service messages and sync progress, and turns them into status messages. After any
	 * message it reloads the selected day.
	 */
	private BaseListener serviceListener = new BaseListener()
	{
		@Override
		public void onMessage(int event, Object extra)
		{
			// Sensor state 2 maps to "ready", 0 to "idle", and every other value to "scanning".
			if (sensorService != null) {
				int sensorState = sensorService.getSnrState();
				if (sensorState == 2)
					sendUiMessage(1, 2); /* ready to sync */
				else if (sensorState == 0)
					sendUiMessage(1, 0); /* Idle */
				else
					sendUiMessage(1, 1); /* scanning */

				startButton.setEnabled(sensorState == 2);
			}

			if (event == 0) {
				ActivityTracker2.SyncResult syncResult = (ActivityTracker2.SyncResult)extra;
			}

			// Reloads the day selected in the strip so data written by a sync appears, and moves
			// the month calendar to that same day.
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			CalendarPanelFragment frag = (CalendarPanelFragment)fm.findFragmentById(R.id.date_shift_id);
			if (frag != null) {
				refreshForDate(frag.getSelectedMillis());

				long millis = frag.getSelectedMillis();
				Date date = new Date(millis);
				MonthViewFragment cal = (MonthViewFragment)fm.findFragmentById(R.id.date_calendar_id);
				if (cal != null)
					cal.setDisplayDate(date, true);
			}

			if (resumed)
				refreshEvents();
		}

		@Override
		public void onDataReceived(BleGattConnection dev, Object extra, int errorCode)
		{
			// A zero error code switches the status to "syncing" (4); any other code returns it to
			// idle (0).
			sendUiMessage(1, errorCode == 0 ? 4 : 0); /* sync is stopped */
		}

		@Override
		public void onProgress(int percentage, DownloadProgress progress)
		{
			// The percentage shown comes from the DownloadProgress object. The percentage
			// parameter only decides when the progress display starts (1) and when it ends (100).
			int percent = (int)progress.getProgress();
			if (percentage == 1)
				sendUiMessage(1, 4); /* show sync % */
			else if (percentage == 100)
				sendUiMessage(1, 5); /* clear the sync % */

			sendUiMessage(4, percent);
		}

		@Override
		public void onConnectionEvent(BleGattConnection dev, int connectionState, int errorCode)
		{
			sendUiMessage(1, errorCode == 0 ? 4 : 0); /* sync is stopped */
		}

		@Override
		public void onGattStatus(BleGattConnection dev, int errorCode)
		{
			// Zero or negative codes announce "ready to sync"; positive codes change nothing.
			if (errorCode <= 0)
				sendUiMessage(1, 2); /* ready to sync */
		}

	};

	/**
	 * Main path for live device data: heart rate, screen mode, battery, today's steps and
	 * calories, and UV. Everything reaches the UI through sendUiMessage.
	 */
	private BleCallbacks measureListener = new BleCallbacks()
	{
		@Override
		public void onProfileValue(BleGattConnection dev, UUID uuid, Object extra)
		{
			// Other profile values are ignored; only the two measurement types go on.
			if (!(extra instanceof Q60Measure) && !(extra instanceof Q6xHRMeasure))
				return;

			if (extra instanceof Q6xHRMeasure) {
				Q6xHRMeasure hrMeasure = (Q6xHRMeasure) extra;
				showHeartRate(hrMeasure);
			}

			Q60Measure measure = (Q60Measure)extra;

			// At most one discontinued-notice toast is pending at a time. toastHandler stays
			// non-null from scheduling until the runnable runs, and the runnable is built once and
			// reused. The toast appears 3 seconds later and only if still resumed; onDestroyView
			// removes a pending one.
			if (resumed && measure.hasNoDisplay()) {
				if (toastHandler == null) {
					if (toastRunnable == null) {
						toastRunnable = new Runnable()
						{
							@Override
							public void run()
							{
								if (!resumed)
									return;

								String msg = getString(R.string.app_has_been_discontinued);
								Toast.makeText(getActivity(), String.format(msg, getString(R.string.s_sensor_title),
									getString(R.string.pairing), getString(R.string.preference_goal), getString(R.string.event)), Toast.LENGTH_LONG).show();
								toastHandler = null;
							}
						};
					}

					toastHandler = new Handler();
					toastHandler.postDelayed(toastRunnable, 3000);
				}
			}
			// The upper bits of the screen value name the device screen. When they equal
			// TYPE_TODAY, a default measurement is started on the service.
			int devMode = measure.getScreen();
			if ((devMode >> 8) == DayDrawables.TYPE_TODAY) {
				// Start reading heart rate in this screen mode.
				if (sensorService != null)
					sensorService.startDefaultMeasure();
			}

			sendUiMessage(3, devMode);
			// The device's battery level is mapped to an icon index by AppUtils2.toStepIndex; case
			// 2 of the handler accepts only 0 to 4.
			sendUiMessage(2, AppUtils2.toStepIndex(dev.getDevice().batteryLevel));

			// While a sync is running (states 3, 4 or 5), step, calorie and UV updates are
			// skipped.
			if (isSensorBusy())
				return;

			if (isToday) {
				long steps = measure.getSteps(true);
				long calories = measure.getCalories(true);

				// A message is sent only when a value changed. The raw device value is kept so
				// that later changes are detected against it.
				if (todaySteps != steps) {
					sendUiMessage(5, (int)steps);
					todaySteps = steps;
					todayTimeSecs = System.currentTimeMillis() / 1000;
				}

				if (todayCalories != calories) {
					TodayInfoCache cache = TodayInfoCache.load(getActivity());
					// The displayed calories add the cached diffCalories to the device value. For
					// example, device 1800 with a diff of 200 shows 2000, while todayCalories
					// stays 1800.
					long cals = cache != null ? calories + cache.diffCalories : calories;
					sendUiMessage(6, (int)cals);
					todayCalories = calories;
					todayTimeSecs = System.currentTimeMillis() / 1000;
				}
			}

			// UV is tracked only with feature set B, and a message is sent only when the integer
			// index changes.
			if (AppUtils2.hasFeatureSetB(getContext())) {
				int uv = (int)measure.getUvIndex();
				if (uv != uvIndex) {
					uvIndex = uv;
					sendUiMessage(7, uvIndex);
				}
			}
		}

		@Override
		public void onConnectionResult(BleGattConnection dev, BleDevice device, int status, int state)
		{
			// States 3, 4 and 6 to 9 are mapped explicitly. State 5 and any other value send no
			// status message but still update the button.
			int curSensorState = sensorService.getSnrState();

			switch (curSensorState) {
			case 0:
				sendUiMessage(1, 0); /* all Stop */
				break;
			case 1:
				sendUiMessage(1, 1); /* scannning */
				break;
			case 2:
				sendUiMessage(1, 2); /* ready to sync */
				break;
			case 3:
			case 6:
			case 7:
			case 8:
			case 9:
				sendUiMessage(1, 3); /* sync is running */
				break;
			case 4:
				sendUiMessage(1, 4); /* after progress->sync is running*/
				break;
			}

			startButton.setEnabled(curSensorState == 2);
		}

		@Override
		public void onStatus(BleGattConnection dev, int battery)
		{
			// Battery reports update the icon only when they come from a DeviceProfile connection.
			if (dev instanceof DeviceProfile)
				sendUiMessage(2, AppUtils2.toStepIndex(battery));
		}
	};

	/**
	 * Connecting posts message 0, which registers the three listeners on the UI thread. A
	 * disconnect clears the reference, and the refresh timer then tries to bind again.
	 */
	private ServiceConnection connSensorService = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			SensorService.SensorBinder binder = (SensorService.SensorBinder) service;
			sensorService = binder.getService();
			sendUiMessage(0, 0);
		}

		public void onServiceDisconnected(ComponentName name)
		{
			sensorService = null;
		}
	};

	private Handler uiHandler = null;
	private SensorService sensorService;
	private int[] batteryIconIds = new int[5];
	private View rootView;
	private TextView statusText;
	private TextView subStatusText;
	private ImageView statusIcon;

	private ImageView batteryIcon;
	private ImageView deviceIcon;
	private ViewGroup heartIconContainer;
	private ImageView heartIcon;
	private TextView heartRateText;
	private ViewGroup transitionContainer;
	private LayoutTransition layoutTransition;
	private Button startButton;

	/**
	 * Reads the device settings from the application's AppSettings component; this needs the
	 * fragment to be attached.
	 */
	@Override
	public DeviceSettings getDeviceSettings()
	{
		iLifeApp iapp = (iLifeApp) getActivity().getApplication();
		AppSettings appComponent = iapp.getAppComponent();
		return appComponent.getDeviceSettings();
	}

	@Override
	public void onSyncResult(int result)
	{
		// A finished sync clears the MA_SYNC_PENDING preference flag and rebuilds the options
		// menu.
		if (result == ConfigDialog.RESULT_SYNC_DONE) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			pref.edit().putBoolean("MA_SYNC_PENDING", false).commit();
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onActionClicked()
	{
		showEventDialog();
	}

	@Override
	public void onDateLabelClick()
	{
		// Opens the month calendar at the day being shown, or at the current time when no day has
		// been chosen (curDisplayMillis <= 0).
		setCalendarExpanded(true);
		MonthViewFragment cal = (MonthViewFragment)getChildFragmentManager().findFragmentById(R.id.date_calendar_id);
		if (cal != null) {
			Date date = new Date(curDisplayMillis > 0 ? curDisplayMillis : System.currentTimeMillis());
			cal.setCurrentDate(date);
		}
	}

	@Override
	public void onDateSelected(long timeMillis)
	{
		// Called by the day strip. It remembers the day, reloads the cards and keeps the month
		// calendar on the same date.
		curDisplayMillis = timeMillis;
		refreshForDate(timeMillis);
		MonthViewFragment cal = (MonthViewFragment)getChildFragmentManager().findFragmentById(R.id.date_calendar_id);
		if (cal != null)
			cal.setCurrentDate(new Date(timeMillis));
	}

	public void onIndexChanged(int index)
	{
		// ignore
	}

	@Override
	public void onSwipeLeft()
	{
		// A left swipe moves the day strip forward one day and a right swipe moves it back; the
		// strip then calls onDateSelected.
		CalendarPanelFragment frag = (CalendarPanelFragment)getChildFragmentManager().findFragmentById(R.id.date_shift_id);
		if (frag != null)
			frag.nextDay();
	}

	@Override
	public void onSwipeRight()
	{
		CalendarPanelFragment frag = (CalendarPanelFragment)getChildFragmentManager().findFragmentById(R.id.date_shift_id);
		if (frag != null)
			frag.previousDay();
	}

	/**
	 * 	Use this factory method to create a new instance of
	 *	this fragment.
	 *
	 * @return A new instance of fragment DashboardFragment.
	 */
	public static DashboardFragment newInstance()
	{
		// Empty arguments, so the instance carries no state until onCreate restores it from a
		// saved bundle.
		DashboardFragment fragment = new DashboardFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Restores the values saved in onSaveInstanceState, including live today values, so a
		// recreated fragment keeps showing them.
		if (savedInstanceState != null) {
			isToday = savedInstanceState.getBoolean("m_isToday");
			todaySteps = savedInstanceState.getLong("m_todaySteps");
			todayCalories = savedInstanceState.getLong("m_todayCalories");
			todayTimeSecs = savedInstanceState.getLong("m_todayTimeSecs");
			curDisplayMillis = savedInstanceState.getLong("m_curDispMillisSec");
			uvIndex = savedInstanceState.getInt("m_uvIndex");
		}

		// Get icon resource Ids.
		TypedArray ta = getActivity().getResources().obtainTypedArray(R.array.pic_sync_icon);
		// Reads five resource ids from R.array.pic_sync_icon; a missing entry gives 0. The
		// handler's battery case relies on this five-entry size.
		for (int i = 0; i < batteryIconIds.length; i++)
			batteryIconIds[i] = ta.getResourceId(i, 0);
		ta.recycle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Restores the last device-mode type. Any stored value that is not one of the six
		// DayDrawables types falls back to TYPE_HEADER.
		deviceModeIdx = pref.getInt("MA_LAST_DEVICE_MODE_IDX", R.drawable.device_mode_normal);
		if (deviceModeIdx != DayDrawables.TYPE_HEADER &&
			deviceModeIdx != DayDrawables.TYPE_TODAY &&
			deviceModeIdx != DayDrawables.TYPE_WEEK &&
			deviceModeIdx != DayDrawables.TYPE_SELECTED &&
			deviceModeIdx != DayDrawables.TYPE_EVENT &&
			deviceModeIdx != DayDrawables.TYPE_OTHER) {
			deviceModeIdx = DayDrawables.TYPE_HEADER;
		}

		// Used directly as an index into batteryIconIds below.
		batteryIdx = pref.getInt("MA_LAST_DEVICE_BATTERY_IDX", 4);

		// Handles every message from sendUiMessage on the thread that created it here. msg.what
		// picks the target (0 service start, 1 sync state, 2 battery, 3 device mode, 4 percent, 5
		// steps, 6 calories, 7 UV), and obj carries a boxed Long.
		uiHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Messages are discarded until the service is connected and while the fragment is
				// detached. Anything sent earlier, such as the battery message from onCreateView,
				// is lost.
				if (sensorService == null)
					return;
				if (getActivity() == null)
					return;

				switch (msg.what) {
				case 0:	// start to work with sensor service.
					sensorService.addStateListener(profileListener);
					sensorService.addDataListener(measureListener);
					sensorService.addMeasureListener(serviceListener);

					// The status line matches the current sensor state as soon as the listeners
					// are attached, without waiting for the first callback.
					if (!isSensorBusy()) {
						int sensorState = sensorService.getSnrState();
						if (sensorState == 2)
							setStatusText(R.string.touch_to_start, false);
						else if (sensorState == 0)
							setStatusText(R.string.device_sleeping, false);
						else
							setStatusText(R.string.scanning, true);

						startButton.setEnabled(sensorState == 2);
					}
					else
						setStatusText(R.string.sync_running, true);
					break;

				case 1:	// sync state icon
					// The value was boxed as a Long in sendUiMessage, so it is unboxed before the
					// switch on the state code.
					switch ((int)(long)(Long)msg.obj) {
					case 0:	// idle -> hide the sync icon
						setStatusText(R.string.device_sleeping, false);
						setSubStatus("");
						uvIndex = -1;
						updateDeviceCard(uvIndex);
						break;
					case 1:	// scanning -> show sync icon
						setStatusText(R.string.scanning, true);
						setSubStatus("");
						uvIndex = -1;
						updateDeviceCard(uvIndex);
						break;
					case 2:	// ready -> show sync (prompt)
						setStatusText(R.string.touch_to_start, false);
						setSubStatus("");
						break;
					case 3:	// running
						setStatusText(R.string.sync_running, true);
						uvIndex = -1;
						updateDeviceCard(uvIndex);
						break;
					case 4:	// show sync progress
						setStatusText(R.string.syncing, true);
						uvIndex = -1;
						updateDeviceCard(uvIndex);
						break;
					case 5:
						setStatusText(R.string.sync_done, true);
						uvIndex = -1;
						updateDeviceCard(uvIndex);
						break;
					// Debug view: it keeps the text before the first "|" (only when the bar is not
					// the first character) and appends sedentary time plus recent and long
					// activity values from ActivityTracker2.
					case 100:
						if (statusText != null) {
							String s = statusText.getText().toString();
							int pos = s.indexOf("|");
							if (pos >= 1)
								s = s.substring(0, pos);

							// Display sedentary context, activity in last 1min, 3min
							s = String.format("%s|T:%s|1ms:%d|3ms:%d\r\n1min->20 or 3min->40",
								s, (new Formatter(getActivity())).formatHms(ActivityTracker2.getSedentaryTime()),
								ActivityTracker2.getRecentActivity(), ActivityTracker2.getLongActivity());
							statusText.setText(s);
						}
						break;

					}
					break;
				case 2:	// battery icons
					int battery = (int)(long)(Long)msg.obj;
					// The value indexes batteryIconIds, which holds five icons, so only 0 to 4 are
					// accepted. Anything else leaves the current icon.
					if (battery < 0 || battery >= 5)
						return;
					batteryIdx = battery;
					batteryIcon.setImageResource(batteryIconIds[batteryIdx]);
					break;
				case 3: // device state
					int imgResId = 0;
					// DayDrawables picks the drawable for the value. A result of 0 leaves the icon
					// and deviceModeIdx unchanged; otherwise the type is stored so it can be saved
					// in onDestroyView.
					int state = DayDrawables.getHighByte((int)(long)(Long)msg.obj);
					imgResId = DayDrawables.getDrawableResId(state, getActivity());
					if (imgResId == 0)
						return;
					deviceModeIdx = state;
					deviceIcon.setImageResource(imgResId);
					break;
				case 4: // progress percent (with topdate)
					// For example, 42 shows as "42%".
					String s = String.format("%d%%", (int)(long)(Long)msg.obj);
					setSubStatus(s);
					break;
				case 5: // todays' step
					int steps = (int) (long) (Long) msg.obj;
					updateStepsCard(steps, true);
					break;
				case 6: // todays' calorie
					int kcal = (int) (long) (Long) msg.obj;
					// The baseline is the calories-per-second rate times the seconds since local
					// midnight. At 06:00 with a rate of 0.01, that is 21600 × 0.01 = 216, and the
					// card then shows kcal - 216 as its second value.
					long displayMillSec = System.currentTimeMillis();
					Date dispDate = new Date(displayMillSec);
					dispDate.setHours(0);
					dispDate.setMinutes(0);
					dispDate.setSeconds(0);
					long startTime = dispDate.getTime();
					double averageConsumption = NetworkUtils.getCaloriesPerSecond(getActivity());
					long consumption = (long) (averageConsumption * ((displayMillSec - startTime) / 1000));
					updateTodayCard(kcal, kcal - consumption, true);
					break;
				case 7: // UV Index
					int uv = (int) (long) (Long) msg.obj;
					updateDeviceCard(uv);
					break;
				}
			}
		};

		rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
		// Focus in touch mode lets the root view take the touches passed to the swipe detector.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		// Swipes on the dashboard move the day shown.
		final SwipeGestureDetector swipeDetector = new SwipeGestureDetector(getActivity(), this);
		rootView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				return swipeDetector.onTouchEvent(event);
			}
		});

		// Login decides whether the PALS card and its button are set up; feature set B decides the
		// UV button.
		boolean isAuthen = UserProfile.load(getActivity()).isLoggedIn();
		boolean featureB = AppUtils2.hasFeatureSetB(getActivity());

		/// status text view
		statusText = (TextView)rootView.findViewById(R.id.statusTextId);
		subStatusText = (TextView)rootView.findViewById(R.id.sub_status_id);

		rootView.findViewById(R.id.topDateId);
		startButton = (Button)rootView.findViewById(R.id.controlBotId);
		startButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When the activity accepts the toggle, the status shows "running" and the button
				// stays disabled until a state callback enables it again.
				if (((MainActivity)getActivity()).handleSyncToggle()) {
					sendUiMessage(1, 3); /* sync is running */
					v.setEnabled(false);
				}
			}
		});

		// The service may not be connected yet, so the button starts disabled and is re-enabled by
		// the state callbacks.
		if (sensorService == null)
			startButton.setEnabled(false);
		else
			startButton.setEnabled(sensorService.getSnrState() == 2);

		/// steps icon
		Button btnSteps = (Button)rootView.findViewById(R.id.btnStepId);
		// The shared touch listener returns false, so the click listener below still fires.
		btnSteps.setOnTouchListener(touchListener);
		btnSteps.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openInspect(0, -1);
			}
		});

		/// calorie icon
		Button btnKcal = (Button)rootView.findViewById(R.id.btnCalorieId);
		btnKcal.setOnTouchListener(touchListener);
		btnKcal.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openInspect(1, -1);
			}
		});

		/// GPS icon
		Button btnGps = (Button)rootView.findViewById(R.id.btnGpsId);
		btnGps.setOnTouchListener(touchListener);
		btnGps.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FragmentManager fm = getChildFragmentManager();
				Fragment frag = fm.findFragmentById(R.id.calendar_panel_id);
				// While the daily panel shows NoDataFragment, the GPS button switches the activity
				// to its detail function instead of opening the inspect pages.
				if (frag != null && (frag instanceof NoDataFragment)) {
					MainActivity activity = (MainActivity)getActivity();
					if (activity != null)
						activity.selectFunction(MainActivity.FUN_DETAIL);
				}
				else
					openInspect(3, -1);
			}
		});

		/// sleep icon
		Button btnSleep = (Button)rootView.findViewById(R.id.btnSleepId);
		btnSleep.setOnTouchListener(touchListener);
		btnSleep.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openInspect(2, -1);
			}
		});

		/// PALS icon
		if (isAuthen) {
			// The PALS button is wired only for logged-in users; otherwise its card is hidden
			// further down.
			Button btnPals = (Button)rootView.findViewById(R.id.btnPALSId);
			btnPals.setOnTouchListener(touchListener);
			btnPals.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					MainActivity activity = (MainActivity)getActivity();
					if (activity != null)
						activity.selectFunction(MainActivity.FUN_STATS);
				}
			});
		}

		/// UV icon
		if (featureB) {
			Button btnUV = (Button)rootView.findViewById(R.id.btnUVTipsId);
			btnUV.setOnTouchListener(touchListener);
			btnUV.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Without a UV reading, a tip is shown with the device name filled in by
					// AppUtils2.replaceDeviceName.
					if (uvIndex < 0) {
						Context ctx = getActivity();
						String msg = AppUtils2.replaceDeviceName(ctx, ctx.getString(R.string.tip_uv_protection_name));
						Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
						return;
					}

					openInspect(4, uvIndex);
				}
			});
		}
		statusIcon = (ImageView)rootView.findViewById(R.id.statusIconId);

		deviceIcon = (ImageView)rootView.findViewById(R.id.iconDeviceStateId);
		batteryIcon = (ImageView)rootView.findViewById(R.id.modeIconId);

		// Set layout animation.
		transitionContainer = (ViewGroup)rootView.findViewById(R.id.dashboard_layout_id);

		heartIconContainer = (ViewGroup)rootView.findViewById(R.id.heart_rate_panel_id);
		heartIcon = (ImageView)rootView.findViewById(R.id.heart_rate_icon_id);
		heartRateText = (TextView)rootView.findViewById(R.id.zoom_hr_id);
		// The heart-rate panel and its text appear only with feature set A; onResume applies this
		// check again.
		heartIconContainer.setVisibility(isFeatureEnabled() ? View.VISIBLE : View.GONE);
		heartRateText.setVisibility(isFeatureEnabled() ? View.VISIBLE : View.GONE);
		heartRateText.setText("");
		heartIconContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openHeartRateInspect();
			}
		});

		// Top title animation.
		AnimationDrawable statusAnimation = (AnimationDrawable)statusIcon.getBackground();
		// The status icon's background must be an AnimationDrawable, or this cast fails.
		statusAnimation.start();

		// Layout dashboard elements.
		FragmentManager fm = getChildFragmentManager();
		// Each child card is added only when the fragment manager does not already hold one, so
		// children restored after recreation are kept.
		FragmentTransaction ft = fm.beginTransaction();

		CalendarPanelFragment frag = (CalendarPanelFragment)fm.findFragmentById(R.id.date_shift_id);
		if (frag == null)
			ft.replace(R.id.date_shift_id, CalendarPanelFragment.newInstance(0));

		// Add MyHistory calendar control.
		MonthViewFragment cal = (MonthViewFragment)fm.findFragmentById(R.id.date_calendar_id);
		// A new month calendar starts at the current time. An existing one is moved to the day
		// shown, or to now when no day is chosen.
		if (cal == null) {
			Date date = new Date(System.currentTimeMillis());
			cal = MonthViewFragment.newInstance(date);
			ft.replace(R.id.date_calendar_id, cal);
		}
		else {
			Date date = new Date(curDisplayMillis > 0 ? curDisplayMillis : System.currentTimeMillis());
			cal.setCurrentDate(date);
		}
		// The listener is set on both paths because a restored calendar still refers to the
		// listener of the earlier fragment instance.
		cal.setDateSelectListener(calendarListener);


		CaloriesFragment stepBar = (CaloriesFragment)fm.findFragmentById(R.id.stepbar_fragment_id);
		if (stepBar == null)
			ft.replace(R.id.stepbar_fragment_id, CaloriesFragment.newInstance());

		ProgressValueFragment kcal = (ProgressValueFragment)fm.findFragmentById(R.id.kcal_fragment_id);
		if (kcal == null)
			ft.replace(R.id.kcal_fragment_id, ProgressValueFragment.newInstance());

		SleepSummaryFragment sleep = (SleepSummaryFragment)fm.findFragmentById(R.id.sleep_fragment_id);
		if (sleep == null)
			ft.replace(R.id.sleep_fragment_id, SleepSummaryFragment.newInstance());

		if (isAuthen) {
			PalsStatsFragment pals = (PalsStatsFragment)fm.findFragmentById(R.id.pals_fragment_id);
			if (pals == null)
				ft.replace(R.id.pals_fragment_id, PalsStatsFragment.newInstance());
		}
		else {
			// hide PALS card
			ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.pals_stats_layout_id);
			layout.setVisibility(View.GONE);
		}

		// One commit adds every missing card at once.
		ft.commit();

		// Put sync information (state, battery, device).
		setStatusText(R.string.scanning, true);
		// This battery message is dropped by the handler while sensorService is still null, so the
		// icon is also set directly below.
		sendUiMessage(2, batteryIdx);

		deviceIcon.setImageResource(DayDrawables.getDrawableResId(deviceModeIdx, getActivity()));
		batteryIcon.setImageResource(batteryIconIds[batteryIdx]);

		// Load calendar expanded state from preference.
		calendarExpanded = pref.getBoolean("MA_LAST_CALENDAR_EXPAND", false);
		// Applies the saved expanded state, which also sets the visibility of the panels.
		setCalendarExpanded(calendarExpanded);

		// When a sync is already running at creation, the status is switched to "running" through
		// the handler.
		if (isSensorBusy())
			sendUiMessage(1, 3); /* sync is running */

		// The reading restored in onCreate is dropped, so the UV button waits for a new
		// measurement.
		uvIndex = -1;
		// Binding, the event receiver and the rebind timer all start here and are undone in
		// onDestroyView.
		bindSensorService();
		registerDataReceiver();
		startRefreshTimer();

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Teardown mirrors onCreateView: the timer stops first so it cannot bind again during
		// teardown, then the receiver is unregistered, the listeners removed and the binding
		// released.
		cancelRefreshTimer();
		unregisterDataReceiver();
		// Listeners are removed only when a connection was made; the binding is always released.
		if (sensorService != null) {
			// Listeners exist only when the connection was made.
			sensorService.removeStateListener(profileListener);
			sensorService.removeDataListener(measureListener);
			sensorService.removeMeasureListener(serviceListener);
		}
		unbindSensorService();
		// With the handler gone, later sendUiMessage calls do nothing.
		uiHandler = null;

		// Save last state and clear cache data.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The last mode type and battery index are stored so the next onCreateView can show them
		// before any device data arrives.
		pref.edit().putInt("MA_LAST_DEVICE_MODE_IDX", deviceModeIdx).commit();
		pref.edit().putInt("MA_LAST_DEVICE_BATTERY_IDX", batteryIdx).commit();

		// Live values are cleared so the next view falls back to the database or the cache.
		todaySteps = -1;
		todayCalories = -1;
		todayTimeSecs = -1;

		// Cancels a pending discontinued-notice toast. Clearing the runnable makes the next one be
		// built again.
		if (toastHandler != null) {
			toastHandler.removeCallbacks(toastRunnable);
			toastHandler = null;
			toastRunnable = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Save last value of steps/calories to preference.
		long sec = System.currentTimeMillis() / 1000;
		// Live values are saved only when they are set and were taken on the current day. The
		// diffCalories loaded from the cache is written back unchanged.
		if (todaySteps != -1 && AppUtils2.isSameDay(todayTimeSecs, sec)) {
			TodayInfoCache cache = TodayInfoCache.load(getActivity());
			cache.steps = todaySteps;
			cache.calories = todayCalories;
			cache.timestamp = System.currentTimeMillis() / 1000;
			TodayInfoCache.save(getActivity(), cache);
		}

		// Clearing resumed stops event refreshes and the day-panel update while paused, and the
		// heart animation is stopped.
		resumed = false;
		unregisterSyncReceiver();
		stopHeartAnimation();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Set the action bar as non-edit mode.
		MainActivity mainActivity = (MainActivity)getActivity();
		// Puts the action bar in non-edit mode with an empty title argument.
		mainActivity.applyActionBarMode(false, "");

		// Register the receiver that refreshes the options menu.
		registerSyncReceiver();

		// Display latest event.
		refreshEvents();
		// Feature set A may have changed while the fragment was paused, so the heart-rate views
		// are checked again.
		heartIconContainer.setVisibility(isFeatureEnabled() ? View.VISIBLE : View.GONE);
		heartRateText.setVisibility(isFeatureEnabled() ? View.VISIBLE : View.GONE);
		updateCardVisibility();
		// Set last, so updateDayPanel and the event refreshes that check this flag stay skipped
		// during the steps above.
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the fields read back in onCreate, with matching keys.
		outState.putBoolean("m_isToday", isToday);
		outState.putLong("m_todaySteps", todaySteps);
		outState.putLong("m_todayCalories", todayCalories);
		outState.putLong("m_todayTimeSecs", todayTimeSecs);
		outState.putLong("m_curDispMillisSec", curDisplayMillis);
		outState.putInt("m_uvIndex", uvIndex);
	}

	@Override
	public void refresh()
	{
		// Child refresh requests are ignored while the fragment is paused.
		if (resumed)
			refreshEvents();
	}

	@Override
	public void onSelectDone(int button, int choice)
	{
		if (sensorService == null)
			return;

		// A measurement can start only in sensor state 2; any other state shows a failure toast.
		int state = sensorService.getSnrState();
		if (state == 2) {
			AppSettings appComponent = AppSettings.getInstance(getContext());

			int mode;
			// The dialog choice maps to a mode index in reverse: choice 0 gives 2, choice 1 gives
			// 1, and any other choice gives 0.
			if (choice == 0)
				mode = 2;
			else if (choice == 1)
				mode = 1;
			else
				mode = 0;
			appComponent.setModeIndex(mode);

			DeviceSettings devSettings = appComponent.getDeviceSettings();
			// When the measurement starts, a toast appears. With ActivityTracker2.flagN set, its
			// text is a fixed label instead of the sync hint.
			Boolean hasStart = sensorService.startMeasure(devSettings);
			if (hasStart) {
				String hint = getString(R.string.s_mode_sync);
				String title = getString(R.string.sync);
				if (ActivityTracker2.flagN)
					ActivityTracker2.showToast(getContext(), "FragmentDashboard-onSelectDone", title, false);
				else
					ActivityTracker2.showToast(getContext(), hint, title, false);
			}
		}
		else {	// Cannot start measurement while not ready.
			// States 0 and 1 get the "after the next scan" message; every other state gets "retry
			// later".
			int msgResId = state == 0 ||
				state == 1 ? R.string.alert_measurement_failed_until_next_time_device_is_scanned :
					R.string.please_retry_the_measure_later;
			Toast.makeText(getContext(), getString(msgResId), Toast.LENGTH_LONG).show();
		}
	}

	private void bindSensorService()
	{
		// With flags 0 and no BIND_AUTO_CREATE, this binding does not create the service; it
		// connects only while the service exists.
		Intent service = new Intent(getActivity(), SensorService.class);
		// Bind to SensorService.
		getActivity().bindService(service, connSensorService, 0);
	}

	private void unbindSensorService()
	{
		getActivity().unbindService(connSensorService);
	}


	private void startRefreshTimer()
	{
		// The task runs on the Timer's own thread, after 3 seconds and then every 3 seconds.
		refreshTimer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				rebindIfNeeded();
			}
		};

		// Run every 3 seconds.
		refreshTimer.schedule(task, 3000, 3000);
	}

	private void cancelRefreshTimer()
	{
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	private void rebindIfNeeded()
	{
		// While no service is connected, binding is tried again on each tick.
		if (sensorService == null)
		{
			Logger.warn(TAG, "Service not exit, bind again...");
			bindSensorService();
			return;
		}
	}

	/**
	 * Ignored while detached. The spinner shows only for states marked as animated; INVISIBLE
	 * keeps its space in the layout.
	 */
	private void setStatusText(int resId, boolean isAnimate)
	{
		Context ctx = getActivity();
		if (statusText != null && ctx != null) {
			String text = ctx.getString(resId);
			statusText.setText(text);
			statusIcon.setVisibility(isAnimate ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void setSubStatus(String text)
	{
		if (subStatusText == null)
			return;
		// An empty string hides the sub-status but keeps its space.
		if (text.length() <= 0)
			subStatusText.setVisibility(View.INVISIBLE);
		else {
			subStatusText.setVisibility(View.VISIBLE);
			subStatusText.setText(text);
		}
	}

	private void registerSyncReceiver()
	{
		// Guarded so that repeated onResume calls register only one receiver; onPause releases it.
		if (syncReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(SyncStatusReceiver.ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.setPriority(100);
			syncReceiver = new SyncStatusReceiver(new SyncStatusReceiver.OptionsMenuCallback()
			{
				@Override
				public void onUpdate(int type)
				{
					// Only update type 2 rebuilds the options menu.
					if (type == 2)
						getActivity().invalidateOptionsMenu();
				}
			});
			getActivity().registerReceiver(syncReceiver, filter);
		}
	}

	private void unregisterSyncReceiver()
	{
		if (syncReceiver != null) {
			getActivity().unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}
	}

	/**
	 * Turns a stored event into its action-card caption. Each known type code maps to a string
	 * resource, some with user names or JSON extras filled in, and unknown types give an empty
	 * string.
	 */
	private String buildEventMessage(EventRecord last)
	{
		iLifeApp iapp = (iLifeApp) getActivity().getApplication();
		AppSettings settings = iapp.getAppComponent();

		String text = last.getTextValue();
		final long value = last.getLongValue();
		final long type = last.getType();
		JSONObject extraObj = null;

		// extraObj stays null when the text is empty or not valid JSON.
		if (text != null && text.length() > 0)
			extraObj = parseJsonObject(text);

		if (type == 101)
			return getString(R.string.event_sync_info);
		if (type == 201)
			return getString(R.string.android_was_updated);
		if (type == 202)
			return getString(R.string.iphone_was_updated);
		if (type == 102) {
			String user = settings.getUserName();
			if (user == null || user.length() <= 0)
				user = getString(R.string.iphone_device);
			return String.format(getString(R.string.event_iphone_dev_logout), user);
		}
		if (type == 106) {
			UserProfile profile = UserProfile.load(getActivity());
			if (!TextUtils.isEmpty(profile.name))
				return String.format(getString(R.string.card_is_referenced_user), profile.name);
			else {
				String user = settings.getUserName();
				if (user == null || user.length() <= 0)
					user = getString(R.string.iphone_device);
				return String.format(getString(R.string.card_is_referenced_user), user);
			}
		}
		if (type == 204) {
			String msg = getString(R.string.event_battery_low);
			return AppUtils2.replaceDeviceName(getActivity(), msg);
		}
		if (type == 103)
			return getString(R.string.device_firmware_update_failed_press_button_to_update_again);
		if (type == 203)
			return AppUtils2.getLocalizedString(getActivity(), R.string.event_update_success);
		if (type == 104)
			return getString(R.string.event_wifi_fail);
		if (type == 205)
			return getString(R.string.event_general_notice);
		if (type == 105) {
			try {
				// A null or malformed extra throws, and the catch turns that into an empty
				// caption.
				long index = extraObj.getLong("index");
				return TipResources.labelAt(getActivity(), index);
			} catch (Exception e) {
				return "";
			}
		}

		if (type == 206) {
			String log = getString(R.string.modifyweekcaption);
			try {
				long weekday = extraObj.getLong("current");
				// Week numbers above 11 are capped at 11 before the day-name lookup.
				if (weekday >= 11)
					weekday = 11;
				return String.format(log, weekday, getActivity().getString(DayNames.getDayName((int)weekday)));
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return "";
			}
		}

		if (type == 301) {
			String msg = String.format(getString(R.string.device_changed_time_from_ios), settings.getUserName());
			return AppUtils2.replaceDeviceName(getActivity(), msg);
		}

		if (type == 302) {
			// For this type, the text holds the push payload and the long value holds the number
			// of messages received.
			UserProfile.PushMessage2 gcmValues = UserProfile.PushMessage2.parseGcmMessage(getActivity(), last.getTextValue());
			long totalCnt = last.getLongValue(); // total number of received messages

			text = "";
			if (gcmValues != null) {
				// One message (or a count of zero) shows "user : message"; larger counts use the
				// format_other_users template.
				if (totalCnt <= 1) {
					text = String.format("%s : %s", gcmValues.userName, gcmValues.message);
					return text;
				}

				try {
					text = String.format(getActivity().getString(R.string.format_other_users), totalCnt, gcmValues.userName);
				}
				catch (Exception ex) {
				}
				// When formatting with the count first failed, the arguments are tried again in
				// the other order. If both fail, the caption is empty.
				if (text.isEmpty()) {
					try {
						text = String.format(getActivity().getString(R.string.format_other_users), gcmValues.userName, totalCnt);
					}
					catch (Exception ex) {
					}
				}
			}
			return text;
		}

		if (type == 107) {
			return String.format("%s: %s", getString(R.string.log_open_app), getString(R.string.event_open_app));
		}

		if (type == 108) {
			return String.format("%s: %s", getString(R.string.log_close_app), getString(R.string.event_close_app));
		}

		if (type == 109)
			return getString(R.string.event_first_launch);

		return "";
	}

	/**
	 * Returns null instead of throwing for text that is not a JSON object.
	 */
	private JSONObject parseJsonObject(String json)
	{
		JSONObject obj;

		try {
			obj = new JSONObject(json);
		}
		catch (Exception ex) {
			obj = null;
		}

		return obj;
	}

	/**
	 * Returns the last entry that DataManager lists for the calendar day around displayMillis, or
	 * null when there is none. AppSettings is flushed before the query.
	 */
	private WorkoutSummary2 findLatestEventOn(long displayMillis)
	{
		Date date = new Date(displayMillis);
		AppSettings appSettings = AppSettings.getInstance(getActivity());
		appSettings.flush();
		DataManager manager = new DataManager(getActivity());
		long beginMillis;
		long endMillis;

		// The bounds keep the original milliseconds. For 14:32:10.456 the range is 00:00:00.456 to
		// 23:59:59.456, and both ends are divided by 1000 for the query.
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);

		beginMillis = date.getTime();
		date.setHours(23);
		date.setMinutes(59);
		date.setSeconds(59);

		endMillis  = date.getTime();
		ArrayList<WorkoutSummary2> activities = manager.getEntriesInRange(beginMillis / 1000, endMillis / 1000);
		WorkoutSummary2 last = null;
		// The last element of the list is returned; an empty list gives null.
		if (activities.size() >= 1)
			last = activities.get(activities.size() - 1);

		return last;
	}

	// Today's steps/calories cache kept in the preferences.
	public static class TodayInfoCache
	{
		/**
		 * Cache fields stored as JSON under MA_KEY_TODAY_INFO_CACHE. A timestamp of -1 marks a
		 * cache that could not be parsed.
		 */
		public long timestamp;		//! Timestamp in seconds.
		public long steps;		//! Step count
		public long calories;		//! Calories
		public long diffCalories;	//! Difference of calories

		public TodayInfoCache()
		{
			timestamp = 0;
			steps = 0;
			calories = 0;
			diffCalories = 0;
		}

		/**
		 * Returns an object in every case: a zeroed cache when nothing is stored, otherwise the
		 * parsed one with diffCalories reset to 0 when its timestamp is from another day.
		 */
		public static TodayInfoCache load(Context ctx) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			String text = pref.getString("MA_KEY_TODAY_INFO_CACHE", "");
			TodayInfoCache cache = null;
			if (text.length() > 0) {
				cache = new TodayInfoCache(text);
				// Only diffCalories is reset. Steps, calories and the old timestamp remain, and
				// callers compare the timestamp's date themselves.
				if (!AppUtils2.isSameDay(cache.timestamp, System.currentTimeMillis() / 1000))
					cache.diffCalories = 0;
			}
			else
				cache = new TodayInfoCache();
			return cache;
		}

		/**
		 * Writes with commit(), so the value is stored before this returns.
		 */
		public static void save(Context ctx, TodayInfoCache cache) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			pref.edit().putString("MA_KEY_TODAY_INFO_CACHE", cache.toString()).commit();
		}

		/**
		 * Parses the JSON string from toString(). The three main keys are required and
		 * diff_calories is optional.
		 */
		public TodayInfoCache(String cacheString) {
			try {
				JSONObject json = new JSONObject(cacheString);
				timestamp = json.getInt("dateTimeSec");
				steps = json.getInt("steps");
				calories = json.getInt("calories");
			}
			catch (Exception ex) {
				// When parsing fails, only the timestamp is marked -1; the other fields keep
				// Java's default of 0.
				timestamp = -1;
				return;
			}
			// An older stored string without diff_calories still loads, with the diff left at 0.
			try {
				JSONObject json = new JSONObject(cacheString);
				diffCalories = json.getInt("diff_calories");
			}
			catch (Exception ex) {
			}
		}

		@Override
		public String toString() {
			// Produces the JSON that the String constructor reads back; if building it fails, the
			// result is an empty string.
			JSONObject json = new JSONObject();
			try {
				json.put("dateTimeSec", timestamp);
				json.put("steps", steps);
				json.put("calories", calories);
				json.put("diff_calories", diffCalories);
				return json.toString();
			}
			catch (Exception ex) {
				return "";
			}
		}
	}

	/**
	 * Opens a detail page for a dashboard card, or the UV dialog. It refuses future days, a second
	 * UV dialog, and a detail page that is already in the main container.
	 */
	private void openInspect(int which, int uvIndex)
	{
		MainActivity activity = (MainActivity)getActivity();
		if (activity == null)
			return;

		// These pages open nothing for a future time.
		if ((which == 0 || which == 1 || which == 2 || which == 3)) {
			// Only the four data pages are blocked for a future day shown; the UV and heart-rate
			// pages are not.
			if (curDisplayMillis > System.currentTimeMillis())
				return;
		}

		// Without a day strip the page opens at time 0.
		long beginMillis = 0;

		FragmentManager fm = getChildFragmentManager();
		// Get selected Date.
		CalendarPanelFragment dash = (CalendarPanelFragment)fm.findFragmentById(R.id.date_shift_id);
		if (dash != null)
			beginMillis = dash.getSelectedMillis();

		Fragment frag = null;

		fm = getChildFragmentManager();
		// Check if the UV protection dialog existed.
		Fragment checker = fm.findFragmentByTag("DIALOG_UV_PROTECTION");
		// The child manager is checked for an open UV dialog first, then the activity's manager
		// for an inspect page already shown.
		if (checker != null) {
			Logger.warn("DEBUG_TAG", "UV Protection existed!");
			return;
		}

		// Check if the InspectController is included.
		fm = activity.getSupportFragmentManager();
		checker = fm.findFragmentById(R.id.main_container_id);
		if (checker != null && checker instanceof InspectController) {
			Logger.warn("DEBUG_TAG", "WorkoutHistoryFragment existed!");
			return;
		}

		// which is 0 steps, 1 calories, 2 sleep, 3 GPS, 4 UV dialog, 5 heart rate. uvIndex is used
		// only by the UV dialog. GPS opens the step page with 1 as the last argument instead of 0.
		switch (which) {
		case 0: // steps
		case 1: // calories
		case 2: // sleep
		case 5: // heart rate
			InspectAttr.PageType initial = InspectAttr.PageType.PAGE_STEP;
			if (which == 0)
				initial = InspectAttr.PageType.PAGE_STEP;
			else if (which == 1)
				initial = InspectAttr.PageType.PAGE_COLORIE;
			else if (which == 2)
				initial = InspectAttr.PageType.PAGE_SLEEP;
			else if (which == 5)
				initial = InspectAttr.PageType.PAGE_HRATE;
			frag = InspectController.newInstance(0, initial, beginMillis, 0);
			break;
		case 3: // GPS location
			initial = InspectAttr.PageType.PAGE_STEP;
			frag = InspectController.newInstance(0, initial, beginMillis, 1);
			break;
		case 4: // UV Protection
			UvInfoDialogFragment dialog = UvInfoDialogFragment.newInstance(uvIndex);
			dialog.show(getChildFragmentManager(), "DIALOG_UV_PROTECTION");
			return;
		default:
			return;
		}
		// The inspect page replaces the main content on the back stack, so Back returns to the
		// dashboard.
		activity.replaceFragmentWithBack(frag);
	}

	private void openHeartRateInspect()
	{
		// The heart-rate page opens only on devices that AppUtils2 reports as supported.
		if (AppUtils2.isSupportedDevice(getActivity()))
			openInspect(5, -1);
	}

	/**
	 * With feature set B, a UV card is added once at the current uvIndex. Without it, the UV card
	 * and its icon are hidden.
	 */
	private void updateCardVisibility()
	{
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (AppUtils2.hasFeatureSetB(getActivity())) {
			UvIndexIconFragment card = (UvIndexIconFragment)fm.findFragmentById(R.id.uv_index_fragment_id);
			// The transaction is committed only when a card was added; otherwise it is left
			// unused.
			if (card == null) {
				card = UvIndexIconFragment.newInstance(uvIndex);
				ft.replace(R.id.uv_index_fragment_id, card);
				ft.commit();
			}
		}
		else {
			ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.uvindex_stats_layout_id);
			layout.setVisibility(View.GONE);

			View image = rootView.findViewById(R.id.uv_protection_icon_id);
			image.setVisibility(View.GONE);
		}
	}

	/**
	 * Busy means a sync is in progress (states 3, 4 or 5). No service counts as not busy.
	 */
	private boolean isSensorBusy()
	{
		if (sensorService == null)
			return false;
		int curSensorState = sensorService.getSnrState();
		return curSensorState == 3 ||
			curSensorState == 4 ||
			curSensorState == 5;
	}

	/**
	 * Feature set A controls the heart-rate panel and its animation.
	 */
	private boolean isFeatureEnabled()
	{
		return AppUtils2.hasFeatureSetA(getActivity());
	}

	/**
	 * Reloads every card for the day around tickMillis. If the database has no record, live or
	 * cached today values are shown with a baseline since midnight. Otherwise the record's values,
	 * possibly overridden by live or cached ones, are shown together with sleep data.
	 */
	private void refreshForDate(long tickMillis)
	{
		// Clear child views first.
		clearChildCards();

		// Update the day panel.
		updateDayPanel(tickMillis);

		Date date = new Date(tickMillis);
		long currentTicks = System.currentTimeMillis();
		Date current = new Date(currentTicks);

		// Calendar-day comparison in local time; measureListener uses the result to decide whether
		// live values reach the cards.
		isToday = (date.getYear() == current.getYear() &&
			date.getMonth() == current.getMonth() &&
			date.getDate() == current.getDate());

		long beginMillis;
		long endMillis;
		// Find data.
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		// Day bounds are built the same way as in findLatestEventOn, keeping the original
		// milliseconds.
		beginMillis = date.getTime();
		date.setHours(23);
		date.setMinutes(59);
		date.setSeconds(59);
		endMillis = date.getTime();

		// Query database.
		DataManager dm = new DataManager(getActivity());
		ArrayList<DayRecord> results = new ArrayList<>();
		long seconds;

		// Looks up the day record starting at the first second of the day; only that one result is
		// used.
		DayRecord rcd = dm.getItemAt((beginMillis / 1000), 1);
		if (rcd != null)
			results.add(rcd);

		if (results.size() <= 0) {
			long displayStps = 0, displayCals = 0;

			// display data is invalid, we try to load from cache if needed.
			TodayInfoCache cache = TodayInfoCache.load(getActivity());
			// Without live values, the cache is used, but only when its timestamp falls on the
			// same calendar day as the shown date.
			if (todaySteps == -1 || todayCalories == -1)
			{
				// get data from cache
				if (cache.timestamp != -1)
				{
					// The cached timestamp is in seconds and is multiplied by 1000 to make a Date.
					Date ts = new Date(cache.timestamp * 1000l);
					if (date.getYear() == ts.getYear() &&
						date.getMonth() == ts.getMonth() &&
						date.getDate() == ts.getDate())
					{
						displayStps = cache.steps;
						displayCals = cache.calories + cache.diffCalories;
					}
				}
			}
			else
			{
				// data from the latest measurement.
				if (isToday && AppUtils2.isSameDay(todayTimeSecs, System.currentTimeMillis() / 1000)) {
					// Live values are used only for today, and only when they were taken on the
					// current day; they are offset by the cached calorie diff.
					displayStps = todaySteps;
					displayCals = todayCalories + cache.diffCalories;
				}
			}

			// Update step card.
			updateStepsCard(displayStps, false);

			// Calculate basic calorie consumption per display time.
			long displayMillSec = System.currentTimeMillis();
			Date dispDate = new Date(displayMillSec);
			dispDate.setHours(0);
			dispDate.setMinutes(0);
			dispDate.setSeconds(0);
			long startTime = dispDate.getTime();
			double averageConsumption = NetworkUtils.getCaloriesPerSecond(getActivity());
			// Elapsed seconds are whole seconds since local midnight times the rate. The card
			// clamps the second value to between 0 and the total.
			long consumption = (long)(averageConsumption * ((displayMillSec - startTime) / 1000));
			// Update calorie card.
			updateTodayCard(displayCals, displayCals - consumption, false);

			return;
		}

		rcd = results.get(0);

		iLifeApp iapp = (iLifeApp) getActivity().getApplication();
		AppSettings appComponent = iapp.getAppComponent();
		long stepGoal = appComponent.getStepGoal();
		long curTime = appComponent.getDisplayMillis();
		long totalSteps, totalCals;
		seconds = currentTicks / 1000;

		// On the current day, DataManager supplies the latest computed steps and calories; for
		// other days the stored values are used.
		if (NetworkUtils.isSameDay(seconds, rcd.getRecordTime()))
			totalSteps = rcd.getCompSteps(dm);	// find latest value
		else
			totalSteps = rcd.getSteps();	// historical data, get value stored in database
		// Negative totals are shown as 0.
		if (totalSteps < 0)
			totalSteps = 0;

		if (NetworkUtils.isSameDay(seconds, rcd.getRecordTime()))
			totalCals = rcd.getCompCalories(dm);
		else
			totalCals = rcd.getCalories(true);

		// For a past day, the baseline is a full 24 hours: a rate of 0.5 gives 0.5 × 86400 =
		// 43200. For today it is the rate times the seconds elapsed since midnight.
		double consumption = rcd.computeRate();
		double consumed;
		if (!NetworkUtils.isSameDay(seconds, rcd.getRecordTime()))
			consumed = (long)(consumption * 24 * 3600);
		else {
			// get start time of current date
			curTime = System.currentTimeMillis();
			Date nowDate = new Date(curTime);
			nowDate.setHours(0);
			nowDate.setMinutes(0);
			nowDate.setSeconds(0);
			long startTick = nowDate.getTime();
			long elapsedTime = (curTime - startTick) / 1000;
			consumed = elapsedTime * consumption;
		}
                if (totalCals < 0)
			totalCals = 0;
		rcd.fillZoneTimes(getActivity());
		rcd.updateCompFlags(getActivity(), dm);
		DayRecord.SleepStages info = rcd.getSleepStages();

		TodayInfoCache cache = TodayInfoCache.load(getActivity());
		Logger.debug(TAG, "TodayInfoCache -> " + cache.toString());

		// Overrides follow the order live values, then cache. Live values count only for today on
		// the current day; the cache counts only when its date matches the shown day.
		if (todaySteps != -1 && todayCalories != -1) {
			if (isToday && AppUtils2.isSameDay(todayTimeSecs, System.currentTimeMillis() / 1000)) {
				totalSteps = todaySteps;
				totalCals = todayCalories + cache.diffCalories;
			}
		}
		else if (cache.timestamp != -1) {
			Date ts = new Date(cache.timestamp * 1000);
			if (date.getYear() == ts.getYear() &&
			    date.getMonth() == ts.getMonth() &&
			    date.getDate() == ts.getDate())
			{
				totalSteps = cache.steps;
				totalCals = cache.calories + cache.diffCalories;
			}
		}

		updateStepsCard(totalSteps, false);
		// The sleep card receives the stages computed after fillZoneTimes and updateCompFlags have
		// been applied to the record.
		updateTodayCard(totalCals, totalCals - (long)consumed, false);
		updateInfoCard(info);
	}

	// Reset layout for new set of data.
	private void clearChildCards()
	{
		// Sets the cards to empty values before a new day loads. The steps card uses a goal of 1
		// and the sleep card gets null.
		FragmentManager fm = getChildFragmentManager();

		CaloriesFragment frag = (CaloriesFragment)fm.findFragmentById(R.id.stepbar_fragment_id);
		if (frag != null)
			frag.setProgress(0, 1);

		ProgressValueFragment kcal = (ProgressValueFragment)fm.findFragmentById(R.id.kcal_fragment_id);
		if (kcal != null)
			kcal.updateValues(0, 0, 1);

		SleepSummaryFragment sleepFrag = (SleepSummaryFragment)fm.findFragmentById(R.id.sleep_fragment_id);
		if (sleepFrag != null)
			sleepFrag.setSleepData(null);
	}

	// Show the day panel matching the selected day and its latest workout.
	private void updateDayPanel(long displayMillis)
	{
		// Skipped while paused, so a refresh from onCreateView or from service messages during a
		// pause leaves the panel as it was.
		if (!resumed)
			return;

		Date date = new Date(displayMillis);
		Date today = new Date(System.currentTimeMillis());
		boolean isCurrentDay = date.getYear() == today.getYear() &&
			date.getMonth() == today.getMonth() &&
			date.getDate() == today.getDate();

		FragmentManager fm = getChildFragmentManager();
		Fragment panel = fm.findFragmentById(R.id.calendar_panel_id);
		// The latest workout of the day decides which of the three panels is shown.
		WorkoutSummary2 last = findLatestEventOn(displayMillis);
		FragmentTransaction ft;
		Fragment frag;
		// Today with no workout shows NoDataFragment, any day with a workout shows
		// DailySummaryFragment, and other days show NoRecordFragment. A panel of the right type is
		// kept, and a workout panel is only moved to the new date.
		if (isCurrentDay && last == null) {
			if (panel != null && panel instanceof NoDataFragment)
				return;
			ft = fm.beginTransaction();
			frag = NoDataFragment.newInstance();
		}
		else if (last != null) {
			if (panel != null && panel instanceof DailySummaryFragment) {
				((DailySummaryFragment)panel).showSummary(displayMillis);
				return;
			}
			FragmentTransaction summaryFt = fm.beginTransaction();
			summaryFt.replace(R.id.calendar_panel_id, DailySummaryFragment.newInstance(displayMillis));
			summaryFt.commit();
			return;
		}
		else {
			if (panel != null && panel instanceof NoRecordFragment)
				return;
			ft = fm.beginTransaction();
			frag = NoRecordFragment.newInstance();
		}
		ft.replace(R.id.calendar_panel_id, frag);
		ft.commit();
	}

	private void onUserEventReceived(EventRecord record)
	{
		// Only while resumed: the action card is rebuilt, and an event list dialog that is open
		// reloads its rows.
		if (resumed) {
			refreshEvents();
			FragmentManager fm = getChildFragmentManager();
			RecordListFragment dialog = (RecordListFragment) fm.findFragmentByTag("DIALOG_EVENT_VIEW");
			if (dialog != null)
				dialog.reloadRecords();
		}
	}

	/**
	 * Clamps the second value into [0, current]. For example, with current 2500, an extra of -300
	 * becomes 0 and an extra of 3000 becomes 2500. Both values and the calorie goal are divided by
	 * 1000 before they reach the card. When isRealtime is set, the value is also logged as an event
	 * of type 1.
	 */
	private void updateTodayCard(long current, long extra, boolean isRealtime)
	{
		iLifeApp iapp = (iLifeApp) getActivity().getApplication();
		AppSettings appComponent = iapp.getAppComponent();
		// The goal is also divided by 1000 when it is passed to the card.
		int calorieGoal = appComponent.getCalorieGoal();

		FragmentManager fm = getChildFragmentManager();
		ProgressValueFragment frag = (ProgressValueFragment)fm.findFragmentById(R.id.kcal_fragment_id);
		if (extra <= 0)
			extra = 0;
		if (extra >= current)
			extra = current;

		if (frag != null)
			frag.updateValues(current / 1000, extra / 1000, calorieGoal / 1000);

		if (isRealtime) {
			long now = System.currentTimeMillis();
			// The event records the total before the division, with a timestamp in seconds.
			EventRecord event = new EventRecord(now / 1000, 1, current);
			EventLoggerService.logEvent(getActivity(), event);
		}
	}

	private void updateStepsCard(long stpCount, boolean isRealtime)
        {
		iLifeApp iapp = (iLifeApp) getActivity().getApplication();
		AppSettings appComponent = iapp.getAppComponent();
		// The steps card takes the raw count and the goal from AppSettings; in realtime mode the
		// count is also logged as an event of type 2.
		long stepGoal = appComponent.getStepGoal();

		FragmentManager fm = getChildFragmentManager();
		CaloriesFragment frag = (CaloriesFragment)fm.findFragmentById(R.id.stepbar_fragment_id);
		if (frag != null)
			frag.setProgress(stpCount, stepGoal);

		if (isRealtime) {
			long curTicks = System.currentTimeMillis();
			long seconds = curTicks / 1000;
			EventRecord event = new EventRecord(seconds, 2, stpCount);
			EventLoggerService.logEvent(getActivity(), event);
		}
	}

	/**
	 * The UV card receives -1 whenever the status resets the reading.
	 */
	private void updateDeviceCard(int index)
	{
		FragmentManager fm = getChildFragmentManager();
		UvIndexIconFragment frag = (UvIndexIconFragment)fm.findFragmentById(R.id.uv_index_fragment_id);
		if (frag != null)
			frag.setUvIndex(index);
	}

	private void updateInfoCard(DayRecord.SleepStages sleepInfo)
	{
		FragmentManager fm = getChildFragmentManager();
		SleepSummaryFragment frag = (SleepSummaryFragment)fm.findFragmentById(R.id.sleep_fragment_id);
		// A null value from clearChildCards empties the sleep card.
		if (frag != null)
			frag.setSleepData(sleepInfo);
	}

	/**
	 * Returns 1 for any date at or after now. Otherwise it returns minus the number of whole
	 * 24-hour periods back: 36 hours ago gives -(129600 / 86400) = -1, and 3 days ago at the same
	 * time gives -3.
	 */
	private long daysFromToday(Date date)
	{
		long curDisplayMillis = System.currentTimeMillis();
		long daysValue;
		Date today = new Date(curDisplayMillis);

		if (date.getTime() >= today.getTime())
			daysValue = 1; // future
		else
			daysValue = -((today.getTime() / 1000 - date.getTime() / 1000) / (3600 * 24));

		return daysValue;
	}

	/**
	 * Works from any thread because it posts to uiHandler. The int is boxed as a Long, which the
	 * handler unboxes; once onDestroyView has cleared the handler, nothing is sent.
	 */
	private void sendUiMessage(int type, int value)
	{
		if (uiHandler != null) {
			Message message = new Message();
			message.what = type;
			message.obj = new Long(value);
			uiHandler.sendMessage(message);
		}
	}

	/**
	 * On a touch-down on any card button, the other five buttons are reset through DisplayUtils so
	 * that only the touched one shows a pressed look.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			int androidButtonIds[] = {
				R.id.btnStepId,
				R.id.btnCalorieId,
				R.id.btnSleepId,
				R.id.btnGpsId,
				R.id.btnUVTipsId,
				R.id.btnPALSId,
			};

			final int action = event.getAction();
			if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				for (int i = 0; i < androidButtonIds.length; i ++) {
					View button = rootView.findViewById(androidButtonIds[i]);
					if (button != view && button != null)
						DisplayUtils.resetView(button);
				}
			}

			// Returning false leaves the event to the button, so its click listener still runs.
			return false;
		}
	};

	/**
	 * Rebuilds the action card from the stored events. It moves the month calendar when update
	 * events of type 201 or 202 exist and may show a notification about new events.
	 */
	private void refreshEvents()
	{
		DataManager manager = new DataManager(getActivity());
		long nowSeconds = System.currentTimeMillis() / 1000;
		String caption;
		int unreadMsgCount = -1;

		// First, try to display event.
		ArrayList<EventRecord> events = manager.getAllEvents();
		if (events != null && events.size() > 0) {
			// The first event from getAllEvents becomes the caption, and the total number of
			// events is passed as the unread count; with no events, -1 is passed.
			EventRecord last = events.get(0);
			caption = buildEventMessage(last);
			unreadMsgCount = events.size();
		}
		else
			caption = getString(R.string.no_device_event);

		// Create a new Fragment to be placed in the activity layout.
		ActionCardFragment frag = ActionCardFragment.newInstance(caption, unreadMsgCount);

		// Add action card progress fragment.
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// A new card replaces the old one on every call, so the caption and count are always
		// current.
		ft.replace(R.id.action_fragment_id, frag);
		ft.commit();

		// One update event is enough to call selectEventDate, and the loop stops there.
		ArrayList<EventRecord> allEvents = manager.getEventsInRange(0, nowSeconds);
		for (int i = 0; i < allEvents.size(); i ++) {
			EventRecord e = allEvents.get(i);
			if (e.getType() == 201 || e.getType() == 202) {
				// update parent calendar view.
				selectEventDate();
				break;
			}
		}

		// A notification is shown when the id saved under lastUpdateEventIdKey is no longer among the
		// events. A saved -1 means nothing is stored and shows nothing.
		if (events != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			long id = pref.getLong(UserEventService.lastUpdateEventIdKey, -1);
			if (id != -1) {
				boolean found = false;
				for (int i = 0; i < events.size(); i ++) {
					EventRecord e = events.get(i);
					if (e.getDbKey() == id) {
						found = true;
						break;
					}
				}
				if (!found) {
					AppUtils2.showNotification(getActivity(), getString(R.string.event_notification));
				}
			}
		}
	}

	/**
	 * Moves the month calendar to the day selected in the strip, if both fragments exist.
	 */
	private void selectEventDate()
	{
		FragmentManager fm = getChildFragmentManager();
		CalendarPanelFragment calendar = (CalendarPanelFragment)fm.findFragmentById(R.id.date_shift_id);
		if (calendar != null) {
			long curTick = calendar.getSelectedMillis();
			Date date = new Date(curTick);
			// update calendar view
			MonthViewFragment cal = (MonthViewFragment) fm.findFragmentById(R.id.date_calendar_id);
			if (cal != null)
				cal.setDisplayDate(date, true);
		}
	}

	private void showEventDialog()
	{
		// The dialog opens only when events exist up to now; otherwise a toast says there are
		// none.
		DataManager manager = new DataManager(getActivity());
		ArrayList<EventRecord> events = manager.getEventsInRange(0, System.currentTimeMillis() / 1000);
		if (events != null && events.size() > 0) {
    			FragmentManager fm = getChildFragmentManager();
			RecordListFragment dialog = (RecordListFragment)fm.findFragmentByTag("DIALOG_EVENT_VIEW");
			// The tag keeps a second dialog from opening while one is shown.
			if (dialog == null) {
				String date = "";
				dialog = RecordListFragment.newInstance(date);
				dialog.show(fm, "DIALOG_EVENT_VIEW");
			}
		}
		else
			Toast.makeText(getActivity(), getString(R.string.no_device_event), Toast.LENGTH_LONG).show();
	}

	private void setCalendarExpanded(boolean isExpand)
	{
		// Switches between the day strip with its cards and the month calendar. Expanding hides
		// the strip, progress, stats, divider and bottom panel and shows the calendar; collapsing
		// does the reverse.
		calendarExpanded = isExpand;
		// A new 500 ms LayoutTransition is installed on each switch, so the visibility changes
		// below animate.
		enableLayoutAnimation();

		ViewGroup dateview = (ViewGroup)rootView.findViewById(R.id.date_shift_id);
		dateview.setVisibility(!isExpand ? View.VISIBLE : View.GONE);
		ViewGroup calendar = (ViewGroup)rootView.findViewById(R.id.date_calendar_id);
		calendar.setVisibility(isExpand ? View.VISIBLE : View.GONE);

		// Set Progress view's visibility.
		ViewGroup frame = (ViewGroup)rootView.findViewById(R.id.progress_layout_id);
		frame.setVisibility(!isExpand ? View.VISIBLE : View.GONE);

		ViewGroup forth = (ViewGroup)rootView.findViewById(R.id.stats_layout_id);
		forth.setVisibility(!isExpand ? View.VISIBLE : View.GONE);

		// Set division line's visibility.
		ImageView line = (ImageView)rootView.findViewById(R.id.divide_line_id);
		line.setVisibility(!isExpand ? View.VISIBLE : View.GONE);

		// Set dashboard bottom panel's visibility.
		ViewGroup panel = (ViewGroup)rootView.findViewById(R.id.bottom_panel_id);
		panel.setVisibility(isExpand ? View.GONE : View.VISIBLE);

		// Update to save preference.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The state is saved right away, so onCreateView can restore it.
		pref.edit().putBoolean("MA_LAST_CALENDAR_EXPAND", calendarExpanded).commit();
	}

	private void enableLayoutAnimation()
	{
		// Set ViewGroup layout transition.
		layoutTransition  = new LayoutTransition();
		transitionContainer.setLayoutTransition(layoutTransition);
		layoutTransition.setDuration(500);
	}

	/**
	 * Only a positive rate fills the heart, shows the number and starts the beat. Null data or a
	 * rate of zero or less shows the empty heart and stops the animation.
	 */
	private void showHeartRate(Q6xHRMeasure data)
	{
		heartIcon.setVisibility(View.VISIBLE);

		if (data != null) {
			int heartRate = data.getHeartRate();
			if (heartRate > 0) {
				heartIcon.setImageResource(R.drawable.heart_filled);
				String s = String.format("%d", heartRate);
				heartRateText.setText(s);

				// animate heart beating.
				animateHeartBeat(heartRate);
				return;
			}
		}

		// Hide heart rate value.
		heartIcon.setImageResource(R.drawable.heart_empty);
		heartRateText.setText("");
		stopHeartAnimation();
	}

	/**
	 * Builds a beat loop with a quick 50 ms scale-up followed by a scale-down that fills the rest
	 * of one beat period. The period is 1000 ms divided by beats per second.
	 */
	private void animateHeartBeat(int heartRate)
	{
		if (!isResumed())
			return;

		// For example, 75 bpm gives 1.25 beats per second, so a period of 800 ms and a scale-down
		// of 750 ms; 120 bpm gives 500 ms and 450 ms.
		float delayMillis = heartRate / 60.0f;
		delayMillis = 1000.0f / delayMillis;

		// The same listener object is kept across beats, so its cancel flag survives the restarts.
		if (heartAnimListener == null) {
			heartAnimListener = new Animator.AnimatorListener()
			{
				private boolean taskCanceled = false;

				@Override
				public void onAnimationStart(Animator animation)
				{
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
					taskCanceled = true;
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					// After a cancel, the loop ends and the listener is dropped, so the next start
					// builds a new one with a clear flag.
					if (taskCanceled) {
						heartAnimListener = null;
						return;
					}

					// Each beat ends by starting a new set over the same two animators, which
					// keeps the loop going until it is cancelled.
					heartAnimSet = new AnimatorSet();
					heartAnimSet.addListener(heartAnimListener);
					heartAnimSet.play(heartScaleDown).after(heartScaleUp);
					heartAnimSet.start();
				}
			};
		}

		if (heartScaleUp == null) {
			heartScaleUp = ObjectAnimator.ofPropertyValuesHolder(heartIconContainer,
				PropertyValuesHolder.ofFloat("scaleX", 1.15f),
				PropertyValuesHolder.ofFloat("scaleY", 1.15f));
			heartScaleUp.setDuration(50);
		}

		if (heartScaleDown == null) {
			heartScaleDown = ObjectAnimator.ofPropertyValuesHolder(heartIconContainer,
				PropertyValuesHolder.ofFloat("scaleX", 1.0f),
				PropertyValuesHolder.ofFloat("scaleY", 1.0f));
		}
		// The duration is updated on every reading, so a new rate takes effect on the next beat
		// without restarting a loop that is already running.
		heartScaleDown.setDuration((long)delayMillis - 50);

		// Construct an animation object.
		if (heartAnimSet == null) {
			// A set is created and started only when none exists, so repeated readings do not
			// stack extra loops.
			heartAnimSet = new AnimatorSet();
			heartAnimSet.addListener(heartAnimListener);
			heartAnimSet.play(heartScaleDown).after(heartScaleUp);
			heartAnimSet.start();
		}
	}

	/**
	 * Cancelling triggers the listener's cancel path. The animators are then dropped so the next
	 * beat rebuilds them from the current view.
	 */
	private void stopHeartAnimation()
	{
		if (heartAnimSet != null) {
			heartAnimSet.cancel();
		}
		heartAnimSet = null;
		heartScaleUp = null;
		heartScaleDown = null;
	}

	/**
	 * Receives user events as JSON under MA_USER_EVENT_DATA and passes the parsed record to
	 * onUserEventReceived.
	 */
	public class DashboardReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the action this receiver was registered for is handled.
			if (intent.getAction().equals("com.branotix.fenvazo.ui.FragmentDashboard.data"))
			{
				String strRecord = intent.getStringExtra("MA_USER_EVENT_DATA");
				EventRecord evtRecord;
				evtRecord = new EventRecord();
				evtRecord.fromJson(strRecord);

				// Do some work with received input.
				onUserEventReceived(evtRecord);
			}
		}
	}

	/**
	 * Registered with priority 100 for the dashboard's data action; the null check keeps a second
	 * registration from happening.
	 */
	private void registerDataReceiver()
	{
		if (dataReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.branotix.fenvazo.ui.FragmentDashboard.data");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.setPriority(100);
			dataReceiver = new DashboardReceiver();
			getActivity().registerReceiver(dataReceiver, filter);
		}
	}

	private void unregisterDataReceiver()
	{
		// Clearing the field lets a later onCreateView register a receiver again.
		if (dataReceiver != null)
		{
			getActivity().unregisterReceiver(dataReceiver);
			dataReceiver = null;
		}
	}

}
