/*
 * A daily activity dashboard that binds to SensorService and shows live readings next to stored
 * per-day records. Sensor callbacks arrive through three listener objects and never touch most
 * views directly: they call postMessage, and uiHandler updates the status text, the battery and
 * mode icons, the percent text and the steps, calories and UV circles. The day on screen comes
 * from the CalendarShiftFragment child. refreshToday merges that day's DayRecord with either the
 * live device values or the TodayInfoCache kept in default preferences. onCreate must fill
 * batteryIconIds before onCreateView indexes it. onDestroyView removes the listeners, unbinds the
 * service and nulls uiHandler, so late callbacks post nothing.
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
import android.graphics.Color;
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
import com.branotix.bluetooth.le.profile.jpod.JPodLocation;
import com.branotix.bluetooth.le.profile.commands.DeviceProfile;
import com.branotix.bluetooth.le.profile.commands.DeviceSettings;
import com.branotix.bluetooth.le.profile.commands.Q60Measure;
import com.branotix.bluetooth.le.profile.commands.Q6xHRMeasure;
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
import display.DisplayUtils;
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

public class FragmentDashboard extends Fragment
                              implements CalendarShiftFragment.CalendarShiftListener,
        SwipeGestureDetector.SwipeListener,
        RecordListFragment.ParentRefreshListener,
        BadgeFragment.BadgeListener,
        DashboardCallbacks.DashboardActionListener,
        ConfigDialog.SyncListener {
    /**
     * Log tag used by the rebind warning in checkServiceBound and by the cache dump in
     * refreshToday.
     */
    private static final String TAG = FragmentDashboard.class.getSimpleName();

    /**
     * Preference key for the mode icon type. onDestroyView writes it and onCreateView reads it
     * back, where it is checked against the six DayDrawables types.
     */
    private static final String PREF_LAST_DEVICE_MODE_INDEX = "MA_LAST_DEVICE_MODE_IDX";
    /**
     * Preference key for the battery icon slot. It is saved with deviceModeIndex in onDestroyView
     * and restored in onCreateView.
     */
    private static final String PREF_LAST_DEVICE_BATTERY_INDEX = "MA_LAST_DEVICE_BATTERY_IDX";
    /**
     * Preference key for whether the month calendar is expanded. setCalendarExpanded rewrites it
     * on every toggle.
     */
    private static final String PREF_LAST_CALENDAR_EXPAND = "MA_LAST_CALENDAR_EXPAND";

    /**
     * Bundle keys for the live values. onSaveInstanceState writes them and onCreate restores them,
     * so a recreated fragment keeps today's last steps, calories, shown date and UV index.
     */
    private static final String KEY_IS_TODAY = "m_isToday";
    private static final String KEY_TODAY_STEPS = "m_todaySteps";
    private static final String KEY_TODAY_CALORIES = "m_todayCalories";
    private static final String KEY_TODAY_TIME_SECS = "m_todayTimeSecs";
    private static final String KEY_CUR_DISP_TIME_MILLI = "m_curDispMillisSec";
    private static final String KEY_UV_INDEX = "m_uvIndex";

    // message types handled by uiHandler
    private static final int UT_SERVICE_BOUNDED_MSG = 0;
    /**
     * Carries a dashboard status code rather than a raw sensor state. uiHandler maps 0 to 5 (and
     * 100) to a title string, and treats 2, 3, 4, 5 and 100 as early-return cases.
     */
    private static final int UT_SNR_STATE = 1;
    /**
     * Carries a battery slot index. uiHandler applies it only when it lies in 0..4, the size of
     * batteryIconIds.
     */
    private static final int UT_DEVICE_BATTERY_STATE = 2;
    /**
     * Carries the device screen value. Its high byte picks the mode icon through DayDrawables.
     */
    private static final int UT_DEVICE_SCREEN_SET = 3;
    private static final int UT_PROGRESS_PERCENT = 4;
    private static final int UT_REFRESH_STEPS = 5;
    private static final int UT_REFRESH_CALORIES = 6;
    private static final int UT_REFRESH_UV = 7;

    /**
     * Holds a DayDrawables type, not a drawable id. It is validated when read from preferences and
     * replaced only when getDrawableResId resolves a non-zero resource.
     */
    private int deviceModeIndex = 0;
    /**
     * Index into the five-entry batteryIconIds. It starts at 4 and is only ever changed to values
     * 0..4, so the saved preference also stays in that range.
     */
    private int batteryIndex = 4;
    private boolean calendarExpanded;
    /**
     * The value -1 means no live reading yet. refreshToday uses the live pair only when both this
     * and todayCalories differ from -1, while onPause checks this field alone. onDestroyView
     * resets all three fields to -1.
     */
    private long todaySteps = -1;       // set by last received data, only valid for today
    private long todayCalories = -1;    // set by last received data, only valid for today
    private long todayTimeSecs = -1;    // last time of todaySteps updated
    /**
     * Set by refreshToday from the shown date. onProfileValue forwards live steps and calories
     * only while it is true, so browsing a past day keeps device packets from overwriting that
     * day's numbers.
     */
    private boolean isToday;
    /**
     * The value -1 means no UV reading yet. The UV button then shows a toast instead of opening
     * page 4, and several status codes reset it to -1.
     */
    private int uvIndex = -1;
    /**
     * True only from the end of onResume until onPause. It gates refreshEvents, the no-display
     * hint, handleUserEvent and updateDayFragment.
     */
    private boolean resumed;

    private View rootView;

    private TextView titleText;
    private TextView statusText;

    private TextView heartRateText;
    private ImageView iconView;
    private ImageView modeIconView;
    private ImageView batteryIconView;
    private ImageView heartIconView;
    private ViewGroup layoutContainer; // use LayoutTransition for its containing items
    /**
     * A new instance is created by resetLayoutTransition before each calendar toggle, so each
     * expand or collapse animates once with a 500 ms duration.
     */
    private LayoutTransition layoutTransition;

    private ViewGroup heartContainer;
    private Button measureButton;
    /**
     * One listener drives every heartbeat cycle. It nulls this field itself after a cancel, so the
     * next startHeartAnimation builds a fresh one with its canceled flag cleared.
     */
    private Animator.AnimatorListener animatorListener = null;

    /**
     * Non-null exactly while registered, so registerDataReceiver and unregisterDataReceiver each
     * act at most once per pairing.
     */
    private DataReceiver dataReceiver = null;
    private SyncStatusReceiver dateChangeReceiver;
    /**
     * A value of 0 or less means the default day (now). onDateSelected sets it, and onDateClicked
     * clears it for a future date. openPage refuses pages 0 to 3 when it lies in the future.
     */
    private long curDispMillis; // the displaying time in millseconds
    /**
     * Created in onCreateView and cancelled in onDestroyView. Its task runs on the Timer thread
     * every 3 s and rebinds the service while sensorService is null.
     */
    private Timer pollTimer;

    // Delayed hint shown when the device reports that it has no display
    private Handler hintHandler;
    private Runnable hintRunnable;

    /**
     * Set by sensorConnection when the binding arrives and cleared on disconnect. Null means
     * unbound, which uiHandler, isMeasuring and onSelectDone all check first.
     */
    private SensorService sensorService;
    /**
     * The two scale animators are built lazily by startHeartAnimation and reused by every beat.
     * stopHeartAnimation nulls them together with the set.
     */
    private ObjectAnimator scaleUpAnimator;
    private ObjectAnimator scaleDownAnimator;
    private AnimatorSet animatorSet;

    /**
     * Created in onCreateView on the main thread, so handleMessage runs there. It is nulled in
     * onDestroyView, after which postMessage silently drops every message.
     */
    private Handler uiHandler = null;

    /**
     * Receives measure and sync events from the service and converts each into a UT_SNR_STATE
     * status code. onMessage also re-syncs the shown day with the calendar.
     */
    private BaseListener measureEventListener = new BaseListener() {

        @Override
        public void onGattStatus(BleGattConnection connection, int status) {
            // Zero or negative statuses are shown as status 2.
            if (status <= 0) {
                postMessage(UT_SNR_STATE, 2);
            }
        }

        @Override
        public void onDataReceived(BleGattConnection connection, Object data, int status) {
            // A status of 0 shows status 4; any other value shows status 0.
            boolean isBgSyncResult = status == 0;
            postMessage(UT_SNR_STATE, isBgSyncResult ? 4 : 0);
        }

        @Override
        public void onConnectionEvent(BleGattConnection connection, int connectionState, int status) {
            // Here a status of 0 chooses status 4, and any other value status 0.
            boolean isBgSyncResult = status == 0;
            postMessage(UT_SNR_STATE, isBgSyncResult ? 4 : 0);
        }

        @Override
        public void onMessage(int msgWhat, Object msgObj) {
            // Re-reads the live sensor state: 2 stays 2, 0 stays 0, and every other state shows 1
            // (stopped). The measure button is enabled only in state 2.
            if (sensorService != null) {
                int snrState = sensorService.getSnrState();
                if (snrState == 2) {
                    postMessage(UT_SNR_STATE, 2);
                } else if (snrState == 0) {
                    postMessage(UT_SNR_STATE, 0);
                } else {
                    postMessage(UT_SNR_STATE, 1);
                }
                measureButton.setEnabled(snrState == 2);
            }

            if (msgWhat == 0) {
                ActivityTracker2.SyncResult syncResult = (ActivityTracker2.SyncResult) msgObj;
            }

            // Re-reads the shifter's selected date, recomputes that day, then moves the month view
            // to the same date, so newly synced data appears for whatever day is on screen.
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            CalendarShiftFragment sf = (CalendarShiftFragment) fm.findFragmentById(R.id.calendar_shifter);
            if (sf != null) {
                long disptime = sf.getSelectedDate();
                refreshToday(disptime);
                disptime = sf.getSelectedDate();
                Date date = new Date(disptime);
                MonthViewFragment mf = (MonthViewFragment) fm.findFragmentById(R.id.calendar_month);
                if (mf != null) {
                    mf.setDisplayDate(date, true);
                }
            }
            // Events are refreshed only while resumed, because refreshEvents replaces child
            // fragments.
            if (resumed) {
                refreshEvents();
            }
        }

        @Override
        public void onProgress(int state, DownloadProgress progress) {
            // The download progress is truncated to an int percent, for example 42.7 to 42.
            // Transfer state 1 shows status 4 and state 100 shows status 5; other states only
            // update the percent.
            int percent = (int) progress.getProgress();

            if (state == 1) {
                postMessage(UT_SNR_STATE, 4);
            } else if (state == 100) {
                postMessage(UT_SNR_STATE, 5);
            }
            postMessage(UT_PROGRESS_PERCENT, percent);
        }
    };

    /**
     * Only onStateChanged acts; the other profile callbacks are deliberately empty.
     */
    private ProfileListener sensorStateListener = new ProfileListener() {
        @Override
        public void onDeviceStatus(BleGattConnection connection, int role) {

        }

        @Override
        public void onLocationRead(BleGattConnection connection, JPodLocation location, int status) {

        }

        @Override
        public void onRecordCountRead(BleGattConnection connection, int count, int status) {

        }

        @Override
        public void onStateChanged(BleGattConnection connection, int state) {
            // States 0 and 1 post their own code, and 2 posts 2. States 0, 1, 3 and 4 clear the
            // heart display on devices with feature set A, and states 3 and 4 post no status. Any
            // other state changes nothing except the button.
            switch (state) {
                case 0:
                    postMessage( UT_SNR_STATE, 0 );
                    if (isDeviceEnabled()) {
                        showHeartRate( null );
                    }
                    break;
                case 1:
                    postMessage( UT_SNR_STATE, 1 );
                    if (isDeviceEnabled()) {
                        showHeartRate( null );
                    }
                    break;
                case 2:
                    postMessage( UT_SNR_STATE, 2 );
                    break;
                case 3:
                case 4:
                    if (isDeviceEnabled()) {
                        showHeartRate( null );
                    }
                    break;
            }
            measureButton.setEnabled(sensorService.getSnrState() == 2);
        }

        @Override
        public void onParameterResult(BleGattConnection connection, int value, int status) {

        }

        @Override
        public void onDeviceIdRead(BleGattConnection connection, long deviceId, int status) {

        }

        @Override
        public void onCommandResult(BleGattConnection connection, int command, int status) {

        }
    };

    private BleCallbacks heartRateListener = new BleCallbacks() {
        @Override
        public void onConnectionResult(BleGattConnection connection, BleDevice device, int status, int state) {
            // Maps the service state to a status code. 0, 1, 2 and 4 pass through, 3 and 6 to 9
            // all become 3 (measuring), and unknown states post nothing.
            int snrState = sensorService.getSnrState();
            switch (snrState) {
                case 0:
                    postMessage( UT_SNR_STATE, 0 );
                    break;
                case 1:
                    postMessage( UT_SNR_STATE, 1 );
                    break;
                case 2:
                    postMessage( UT_SNR_STATE, 2 );
                    break;
                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                    postMessage( UT_SNR_STATE, 3 );
                    break;
                case 4:
                    postMessage( UT_SNR_STATE, 4 );
                    break;
                default:
                    break;
            }
            measureButton.setEnabled( snrState == 2 );
        }

        @Override
        public void onProfileValue(BleGattConnection connection, UUID uuid, Object rawData) {
            Q60Measure measure;
            // Only the two measure types are handled; any other profile payload is ignored before
            // the casts below.
            if (!(rawData instanceof Q60Measure) && !(rawData instanceof Q6xHRMeasure)) {
                return;
            }
            // Heart-rate packets update the heart display immediately, then continue through the
            // common Q60Measure handling.
            if (rawData instanceof Q6xHRMeasure) {
                showHeartRate( (Q6xHRMeasure) rawData );
            }
            measure = (Q60Measure) rawData; // if it is a Q6xHRMeasure, it is still a Q60Measure
            if (resumed && measure.hasNoDisplay()) {
                // hintHandler is non-null only while a hint is pending, so packets that
                // arrive during the 3 s wait do not queue more toasts. The runnable clears it when
                // it fires, which lets a later packet schedule the hint again.
                if (hintHandler == null) {
                    // The runnable is built once and reused. onDestroyView removes it from the
                    // pending handler and nulls both fields.
                    if (hintRunnable == null) {
                        hintRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!resumed) {
                                    hintHandler = null;
                                    return; // avoid getActivity() to be null
                                }
                                String heartString = String.format(getString(R.string.ut_title_format5),
                                        getString(R.string.ft_button_hr),
                                        getString(R.string.ret_btns),
                                        getString(R.string.ft_restart),
                                        getString(R.string.ut_measure_done));
                                Toast.makeText(getActivity(), heartString, Toast.LENGTH_LONG).show();
                                hintHandler = null;

                            }
                        };
                    }
                    // The handler binds to the calling thread's looper, and the hint toast fires
                    // 3000 ms later unless onDestroyView removes it first.
                    hintHandler = new Handler();
                    hintHandler.postDelayed(hintRunnable,3000);
                }
            }
            // The screen word carries its type in the high byte, for example 0x0201 gives type
            // 0x02. When the type equals DayDrawables.TYPE_TODAY the service starts its default
            // measure, and the whole word is still posted for the mode icon.
            int screen = measure.getScreen();
            int screenType = screen >> 8;
            if (screenType == DayDrawables.TYPE_TODAY) {
                if (sensorService != null) {
                    sensorService.startDefaultMeasure();
                }
            }
            postMessage(UT_DEVICE_SCREEN_SET, screen);

            // The device's battery level is mapped by AppUtils2.toStepIndex, and uiHandler keeps
            // the old icon for any result outside 0..4.
            postMessage(UT_DEVICE_BATTERY_STATE, AppUtils2.toStepIndex(connection.getDevice().batteryLevel)); //for battery
            // While a measurement runs (states 3 to 5), steps, calories and UV from packets are
            // skipped.
            if (isMeasuring()) {
                return;
            }
            // Values are posted only when they change. todayTimeSecs stamps each change so onPause
            // and refreshToday can confirm the live values belong to the current day.
            if (isToday) {
                long steps = measure.getSteps(true);
                long calories = measure.getCalories(true);
                if (todaySteps != steps) {
                    postMessage(UT_REFRESH_STEPS, (int) steps);
                    todaySteps = steps;
                    todayTimeSecs = System.currentTimeMillis() / 1000;
                }
                // The posted value is device calories plus the cached offset, for example 1200 +
                // 150 = 1350. todayCalories keeps the raw 1200 so the next packet is compared
                // against raw device data.
                if (todayCalories != calories) {
                    TodayInfoCache tic = TodayInfoCache.load(getActivity());
                    long calibratedCal = calories;
                    if (tic != null) {
                        // calibrate device calories to real value
                        calibratedCal += tic.diffCalories;
                    }
                    postMessage(UT_REFRESH_CALORIES, (int) calibratedCal);
                    todayCalories = calories;
                    todayTimeSecs = System.currentTimeMillis() / 1000;
                }
            }
            // UV is tracked only on feature set B devices and is posted only when the index
            // changes, so repeated packets do not redraw the circle.
            if (AppUtils2.hasFeatureSetB(getContext())) {
                // Update Arc if is FeatureSet B Device
                int newIndex = (int) measure.getUvIndex();
                if (newIndex != uvIndex) {
                    uvIndex = newIndex;
                    postMessage(UT_REFRESH_UV, uvIndex);
                }
            }
        }

        @Override
        public void onStatus(BleGattConnection profile, int batteryLevel) {
            // Battery updates from onStatus apply only when the connection is a DeviceProfile;
            // other connections are ignored.
            if (profile instanceof DeviceProfile) {
                postMessage(UT_DEVICE_BATTERY_STATE, AppUtils2.toStepIndex(batteryLevel));
            }
        }
    };

    /**
     * The binding itself only stores the service. Listener registration is deferred to
     * UT_SERVICE_BOUNDED_MSG, so it runs on the main thread through uiHandler.
     */
    private ServiceConnection sensorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sensorService = ((SensorService.SensorBinder) service).getService();
            postMessage(UT_SERVICE_BOUNDED_MSG, 0);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect the poll timer notices the null service within 3 s and calls
            // bindService again.
            sensorService = null;
        }
    };

    public FragmentDashboard() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static FragmentDashboard newInstance() {
        FragmentDashboard fragment = new FragmentDashboard();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Snapshot of today's device totals plus a calories calibration offset, stored as one JSON
     * string under a single default-preferences key. refreshToday, onProfileValue and onPause read
     * it, and onPause rewrites steps, calories and time.
     */
    public static class TodayInfoCache {
        public long dateTimeSec;        // time of the cached data in seconds
        public long steps;              // cached steps
        public long calories;           // cached calories
        public long diffCalories;       // calibration offset of the device calories

        public TodayInfoCache() {
            dateTimeSec = 0;
            steps = 0;
            calories = 0;
            diffCalories = 0;
        }

        /**
         * Parses the JSON. If any of the three required keys fails, dateTimeSec becomes -1, which
         * refreshToday treats as no cache. The offset key is optional and stays 0 when absent.
         */
        public TodayInfoCache(String data) {
            JSONObject jobj;
            try {
                jobj = new JSONObject(data);
                dateTimeSec = jobj.getInt("dateTimeSec");
                steps = jobj.getInt("steps");
                calories = jobj.getInt("calories");
            } catch (Exception e) {
                dateTimeSec = -1;
                return;
            }
            try {
                diffCalories = jobj.getInt("diff_calories");
            } catch (Exception e) {
            }
        }

        /**
         * Never returns null. An empty preference gives an all-zero cache, and a cache whose time
         * falls on another day keeps its steps and calories but drops the offset to 0. For
         * example, yesterday's offset of 150 loads as 0.
         */
        public static TodayInfoCache load(Context context) {
            String json = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("MA_KEY_TODAY_INFO_CACHE", "");
            TodayInfoCache tic;
            if (json.length() > 0) {
                tic = new TodayInfoCache(json);
                if (!AppUtils2.isSameDay(tic.dateTimeSec, System.currentTimeMillis() / 1000)) {
                    tic.diffCalories = 0;
                }
            } else {
                tic = new TodayInfoCache();
            }
            return tic;
        }

        /**
         * commit() writes the preference synchronously before returning.
         */
        public static void save(Context context, TodayInfoCache tic) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("MA_KEY_TODAY_INFO_CACHE", tic.toString())
                    .commit();
        }

        /**
         * Serializes all four fields. On a JSON failure it returns an empty string, which load
         * then treats as no cache.
         */
        @Override
        public String toString() {
            JSONObject jobj;
            jobj = new JSONObject();
            String json = "";
            try {
                jobj.put("dateTimeSec", dateTimeSec);
                jobj.put("steps", steps);
                jobj.put("calories", calories);
                jobj.put("diff_calories", diffCalories);
                json = jobj.toString();
            } catch (Exception e) {
            }
            return json;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Restores the live values saved by onSaveInstanceState, then fills the five battery icon ids
     * from a typed array. This must happen before onCreateView, which indexes batteryIconIds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            isToday = savedInstanceState.getBoolean(KEY_IS_TODAY);
            todaySteps = savedInstanceState.getLong(KEY_TODAY_STEPS);
            todayCalories = savedInstanceState.getLong(KEY_TODAY_CALORIES);
            todayTimeSecs = savedInstanceState.getLong(KEY_TODAY_TIME_SECS);
            curDispMillis = savedInstanceState.getLong(KEY_CUR_DISP_TIME_MILLI);
            uvIndex = savedInstanceState.getInt(KEY_UV_INDEX);
        }

        TypedArray ts = getActivity().getResources().obtainTypedArray(R.array.dbm_icons);
        for (int i = 0; i < batteryIconIds.length; i++) {
            // A missing or non-resource array entry yields 0 here.
            batteryIconIds[i] = ts.getResourceId(i, 0);
        }
        ts.recycle();
    }

    private int[] batteryIconIds = new int[5];
    /**
     * On ACTION_DOWN every other dashboard button is reset through DisplayUtils.resetView, so only
     * the pressed one keeps its pressed look. Returning false lets the click listener still fire.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int[] keys = { R.id.steps_button, R.id.calories_button,
                    R.id.sleep_button, R.id.daily_button,
                    R.id.uv_index_button, R.id.stats_button };
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                for (int i=0; i<keys.length; i++) {
                    View btn = rootView.findViewById(keys[i]);
                    if ((btn != v) && (btn != null)) {
                        DisplayUtils.resetView(btn);
                    }
                }
            }
            return false; // continue the default processing
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored value must be one of the six DayDrawables types checked below; any other
        // value falls back to TYPE_HEADER before it is used to pick the mode icon.
        deviceModeIndex = prefs.getInt(PREF_LAST_DEVICE_MODE_INDEX, R.drawable.normal_icon);
        if (deviceModeIndex != DayDrawables.TYPE_HEADER &&
                deviceModeIndex != DayDrawables.TYPE_TODAY &&
                deviceModeIndex != DayDrawables.TYPE_WEEK &&
                deviceModeIndex != DayDrawables.TYPE_SELECTED &&
                deviceModeIndex != DayDrawables.TYPE_EVENT &&
                deviceModeIndex != DayDrawables.TYPE_OTHER) {
            deviceModeIndex = DayDrawables.TYPE_HEADER;
        }
        // No range check is needed here, since only 0..4 is ever saved under this key.
        batteryIndex = prefs.getInt(PREF_LAST_DEVICE_BATTERY_INDEX, 4);

        // Every message is dropped while the service is unbound or the fragment is detached. Posts
        // made before the binding arrives, such as the battery post below, therefore change
        // nothing.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // run in UI mode
                if ((sensorService == null)  || (getActivity() == null)) {
                    return;
                }
                switch (msg.what) {
                    // First message after binding: the three listeners are registered, then the
                    // status is set from the current state. 2 shows start, 0 disconnected, and
                    // other idle states show stopped and clear UV; a running measurement shows
                    // measuring.
                    case UT_SERVICE_BOUNDED_MSG:
                        sensorService.addStateListener(sensorStateListener);
                        sensorService.addDataListener(heartRateListener);
                        sensorService.addMeasureListener(measureEventListener);
                        if (!isMeasuring()) {
                            int state = sensorService.getSnrState();
                            if (state == 2) {
                                setStatusText(R.string.ut_measure_start, false);
                            } else {
                                if (state == 0) {
                                    setStatusText(R.string.ut_measure_disc, false);
                                } else {
                                    setStatusText(R.string.ut_measure_stop, true);
                                }
                                uvIndex = -1;
                                updateUvFragment(uvIndex);
                            }
                            measureButton.setEnabled( state == 2 );
                        } else {
                            setStatusText(R.string.ut_measuring, true);
                        }
                        break;
                    case UT_SNR_STATE : {
                        // postMessage always boxes the value as a Long, so the cast must go
                        // through Long before narrowing to int.
                        int state = (int)(long)(Long) msg.obj;
                        // Codes 0 and 1 break out to the shared tail, which clears the percent
                        // text and UV. Codes 2 to 5 and 100 return early after their own clearing;
                        // code 2 clears the percent but keeps UV.
                        switch (state) {
                            case 0:
                                setStatusText(R.string.ut_measure_disc, false);
                                break;
                            case 1:
                                setStatusText(R.string.ut_measure_stop, true);
                                break;
                            case 2:
                                setStatusText(R.string.ut_measure_start, false);
                                setPercentText("");
                                return;
                            case 3:
                                uvIndex = -1;
                                updateUvFragment(uvIndex);
                                setStatusText(R.string.ut_measuring, true);
                                return;
                            case 4:
                                uvIndex = -1;
                                updateUvFragment(uvIndex);
                                setStatusText(R.string.ut_measure_loss, true);
                                return;
                            case 5:
                                uvIndex = -1;
                                updateUvFragment(uvIndex);
                                setStatusText(2131558712, true);
                                return;
                            // Appends timing figures to the title. Text after an existing '|' is
                            // cut first so repeated messages do not stack, but a '|' at index 0 is
                            // left in place.
                            case 100: {
                                // debug information appended to the title
                                if (titleText == null) {
                                    return;
                                }
                                String oldTitle = titleText.getText().toString();
                                int pos = oldTitle.indexOf("|");
                                String title = oldTitle;
                                if (pos >= 1) {
                                    title = oldTitle.substring(0, pos);
                                }
                                String suffix = String.format("%s|T:%s|1ms:%d|3ms:%d\r\n1min->20 or 3min->40",
                                        title,
                                        new Formatter(getActivity()).formatHms(ActivityTracker2.getSedentaryTime()),
                                        Long.valueOf(ActivityTracker2.getRecentActivity()),
                                        Long.valueOf(ActivityTracker2.getLongActivity()));
                                titleText.setText(suffix);
                                return;
                            }
                            default:
                                return;
                        }
                        setPercentText(""); // clear previous percent
                        uvIndex = -1;
                        updateUvFragment(uvIndex);
                        break;
                    }
                    case UT_DEVICE_BATTERY_STATE : {
                        // Codes outside 0..4 leave both batteryIndex and the icon unchanged.
                        int dbm = (int)(long)(Long) msg.obj;
                        // batteryIconIds has five entries, so only indices 0..4 change the icon. Any
                        // other value keeps the previous icon.
                        if ((dbm >= 0) && (dbm < batteryIconIds.length)) {
                            batteryIndex = dbm;
                        } else {
                            break; // for a wrong battery state, use old state.
                        }
                        batteryIconView.setImageResource( batteryIconIds[ batteryIndex ] );
                        break;
                    }
                    case UT_DEVICE_SCREEN_SET : {
                        // The high byte of the screen word selects the icon type. When no drawable
                        // exists for it, the result is 0, and both the icon and deviceModeIndex
                        // keep their old values.
                        int scrIdx = (int)(long)(Long) msg.obj;
                        int icnIdx = DayDrawables.getHighByte(scrIdx);
                        int icnRes = DayDrawables.getDrawableResId(icnIdx, getActivity());
                        if (icnRes != 0) {
                            deviceModeIndex = icnIdx;
                            modeIconView.setImageResource(icnRes);
                        }
                        break;
                    }
                    case UT_PROGRESS_PERCENT : {
                        int percent = (int)(long)(Long) msg.obj;
                        // Formats the percent with a literal sign, for example 42 gives "42%".
                        String percentString = String.format("%d%%", percent);
                        setPercentText(percentString);
                        break;
                    }
                    case UT_REFRESH_STEPS : {
                        int numSteps = (int)(long)(Long) msg.obj;
                        updateStepsFragment(numSteps, true);
                        break;
                    }
                    case UT_REFRESH_CALORIES : {

                        // The value already includes the cached offset from onProfileValue.
                        int numCal = (int)(long)(Long) msg.obj;

                        long now = System.currentTimeMillis();
                        Date dt = new Date(now);
                        dt.setHours(0);
                        dt.setMinutes(0);
                        dt.setSeconds(0);
                        long midnight = dt.getTime();
                        // Baseline is the calories-per-second rate times whole seconds since local
                        // midnight. For example, a rate of 0.8 at 06:00 gives 0.8 × 21600 = 17280,
                        // and the extra (numCal − baseline) is clamped later in
                        // updateCaloriesDisplay.
                        long offCal = (long) (NetworkUtils.getCaloriesPerSecond(getActivity()) * ((now - midnight) / 1000));
                        updateCaloriesDisplay(numCal, numCal-offCal, true);
                        break;
                    }
                    case UT_REFRESH_UV : {
                        int newIndex = (int) (long)(Long)msg.obj;
                        updateUvFragment(newIndex);
                        break;
                    }
                    default :
                        break;
                }
            }
        };

        // The root must be focusable in touch mode so the swipe detector receives the gesture
        // stream.
        rootView = inflater.inflate(R.layout.f_dashboard, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Swipes on the dashboard move the day shown.
        final SwipeGestureDetector swipeDetector = new SwipeGestureDetector(getActivity(), this);
        // Every touch on the root goes to the swipe detector. onSwipeLeft steps the shifter one
        // day back and onSwipeRight one day forward.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return swipeDetector.onTouchEvent(event);
            }
        });

        // Login decides whether the stats button is wired and whether the extra circle slot holds
        // the pals circle.
        boolean isLogIn = (UserProfile.load(getActivity()).isLoggedIn()) ? true : false;
        boolean isFeatureSetB = AppUtils2.hasFeatureSetB(getActivity());

        titleText = (TextView) rootView.findViewById(R.id.text_title);
        statusText = (TextView) rootView.findViewById(R.id.text_stopped);
        rootView.findViewById(R.id.btn_menu);

        measureButton = (Button) rootView.findViewById(R.id.btn_measure);

        // MainActivity decides whether a sync toggle starts. On true the title shows measuring and
        // the button stays disabled until a state callback reports state 2 again.
        measureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MainActivity)getActivity()).handleSyncToggle() == true ) {
                    postMessage(UT_SNR_STATE, 3);
                    v.setEnabled(false);
                }
            }
        });

        // A recreated view may find the fragment still holding the service, so the button is
        // enabled only when that service is in state 2.
        if (sensorService == null) {
            measureButton.setEnabled(false);
        } else {
            measureButton.setEnabled(sensorService.getSnrState() == 2);
        }

        Button stepsButton = (Button) rootView.findViewById(R.id.steps_button);
        stepsButton.setOnTouchListener(touchListener);
        stepsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(0, -1);
            }
        });

        Button caloriesButton = (Button) rootView.findViewById(R.id.calories_button);
        caloriesButton.setOnTouchListener(touchListener);
        caloriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(1, -1);
            }
        });

        // While the daily slot shows NoDataFragment, the button switches MainActivity to its
        // detail function instead of opening page 3.
        Button detailButton = (Button) rootView.findViewById(R.id.daily_button);
        detailButton.setOnTouchListener(touchListener);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getChildFragmentManager();
                Fragment custInspectFragment = fm.findFragmentById(R.id.daily_view);
                if (custInspectFragment != null && (custInspectFragment instanceof NoDataFragment)) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.selectFunction( MainActivity.FUN_DETAIL );
                    }
                } else {
                    openPage(3, -1);
                }
            }
        });

        Button sleepButton = (Button) rootView.findViewById(R.id.sleep_button);
        sleepButton.setOnTouchListener(touchListener);
        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(2, -1);
            }
        });

        // Without login the stats button gets no listener here; updateButtons may then reuse it as
        // the UV button on feature set B devices.
        if (isLogIn) {
            Button statsButton = (Button) rootView.findViewById(R.id.stats_button);
            statsButton.setOnTouchListener(touchListener);
            statsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.selectFunction( MainActivity.FUN_STATS );
                    }
                }
            });
        }

        // This is for animation
        iconView = (ImageView) rootView.findViewById(R.id.softcheck_icon);
        // The mode and battery icons are set at the end of onCreateView from the restored indices,
        // then kept current by uiHandler.
        modeIconView = (ImageView) rootView.findViewById(R.id.blood_icon);
        batteryIconView = (ImageView) rootView.findViewById(R.id.battery_icon);

        layoutContainer = (ViewGroup) rootView.findViewById(R.id.layout_container);

        heartContainer = (ViewGroup) rootView.findViewById(R.id.heart_rate_container);
        heartIconView = (ImageView) rootView.findViewById(R.id.heart_icon);
        heartRateText = (TextView) rootView.findViewById(R.id.heart_rate_text);
        // The heart views are shown only on devices with feature set A; onResume re-applies this
        // check.
        heartContainer.setVisibility(isDeviceEnabled() ? View.VISIBLE : View.GONE);
        heartRateText.setVisibility(isDeviceEnabled() ? View.VISIBLE : View.GONE);
        heartRateText.setText("");

        heartContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeartClick();
            }
        });

        // The icon's background must be an AnimationDrawable or the cast fails. It runs
        // continuously, and setStatusText only toggles its visibility.
        AnimationDrawable iconAnimation = (AnimationDrawable) iconView.getBackground();
        iconAnimation.start();

        // Each child slot is filled only when empty, so restored children survive recreation. All
        // additions go into one transaction committed below.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        CalendarShiftFragment sf = (CalendarShiftFragment) fm.findFragmentById(R.id.calendar_shifter);
        if (sf == null) {
            sf = CalendarShiftFragment.newInstance(0L);
            ft.replace(R.id.calendar_shifter, sf);
        }

        MonthViewFragment mf = (MonthViewFragment) fm.findFragmentById(R.id.calendar_month);
        if (mf == null) {
            Date date = new Date(System.currentTimeMillis());
            mf = MonthViewFragment.newInstance(date);
            ft.replace(R.id.calendar_month, mf);
        } else {
            // A restored month view is moved to the shown date, or to now when curDispMillis is 0
            // or less.
            long milli = curDispMillis <= 0 ? System.currentTimeMillis() : curDispMillis;
            Date date = new Date(milli);
            mf.setCurrentDate(date);
        }
        // The listener is set on both new and restored month views, because a restored child
        // instance does not carry it.
        mf.setDateSelectListener(calendarListener);

        if (fm.findFragmentById(R.id.circle_progress) == null) {
            ft.replace(R.id.circle_progress, CircleProgressFragment.newInstance());
        }
        if (fm.findFragmentById(R.id.circle_dashboard) == null) {
            ft.replace(R.id.circle_dashboard, DashboardCircleFragment.newInstance());
        }
        if (fm.findFragmentById(R.id.circle_sleep) == null) {
            ft.replace(R.id.circle_sleep, SleepCircleFragment.newInstance());
        }


        // Logged-in users get the pals circle in the extra slot. Without login and without feature
        // set B the extra row is hidden, and feature set B without login leaves the slot for
        // updateButtons to fill with the UV circle.
        if (isLogIn) {
            PalsCircleFragment palsCircle = (PalsCircleFragment) fm.findFragmentById(R.id.circle_dashboard2);
            if (palsCircle == null) {
                palsCircle = PalsCircleFragment.newInstance();
                ft.replace(R.id.circle_dashboard2, palsCircle);
            }
        } else if (!isFeatureSetB){
            ((ViewGroup) rootView.findViewById(R.id.layout_extra_circle)).setVisibility(View.GONE);
        }

        ft.commit();

        // The title starts as stopped with the animated icon until UT_SERVICE_BOUNDED_MSG sets the
        // real status.
        setStatusText(R.string.ut_measure_stop, true);

        // The icon is also set directly below, because this post is dropped while the service is
        // still unbound.
        postMessage(UT_DEVICE_BATTERY_STATE, batteryIndex);
        modeIconView.setImageResource( DayDrawables.getDrawableResId(deviceModeIndex, getActivity()));
        batteryIconView.setImageResource(batteryIconIds[batteryIndex]);

        // Restores the last calendar state; setCalendarExpanded writes it straight back to
        // preferences.
        calendarExpanded = prefs.getBoolean(PREF_LAST_CALENDAR_EXPAND, false);
        setCalendarExpanded(calendarExpanded);

        // With a freshly created service reference this is false; it matters only when the
        // fragment kept its bound service across view recreation.
        if (isMeasuring()) {
            postMessage(UT_SNR_STATE, 3);
        }
        // Overrides any UV index restored in onCreate, so the UV button waits for a fresh device
        // reading.
        uvIndex = -1;
        // Binding, data receiver and polling start here, with the matching teardown in
        // onDestroyView.
        bindSensorService();
        registerDataReceiver();
        startPolling();

        return rootView;
    }

    @Override
    public DeviceSettings getDeviceSettings() {
        // Device settings come from the application's component.
        return ((iLifeApp) getActivity().getApplication()).getAppComponent().getDeviceSettings();
    }

    @Override
    public void onSyncResult(int result) {
        // Only MENU_REFRESH acts: the options menu is rebuilt and MainActivity's pending-sync flag
        // is cleared.
        if (result == ConfigDialog.MENU_REFRESH) {
            getActivity().invalidateOptionsMenu();
            ((MainActivity) getActivity()).setSyncPending(false);
        }
    }

    /**
     * Each broadcast carries one event as JSON in its extra. It is decoded into an EventRecord,
     * and handleUserEvent ignores it unless the fragment is resumed.
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.branotix.fenvazo.ui.FragmentDashboard.data")) {
                String jsonData = intent.getStringExtra("MA_USER_EVENT_DATA");
                EventRecord uev = new EventRecord();
                uev.fromJson(jsonData);
                handleUserEvent(uev);
            }
        }
    }

    private void registerDataReceiver()
    {
        // The receiver is registered at most once per view, from onCreateView, and unregistered in
        // onDestroyView.
        if (dataReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.branotix.fenvazo.ui.FragmentDashboard.data");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.setPriority(100);  // For dynamic registered broadcast,
            // its priority can be up to 1000
            dataReceiver = new DataReceiver();
            getActivity().registerReceiver(dataReceiver, intentFilter);
        }
    }

    private void unregisterDataReceiver()
    {
        if (dataReceiver != null) {
            getActivity().unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
    }

    private void registerDateChangeReceiver() {
        if (dateChangeReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SyncStatusReceiver.ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.setPriority(100);
            // Registered in onResume and unregistered in onPause. Only update type 2 rebuilds the
            // options menu.
            dateChangeReceiver = new SyncStatusReceiver(new SyncStatusReceiver.OptionsMenuCallback() {
                @Override
                public void onUpdate(int type) {
                    if (type == 2) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
            getActivity().registerReceiver(dateChangeReceiver, intentFilter);
        }
    }

    private void unregisterDateChangeReceiver() {
        if (dateChangeReceiver != null) {
            getActivity().unregisterReceiver(dateChangeReceiver);
            dateChangeReceiver = null;
        }
    }

    /**
     * Old records may have been removed, so the badge is rebuilt and an open event list dialog
     * reloads its records.
     */
    private void handleUserEvent(EventRecord uev) {
        if (resumed) {
            refreshEvents(); // old records may be deleted
            FragmentManager fm = getChildFragmentManager();
            RecordListFragment rlf = (RecordListFragment) fm.findFragmentByTag("DIALOG_EVENT_VIEW");
            if (rlf != null) {
                rlf.reloadRecords();
            }
        }
    }

    /**
     * Teardown order matters. Polling stops first so the timer cannot rebind after the unbind,
     * listeners are removed before unbinding, and uiHandler is nulled so later callbacks post
     * nothing. The last mode and battery indices are then saved.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stop polling
        cancelPolling();
        unregisterDataReceiver();

        if (sensorService != null) {
            sensorService.removeStateListener(sensorStateListener);
            sensorService.removeDataListener(heartRateListener);
            sensorService.removeMeasureListener(measureEventListener);
        }
        unbindSensorService();
        uiHandler = null;
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.edit().putInt(PREF_LAST_DEVICE_MODE_INDEX, deviceModeIndex).commit();
        prefs.edit().putInt(PREF_LAST_DEVICE_BATTERY_INDEX, batteryIndex).commit();

        // Live values do not survive the view; the next view relies on the cache written in
        // onPause.
        todaySteps = -1;
        todayCalories = -1;
        todayTimeSecs = -1;

        // A pending no-display hint is removed so it cannot toast after the view is gone.
        if (hintHandler != null) {
            hintHandler.removeCallbacks(hintRunnable);
            hintHandler = null;
            hintRunnable = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the live totals to the cache only when todaySteps was updated on the current day. load
     * keeps the existing calibration offset, and raw device calories are stored, not calibrated
     * ones.
     */
    @Override
    public void onPause() {
        super.onPause();
        if ((todaySteps != -1) && AppUtils2.isSameDay(todayTimeSecs, System.currentTimeMillis()/1000)) {
            TodayInfoCache tic = TodayInfoCache.load(getActivity());
            tic.steps = todaySteps;
            tic.calories = todayCalories;
            tic.dateTimeSec = System.currentTimeMillis()/1000;
            TodayInfoCache.save(getActivity(), tic);
        }
        // Cleared before the receiver is unregistered and the heart animation stops, so callbacks
        // arriving from here on skip resumed-only work.
        resumed = false;
        unregisterDateChangeReceiver();
        stopHeartAnimation();
    }

    /**
     * Re-registers the date-change receiver, refreshes the badge, re-applies heart visibility and
     * sets up the UV slot. resumed is set last, so code reached from here still sees it false.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).applyActionBarMode(false, "");

        registerDateChangeReceiver();

        refreshEvents();

        heartContainer.setVisibility(isDeviceEnabled() ? View.VISIBLE : View.GONE);
        heartRateText.setVisibility(isDeviceEnabled() ? View.VISIBLE : View.GONE);

        updateButtons();
        resumed = true;
    }

    /**
     * Three cases. Feature set B without login puts the UV circle in the extra slot and turns the
     * stats button into the UV button. Feature set B with login uses the dedicated UV slot and
     * button. Without feature set B there is no UV button, and the method returns early.
     */
    private void updateButtons() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        boolean isFeatureSetB;
        isFeatureSetB = AppUtils2.hasFeatureSetB(getActivity());
        boolean isLogIn = UserProfile.load(getActivity()).isLoggedIn();

        UvIndexCircleFragment uvCircle;
        Button uvButton;

        // INVISIBLE rather than GONE keeps the details group's space in the layout.
        if (isFeatureSetB && !isLogIn) {

            uvCircle = (UvIndexCircleFragment) fm.findFragmentById(R.id.circle_dashboard2);
            if (uvCircle == null) {
                uvCircle = UvIndexCircleFragment.newInstance(uvIndex);
                ft.replace(R.id.circle_dashboard2, uvCircle);
            }
            ft.commit();

            ViewGroup groupDetails = (ViewGroup)rootView.findViewById(R.id.layout_details);
            groupDetails.setVisibility(View.INVISIBLE);

            uvButton = (Button) rootView.findViewById(R.id.stats_button);

        } else if (!isFeatureSetB) {
            // Without feature set B the UV row is removed when logged out, and the details group
            // is hidden when logged in. The started transaction is left uncommitted because
            // nothing was added to it.
            if (!isFeatureSetB && !isLogIn) {
                ViewGroup groupIndex = (ViewGroup)rootView.findViewById(R.id.layout_uv_index);
                groupIndex.setVisibility(View.GONE);
            } else {
                ViewGroup groupDetails = (ViewGroup)rootView.findViewById(R.id.layout_details);
                groupDetails.setVisibility(View.INVISIBLE);
            }
            return;
        } else {
            // Logged-in feature set B users keep the pals circle in the extra slot, so the UV
            // circle goes into its own slot.
            uvCircle = (UvIndexCircleFragment) fm.findFragmentById(R.id.uv_index_fragment);
            if (uvCircle == null) {
                uvCircle = UvIndexCircleFragment.newInstance(uvIndex);
                ft.replace(R.id.uv_index_fragment, uvCircle);
            }
            ft.commit();

            uvButton = (Button) rootView.findViewById(R.id.uv_index_button);
        }

        if (uvButton != null) {
            uvButton.setOnTouchListener(touchListener);
            uvButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A negative index means no reading since the view was created; a toast
                    // explains this instead of opening the dialog.
                    if (uvIndex < 0) {
                        Toast.makeText(getActivity(), AppUtils2.replaceDeviceName(getActivity(), getString(R.string.ut_uv_not_ready)), Toast.LENGTH_LONG).show();
                    } else {
                        openPage(4, uvIndex);
                    }
                }
            });
        }

    }

    /**
     * Pairs with the restore in onCreate; the same six keys are used.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_TODAY, isToday);
        outState.putLong(KEY_TODAY_STEPS, todaySteps);
        outState.putLong(KEY_TODAY_CALORIES, todayCalories);
        outState.putLong(KEY_TODAY_TIME_SECS, todayTimeSecs);
        outState.putLong(KEY_CUR_DISP_TIME_MILLI, curDispMillis);
        outState.putInt(KEY_UV_INDEX, uvIndex);
    }

    /**
     * Called by RecordListFragment after it changes records; nothing refreshes while paused.
     */
    @Override
    public void refresh() {
        if (resumed) {
            refreshEvents();
        }
    }

    /**
     * Starts a measurement only in sensor state 2. Option 0 maps to display option 2, option 1 to
     * 1, and anything else to 0. Any other state shows one of two toasts, one for states 0 and 1
     * and one for all the rest.
     */
    @Override
    public void onSelectDone(int index, int option) {
        if (sensorService == null) {
            return;
        }
        int snrState = sensorService.getSnrState();
        if (snrState == 2) {
            AppSettings settings = AppSettings.getInstance(getContext());
            if (option == 0) {
                settings.setDisplayOption(2);
            } else if (option == 1) {
                settings.setDisplayOption(1);
            } else {
                settings.setDisplayOption(0);
            }
            DeviceSettings deviceSettings = settings.getDeviceSettings();
            // The toast appears only when the service accepts the measurement; a refused start
            // shows nothing.
            if (sensorService.startMeasure(deviceSettings)) {
                Context context;
                String title;
                String message;
                if (ActivityTracker2.flagN) {
                    context = getContext();
                    title = getString(2131558924);
                    message = "FragmentDashboard(1)-onSelectDone";
                } else {
                    context = getContext();
                    message = getString(2131559461);
                    title = getString(2131558924);
                }
                ActivityTracker2.showToast(context, message, title, false);
            }
            return;
        }
        Context context;
        int resId;
        if (snrState != 0 && snrState != 1) {
            context = getContext();
            resId = 2131558794;
        } else {
            context = getContext();
            resId = 2131558753;
        }
        Toast.makeText(context, getString(resId), Toast.LENGTH_LONG).show();
    }

    ////////////////////////////////////////////////////////////////////////
    // Handlers
    private long computeDayOffset(Date thisDay) {
        // Returns 1 for any time at or after now, otherwise minus the whole days elapsed,
        // truncated. For example, 36 hours ago gives 129600 / 86400 = 1, so -1, and 10 hours ago
        // gives 0.
        Date cal = new Date(System.currentTimeMillis());
        if (thisDay.getTime() >= cal.getTime()) {
            return 1; // exceed current time
        }
        long thisTime = thisDay.getTime();
        long thatTime = cal.getTime();
        long thisSec = thisTime / 1000;
        long thatSec = thatTime / 1000;
        long diffDay = thatSec - thisSec;
        return - (diffDay / 86400);
    }

    /**
     * Maps an event type code to a display string; unknown types give "". Types 105 and 206 read
     * fields from the event's JSON text, and a missing or unparsable object makes them return ""
     * through the caught exception.
     */
    private String buildEventMessage(EventRecord uev) {
        iLifeApp lApp = (iLifeApp)getActivity().getApplication();
        AppSettings settings = lApp.getAppComponent();

        String stext = uev.getTextValue();
        long lvalue = uev.getLongValue();
        long type = uev.getType();
        JSONObject jobj = null;

        if ((stext != null) && (stext.length() > 0)) {
            jobj = parseJson(stext);
        }

        if (type == 101) {
            String text = getString(R.string.ut_change_timezone);
            return text;
        } else if (type == 201) {
            String text = getString(R.string.ut_idle);
            return text;
        } else if (type == 202) {
            String text = getString(R.string.ut_active);
            return text;
        } else if (type == 102) {
            // An empty or missing user name falls back to the localized word for "you".
            String userName = settings.getUserName();
            if ((userName == null) || (userName.length() <= 0)) {
                userName = getString(R.string.ut_you);
            }

            String text = String.format(getString(R.string.ut_is_more_than_one_hour), userName);
            return text;
        } else if (type == 106) {
            // The profile's name takes precedence; the settings user name is used only when the
            // profile name is empty.
            UserProfile profile = UserProfile.load(getActivity());
            if (!TextUtils.isEmpty(profile.name)) {
                String text = String.format(getString(R.string.ut_modify_name), profile.name);
                return text;
            }
            String userName = settings.getUserName();
            if ((userName == null) || (userName.length() <= 0)) {
                userName = getString(R.string.ut_you);
            }

            String text = String.format(getString(R.string.ut_modify_name), userName);
            return text;

        } else if (type == 204) {
            String text = AppUtils2.replaceDeviceName(getActivity(), getString(R.string.event_reset));
            return text;
        } else if (type == 103) {
            String heightInCM = getString(R.string.ut_weight_height);
            return heightInCM;
        } else if (type == 203) {
            String restoreFirmware = AppUtils2.getLocalizedString(getActivity(), R.string.ut_restore_firmware);
            return restoreFirmware;
        } else if (type == 104) {
            String inactiveChange = getString(R.string.ut_inactive_modify);
            return inactiveChange;
        } else if (type == 205) {
            return getString(2131558776);
        } else if (type == 105) {
            String des = null;
            try {
                long index = jobj.getLong("index");
                des = TipResources.labelAt(getActivity(), index);
                return des;
            } catch (Exception e) {
                return "";
            }
        } else if (type == 206) {

            try {
                long index = jobj.getLong("current");
                // The current value is capped at 11 before it picks the day name.
                if (index >= 11) {
                    index = 11;
                }
                return String.format(getString(R.string.ut_current_weekday), index, getActivity().getString(DayNames.getDayName((int)index)));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else if (type == 301) {
            String userName = settings.getUserName();
            String text = String.format(getString(R.string.ut_weekly_balance_celected), userName);
            text = AppUtils2.replaceDeviceName(getActivity(), text);
            return text;
        } else if (type == 302) {
            UserProfile.PushMessage2 mssg = UserProfile.PushMessage2.parseGcmMessage(getActivity(), uev.getTextValue());
            long count = uev.getLongValue();
            if (mssg != null) {
                // A count of 1 or less shows "name : message". Otherwise the summary format is
                // tried with count first and then with name first, since the format's argument
                // order varies. If both throw, "" is returned.
                if (count <= 1) {
                    return String.format("%s : %s", mssg.userName, mssg.message);
                } else {
                    String text = "";
                    try {
                        text = String.format(getActivity().getString(R.string.ut_message_dialog_summary), count, mssg.userName);
                    } catch (Exception e) {
                    }
                    if (text.isEmpty()) {
                        try {
                            text = String.format(getActivity().getString(R.string.ut_message_dialog_summary), mssg.userName, count);
                        } catch (Exception e) {
                        }
                    }
                    return text;
                }
            }

        } else if (type == 107) {
            return String.format("%s: %s", getString(R.string.ft_challenge_accepted), getString(R.string.ut_message_view_incentive));

        } else if (type == 108) {
            return String.format("%s: %s", getString(R.string.ft_challenge), getString(R.string.ut_chal_new_title));

        } else if (type == 109) {
            return getString(R.string.ut_spl_offer);

        }

        // Reached by unknown types and by type 302 when the push message cannot be parsed.
        return "";

    }

    /**
     * Queries the workout entries for the local day containing millisec, from 00:00:00 to 23:59:59
     * in seconds. It returns the last element of the returned list, or null when there are none.
     */
    private WorkoutSummary2 findLatestEvent(long millisec) {
        // select a day for query
        Date date = new Date(millisec);
        AppSettings appSettings = AppSettings.getInstance(getActivity());
        appSettings.reload();  // update user info from file for secondary process
        DataManager dm = new DataManager(getActivity());

        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        long startDate = date.getTime();
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        long endDate = date.getTime();

        ArrayList<WorkoutSummary2> workoutItems;
        WorkoutSummary2 latest;

        // DataManager takes seconds, hence the division of both millisecond bounds.
        workoutItems = dm.getEntriesInRange(startDate/1000, endDate/1000);
        int length = workoutItems.size();

        latest = null;
        if (length >= 1) {
            latest = workoutItems.get(length-1);
        }

        return latest;
    }

    /**
     * Returns null on any parse failure instead of throwing; callers must handle the null.
     */
    private JSONObject parseJson(String jsonString) {
        JSONObject jobj;
        try {
            jobj = new JSONObject(jsonString);
        } catch (Exception e) {
            jobj = null;
        }
        return jobj; // jobj could be null
    }

    /**
     * Heart rate page 5 opens only for devices AppUtils2 reports as supported.
     */
    private void onHeartClick() {
        if (AppUtils2.isSupportedDevice(getActivity())) {
            openPage(5, -1);
        }
    }

    private boolean isDeviceEnabled() {
        return AppUtils2.hasFeatureSetA(getActivity());
    }

    /**
     * Sensor states 3, 4 and 5 count as measuring; an unbound service never does.
     */
    private boolean isMeasuring() {
        if (sensorService == null) {
            return false;
        }
        int state = sensorService.getSnrState();
        return (state == 3) ||
                (state == 4) ||
                (state == 5) ;
    }

    private void bindSensorService() {
        Intent intent = new Intent(getActivity(), SensorService.class);
        // Flags 0 omit BIND_AUTO_CREATE, so the connection is delivered only once the service is
        // running; polling retries until then.
        getActivity().bindService(intent, sensorConnection, 0);
    }

    private void unbindSensorService() {
        getActivity().unbindService(sensorConnection);
    }

    /**
     * A null measure or a rate of 0 or less shows the idle heart, clears the text and stops the
     * beat. A positive rate shows the active heart, the number and a beat timed to that rate.
     */
    private void showHeartRate(Q6xHRMeasure measure) {
        heartIconView.setVisibility(View.VISIBLE);

        int rate = 0;
        if (measure == null) {
            // do nothing but clear status
            heartIconView.setImageResource(R.drawable.heart06_icon);
            heartRateText.setText(""); // always clear it
            stopHeartAnimation();
        } else {
            rate = measure.getHeartRate();
            if (rate > 0) {
                heartIconView.setImageResource(R.drawable.heart03_icon);
                heartRateText.setText(String.format("%d", rate));
                startHeartAnimation(rate);
            } else {
                heartIconView.setImageResource(R.drawable.heart06_icon);
                heartRateText.setText(""); // always clear it
                stopHeartAnimation();
            }
            // The text colour is set only when a measure was passed.
            heartRateText.setTextColor(Color.parseColor("#FFFFFF"));
        }

    }

    /**
     * Callable from the service callback threads, because work is handed to uiHandler. The int is
     * boxed as a Long, which every handler case unboxes; nothing is sent while uiHandler is null.
     */
    private void postMessage(int type, int value) {
        if (uiHandler != null) {
            Message msg = new Message();
            msg.what = type;
            msg.obj = new Long(value);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Writes the status string into titleText, not statusText, which holds only the percent text.
     */
    private void setStatusText(int resid, boolean isAnimate) {
        Context activity = getActivity();
        if (titleText == null || activity == null) {
            return;
        }
        String msg = activity.getString(resid);
        titleText.setText(msg);

        // isAnimate shows the animated icon next to the status.
        iconView.setVisibility(isAnimate ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * An empty string hides the percent view instead of showing blank text.
     */
    private void setPercentText(String text) {
        if (statusText == null) {
            return;
        }

        if (text.length() <= 0) {
            statusText.setVisibility(View.INVISIBLE);
        } else {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(text);
        }
    }

    /**
     * Rebuilds the badge from the newest event (element 0) and the event count, or shows the
     * no-incentive text with count -1. It then refreshes the calendar if any idle or active event
     * exists, and raises a notification when the last event id recorded by UserEventService is no
     * longer stored.
     */
    private void refreshEvents() {
        DataManager dm = new DataManager(getActivity());
        long now = System.currentTimeMillis();
        long nowSecs = now / 1000;

        ArrayList<EventRecord> allUserEvents = dm.getAllEvents();
        String newestEvent = "";
        int msgCount = -1;  // default
        if ((allUserEvents != null) && (allUserEvents.size() > 0)) {
            EventRecord ev = allUserEvents.get(0);
            newestEvent = buildEventMessage(ev);
            msgCount = allUserEvents.size();
        } else {
            newestEvent = getString(R.string.ut_no_incentive);
        }

        // A new BadgeFragment replaces the old one on every call, carrying the message and count
        // as arguments.
        BadgeFragment badgeFrag = BadgeFragment.newInstance(newestEvent, msgCount);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.badge_view, badgeFrag);
        ft.commit();

        ArrayList<EventRecord> uelist = dm.getEventsInRange(0, nowSecs);

        boolean refreshCalendar = false;
        for (int i = 0; i < uelist.size(); i++) {
            EventRecord uev = uelist.get(i);
            long type = uev.getType();
            // Idle (201) and active (202) events mark calendar days, so one match is enough to
            // refresh the month view.
            if ((type == 201) || (type == 202)) {
                refreshCalendar = true;
                break;
            }
        }
        if (refreshCalendar) {
            refreshCalendarDate();
        }

        if (allUserEvents != null) {

            SharedPreferences defpref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            long lastid = defpref.getLong(UserEventService.lastUpdateEventIdKey, -1);

            // Nothing has been recorded yet, so there is nothing to compare.
            if (lastid == -1) {
                return;
            }
            boolean exist = false;
            for (int i = 0; i < allUserEvents.size(); i++) {
                EventRecord ev = allUserEvents.get(i);
                if (ev.getDbKey() == lastid) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                // the latest updated event is no longer in the database
                AppUtils2.showNotification(getActivity(), getString(R.string.ut_notif_cloud_update));
            }
        }
    }

    /**
     * Cancelling stops the Timer thread; a new Timer is needed to poll again.
     */
    private void cancelPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * The first check runs 3000 ms after start and then every 3000 ms, on the Timer's own thread.
     */
    private void startPolling() {
        pollTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                checkServiceBound();
            }
        };
        pollTimer.schedule(task, 3000, 3000);
    }

    /**
     * Called on the Timer thread; it rebinds only while no service is held.
     */
    private void checkServiceBound() {
        if (sensorService == null) {
            Logger.warn(TAG, "Service not exit, bind again...");
            bindSensorService();
        }
    }

    /**
     * cancel() makes the listener record the cancel, so the end callback that follows neither
     * restarts the beat nor keeps the listener. All three animation fields are cleared so the next
     * start rebuilds them.
     */
    private void stopHeartAnimation() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        animatorSet = null;
        scaleUpAnimator = null;
        scaleDownAnimator = null;
    }

    /**
     * The beat period in ms is 60000 / rate. For example, 75 bpm gives 800 ms, split into a 50 ms
     * scale-up and a 750 ms scale-down. While a set is already running, only the scale-down
     * duration changes, and it takes effect from the next beat.
     */
    private void startHeartAnimation(int rate) {
        if (!isResumed()) {
            return;
        }
        float timeSec = 1000/((float) rate / 60);

        if (animatorListener == null) {
            animatorListener = new Animator.AnimatorListener() {

                // Per-instance flag; once set, the next end callback drops this listener so a
                // later start creates a fresh one.
                private boolean canceled = false;

                @Override
                public void onAnimationStart(Animator animation) {
                    // Do nothing.
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Each beat builds a new AnimatorSet around the same two animators, up then
                    // down, so the heart pulses until cancelled.
                    if (canceled) {
                        animatorListener = null;
                        return;
                    }
                    // restart for the next beat
                    animatorSet = new AnimatorSet();
                    animatorSet.addListener(animatorListener);
                    animatorSet.play(scaleDownAnimator).after(scaleUpAnimator);
                    animatorSet.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    canceled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Do nothing
                }
            };
        }

        // Both animators target heartContainer, scaling it to 1.15 and back to 1.0.
        if (scaleUpAnimator == null) {
            PropertyValuesHolder pscaleX_up = PropertyValuesHolder.ofFloat("scaleX", 1.15f);
            PropertyValuesHolder pscaleY_up = PropertyValuesHolder.ofFloat("scaleY", 1.15f);
            scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(heartContainer, pscaleX_up, pscaleY_up);
            scaleUpAnimator.setDuration(50);
        }
        if (scaleDownAnimator == null) {
            PropertyValuesHolder pscaleX_down = PropertyValuesHolder.ofFloat("scaleX", 1.0f);
            PropertyValuesHolder pscaleY_down = PropertyValuesHolder.ofFloat("scaleY", 1.0f);
            scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(heartContainer, pscaleX_down, pscaleY_down);
        }
        scaleDownAnimator.setDuration((long) timeSec - 50);

        if (animatorSet == null) {
            animatorSet = new AnimatorSet();
            animatorSet.addListener(animatorListener);
            animatorSet.play(scaleDownAnimator).after(scaleUpAnimator);
            animatorSet.start();
        }
    }

    //////////////////////////////////////////////////////////////////////
    // callback process
    private MonthViewFragment.DateSelectListener calendarListener = new MonthViewFragment.DateSelectListener() {
        @Override
        public void onDateChanged(Date date) {
        }

        // Collapses the month view. When the default day is shown, the shifter is also reset to
        // offset 0 (today).
        @Override
        public void onTitleClicked() {
            setCalendarExpanded(false);
            if (curDispMillis <= 0) {
                CalendarShiftFragment sf = (CalendarShiftFragment) getChildFragmentManager().findFragmentById(R.id.calendar_shifter);
                if (sf != null) {
                    sf.setShift(0);
                }
            }
        }

        @Override
        public void onDateClicked(Date date) {
            // Future dates are not selectable: they reset to the default day without moving the
            // shifter. Past or current dates move the shifter by the negative day offset.
            long dayOffset = computeDayOffset(date);
            if (dayOffset > 0) {
                // a future day is shown as the default day
                curDispMillis = 0;
                refreshToday(System.currentTimeMillis());
                return;
            }
            CalendarShiftFragment sf = (CalendarShiftFragment) getChildFragmentManager().findFragmentById(R.id.calendar_shifter);
            if (sf != null) {
                sf.setShift(dayOffset);
            }
        }
    };

    /**
     * The shifter reports a new day. It is stored, the dashboard is recomputed, and the month view
     * follows the same date.
     */
    @Override
    public void onDateSelected(long millisec) {
        curDispMillis = millisec;
        refreshToday(millisec);
        FragmentManager fm = getChildFragmentManager();
        MonthViewFragment mf = (MonthViewFragment) fm.findFragmentById(R.id.calendar_month);
        if (mf != null) {
            Date date = new Date(millisec);
            mf.setCurrentDate(date);
        }
    }

    // handler to the Badge fragment
    @Override
    public void onBadgeTapped() {
        // Opens the event list dialog, or a toast when there are no events.
        showEventDialog();
    }


    public void onTabSelected(int index) {
    }

    /**
     * Expands the month view and moves it to the shown day, or to now when the default day is
     * shown.
     */
    @Override
    public void onDateClick() {
        setCalendarExpanded(true);

        FragmentManager fm = getChildFragmentManager();
        MonthViewFragment mf = (MonthViewFragment) fm.findFragmentById(R.id.calendar_month);
        if (mf != null) {
            long ms = curDispMillis <= 0 ? System.currentTimeMillis() : curDispMillis;
            mf.setCurrentDate(new Date(ms));
        }
    }

    /**
     * Left swipes go back one day and right swipes forward one day, through the shifter.
     */
    @Override
    public void onSwipeLeft() {
        FragmentManager fm = getChildFragmentManager();
        CalendarShiftFragment cf = (CalendarShiftFragment) fm.findFragmentById(R.id.calendar_shifter);
        if (cf != null) {
            cf.previousDay();
        }
    }

    @Override
    public void onSwipeRight() {
        FragmentManager fm = getChildFragmentManager();
        CalendarShiftFragment cf = (CalendarShiftFragment) fm.findFragmentById(R.id.calendar_shifter);
        if (cf != null) {
            cf.nextDay();
        }
    }

    /**
     * Expanded mode shows only the month view, hiding the shifter, the scrollable area and the
     * fixed container; collapsed mode reverses this. The state is written to preferences on every
     * call.
     */
    private void setCalendarExpanded(boolean expand) {
        calendarExpanded = expand;

        // A fresh transition is installed before the visibility changes so they animate.
        resetLayoutTransition(); // for next action only

        ViewGroup dateButton = (ViewGroup) rootView.findViewById(R.id.calendar_shifter);
        dateButton.setVisibility(!expand ? View.VISIBLE : View.GONE);
        ViewGroup calendarView = (ViewGroup) rootView.findViewById(R.id.calendar_month);
        calendarView.setVisibility(expand ? View.VISIBLE : View.GONE);

        dateButton = (ViewGroup) rootView.findViewById(R.id.scrollable_area);
        dateButton.setVisibility(!expand ? View.VISIBLE : View.GONE);

        ViewGroup infoButton = (ViewGroup) rootView.findViewById(R.id.fixed_container);
        infoButton.setVisibility(expand ? View.GONE : View.VISIBLE);

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.edit().putBoolean(PREF_LAST_CALENDAR_EXPAND, calendarExpanded).commit();
    }

    /**
     * Replaces any previous transition with a new 500 ms one on the container.
     */
    private void resetLayoutTransition() {
        layoutTransition = new LayoutTransition();
        layoutContainer.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);
    }

    /**
     * First resets the circles so a day without data does not keep the previous day's values, then
     * picks the daily view. It computes the day's bounds, loads that day's DayRecord and fills
     * steps, calories and sleep, preferring live or cached device totals over the record.
     */
    private void refreshToday(long millisec) {
        // update widgets according to mill-second
        refreshFragments();
        updateDayFragment(millisec);

        // select a day for query
        Date date = new Date(millisec);

        // check if it is today or a past day
        long now = System.currentTimeMillis();
        Date dateNow = new Date(now);

        // Compares calendar date only, so any time on today's date counts as today; the field
        // gates live updates in onProfileValue.
        isToday = date.getYear() == dateNow.getYear() &&
                date.getMonth() == dateNow.getMonth() &&
                date.getDate() == dateNow.getDate();

        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        long startDate = date.getTime();
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        long endDate = date.getTime();

        // select from database
        DataManager dm = new DataManager(getActivity());
        ArrayList<DayRecord> workoutItems = new ArrayList<DayRecord>();

        // Looks up the day's record from its local-midnight time in seconds.
        DayRecord record = dm.getItemAt(startDate / 1000, 1); // search in dbase
        if (record != null) {
            workoutItems.add(record);
        }

        int length = workoutItems.size();

        // No stored record. Live totals are used when both exist, the shown day is today and they
        // were stamped today; otherwise the cache is used only when no live totals exist and its
        // date matches. If live totals exist but belong to another day, steps and calories stay 0.
        if (length <= 0) {
            TodayInfoCache tic = TodayInfoCache.load(getActivity());
            long rateSteps = 0;
            long rateCals = 0;
            if ((todaySteps != -1) && (todayCalories != -1)) {
                // if has device data for calibration
                if (isToday && AppUtils2.isSameDay(todayTimeSecs, System.currentTimeMillis()/1000)) {
                    rateSteps = todaySteps;
                    rateCals = todayCalories;
                    rateCals += tic.diffCalories;
                }

            } else {
                if ((tic == null) || (tic.dateTimeSec == -1)) {
                    rateSteps = 0;
                } else {
                    Date cache = new Date(tic.dateTimeSec * 1000);
                    if ((date.getYear() == cache.getYear()) &&
                            (date.getMonth() == cache.getMonth()) &&
                            (date.getDate() == cache.getDate())) {
                        rateSteps = tic.steps;

                        // calibrate device calories to real value
                        rateCals = tic.calories;
                        rateCals += tic.diffCalories;
                    }
                }
            }
            updateStepsFragment(rateSteps, false);

            long currentMillis = System.currentTimeMillis();
            Date dt = new Date(currentMillis);
            dt.setHours(0);
            dt.setMinutes(0);
            dt.setSeconds(0);
            long midnight = dt.getTime();
            // Here the baseline is always measured from today's midnight, even when a past day is
            // shown.
            long offCal = (long) (NetworkUtils.getCaloriesPerSecond(getActivity()) * ((currentMillis - midnight) / 1000));
            updateCaloriesDisplay(rateCals, rateCals-offCal, false);
            return;
        }

        DayRecord rec = workoutItems.get(0);

        iLifeApp lApp = (iLifeApp)getActivity().getApplication();
        AppSettings settings = lApp.getAppComponent();

        int stepGoal = settings.getStepGoal();
        int bmr = settings.getBmrValue();

        long trackerSteps;
        long availableStamp = now / 1000;
        // For today's record the totals come from getCompSteps and getCompCalories with the
        // DataManager passed in; for other days the stored totals are used. Negative results are
        // clamped to 0.
        if (NetworkUtils.isSameDay(availableStamp, rec.getRecordTime())) {
            trackerSteps = rec.getCompSteps(dm);
        } else {
            trackerSteps = rec.getSteps();
        }

        if (trackerSteps < 0 ) {
            trackerSteps = 0;
        }

        long trackerCal;
        if (NetworkUtils.isSameDay(availableStamp, rec.getRecordTime())) {
            trackerCal = rec.getCompCalories(dm);
        } else {
            trackerCal = rec.getCalories(true);
        }

        double bmrRate = rec.computeRate();
        long defaultCal;
        if (!NetworkUtils.isSameDay(availableStamp, rec.getRecordTime())) {
            // For past days the baseline is a full day of resting calories; a rate of 0.01 per
            // second gives 864. For today it is the rate times the seconds elapsed since midnight of
            // the current day.
            defaultCal = (long) (bmrRate * 86400);
        } else {
            long currentMillis = System.currentTimeMillis();
            Date dt = new Date(currentMillis);
            dt.setHours(0);
            dt.setMinutes(0);
            dt.setSeconds(0);
            long midnight = dt.getTime();
            defaultCal = (long) (bmrRate * ((currentMillis - midnight) / 1000));
        }

        if (trackerCal < 0) {
            trackerCal = 0;
        }

        // actual steps, calories
        rec.fillZoneTimes(getActivity());
        rec.updateCompFlags(getActivity(), dm);

        DayRecord.SleepStages sleepStages = rec.getSleepStages();

        TodayInfoCache tic = TodayInfoCache.load(getActivity());

        Logger.debug(TAG, "TodayInfoCache -> " + tic.toString());

        long rateSteps = trackerSteps;
        long rateCals = trackerCal;

        // Precedence: live totals stamped today (when today is shown), then the cache when no live
        // totals exist and its date matches the shown day, then the record's own totals. Cached
        // and live calories both get the calibration offset added.
        if ((todaySteps != -1) && (todayCalories != -1)) {
            if (isToday && AppUtils2.isSameDay(todayTimeSecs, System.currentTimeMillis()/1000)) {
                rateSteps = todaySteps;

                // calibrate device calories to real value
                rateCals = todayCalories;
                rateCals += tic.diffCalories;
            }
        } else if (tic.dateTimeSec != -1) {
            Date cache = new Date(tic.dateTimeSec * 1000);

            if ((date.getYear() == cache.getYear()) &&
                    (date.getMonth() == cache.getMonth()) &&
                    (date.getDate() == cache.getDate())) {
                rateSteps = tic.steps;

                // calibrate device calories to real value
                rateCals = tic.calories;
                rateCals += tic.diffCalories;
            }
        }

        updateStepsFragment(rateSteps, false);
        // The extra part is total minus resting baseline. For example, 1800 − 1500 = 300, which
        // updateCaloriesDisplay then clamps to 0..1800.
        updateCaloriesDisplay(rateCals, rateCals-defaultCal, false);

        updateDailyChart(sleepStages);
    }

    /**
     * Pushes the shifter's selected date to the month view, so markers change for the visible
     * month.
     */
    private void refreshCalendarDate() {
        FragmentManager fm = getChildFragmentManager();
        CalendarShiftFragment sf = (CalendarShiftFragment) fm.findFragmentById(R.id.calendar_shifter);
        if (sf != null) {
            long disptime = sf.getSelectedDate();
            Date date = new Date(disptime);
            MonthViewFragment mf = (MonthViewFragment) fm.findFragmentById(R.id.calendar_month);
            if (mf != null) {
                mf.setDisplayDate(date, true);
            }
        }
    }

    /**
     * Resets each circle to an empty state: progress 0 of 1, dashboard values 0, 0 and 1, and no
     * sleep data.
     */
    private void refreshFragments() {
        FragmentManager fm = getChildFragmentManager();
        Fragment cpf = fm.findFragmentById(R.id.circle_progress);
        if ((cpf != null) && (cpf instanceof CircleProgressFragment)) {
            ((CircleProgressFragment) cpf).setProgress(0, 1);
        }
        Fragment dcf = fm.findFragmentById(R.id.circle_dashboard);
        if ((dcf != null) && (dcf instanceof DashboardCircleFragment)) {
            ((DashboardCircleFragment) dcf).updateValues(0, 0, 1);
        }
        Fragment scf = fm.findFragmentById(R.id.circle_sleep);
        if ((scf != null) && (scf instanceof SleepCircleFragment)) {
            ((SleepCircleFragment) scf).setSleepData(null);
        }
    }

    /**
     * A null sleep stages value is passed through unchanged.
     */
    private void updateDailyChart(DayRecord.SleepStages sleepStages) {
        FragmentManager fm = getChildFragmentManager();
        SleepCircleFragment scf = (SleepCircleFragment) fm.findFragmentById(R.id.circle_sleep);
        if (scf != null) {
            scf.setSleepData(sleepStages);
        }
    }

    /**
     * Clamps extra to between 0 and calories, then divides all three values by 1000 with integer
     * division. For example, calories 2500 with extra 3000 gives extra 2500, and the circle
     * receives 2, 2 and the BMR divided by 1000.
     */
    private void updateCaloriesDisplay(long calories, long extra, boolean isRealtime) {
        int bmrValue = ((iLifeApp)getActivity().getApplication()).getAppComponent().getBmrValue();

        extra = (extra <= 0) ? 0 : extra;
        extra = (extra >= calories) ? calories : extra;
        FragmentManager fm = getChildFragmentManager();
        DashboardCircleFragment dcf = (DashboardCircleFragment) fm.findFragmentById( R.id.circle_dashboard);
        if (dcf != null) {
            dcf.updateValues(
                    calories / 1000, extra / 1000, bmrValue/1000);
        }

        // Live updates are logged as event type 1 with the calories before the division.
        if (isRealtime) {
            EventRecord action = new EventRecord(System.currentTimeMillis() / 1000, 1,
                    calories);
            EventLoggerService.logEvent(getActivity(), action);
        }
    }

    private void updateUvFragment(int newIndex) {
        FragmentManager fm = getChildFragmentManager();

        // The dedicated UV slot takes priority. circle_dashboard2 is used only when it actually
        // holds a UV fragment, because logged-in users have PalsCircleFragment there.
        Fragment dcf = fm.findFragmentById(R.id.uv_index_fragment);
        if ((dcf != null) && (dcf instanceof UvIndexCircleFragment)) {
            ((UvIndexCircleFragment)dcf).setUvIndex(newIndex);
            return;
        }

        dcf = fm.findFragmentById(R.id.circle_dashboard2);
        if ((dcf != null) && (dcf instanceof UvIndexCircleFragment)) {
            ((UvIndexCircleFragment)dcf).setUvIndex(newIndex);
        }
    }

    /**
     * Shows steps against the current step goal; live updates are also logged as event type 2 with
     * the raw count.
     */
    private void updateStepsFragment(long numSteps, boolean isRealtime) {

        iLifeApp lApp = (iLifeApp)getActivity().getApplication();
        AppSettings settings = lApp.getAppComponent();
        int stepGoal = settings.getStepGoal();

        Fragment cpf;
        FragmentManager fm = getChildFragmentManager();
        cpf = fm.findFragmentById(R.id.circle_progress);
        if ((cpf != null) && (cpf instanceof CircleProgressFragment)) {
            ((CircleProgressFragment) cpf).setProgress(numSteps, stepGoal);
        }

        if (isRealtime) {
            EventRecord action = new EventRecord(System.currentTimeMillis() / 1000, 2,
                    numSteps);
            EventLoggerService.logEvent(getActivity(), action);
        }
    }

    /**
     * Does nothing while paused, so calls from refreshToday during onResume or from background
     * callbacks leave the daily view unchanged.
     */
    private void updateDayFragment(long millisec) {
        if (!resumed) {
            return;
        }
        Date thatDay = new Date(millisec);
        Date today = new Date(System.currentTimeMillis());
        // This local value shadows the field and leaves the field's state untouched.
        boolean isToday = (thatDay.getYear() == today.getYear()) &&
                (thatDay.getMonth() == today.getMonth()) &&
                (thatDay.getDate() == today.getDate());
        boolean noData;

        FragmentManager fm = getChildFragmentManager();
        Fragment prevFrag = fm.findFragmentById(R.id.daily_view);
        // The latest workout of the shown day decides which daily view is used.
        WorkoutSummary2 latest = findLatestEvent(millisec);
        noData = latest == null;
        // Today without a workout shows the no-device view, and a past day without one gets
        // NoRecordFragment. A view of the same kind that is already shown is kept.
        if (isToday && noData) {
            if ((prevFrag != null) && (prevFrag instanceof NoDataFragment)) {
                // repeat display
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                Fragment frag = NoDataFragment.newInstance();
                ft.replace(R.id.daily_view, frag);
                ft.commit();
            }
        } else if (latest != null) {
            if ((prevFrag != null) && (prevFrag instanceof DailyCircleFragment)) {
                ((DailyCircleFragment) prevFrag).showDay(millisec);
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                Fragment frag = DailyCircleFragment.newInstance(millisec);
                ft.replace(R.id.daily_view, frag);
                ft.commit();
            }
        } else {
            if ((prevFrag != null) && (prevFrag instanceof NoRecordFragment)) {
                // repeat display
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                Fragment frag = NoRecordFragment.newInstance();
                ft.replace(R.id.daily_view, frag);
                ft.commit();
            }
        }
    }

    /**
     * Loads every event from time 0 to now, in seconds. An empty result shows a toast, and the
     * list dialog is added only when none is already showing under its tag.
     */
    private void showEventDialog() {
        DataManager dm = new DataManager(getActivity());

        long msecStartDate = 0;
        long msecEndDate = System.currentTimeMillis()/1000;

        ArrayList<EventRecord> uelist = dm.getEventsInRange(msecStartDate, msecEndDate);

        if ((uelist == null) || (uelist.size() <= 0)) {
            Toast.makeText(getActivity(), getString(R.string.ut_no_incentive), Toast.LENGTH_LONG).show();
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        RecordListFragment dialog = (RecordListFragment) fm.findFragmentByTag("DIALOG_EVENT_VIEW");
        if (dialog == null) {
            dialog = RecordListFragment.newInstance("");
            dialog.show(fm, "DIALOG_EVENT_VIEW");
        }

    }

    /**
     * index 0 is steps, 1 calories, 2 sleep, 3 daily detail, 4 the UV dialog (with uvIndex as the
     * UV index), and 5 heart rate.
     */
    private void openPage(int index, int uvIndex) {

        // getActivity() is null while detached, and nothing can open then.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }

        // Pages 4 and 5 are exempt from the future-date check.
        if (index == 0 || index == 1 || index == 2 || index == 3 ) {
            // Pages 0 to 3 open nothing when the picked time lies in the future.
            if (curDispMillis > System.currentTimeMillis()) {
                return; // discard if in future
            }
        }

        FragmentManager fm = getChildFragmentManager();
        CalendarShiftFragment sf = (CalendarShiftFragment) fm.findFragmentById(R.id.calendar_shifter);
        // With no shifter the pages open at time 0.
        long disptime = 0;
        if (sf != null) {
            disptime = sf.getSelectedDate();
        }

        fm = getChildFragmentManager();

        // Only one detail page or UV dialog is open at a time. Nothing opens while the UV dialog
        // is shown or while an InspectController already fills slowMotionFailedFrag.
        if (fm.findFragmentByTag("DIALOG_UV_PROTECTION") != null) {
            // Only logs; no second page or dialog is opened.
            Logger.warn("DEBUG_TAG", "UV Protection existed!");
        } else if (mainActivity.getSupportFragmentManager().findFragmentById(R.id.slowMotionFailedFrag) instanceof InspectController) {
            Logger.warn("DEBUG_TAG", "WorkoutHistoryFragment existed!");
        } else {
            InspectController whFrag;

            // Pages 0, 1, 2 and 5 open InspectController with their page type and a last argument
            // of 0. Page 3 uses the step type with 1, page 4 shows the UV dialog with the given
            // index, and any other index opens nothing.
            if (index == 0 || index == 1 || index == 2 || index == 5) {
                InspectAttr.PageType pageType = InspectAttr.PageType.PAGE_STEP;

                if (index == 0) pageType = InspectAttr.PageType.PAGE_STEP;
                else if (index == 1) pageType = InspectAttr.PageType.PAGE_COLORIE;
                else if (index == 2) pageType = InspectAttr.PageType.PAGE_SLEEP;
                else if (index == 5) pageType = InspectAttr.PageType.PAGE_HRATE;
                whFrag = InspectController.newInstance(0, pageType, disptime, 0);
                mainActivity.replaceFragmentWithBack(whFrag);
            } else if (index == 3) {
                whFrag = InspectController.newInstance(0, InspectAttr.PageType.PAGE_STEP, disptime, 1);
                mainActivity.replaceFragmentWithBack(whFrag);
            } else if (index == 4) {
                UvInfoDialogFragment dialogFragment = UvInfoDialogFragment.newInstance(uvIndex);
                dialogFragment.show(fm, "DIALOG_UV_PROTECTION");
            }
        }
    }


}
