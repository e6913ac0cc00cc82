/*
 * Drives the main dashboard screen: it binds to SensorService, adds three listeners once the
 * binding completes, and turns their callbacks into numbered messages that uiHandler applies to
 * the status text, battery and mode icons, steps and calories bars, UV bar and a pulsing heart
 * rate readout. A day strip and a month view pick the day shown, and refreshToday fills the panels
 * from the stored day record, from live device values or from the TodayInfoCache kept in default
 * shared preferences. Broadcast events refresh a badge and an open event dialog, and the workout
 * buttons open detail pages in the host MainActivity. onCreateView sets up the handler, binding,
 * data receiver and a 3-second rebind timer, and onDestroyView takes them down in reverse.
 * onResume and onPause toggle the visible flag that gates most refreshes.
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

import app.ble.gatt.BleGattConnection;
import app.ble.callback.BleCallbacks;
import app.ble.callback.ProfileListener;
import util.DownloadProgress;
import util.NetworkUtils;
import display.DisplayUtils;
import app.fitness.AppSettings;
import app.fitness.UserProfile;
import app.history.Formatter;
import com.branotix.fenvazo.ui.inspect.InspectController;
import logging.Logger;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from its child day strip, swipe detector, record list, badge and config
 * dialog through these interfaces; each override further down maps one callback onto the shared
 * refresh methods.
 */
public class BarDashboardFragment extends Fragment
        implements CalendarShiftFragment.CalendarShiftListener,
        SwipeGestureDetector.SwipeListener,
        RecordListFragment.ParentRefreshListener,
        BadgeFragment.BadgeListener, DashboardCallbacks.DashboardActionListener, ConfigDialog.SyncListener {

    private static final String TAG = BarDashboardFragment.class.getSimpleName();

    /**
     * Live steps and calories read from the device for the current day; -1 means nothing has
     * arrived since the view was created, and onDestroyView sets them back to -1. refreshToday
     * uses them only while both are set and todayTimeSecs, the epoch second of the last change,
     * falls on the current day.
     */
    private long todaySteps = -1;
    private long todayCalories = -1;
    private long todayTimeSecs = -1;
    /**
     * Set by refreshToday when the shown day is the current calendar day; onProfileValue forwards
     * live steps and calories only while it is true.
     */
    private boolean isToday;
    /**
     * Epoch milliseconds of the day picked through onDateSelected; 0 or less means no pick, and
     * the calendar code then uses the current time. A future value blocks the steps, calories,
     * sleep and week pages in openWorkoutDetail.
     */
    private long curDisplayMillis;
    /**
     * True only between onResume and onPause; event refreshes, record panel swaps and the
     * no-display hint are skipped while it is false.
     */
    private boolean visible;

    /* Layout Widgets */
    private View rootView;
    private TextView titleText;
    private TextView subtitleText;
    /**
     * Shows deviceIconIds[batteryLevel], set through message code 2.
     */
    private ImageView batteryImage;
    private ImageView modeImage;        // current device mode
    private ImageView pulseImage;       // heart beat icon
    private Button startButton;

    /**
     * Shown only when feature set A is on; it is also the view that the heartbeat animators scale.
     */
    private ViewGroup heartRateContainer;
    private ImageView heartRateIcon;
    private TextView heartRateText;

    /**
     * Rebuilt with a 500 ms duration on every setCalendarExpanded call so the top text area
     * animates the show and hide.
     */
    private LayoutTransition layoutTransition;
    /**
     * Persisted under MA_LAST_CALENDAR_EXPAND and restored in onCreateView.
     */
    private boolean calendarExpanded;

    private ViewGroup transitionContainer;

    /* Broadcast receiver to receive events */
    private DataReceiver dataReceiver = null;

    /**
     * High byte of the last screen value from the device, set by message code 3; saved in
     * onDestroyView and checked against the six DayDrawables types when read back.
     */
    private int deviceMode = 0;
    /**
     * Index into deviceIconIds, kept within 0 to 4 by the message code 2 check; 4 is the default
     * before any value is saved.
     */
    private int batteryLevel = 4;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the refresh timer
     * rebinds while it stays null.
     */
    private SensorService sensorService;

    /**
     * Last UV index sent to the UV bar; -1 means unknown, and the UV button then shows a
     * wear-your-device toast instead of the dialog.
     */
    private int uvIndex = -1;

    /**
     * Pending 3-second hint toast for a device that reports no display. A non-null timeoutHandler
     * blocks scheduling another hint; the runnable clears it after showing the toast, and
     * onDestroyView removes any queued one.
     */
    private Runnable timeoutRunnable;
    private Handler timeoutHandler;

    /**
     * Scale-up (50 ms to 1.15x) and scale-down animators on heartRateContainer, chained by
     * pulseAnimatorSet; stopPulse nulls all three so the next startPulse rebuilds them.
     */
    private ObjectAnimator scaleUpAnimator;
    private ObjectAnimator scaleDownAnimator;
    private AnimatorSet pulseAnimatorSet;
    /**
     * Created once per pulse run; it restarts the set at each end until a cancel is seen, then
     * nulls itself.
     */
    private Animator.AnimatorListener pulseListener = null;

    /**
     * Listener for the month view; onCreateView attaches it on every view creation, whether the
     * month fragment is new or found again.
     */
    private MonthViewFragment.DateSelectListener calendarListener = new MonthViewFragment.DateSelectListener() {
        @Override
        public void onDateChanged(Date date) {
        }

        @Override
        public void onTitleClicked() {
            // A title tap collapses the month view back to the day strip. With no day picked yet,
            // the strip is shifted to today so it matches what the panels show.
            setCalendarExpanded(false);
            if (curDisplayMillis <= 0) {
                CalendarShiftFragment calendarFragment = (CalendarShiftFragment) getChildFragmentManager()
                        .findFragmentById(R.id.dash_calendar_fragment);
                if (calendarFragment != null) {
                    calendarFragment.setShift(0);
                }
            }
        }

        @Override
        public void onDateClicked(Date date) {
            // check shift
            long shiftDay = getDaysAgo(date);
            // getDaysAgo returns 1 for any time at or after now, so a future tap goes back to
            // today; otherwise the strip moves by the negative day count, e.g. a date three days
            // back gives -3 and earlier today gives 0.
            if (shiftDay > 0) {
                curDisplayMillis = 0;
                refreshToday(System.currentTimeMillis());
            } else {
                CalendarShiftFragment calendarFragment = (CalendarShiftFragment) getChildFragmentManager()
                        .findFragmentById(R.id.dash_calendar_fragment);
                if (calendarFragment != null) {
                    calendarFragment.setShift(shiftDay);
                }
            }
        }
    };

    /**
     * Shared by the dashboard buttons: on a first finger down it calls DisplayUtils.resetView on
     * each of the six buttons except the touched one. It returns false so the touched button's own
     * press and click handling still run.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int[] buttons = {
                    R.id.bu_steps, R.id.bu_calories, R.id.bu_history,
                    R.id.bu_detail, R.id.bu_uv_index, R.id.bu_my_pats
            };

            // Masking drops the pointer index bits, so a second finger (ACTION_POINTER_DOWN) does
            // not count as a down.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                for (int buttonId : buttons) {
                    View bv = rootView.findViewById(buttonId);
                    if (bv != v && bv != null) {
                        DisplayUtils.resetView(bv);
                    }
                }
            }
            return false;
        }
    };

    /**
     * Battery icon resource ids from R.array.device_list_icons, filled in onCreate; only the first
     * five entries are read, and missing ones become 0.
     */
    private int[] deviceIconIds = new int[5];

    /**
     * Created in onCreateView and nulled in onDestroyView; sendMessage drops every message while
     * it is null.
     */
    private Handler uiHandler = null;

    /**
     * Added through addMeasureListener when message code 0 arrives. Each callback turns its result
     * into a code 1 status or code 4 progress message.
     */
    private BaseListener connectionListener = new BaseListener() {

        @Override
        public void onGattStatus(BleGattConnection conn, int reason) {
            // Reasons of 0 or below post status state 2, which the handler shows as my_datum;
            // positive reasons change nothing.
            if (reason <= 0) {
                sendMessage(1, 2);
            }
        }

        @Override
        public void onDataReceived(BleGattConnection conn, Object data, int status) {
            // Status 0 maps to state 4, the measuring text; any other status maps to state 0, the
            // not connected text.
            boolean ok = status == 0;
            sendMessage(1, ok ? 4 : 0);
        }

        @Override
        public void onConnectionEvent(BleGattConnection conn, int connectionState, int status) {
            sendMessage(1, status == 0 ? 4 : 0);
        }

        @Override
        public void onMessage(int evt, Object data) {
            // Maps the service state onto the status message: 2 stays 2, 0 stays 0, and every
            // other state, e.g. 4, becomes 1, the deactivated text with the pulse image.
            if (sensorService != null) {
                int snrState = sensorService.getSnrState();
                if (snrState == 2) {
                    sendMessage(1, 2);
                } else if (snrState == 0) {
                    sendMessage(1, 0);
                } else {
                    sendMessage(1, 1);
                }

                // The start button is usable only in state 2, matching onSelectDone, which starts
                // measuring only from that state.
                startButton.setEnabled(snrState == 2);
            }

            if (evt == 0) {
                ActivityTracker2.SyncResult result = (ActivityTracker2.SyncResult) data;
            }

            FragmentManager fm = getChildFragmentManager();
            fm.beginTransaction();
            // Any message reloads the day selected in the strip and redraws the month view at that
            // date, so new data shows without the user moving.
            CalendarShiftFragment calendarFragment = (CalendarShiftFragment) fm.findFragmentById(R.id.dash_calendar_fragment);
            if (calendarFragment != null) {
                refreshToday(calendarFragment.getSelectedDate());
                long selDate = calendarFragment.getSelectedDate();
                Date date = new Date(selDate);
                MonthViewFragment monthFragment = (MonthViewFragment) fm.findFragmentById(R.id.dash_calendar_month);
                if (monthFragment != null) {
                    monthFragment.setDisplayDate(date, true);
                }
            }
            // The badge and new-event notification are refreshed only while the dashboard is on
            // screen; onResume refreshes them again.
            if (visible) {
                refreshEvents();
            }
        }

        @Override
        public void onProgress(int msgId, DownloadProgress progress) {
            // msgId 1 switches the title to the measuring text and msgId 100 to the connecting
            // text; every progress call also posts code 4, shown as a percent subtitle such as
            // 42%.
            int val = (int) progress.getProgress();
            if (msgId == 1)
                sendMessage(1, 4);
            else if (msgId == 100) {
                sendMessage(1, 5);
            }

            sendMessage(4, val);
        }
    };

    /**
     * Added through addStateListener when message code 0 arrives.
     */
    private ProfileListener deviceStateListener = new ProfileListener() {

        @Override
        public void onDeviceStatus(BleGattConnection connection, int role) {

        }

        @Override
        public void onStateChanged(BleGattConnection connection, int state) {
            // States 0 and 1 post the matching status and, when feature set A is on, blank the
            // heart rate; state 2 posts only the status; states 3 and 4 only blank the heart rate.
            // Other states post nothing but still update the start button.
            switch (state) {
                case 0:
                    sendMessage(1, 0);
                    if (isDeviceSettingEnabled())
                        showHeartRate(null);
                    break;

                case 1:
                    sendMessage(1, 1);
                    if (isDeviceSettingEnabled())
                        showHeartRate(null);
                    break;

                case 2:
                    sendMessage(1, 2);
                    break;

                case 3:
                case 4:
                    if (isDeviceSettingEnabled()) {
                        showHeartRate(null);
                    }
                    break;
            }

            startButton.setEnabled(sensorService.getSnrState() == 2);
        }

        @Override
        public void onRecordCountRead(BleGattConnection connection, int count, int status) {
        }

        @Override
        public void onDeviceIdRead(BleGattConnection connection, long deviceId, int status) {
        }

        @Override
        public void onCommandResult(BleGattConnection connection, int command, int status) {
        }

        @Override
        public void onParameterResult(BleGattConnection connection, int value, int status) {
        }

        @Override
        public void onLocationRead(BleGattConnection connection, JPodLocation location, int status) {

        }
    };

    /**
     * Added through addDataListener when message code 0 arrives; carries connection changes, live
     * measurements and battery status.
     */
    private BleCallbacks measureListener = new BleCallbacks() {

        @Override
        public void onConnectionResult(BleGattConnection conn, BleDevice device,
                                   int oldState, int newState) {
            // Reads the service state rather than newState, so the status follows what the service
            // reports. States 3 and 6 to 9 all show the synchronizing text, while 5 and any
            // unlisted state leave the status as it was.
            int curState = sensorService.getSnrState();
            switch (curState) {
                case 0:
                    sendMessage(1, 0);
                    break;
                case 1:
                    sendMessage(1, 1);
                    break;
                case 2:
                    sendMessage(1, 2);
                    break;
                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                    sendMessage(1, 3);
                    break;
                case 4:
                    sendMessage(1, 4);
                    break;
                default:
                    break;
            }

            startButton.setEnabled(curState == 2);
        }

        @Override
        public void onProfileValue(BleGattConnection conn, UUID uuid, Object data) {
            // Only Q60Measure and Q6xHRMeasure values are handled; anything else returns before
            // touching the UI.
            if (!(data instanceof Q60Measure) && !(data instanceof Q6xHRMeasure))
                return;

            // Heart rate data updates the readout first; the same object then goes through the
            // common measurement steps below.
            if (data instanceof Q6xHRMeasure) {
                Q6xHRMeasure hrData = (Q6xHRMeasure) data;
                showHeartRate(hrData);
            }

            Q60Measure measure = (Q60Measure) data;
            // When the device reports no display while the dashboard is shown, a hint toast
            // pointing to the display setting is scheduled 3000 ms later. The runnable is built
            // once and reused, and a non-null timeoutHandler stops later values from queuing
            // another.
            if (visible && measure.hasNoDisplay() && timeoutHandler == null) {
                if (timeoutRunnable == null) {
                    timeoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Skips the toast if the dashboard was left during the delay.
                            if (!visible)
                                return;

                            String msg = String.format(getString(R.string.goto_setting_msg),
                                    getString(R.string.hd_steps_calories),
                                    getString(R.string.hd_display),
                                    getString(R.string.dl_general),
                                    getString(R.string.dl_option_full)
                            );
                            Toast.makeText(getActivity(),
                                    msg, Toast.LENGTH_LONG).show();
                            // Clearing the handler lets a later no-display value queue the hint
                            // again.
                            timeoutHandler = null;
                        }
                    };
                }

                timeoutHandler = new Handler();
                timeoutHandler.postDelayed(timeoutRunnable, 3000);
            }

            // The screen value carries the mode type in its high byte, e.g. 0x0305 gives 3 after
            // the shift. A match with TYPE_TODAY starts the default measure; the full value then
            // goes out as message code 3, which draws the mode icon.
            int screen = measure.getScreen();
            if ((screen >> 8) == DayDrawables.TYPE_TODAY) {
                if (sensorService != null) {
                    sensorService.startDefaultMeasure();
                }
            }
            sendMessage(3, screen);

            // The device battery level is reduced to an icon index by AppUtils2.toStepIndex and
            // posted as code 2.
            int battLevel = AppUtils2.toStepIndex(conn.getDevice().batteryLevel);
            sendMessage(2, battLevel);

            // While measuring (states 3 to 5) the bars keep their values, and the UV check below
            // is skipped too.
            if (isMeasuring()) {
                return;
            }

            // Live totals update the bars only when the shown day is today, and only on change, so
            // repeated identical readings post nothing. Each change stamps todayTimeSecs for the
            // same-day checks in refreshToday and onPause.
            if (isToday) {
                long steps = measure.getSteps(true);
                long calories = measure.getCalories(true);

                if (todaySteps != steps) {
                    sendMessage(5, (int) steps);
                    todaySteps = steps;
                    todayTimeSecs = System.currentTimeMillis() / 1000;
                }

                if (todayCalories != calories) {
                    TodayInfoCache todayInfo = TodayInfoCache.loadTodayInfo(getActivity());
                    // The cached diffCalories is added for display only; todayCalories keeps the
                    // raw device value. E.g. device 1800 plus diff 200 posts 2000.
                    long shownCalories = todayInfo != null ? todayInfo.diffCalories + calories : calories;
                    sendMessage(6, (int) shownCalories);
                    todayCalories = calories;
                    todayTimeSecs = System.currentTimeMillis() / 1000;
                }
            }

            // With feature set B the UV index is sent only when it differs from the last one, e.g.
            // a change from 3 to 5 posts code 7 with 5.
            if (AppUtils2.hasFeatureSetB(getContext())) {
                int id = (int) measure.getUvIndex();
                if (id != uvIndex) {
                    uvIndex = id;
                    sendMessage(7, uvIndex);
                }
            }
        }

        @Override
        public void onStatus(BleGattConnection conn, int batteryLevel) {
            // Only battery status from a DeviceProfile connection updates the icon.
            if (conn instanceof DeviceProfile) {
                sendMessage(2, AppUtils2.toStepIndex(batteryLevel));
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SensorService.SensorBinder binder = (SensorService.SensorBinder) service;
            // Keeps the service reference; the code 0 message then adds the listeners on the
            // handler's thread.
            sensorService = binder.getService();

            // change UI
            sendMessage(0, 0);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Listeners are not added again here; the refresh timer rebinds while the reference
            // stays null, and a new connection posts code 0 again.
            sensorService = null;
        }
    };

    /**
     * Flags 0 means no BIND_AUTO_CREATE, so the connection arrives only while the service is
     * already running; the timer keeps retrying until it does.
     */
    private void bindSensorService() {
        Intent intent = new Intent(getActivity(), SensorService.class);
        getActivity().bindService(intent, serviceConnection, 0);
    }

    /**
     * A second call does nothing because the field is nulled.
     */
    private void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Runs on the Timer's own thread every 3 seconds, rebinding whenever no service reference is
     * held.
     */
    private void checkServiceBound() {
        if (sensorService == null) {
            Logger.warn(TAG, "Service not exit, bind again...");
            bindSensorService();
        }
    }

    /**
     * With feature set B the UV bar fragment is added once and reused, and the commit may carry no
     * operations; without it both the UV bar layout and the UV panel are hidden.
     */
    private void updateUvPanel() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        if (AppUtils2.hasFeatureSetB(getActivity())) {
            UvIndexBarFragment barFragment = (UvIndexBarFragment) fm.findFragmentById(R.id.dash_uv_index_bar);
            if (barFragment == null) {
                barFragment = UvIndexBarFragment.newInstance(uvIndex);
                tr.replace(R.id.dash_uv_index_bar, barFragment);
            }
            tr.commit();
        } else {
            ViewGroup uvBarLayout = (ViewGroup) rootView.findViewById(R.id.dash_uvbar_layout);
            uvBarLayout.setVisibility(View.GONE);
            View uvPanel = rootView.findViewById(R.id.uv_index_panel);
            if (uvPanel != null) {
                uvPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns 1 for a date at or after now, otherwise minus the number of whole 24-hour periods
     * between the two instants. E.g. 36 hours back gives -(129600 / 86400) = -1, and 3 days and 2
     * hours back gives -3.
     */
    private long getDaysAgo(Date date) {
        Date today = new Date(System.currentTimeMillis());
        if (date.getTime() >= today.getTime())
            return 1;

        long todaySecs = today.getTime() / 1000;
        long dateSecs = date.getTime() / 1000;
        long secInDay = 24 * 60 * 60;
        long periodDays = -((todaySecs - dateSecs) / secInDay);
        return periodDays;
    }

    /**
     * Builds the badge text for an event from its type, reading the JSON in its text value for
     * types 105 and 206. Unknown types, and a 302 whose push message parse returns null, give an
     * empty string.
     */
    private String getEventMessage(EventRecord evt) {
        iLifeApp app = (iLifeApp) getActivity().getApplication();
        AppSettings appSet = app.getAppComponent();
        String data = evt.getTextValue();
        evt.getLongValue();
        long type = evt.getType();
        JSONObject joValue = null;
        if (data != null && data.length() > 0) {
            joValue = parseJson(data);
        }

        if (type == 101) {
            return getString(R.string.event_nodata);
        } else if (type == 201) {
            return getString(R.string.event_steps_list);
        } else if (type == 202) {
            return getString(R.string.event_calories_list);
        } else if (type == 102) {
            // Type 102 names the stored user, falling back to the hd_me string when the name is
            // null or empty.
            String userName = appSet.getUserName();
            if (userName == null || userName.length() <= 0) {
                userName = getString(R.string.hd_me);
            }
            return String.format(getString(R.string.event_calorie_goal), userName);
        } else if (type == 106) {
            // Type 106 prefers the profile name and only then the stored user name with the same
            // hd_me fallback.
            UserProfile userProfile = UserProfile.load(getActivity());
            if (!TextUtils.isEmpty(userProfile.name)) {
                return String.format(getString(R.string.event_calorie_goal_min), userProfile.name);
            } else {
                String userName = appSet.getUserName();

                if (userName == null || userName.length() <= 0) {
                    userName = getString(R.string.hd_me);
                }

                return String.format(getString(R.string.event_calorie_goal_min), userName);
            }
        } else if (type == 204) {
            String devName = getString(R.string.event_daily_goal_2);
            return AppUtils2.replaceDeviceName(getActivity(), devName);
        } else if (type == 103) {
            return getString(R.string.event_steps_goal);
        } else if (type == 203) {
            return AppUtils2.getLocalizedString(getActivity(), R.string.event_push_data);
        } else if (type == 104) {
            return getString(R.string.event_topup);
        } else if (type == 205) {
            return getString(R.string.event_setting);
        } else if (type == 105) {
            // Type 105 picks a tip label by the JSON index; a missing index or a null object ends
            // in the catch and an empty string.
            try {
                long index = joValue.getLong("index");
                return TipResources.labelAt(getActivity(), index);
            } catch (Exception ignored) {
                return "";
            }
        } else if (type == 206) {
            try {
                long current = joValue.getLong("current");
                // Clamps the value to 11, e.g. 14 becomes 11, before it picks a day name; any
                // parse failure returns an empty string.
                if (current >= 11)
                    current = 11;
                return String.format(getString(R.string.daily_alarm_on), current,
                        getActivity().getString(DayNames.getDayName((int) current)));
            } catch (Exception ignored) {
                ignored.printStackTrace();
                return "";
            }
        } else if (type == 301) {
            String evtString = String.format(getString(R.string.alert_almost_goal), appSet.getUserName());
            return AppUtils2.replaceDeviceName(getActivity(), evtString);
        } else if (type == 302) {
            // Type 302 carries a push message in its text value and a step count in its long
            // value.
            UserProfile.PushMessage2 pm = UserProfile.PushMessage2.parseGcmMessage(getActivity(), evt.getTextValue());
            long steps = evt.getLongValue();
            if (pm != null) {
                // A count of 0 or 1 shows the sender and message directly as "name : text".
                if (steps <= 1) {
                    return String.format("%s : %s", pm.userName, pm.message);
                } else {
                    String message = "";
                    // Tries the format with the step count first and the name second; if that
                    // throws or yields empty text, the reversed order is tried, and an empty
                    // string is returned when both fail.
                    try {
                        message = String.format(getActivity().getString(R.string.alert_almost_goal_msg), steps, pm.userName);
                    } catch (Exception ignored) {
                    }
                    if (message.isEmpty()) {
                        try {
                            message = String.format(getActivity().getString(R.string.alert_almost_goal_msg), pm.userName, steps);
                        } catch (Exception ignored) {
                        }
                    }
                    return message;
                }
            }
        } else if (type == 107) {
            return String.format("%s: %s", getString(R.string.alert_target_achieved),
                    getString(R.string.alert_target_achieved_msg));
        } else if (type == 108) {
            return String.format("%s: %s", getString(R.string.alert_pat_received),
                    getString(R.string.alert_pat_received_msg));
        } else if (type == 109) {
            return getString(R.string.alert_title_sync_failed);
        }

        return "";
    }

    /**
     * Returns null for any text the JSON parser rejects instead of throwing.
     */
    private JSONObject parseJson(String textValue) {
        try {
            return new JSONObject(textValue);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the last entry DataManager gives for the local calendar day containing timeMillis,
     * or null when there is none. The bounds keep the millisecond part of timeMillis, which the
     * division to seconds drops, e.g. 14:23:10.456 yields a range from 00:00:00 to 23:59:59 in
     * whole seconds.
     */
    private WorkoutSummary2 findLastRecordOfDay(long timeMillis) {
        Date date = new Date(timeMillis);
        AppSettings.getInstance(getActivity()).load();
        DataManager dataManager = new DataManager(getActivity());
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        long dayStart = date.getTime();

        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        long dayEnd = date.getTime();

        ArrayList<WorkoutSummary2> array = dataManager.getEntriesInRange(dayStart / 1000, dayEnd / 1000);
        return array.size() >= 1 ? array.get(array.size() - 1) : null;
    }

    /**
     * Heart rate features follow feature set A.
     */
    private boolean isDeviceSettingEnabled() {
        return AppUtils2.hasFeatureSetA(getActivity());
    }

    /**
     * States 3, 4 and 5 count as measuring; with no service it is never measuring.
     */
    private boolean isMeasuring() {
        if (sensorService == null)
            return false;

        int state = sensorService.getSnrState();
        return state == 3
                || state == 4
                || state == 5;
    }

    public static BarDashboardFragment newInstance() {
        BarDashboardFragment fragment = new BarDashboardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Makes the heart rate area visible in every case. No data or a rate of 0 or below shows the
     * off icon, blank text and stops the pulse; a positive rate, e.g. 72, shows the beat icon, the
     * text 72 and a pulse at that rate.
     */
    private void showHeartRate(Q6xHRMeasure data) {
        heartRateContainer.setVisibility(View.VISIBLE);
        if (data == null) {
            heartRateIcon.setImageResource(R.drawable.ic_heart_pulse_off);
            heartRateText.setText("");
            stopPulse();
        } else {
            int heartRate = data.getHeartRate();
            if (heartRate > 0) {
                heartRateIcon.setImageResource(R.drawable.ic_heart_beat_pulse);
                heartRateText.setText(String.format("%d", heartRate));
                startPulse(heartRate);
            } else {
                heartRateIcon.setImageResource(R.drawable.ic_heart_pulse_off);
                heartRateText.setText("");
                stopPulse();
            }

            heartRateText.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * Wraps the int in a Long because the handler reads msg.obj as Long for every code. Messages
     * are dropped, not queued, while uiHandler is null, that is before onCreateView and after
     * onDestroyView.
     */
    private void sendMessage(int code, int data) {
        if (uiHandler != null) {
            Message message = new Message();
            message.what = code;
            message.obj = new Long(data);
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Any broadcast event reloads the badge and, if the event dialog is open, its list, but only
     * while the dashboard is visible.
     */
    private void onEventReceived(EventRecord eventRecord) {
        if (visible) {
            refreshEvents();
            FragmentManager manager = getChildFragmentManager();
            RecordListFragment recordListFragment = (RecordListFragment) manager.findFragmentByTag("DIALOG_EVENT_VIEW");
            if (recordListFragment != null)
                recordListFragment.reloadRecords();
        }
    }

    /**
     * Registers only once per view; the same receiver is unregistered in onDestroyView. Priority
     * 100 sets its place among receivers of ordered broadcasts for the dashboard data action.
     */
    private void registerDataReceiver() {
        if (dataReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.branotix.fenvazo.ui.FragmentDashboard.data");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);

            dataReceiver = new DataReceiver();
            getActivity().registerReceiver(dataReceiver, filter);
        }
    }

    private SyncStatusReceiver statusReceiver;

    /**
     * Registered in onResume and removed in onPause; state 2 from the sync status broadcast
     * rebuilds the options menu.
     */
    private void registerStatusReceiver() {
        if (statusReceiver == null) {
            IntentFilter filter = new IntentFilter(SyncStatusReceiver.ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);

            statusReceiver = new SyncStatusReceiver(new SyncStatusReceiver.OptionsMenuCallback() {
                @Override
                public void onUpdate(int state) {
                    if (state == 2) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
            getActivity().registerReceiver(statusReceiver, filter);
        }
    }

    /**
     * Resets the steps, calories and sleep panels before each day load. The no-record path of
     * refreshToday never sets sleep data, so this reset is what empties the sleep panel for such a
     * day.
     */
    private void refreshChildFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment;
        fragment = fragmentManager.findFragmentById(R.id.dash_steps_bar_fragment);
        if (fragment != null && fragment instanceof BarProgressFragment) {
            ((BarProgressFragment) fragment).setProgress(0, 1);
        }
        fragment = fragmentManager.findFragmentById(R.id.dash_calories_bar_fragment);
        if (fragment != null && fragment instanceof DashboardBarFragment) {
            ((DashboardBarFragment) fragment).updateValues(0, 0, 1);
        }
        fragment = fragmentManager.findFragmentById(R.id.dash_sleep_fragment);
        if (fragment != null && fragment instanceof SleepSummaryBarFragment) {
            ((SleepSummaryBarFragment) fragment).setSleepData(null);
        }
    }

    /**
     * A fresh LayoutTransition is attached for each expand or collapse.
     */
    private void resetLayoutTransition() {
        layoutTransition = new LayoutTransition();
        transitionContainer.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);
    }

    /**
     * Opens the event list dialog when any event exists up to now; the tag check keeps a second
     * dialog from stacking on an open one, and an empty range shows a toast instead.
     */
    private void showEventDialog() {
        DataManager dataManager = new DataManager(getActivity());
        long nowSec = System.currentTimeMillis() / 1000;
        ArrayList<EventRecord> evtRecords = dataManager.getEventsInRange(0, nowSec);
        if (evtRecords != null && evtRecords.size() > 0) {
            FragmentManager fm = getChildFragmentManager();
            RecordListFragment recordListFragment = (RecordListFragment) fm.findFragmentByTag("DIALOG_EVENT_VIEW");
            if (recordListFragment == null) {
                recordListFragment = RecordListFragment.newInstance("");
                recordListFragment.show(fm, "DIALOG_EVENT_VIEW");
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.events_no_data), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * index 0 steps, 1 calories, 2 sleep, 3 week of steps, 4 UV dialog for uvIndex,
     * 5 heart rate. Indices 0 to 3 do nothing while curDisplayMillis is in the future.
     */
    private void openWorkoutDetail(int index, int uvIndex) {
        MainActivity mainActivity;
        FragmentManager fm;
        CalendarShiftFragment shiftFragment;
        mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;
        if (index == 0 || index == 1 || index == 2 || index == 3) {
            if (curDisplayMillis > System.currentTimeMillis()) {
                return;
            }
        }

        // Without a day strip the detail pages open at time 0.
        long selectedMillis = 0;
        fm = getChildFragmentManager();
        shiftFragment = (CalendarShiftFragment) fm.findFragmentById(R.id.dash_calendar_fragment);
        if (shiftFragment != null) {
            selectedMillis = shiftFragment.getSelectedDate();
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        UvInfoDialogFragment uvFragment = (UvInfoDialogFragment) fm.findFragmentByTag("DIALOG_UV_PROTECTION");

        // An open UV dialog blocks every index, not only index 4.
        if (uvFragment != null) {
            Logger.warn("DEBUG_TAG", "UV Protection existed!");
            return;
        }

        InspectAttr.PageType pageType = InspectAttr.PageType.PAGE_STEP;
        boolean isWeek = false;

        Fragment frag = mainActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Nothing opens while an InspectController already fills the content frame.
        if (!(frag instanceof InspectController)) {
            Fragment inspect;
            // Indices 0, 1, 2 and 5 pass week flag 0 and index 3 passes 1, each with the day from
            // the strip; any index above 5 opens nothing.
            if (index == 0 || index == 1 || index == 2 || index == 5) {
                if (index == 0)
                    pageType = InspectAttr.PageType.PAGE_STEP;
                else if (index == 1)
                    pageType = InspectAttr.PageType.PAGE_COLORIE;
                else if (index == 2)
                    pageType = InspectAttr.PageType.PAGE_SLEEP;
                else if (index == 5)
                    pageType = InspectAttr.PageType.PAGE_HRATE;

                isWeek = false;
                inspect = InspectController.newInstance(0, pageType, selectedMillis, isWeek ? 1 : 0);
                mainActivity.replaceFragmentWithBack(inspect);
            } else if (index == 3) {
                pageType = InspectAttr.PageType.PAGE_STEP;
                isWeek = true;
                inspect = InspectController.newInstance(0, pageType, selectedMillis, isWeek ? 1 : 0);
                mainActivity.replaceFragmentWithBack(inspect);
            } else if (index == 4) {
                UvInfoDialogFragment dialogFragment = UvInfoDialogFragment.newInstance(uvIndex);
                dialogFragment.show(fragmentManager, "DIALOG_UV_PROTECTION");
            }
        } else {
            Logger.warn("DEBUG_TAG", "WorkoutHistoryFragment existed!");
            return;
        }
    }

    /**
     * Starts or retunes the heartbeat animation at bpm beats per minute; nothing runs unless the
     * fragment is resumed.
     */
    private void startPulse(int bpm) {
        if (!isResumed())
            return;

        float val = bpm / 60.0f;
        // One beat lasts 60000 / bpm ms: 75 bpm gives 1.25 beats a second and an 800 ms beat,
        // split into a 50 ms scale-up and a 750 ms scale-down.
        float msInterval = 1000.0f / val;

        if (pulseListener == null) {
            // prepare animation listener; the set restarts itself until cancelled
            pulseListener = new Animator.AnimatorListener() {
                private boolean cancelled = false;
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // AnimatorSet.cancel calls onAnimationCancel before onAnimationEnd, so a
                    // cancelled set ends the loop here and drops the listener, and the next
                    // startPulse builds a fresh one with the flag cleared.
                    if (cancelled) {
                        pulseListener = null;
                        return;
                    }

                    // Otherwise a new set replays the same two animators, so a later startPulse
                    // that changes the scale-down duration takes effect on the next beat.
                    pulseAnimatorSet = new AnimatorSet();
                    pulseAnimatorSet.addListener(pulseListener);
                    pulseAnimatorSet.play(scaleDownAnimator).after(scaleUpAnimator);
                    pulseAnimatorSet.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
        }
        // The animators are built once per run; a repeated startPulse with a new rate only changes
        // the scale-down duration below.
        if (scaleUpAnimator == null) {
            PropertyValuesHolder scaleXUp = PropertyValuesHolder.ofFloat("scaleX", 1.15f);
            PropertyValuesHolder scaleYUp = PropertyValuesHolder.ofFloat("scaleY", 1.15f);
            scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(heartRateContainer, scaleXUp, scaleYUp);
            scaleUpAnimator.setDuration(50);
        }

        if (scaleDownAnimator == null) {
            PropertyValuesHolder scaleXDown = PropertyValuesHolder.ofFloat("scaleX", 1.0f);
            PropertyValuesHolder scaleYDown = PropertyValuesHolder.ofFloat("scaleY", 1.0f);
            scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(heartRateContainer, scaleXDown, scaleYDown);
        }
        scaleDownAnimator.setDuration((long) msInterval - 50);

        // A set is started only when none is running, so repeated heart rate values do not stack
        // loops.
        if (pulseAnimatorSet == null) {
            pulseAnimatorSet = new AnimatorSet();
            pulseAnimatorSet.addListener(pulseListener);
            pulseAnimatorSet.play(scaleDownAnimator).after(scaleUpAnimator);
            pulseAnimatorSet.start();
        }
    }

    /**
     * Checks the service binding every 3 seconds after a 3-second delay; each call creates a new
     * Timer, and cancelRefreshTimer stops it.
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                checkServiceBound();
            }
        };
        refreshTimer.schedule(timerTask, 3000, 3000);
    }

    /**
     * Cancelling ends the restart loop in pulseListener; nulling the animators makes startPulse
     * rebuild them for the next run.
     */
    private void stopPulse() {
        if (pulseAnimatorSet != null) {
            pulseAnimatorSet.cancel();
        }
        pulseAnimatorSet = null;
        scaleUpAnimator = null;
        scaleDownAnimator = null;
    }

    private Timer refreshTimer;

    /**
     * Expanded shows the month view and hides the day strip, date layout and top bar; collapsed
     * does the reverse. The state is committed to default preferences at once so onCreateView can
     * restore it.
     */
    private void setCalendarExpanded(boolean hasExpanded) {
        calendarExpanded = hasExpanded;
        resetLayoutTransition();

        ViewGroup calendarLayout = (ViewGroup) rootView.findViewById(R.id.dash_calendar_fragment);
        calendarLayout.setVisibility(calendarExpanded ? View.GONE : View.VISIBLE);
        calendarLayout = (ViewGroup) rootView.findViewById(R.id.dash_calendar_month);
        calendarLayout.setVisibility(calendarExpanded ? View.VISIBLE : View.GONE);
        calendarLayout = (ViewGroup) rootView.findViewById(R.id.dash_calendar_date_layout);
        calendarLayout.setVisibility(calendarExpanded ? View.GONE : View.VISIBLE);
        calendarLayout = (ViewGroup) rootView.findViewById(R.id.main_top_bar);
        calendarLayout.setVisibility(calendarExpanded ? View.GONE : View.VISIBLE);

        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putBoolean("MA_LAST_CALENDAR_EXPAND", calendarExpanded).commit();
    }

    /**
     * The null check makes a repeated call do nothing.
     */
    private void unregisterDataReceiver() {
        if (dataReceiver != null) {
            getActivity().unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
    }

    private void unregisterStatusReceiver() {
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    /**
     * Called only after bindSensorService, once any registered listeners are removed.
     */
    private void unbindSensorService() {
        Activity activity = getActivity();
        activity.unbindService(serviceConnection);
    }

    /**
     * Feeds the calories bar with the total, the part above BMR and the goal, each divided by 1000
     * with integer division. The part above BMR is clamped to 0 and to the total: total 2000 and
     * diff 1640 give 2, 1 and goal/1000; diff -50 gives 0; diff 2500 is cut to 2000.
     */
    private void updateTodayPanel(long totalCalories, long diffCalories, boolean needUpdate) {
        AppSettings appSet = ((iLifeApp) getActivity().getApplication()).getAppComponent();
        int goal = appSet.getCalorieGoal();
        long topValue, bottomValue;
        if (diffCalories > 0)
            topValue = diffCalories;
        else
            topValue = 0;

        if (topValue >= totalCalories)
            topValue = totalCalories;

        bottomValue = topValue;

        DashboardBarFragment barFragment = (DashboardBarFragment) getChildFragmentManager()
                .findFragmentById(R.id.dash_calories_bar_fragment);
        if (barFragment != null) {
            barFragment.updateValues(totalCalories / 1000, bottomValue / 1000, goal / 1000);
        }

        // Only live device readings pass true, which logs an event of type 1 with the total.
        if (needUpdate) {
            // We have got new Calories data
            EventRecord evtRecord = new EventRecord(System.currentTimeMillis() / 1000, 1, totalCalories);
            EventLoggerService.logEvent(getActivity(), evtRecord);
        }
    }

    /**
     * Loads the panels for the local calendar day of timeMillis. A stored day record supplies
     * steps, calories, BMR and sleep, and live values or the cache replace steps and calories when
     * their day matches; without a record the panels show the live or cached values, or 0.
     */
    private void refreshToday(long timeMillis) {
        // Panels are blanked and the record panel chosen before any lookup, so a day with no data
        // never shows the previous day's numbers.
        refreshChildFragments();
        updateRecordFragment(timeMillis);

        DayRecord.SleepStages sleepStages;

        Date date = new Date(timeMillis);
        long now = System.currentTimeMillis();
        Date currentDate = new Date(now);

        // Sets the field read by onProfileValue, not a local flag.
        isToday = date.getYear() == currentDate.getYear()
                && date.getMonth() == currentDate.getMonth()
                && date.getDate() == currentDate.getDate();

        // Day bounds come from the deprecated Date setters in the device's time zone; dayStart in
        // seconds is the lookup key.
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        long dayStart = date.getTime();

        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        date.getTime();

        DataManager dataManager = new DataManager(getActivity());

        ArrayList<DayRecord> entries = new ArrayList<>();
        // At most one record is fetched, keyed by the day start.
        DayRecord record = dataManager.getItemAt(dayStart / 1000, 1);
        if (record != null)
            entries.add(record);

        if (entries.size() <= 0) {
            // no stored record: fall back to live values or the cached ones
            long shownSteps = 0;
            long shownCalories = 0;

            TodayInfoCache todayInfo = TodayInfoCache.loadTodayInfo(getActivity());

            // Live values win only when both are known, the shown day is today and they were
            // stamped today; if they are known but stale, the values stay 0 and the cache is not
            // consulted.
            if (todaySteps != -1 && todayCalories != -1) {
                if (isToday && AppUtils2.isSameDay(todayTimeSecs, System.currentTimeMillis() / 1000)) {
                    shownSteps = todaySteps;
                    shownCalories = todayCalories + todayInfo.diffCalories;
                }
            } else {
                // The cache is used only when its saved second falls on the shown day; a failed
                // parse leaves -1, which is rejected here.
                if (todayInfo != null && todayInfo.dateTimeSec != -1L) {
                    Date cacheDate = new Date(todayInfo.dateTimeSec * 1000);
                    if (date.getYear() == cacheDate.getYear()
                            && date.getMonth() == cacheDate.getMonth()
                            && date.getDate() == cacheDate.getDate()) {
                        shownSteps = todayInfo.steps;
                        shownCalories = todayInfo.calories + todayInfo.diffCalories;
                    }
                }
            }

            updateStepsFragment(shownSteps, false);

            // BMR here uses the seconds elapsed since local midnight today, whatever day is shown.
            // E.g. at 06:00 t is 21600, and a rate of 0.01 gives 216.
            long t = System.currentTimeMillis();
            Date d = new Date(t);
            d.setHours(0);
            d.setMinutes(0);
            d.setSeconds(0);
            long midnight = d.getTime();
            t -= midnight;
            t /= 1000;
            long bmrVal = (long) (NetworkUtils.getCaloriesPerSecond(getActivity()) * t);

            // needUpdate false keeps reloads from logging events.
            updateTodayPanel(shownCalories, shownCalories - bmrVal, false);
            return;
        }

        DayRecord dayRecord = entries.get(0);

        iLifeApp app = (iLifeApp) getActivity().getApplication();
        AppSettings appSet = app.getAppComponent();
        appSet.getStepGoal();
        appSet.getCalorieGoal();

        long todaySec = now / 1000;

        // For today's record the compensated totals computed through DataManager are used; other
        // days use the stored values. Negative steps and calories are clamped to 0.
        long totalSteps = NetworkUtils.isSameDay(todaySec, dayRecord.getRecordTime()) ?
                dayRecord.getCompSteps(dataManager)
                : dayRecord.getSteps();
        if (totalSteps < 0) {
            totalSteps = 0;
        }

        long calories = NetworkUtils.isSameDay(todaySec, dayRecord.getRecordTime()) ?
                dayRecord.getCompCalories(dataManager)
                : dayRecord.getCalories(true);

        double bmrRate = dayRecord.computeRate();
        double bmrVal;
        if (!NetworkUtils.isSameDay(todaySec, dayRecord.getRecordTime())) {
            // full day with BMR (seconds per day)
            bmrVal = (long) (bmrRate * 86400.0);
        } else {
            long t = System.currentTimeMillis();
            Date d = new Date(t);
            d.setHours(0);
            d.setMinutes(0);
            d.setSeconds(0);
            // Integer seconds since midnight times the rate: at 08:00, 28800 × 0.012 = 345.6,
            // truncated to 345 when passed to updateTodayPanel.
            bmrVal = (t - d.getTime()) / 1000 * bmrRate;
        }
        if (calories < 0) {
            calories = 0;
        }

        // Zone times and compensation flags are updated on the record before its sleep stages are
        // read.
        dayRecord.fillZoneTimes(getActivity());
        dayRecord.updateCompFlags(getActivity(), dataManager);

        sleepStages = dayRecord.getSleepStages();

        // loadTodayInfo always returns an object, so the cache checks below need no null test.
        TodayInfoCache todayInfo = TodayInfoCache.loadTodayInfo(getActivity());

        Logger.debug(TAG, "TodayInfoCache -> " + todayInfo.toString());

        // Same override order as the no-record path: fresh live values first, otherwise the cache
        // when its day matches; failing both, the record's own totals stay.
        if (todaySteps != -1 && todayCalories != -1) {
            if (isToday && AppUtils2.isSameDay(todayTimeSecs, System.currentTimeMillis() / 1000)) {
                calories = todayCalories + todayInfo.diffCalories;
                totalSteps = todaySteps;
            }
        } else if (todayInfo.dateTimeSec != -1) {
            Date cacheDate = new Date(todayInfo.dateTimeSec * 1000);
            if (date.getYear() == cacheDate.getYear()
                    && date.getMonth() == cacheDate.getMonth()
                    && date.getDate() == cacheDate.getDate()) {
                totalSteps = todayInfo.steps;
                calories = todayInfo.calories + todayInfo.diffCalories;
            }
        }

        updateStepsFragment(totalSteps, false);
        updateTodayPanel(calories, calories - (long) bmrVal, false);

        // Only this path sets sleep data.
        updateDailySummary(sleepStages);
    }

    /**
     * An empty status hides the subtitle with INVISIBLE, so the layout keeps its space; nothing
     * happens before the view fields are bound.
     */
    private void setSubtitle(String status) {
        if (subtitleText == null)
            return;

        if (status.length() <= 0) {
            subtitleText.setVisibility(View.INVISIBLE);
        } else {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(status);
        }
    }

    /**
     * The pulse image next to the title is visible only for animated statuses; nothing happens
     * before the views are bound or once detached.
     */
    private void setStatusText(int resId, boolean animate) {
        Activity activity = getActivity();
        if (titleText != null && activity != null) {
            titleText.setText(activity.getString(resId));
            pulseImage.setVisibility(animate ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Supplies the device settings held by the application's settings component to dashboard
     * action callers.
     */
    @Override
    public DeviceSettings getDeviceSettings() {
        iLifeApp app = (iLifeApp) getActivity().getApplication();
        AppSettings appSet = app.getAppComponent();
        return appSet.getDeviceSettings();
    }

    /**
     * Rebuilds the badge from the first event DataManager returns and the event count, -1 when
     * there are none; redraws the month view when a steps or calories list event exists; and
     * raises a new-event notification when the last seen event key is gone.
     */
    private void refreshEvents() {
        DataManager dataManager = new DataManager(getActivity());
        long nowSec = System.currentTimeMillis() / 1000;

        long count = -1;
        String evtMsg;
        ArrayList<EventRecord> evtRecords = dataManager.getAllEvents();
        if (evtRecords != null && evtRecords.size() > 0) {
            evtMsg = getEventMessage(evtRecords.get(0));
            count = evtRecords.size();
        } else {
            evtMsg = getString(R.string.events_no_data);
        }

        // A new BadgeFragment replaces the old one on each call rather than being updated in
        // place.
        BadgeFragment badgeFragment = BadgeFragment.newInstance(evtMsg, (int) count);
        FragmentTransaction tr = getChildFragmentManager().beginTransaction();
        tr.replace(R.id.badge_frame, badgeFragment);
        tr.commit();

        boolean refreshCalendar = false;
        ArrayList<EventRecord> arrayList = dataManager.getEventsInRange(0, nowSec);
        for (int i = 0; i < arrayList.size(); i++) {
            EventRecord evtRecord = arrayList.get(i);
            // Types 201 and 202 are the steps and calories list events in getEventMessage; one is
            // enough to redraw the calendar.
            if (evtRecord.getType() == 201L || evtRecord.getType() == 202L) {
                refreshCalendar = true;
                break;
            }
        }

        if (refreshCalendar) {
            refreshCalendarDay();
        }

        if (evtRecords == null)
            return;

        Context ctx = getActivity();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // -1 means no event has been marked as seen, so no notification is raised. E.g. a stored
        // key 42 with listed keys 40 and 41 raises one.
        long lastIdx = pref.getLong(UserEventService.lastUpdateEventIdKey, -1L);
        if (lastIdx != -1) {
            // notify when the last seen event is no longer in the list
            boolean isLast = true;
            for (int i = 0; i < evtRecords.size(); i++) {
                EventRecord evtRecord = evtRecords.get(i);
                if (evtRecord.getDbKey() == lastIdx) {
                    isLast = false;
                    break;
                }
            }

            if (isLast) {
                AppUtils2.showNotification(getActivity(), getString(R.string.new_event));
            }
        }
    }

    /**
     * Redraws the month view at the day selected in the strip.
     */
    private void refreshCalendarDay() {
        FragmentManager fm = getChildFragmentManager();
        CalendarShiftFragment calendarFragment = (CalendarShiftFragment) fm.findFragmentById(R.id.dash_calendar_fragment);
        if (calendarFragment != null) {
            long selDate = calendarFragment.getSelectedDate();
            Date date = new Date(selDate);
            MonthViewFragment monthFragment = (MonthViewFragment) fm.findFragmentById(R.id.dash_calendar_month);
            if (monthFragment != null) {
                monthFragment.setDisplayDate(date, true);
            }
        }
    }

    private void updateDailySummary(DayRecord.SleepStages sleepStages) {
        FragmentManager manager = getChildFragmentManager();
        SleepSummaryBarFragment fragment = (SleepSummaryBarFragment) manager.findFragmentById(R.id.dash_sleep_fragment);
        if (fragment != null) {
            fragment.setSleepData(sleepStages);
        }
    }

    /**
     * Sets the steps bar against the user's step goal; needUpdate true, used only for live
     * readings, also logs an event of type 2 with the value.
     */
    private void updateStepsFragment(long curValue, boolean needUpdate) {
        iLifeApp app = (iLifeApp) getActivity().getApplication();
        AppSettings appSet = app.getAppComponent();

        int goal = appSet.getStepGoal();
        FragmentManager manager = getChildFragmentManager();
        BarProgressFragment barFragment = (BarProgressFragment) manager.findFragmentById(R.id.dash_steps_bar_fragment);
        if (barFragment != null) {
            barFragment.setProgress(curValue, goal);
        }

        if (needUpdate) {
            // We have got new Steps data
            EventRecord evtRecord = new EventRecord(System.currentTimeMillis() / 1000, 2, curValue);
            EventLoggerService.logEvent(getActivity(), evtRecord);
        }
    }

    /**
     * Passes the index, or -1 to blank the bar, to the UV bar when it exists.
     */
    private void updateUvFragment(int uvId) {
        FragmentManager manager = getChildFragmentManager();
        UvIndexBarFragment barFragment = (UvIndexBarFragment) manager.findFragmentById(R.id.dash_uv_index_bar);
        if (barFragment != null) {
            barFragment.showUvIndex(uvId);
        }
    }

    /**
     * Picks the day panel. Today without a workout shows NoDataFragment. Any day with one shows
     * DailyIconFragment, reused through showDay. A past day without one shows NoRecordFragment.
     * A panel of the right type is kept to avoid needless replacement.
     */
    private void updateRecordFragment(long timeMillis) {
        // While hidden, the panel is left unchanged.
        if (!visible)
            return;

        Date date = new Date(timeMillis);
        Date currentDate = new Date(System.currentTimeMillis());
        // Local flag; the isToday field is set separately by refreshToday.
        boolean isToday = date.getYear() == currentDate.getYear()
                && date.getMonth() == currentDate.getMonth()
                && date.getDate() == currentDate.getDate();

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment baseFrag = fragmentManager.findFragmentById(R.id.dash_today_fragment);
        WorkoutSummary2 summary = findLastRecordOfDay(timeMillis);
        if (isToday && summary == null) {
            if (baseFrag != null && baseFrag instanceof NoDataFragment)
                return;

            FragmentTransaction tr = fragmentManager.beginTransaction();
            Fragment fragment = NoDataFragment.newInstance();
            tr.replace(R.id.dash_today_fragment, fragment);
            tr.commit();
        } else {
            if (summary != null) {
                if (baseFrag != null && baseFrag instanceof DailyIconFragment) {
                    ((DailyIconFragment) baseFrag).showDay(timeMillis);
                    return;
                }

                FragmentTransaction tr = fragmentManager.beginTransaction();
                Fragment fragment = DailyIconFragment.newInstance(timeMillis);
                tr.replace(R.id.dash_today_fragment, fragment);
                tr.commit();
            } else {
                if (baseFrag != null && baseFrag instanceof NoRecordFragment)
                    return;

                FragmentTransaction tr = fragmentManager.beginTransaction();
                Fragment fragment = NoRecordFragment.newInstance();
                tr.replace(R.id.dash_today_fragment, fragment);
                tr.commit();
            }
        }
    }

    /**
     * Only the sync code clears the pending-sync preference and rebuilds the options menu; other
     * results are ignored.
     */
    @Override
    public void onSyncResult(int result) {
        if (result == ConfigDialog.SYNC_CODE) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).
                    edit().putBoolean("MA_SYNC_PENDING", false).commit();
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onBadgeTapped() {
        showEventDialog();
    }

    /**
     * Tapping the date expands the month view at the shown day, or at today when none is picked.
     */
    @Override
    public void onDateClick() {
        setCalendarExpanded(true);
        MonthViewFragment monthFragment = (MonthViewFragment) getChildFragmentManager()
                .findFragmentById(R.id.dash_calendar_month);
        if (monthFragment != null) {
            long ts = curDisplayMillis > 0 ? curDisplayMillis : System.currentTimeMillis();
            monthFragment.setCurrentDate(new Date(ts));
        }
    }

    /**
     * Called by the day strip; the stored day is what later month views and detail pages use.
     */
    @Override
    public void onDateSelected(long timeMillis) {
        curDisplayMillis = timeMillis;

        refreshToday(timeMillis);

        MonthViewFragment monthFragment = (MonthViewFragment) getChildFragmentManager()
                .findFragmentById(R.id.dash_calendar_month);
        if (monthFragment != null) {
            monthFragment.setCurrentDate(new Date(timeMillis));
        }
    }

    public void onPageChanged(int pageIndex) {

    }

    /**
     * A left swipe moves the strip forward a day and a right swipe moves it back; without a strip
     * nothing happens.
     */
    @Override
    public void onSwipeLeft() {
        CalendarShiftFragment calendarFragment = (CalendarShiftFragment) getChildFragmentManager()
                .findFragmentById(R.id.dash_calendar_fragment);
        if (calendarFragment != null)
            calendarFragment.nextDay();
    }

    @Override
    public void onSwipeRight() {
        CalendarShiftFragment calendarFragment = (CalendarShiftFragment) getChildFragmentManager()
                .findFragmentById(R.id.dash_calendar_fragment);
        if (calendarFragment != null)
            calendarFragment.previousDay();
    }

    /**
     * Android lifecycle methods...
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Restores the live values and selection saved in onSaveInstanceState, then reads the battery
     * icon ids.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            isToday = savedInstanceState.getBoolean("m_isToday");
            todaySteps = savedInstanceState.getLong("m_todaySteps");
            todayCalories = savedInstanceState.getLong("m_todayCalories");
            todayTimeSecs = savedInstanceState.getLong("m_todayTimeSecs");
            curDisplayMillis = savedInstanceState.getLong("m_curDispMillisSec");
            uvIndex = savedInstanceState.getInt("m_uvIndex");
        }

        TypedArray iconIds = getActivity().getResources().obtainTypedArray(R.array.device_list_icons);
        for (int i = 0; i < deviceIconIds.length; ++i) {
            // getResourceId returns 0 for entries the array lacks.
            deviceIconIds[i] = iconIds.getResourceId(i, 0);
        }
        iconIds.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Any stored value outside the six DayDrawables types falls back to TYPE_HEADER.
        deviceMode = pref.getInt("MA_LAST_DEVICE_MODE_IDX", R.drawable.ic_device_mode_default);
        if (deviceMode != DayDrawables.TYPE_HEADER
                && deviceMode != DayDrawables.TYPE_TODAY
                && deviceMode != DayDrawables.TYPE_WEEK
                && deviceMode != DayDrawables.TYPE_SELECTED
                && deviceMode != DayDrawables.TYPE_EVENT && deviceMode != DayDrawables.TYPE_OTHER) {
            deviceMode = DayDrawables.TYPE_HEADER;
        }

        // Default 4 is the last slot of the five-entry icon table.
        batteryLevel = pref.getInt("MA_LAST_DEVICE_BATTERY_IDX", 4);

        // Created without a Looper argument, so it handles messages on the thread that calls
        // onCreateView. Every message is dropped while the service is unbound or the fragment is
        // detached, so codes sent before onServiceConnected, such as the battery index posted
        // below, may have no effect.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (sensorService == null || getActivity() == null)
                    return;

                // Code 0 comes from onServiceConnected: it adds the three listeners, then shows
                // synchronizing while measuring, or my_datum for state 2, not connected for 0 and
                // deactivated with pulse for any other state.
                if (msg.what == 0) {
                    sensorService.addStateListener(deviceStateListener);
                    sensorService.addDataListener(measureListener);
                    sensorService.addMeasureListener(connectionListener);

                    if (!isMeasuring()) {
                        int snrState = sensorService.getSnrState();

                        if (snrState == 2) {
                            setStatusText(R.string.my_datum, false);
                        } else if (snrState == 0) {
                            setStatusText(R.string.datum_is_not_connected, false);
                        } else {
                            setStatusText(R.string.datum_is_deactivated, true);
                        }

                        startButton.setEnabled(snrState == 2);
                    } else {
                        setStatusText(R.string.synchronizing_data, true);
                    }

                    return;
                }

                // Code 1 carries a status state. States 0, 1, 3, 4 and 5 also set uvIndex to -1
                // and blank the UV bar; only 0 to 2 clear the subtitle, so a progress percent
                // stays during 3 to 5. Other values besides 100 do nothing.
                if (msg.what == 1) {
                    int state = (int) ((Long) msg.obj).longValue();
                    switch (state) {
                        case 0:
                            setStatusText(R.string.datum_is_not_connected, false);
                            setSubtitle("");
                            uvIndex = -1;
                            updateUvFragment(uvIndex);
                            break;
                        case 1:
                            setStatusText(R.string.datum_is_deactivated, true);
                            setSubtitle("");
                            uvIndex = -1;
                            updateUvFragment(uvIndex);
                            break;
                        case 2:
                            setStatusText(R.string.my_datum, false);
                            setSubtitle("");
                            break;
                        case 3:
                            setStatusText(R.string.synchronizing_data, true);
                            uvIndex = -1;
                            updateUvFragment(uvIndex);
                            break;
                        case 4:
                            setStatusText(R.string.measuring_steps_and_calories, true);
                            uvIndex = -1;
                            updateUvFragment(uvIndex);
                            break;
                        case 5:
                            setStatusText(R.string.connecting, true);
                            uvIndex = -1;
                            updateUvFragment(uvIndex);
                            break;
                        // Rebuilds the title with activity tracker figures, keeping the text
                        // before the first bar: a title Ready|T:... gives pos 5 and keeps Ready.
                        // When no bar exists or it is the first character, the whole title is
                        // kept.
                        case 100:
                            if (titleText == null)
                                return;
                            else {
                                String oriTitle = titleText.getText().toString();
                                int pos = oriTitle.indexOf("|");
                                if (pos < 1)
                                    pos = oriTitle.length();

                                Formatter formatter = new Formatter(getActivity());
                                String sedentaryTime = formatter.formatHms(ActivityTracker2.getSedentaryTime());
                                Long recentActivity = Long.valueOf(ActivityTracker2.getRecentActivity());
                                Long longActivity = Long.valueOf(ActivityTracker2.getLongActivity());
                                String newTitle = String.format("%s|T:%s|1ms:%d|3ms:%d\r\n1min->20 or 3min->40",
                                        oriTitle.substring(0, pos),
                                        sedentaryTime, recentActivity, longActivity
                                );

                                titleText.setText(newTitle);
                                return;
                            }
                    }

                    return;
                }

                // Code 2 sets the battery icon; indices outside the table, e.g. -1 or 5, are
                // ignored.
                if (msg.what == 2) {
                    int level = (int) ((Long) msg.obj).longValue();
                    if (level >= 0 && level < deviceIconIds.length) {
                        batteryLevel = level;
                        batteryImage.setImageResource(deviceIconIds[batteryLevel]);
                    }
                    return;
                }

                // Code 3 draws the mode icon from the high byte of the screen value; a drawable id
                // of 0 leaves the mode and icon unchanged.
                if (msg.what == 3) {
                    int data = (int) ((Long) msg.obj).longValue();
                    int highByte = DayDrawables.getHighByte(data);
                    int modeResId = DayDrawables.getDrawableResId(highByte, getActivity());
                    if (modeResId == 0)
                        return;

                    deviceMode = highByte;
                    modeImage.setImageResource(modeResId);

                    return;
                }

                // Code 4 shows progress as a percent subtitle, so 42 becomes 42%.
                if (msg.what == 4) {
                    int progress = (int) ((Long) msg.obj).longValue();
                    String progMessage = String.format("%d%%", progress);

                    setSubtitle(progMessage);
                    return;
                }

                // Code 5 updates the steps bar and logs the live value as an event.
                if (msg.what == 5) {
                    int steps = (int) ((Long) msg.obj).longValue();
                    updateStepsFragment(steps, true);
                    return;
                }

                // Code 6 subtracts BMR since local midnight and logs the total: 2000 calories at
                // 10:00 with a rate of 0.01 gives t = 36000, bmr 360 and diff 1640.
                if (msg.what == 6) {
                    int calories = (int) ((Long) msg.obj).longValue();
                    long t = System.currentTimeMillis();
                    Date d = new Date(t);
                    d.setHours(0);
                    d.setMinutes(0);
                    d.setSeconds(0);
                    long midnight = d.getTime();
                    t -= midnight;
                    t /= 1000;
                    long bmrVal = (long) (NetworkUtils.getCaloriesPerSecond(getActivity()) * t);

                    updateTodayPanel(calories, calories - bmrVal, true);
                    return;
                }

                // Code 7 shows a new UV index on the UV bar.
                if (msg.what == 7) {
                    int nUvId = (int) ((Long) msg.obj).longValue();
                    updateUvFragment(nUvId);
                }
            }
        };

        rootView = inflater.inflate(R.layout.fragment_dashboard_layout, container, false);

        // control the focus of UI
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Swipes on the dashboard move the day shown.
        final SwipeGestureDetector swipeDetector = new SwipeGestureDetector(getActivity(), this);
        // Touches on the root view go to the swipe detector, whose result decides whether the
        // touch is consumed.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return swipeDetector.onTouchEvent(event);
            }
        });

        // Login decides whether the pals button and pane are wired, and feature set B decides the
        // UV button.
        UserProfile profile = UserProfile.load(getActivity());
        boolean isLogin = profile.isLoggedIn();
        boolean fsb = AppUtils2.hasFeatureSetB(getActivity());

        titleText = (TextView) rootView.findViewById(R.id.text_status);
        subtitleText = (TextView) rootView.findViewById(R.id.text_detail);

        rootView.findViewById(R.id.top_frame);
        startButton = (Button) rootView.findViewById(R.id.bu_start);
        // handleSyncToggle returning true puts the title into the synchronizing state and disables
        // the button until a state 2 callback enables it again.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                boolean disable = activity.handleSyncToggle();
                if (disable) {
                    sendMessage(1, 3);
                    v.setEnabled(false);
                }
            }
        });

        // Before binding completes the button starts disabled, and message code 0 or a state
        // callback sets it later.
        if (sensorService == null) {
            startButton.setEnabled(false);
        } else {
            boolean enable = sensorService.getSnrState() == 2;
            startButton.setEnabled(enable);
        }

        // Steps, calories and history buttons open indices 0, 1 and 2; all buttons share
        // touchListener so pressing one resets the others.
        Button mStepsButton = (Button) rootView.findViewById(R.id.bu_steps);
        mStepsButton.setOnTouchListener(touchListener);
        mStepsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWorkoutDetail(0, -1);
            }
        });
        Button mCaloriesButton = (Button) rootView.findViewById(R.id.bu_calories);
        mCaloriesButton.setOnTouchListener(touchListener);
        mCaloriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWorkoutDetail(1, -1);
            }
        });
        Button mDetailButton = (Button) rootView.findViewById(R.id.bu_detail);
        mDetailButton.setOnTouchListener(touchListener);
        mDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager ft = getChildFragmentManager();
                Fragment fragment = ft.findFragmentById(R.id.dash_today_fragment);
                // With NoDataFragment shown, the detail button switches the activity to its detail
                // function; otherwise it opens the week steps page.
                if (fragment != null && fragment instanceof NoDataFragment) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.selectFunction(MainActivity.FUN_DETAIL);
                    }
                } else {
                    openWorkoutDetail(3, -1);
                }
            }
        });
        Button mHistoryButton = (Button) rootView.findViewById(R.id.bu_history);
        mHistoryButton.setOnTouchListener(touchListener);
        mHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWorkoutDetail(2, -1);
            }
        });

        // The pals button and activity pane exist only for logged-in users; the pane is hidden
        // otherwise.
        if (isLogin) {
            Button mPalsButton = (Button) rootView.findViewById(R.id.bu_my_pats);
            mPalsButton.setOnTouchListener(touchListener);
            mPalsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.selectFunction(MainActivity.FUN_STATS);
                    }
                }
            });
        }

        if (fsb) {
            Button mUvButton = (Button) rootView.findViewById(R.id.bu_uv_index);
            mUvButton.setOnTouchListener(touchListener);
            mUvButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A UV index below 0 means no reading yet, so a toast asks the user to wear
                    // the device.
                    if (uvIndex < 0) {
                        String uvNotification = AppUtils2.replaceDeviceName(getActivity(),
                                getString(R.string.pls_wear_your_device));
                        Toast.makeText(getActivity(), uvNotification, Toast.LENGTH_LONG).show();
                        return;
                    }

                    openWorkoutDetail(4, uvIndex);
                }
            });
        }

        pulseImage = (ImageView) rootView.findViewById(R.id.heart_beat_image);
        modeImage = (ImageView) rootView.findViewById(R.id.day_icon_image);
        batteryImage = (ImageView) rootView.findViewById(R.id.pace_icon_image);
        transitionContainer = (ViewGroup) rootView.findViewById(R.id.top_text_layout);

        heartRateContainer = (ViewGroup) rootView.findViewById(R.id.heart_rate_layout);
        heartRateIcon = (ImageView) rootView.findViewById(R.id.heart_rate_image);
        heartRateText = (TextView) rootView.findViewById(R.id.text_heartrate_value);

        // Heart rate views follow feature set A; onResume applies the same rule again.
        heartRateContainer.setVisibility(isDeviceSettingEnabled() ? View.VISIBLE : View.GONE);
        heartRateText.setVisibility(isDeviceSettingEnabled() ? View.VISIBLE : View.GONE);
        heartRateText.setText("");
        heartRateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The heart rate page opens only for supported devices.
                if (AppUtils2.isSupportedDevice(getActivity())) {
                    openWorkoutDetail(5, -1);
                }
            }
        });

        // Starts the frame animation of the pulse image's background; setStatusText shows or hides
        // that image.
        AnimationDrawable frameAnim = (AnimationDrawable) pulseImage.getBackground();
        frameAnim.start();

        // Child fragments are created only when the child manager holds none for a slot, so
        // restored instances keep their state; all additions go out in one commit.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        CalendarShiftFragment calendarFragment = (CalendarShiftFragment) fm.findFragmentById(R.id.dash_calendar_fragment);
        if (calendarFragment == null) {
            calendarFragment = CalendarShiftFragment.newInstance(0);
            tr.replace(R.id.dash_calendar_fragment, calendarFragment);
        }
        MonthViewFragment monthFragment = (MonthViewFragment) fm.findFragmentById(R.id.dash_calendar_month);
        if (monthFragment == null) {
            Date curDate = new Date(System.currentTimeMillis());
            monthFragment = MonthViewFragment.newInstance(curDate);
            tr.replace(R.id.dash_calendar_month, monthFragment);
        } else {
            // A restored month view is moved to the shown day, or to today.
            long ts = curDisplayMillis > 0 ? curDisplayMillis : System.currentTimeMillis();
            monthFragment.setCurrentDate(new Date(ts));
        }

        // The listener belongs to this fragment instance, so it is attached again on every view
        // creation.
        monthFragment.setDateSelectListener(calendarListener);

        Fragment barFragment = fm.findFragmentById(R.id.dash_steps_bar_fragment);
        if (barFragment == null) {
            barFragment = BarProgressFragment.newInstance();
            tr.replace(R.id.dash_steps_bar_fragment, barFragment);
        }

        barFragment = fm.findFragmentById(R.id.dash_calories_bar_fragment);
        if (barFragment == null) {
            barFragment = DashboardBarFragment.newInstance();
            tr.replace(R.id.dash_calories_bar_fragment, barFragment);
        }

        Fragment fragment = fm.findFragmentById(R.id.dash_sleep_fragment);
        if (fragment == null) {
            fragment = SleepSummaryBarFragment.newInstance();
            tr.replace(R.id.dash_sleep_fragment, fragment);
        }

        if (isLogin) {
            Fragment palsFragment = fm.findFragmentById(R.id.dash_pals_activity_fragment);
            if (palsFragment == null) {
                palsFragment = PalsActivityFragment.newInstance();
                tr.replace(R.id.dash_pals_activity_fragment, palsFragment);
            }
        } else {
            ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.dash_left_pane);
            layout.setVisibility(View.GONE);
        }

        tr.commit();

        // Initial status is the deactivated text with pulse; message code 0 replaces it once the
        // service binds.
        setStatusText(R.string.datum_is_deactivated, true);
        // The icons are also set directly, since the code 2 message can be dropped before the
        // service is bound.
        sendMessage(2, batteryLevel);
        modeImage.setImageResource(DayDrawables.getDrawableResId(deviceMode, getActivity()));
        batteryImage.setImageResource(deviceIconIds[batteryLevel]);

        // Restores the last calendar layout and persists it again through setCalendarExpanded.
        calendarExpanded = pref.getBoolean("MA_LAST_CALENDAR_EXPAND", false);
        setCalendarExpanded(calendarExpanded);

        // True only when a service reference is still held from an earlier view, which then shows
        // the synchronizing state at once.
        boolean isMeasuring = isMeasuring();
        if (isMeasuring)
            sendMessage(1, 3);

        // Any restored UV index is discarded; the next device reading sets it again.
        uvIndex = -1;

        // Binding, the data receiver and the rebind timer start last, after the handler and views
        // they feed exist.
        bindSensorService();
        registerDataReceiver();
        startRefreshTimer();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tears down in reverse of onCreateView: timer, data receiver, service listeners, binding and
     * handler. Mode and battery are saved for the next view, the live values go back to -1, and a
     * queued display hint is removed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        cancelRefreshTimer();

        unregisterDataReceiver();
        if (sensorService != null) {
            sensorService.removeStateListener(deviceStateListener);
            sensorService.removeDataListener(measureListener);
            sensorService.removeMeasureListener(connectionListener);
        }
        unbindSensorService();

        // After this, sendMessage drops anything the service still delivers.
        uiHandler = null;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        pref.edit().putInt("MA_LAST_DEVICE_MODE_IDX", deviceMode).commit();
        pref.edit().putInt("MA_LAST_DEVICE_BATTERY_IDX", batteryLevel).commit();

        todaySteps = -1;
        todayCalories = -1;
        todayTimeSecs = -1;

        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves today's live steps and calories to the cache when they were stamped today, keeping
        // the cached diffCalories, so the next view can show them before the device reports.
        if (todaySteps != -1 && AppUtils2.isSameDay(todayTimeSecs, System.currentTimeMillis() / 1000)) {
            TodayInfoCache todayInfo = TodayInfoCache.loadTodayInfo(getActivity());
            todayInfo.steps = todaySteps;
            todayInfo.calories = todayCalories;
            todayInfo.dateTimeSec = System.currentTimeMillis() / 1000;
            TodayInfoCache.saveTodayInfo(getActivity(), todayInfo);
        }

        visible = false;
        unregisterStatusReceiver();

        // startPulse also refuses to run while the fragment is not resumed.
        stopPulse();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requires a MainActivity host.
        MainActivity activity = (MainActivity) getActivity();
        activity.applyActionBarMode(false, "");

        registerStatusReceiver();
        refreshEvents();

        heartRateContainer.setVisibility(isDeviceSettingEnabled() ? View.VISIBLE : View.GONE);
        heartRateText.setVisibility(isDeviceSettingEnabled() ? View.VISIBLE : View.GONE);

        updateUvPanel();

        // From here on, event broadcasts, no-display hints and record panel updates take effect.
        visible = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match the ones read in onCreate.
        outState.putBoolean("m_isToday", isToday);
        outState.putLong("m_todaySteps", todaySteps);
        outState.putLong("m_todayCalories", todayCalories);
        outState.putLong("m_todayTimeSecs", todayTimeSecs);
        outState.putLong("m_curDispMillisSec", curDisplayMillis);
        outState.putInt("m_uvIndex", uvIndex);
    }

    @Override
    public void refresh() {
        // Called by the record list to refresh the badge while visible.
        if (visible) {
            refreshEvents();
        }
    }

    /**
     * Measuring starts only from idle state 2. Index 0 sets display mode 0x02, 1 sets 0x01, and
     * anything else sets 0x00. States 0 and 1 report not ready, and any other state reports busy.
     */
    @Override
    public void onSelectDone(int id, int index) {
        if (sensorService == null)
            return;

        int state = sensorService.getSnrState();
        if (state == 2) {
            AppSettings app = AppSettings.getInstance(getContext());
            if (index == 0) {
                app.setDisplayMode(0x02);
            } else if (index == 1) {
                app.setDisplayMode(0x01);
            } else {
                app.setDisplayMode(0x00);
            }

            DeviceSettings settings = app.getDeviceSettings();
            // Only a true result shows the confirmation toast; false shows nothing.
            Boolean res = sensorService.startMeasure(settings);
            if (res) {
                String toastMsg;
                String title;
                Context ctx;
                // When ActivityTracker2.flagN is set, the toast body is a fixed literal instead of
                // the measure_started string; the title is the same either way.
                if (ActivityTracker2.flagN) {
                    ctx = getContext();
                    title = getString(R.string.hd_rapid_test);
                    toastMsg = "FragmentDashboard(2)-onSelectDone";
                } else {
                    ctx = getContext();
                    toastMsg = getString(R.string.measure_started);
                    title = getString(R.string.hd_rapid_test);
                }
                ActivityTracker2.showToast(ctx, toastMsg, title, false);
            }
        } else if (state == 0
                || state == 1) {
            Toast.makeText(getContext(), getString(R.string.datum_is_not_ready), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.datum_is_occupied), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Day totals kept as JSON in default preferences under MA_KEY_TODAY_INFO_CACHE. onPause writes
     * it, and refreshToday and onProfileValue read it to fill or adjust today's values.
     */
    public static class TodayInfoCache {
        /**
         * Epoch seconds of the last save; -1 after a failed parse and 0 for a fresh cache.
         */
        public long dateTimeSec;
        public long steps;
        public long calories;
        /**
         * Added to device calories when shown; loadTodayInfo zeroes it when the save is from
         * another day.
         */
        public long diffCalories;

        public TodayInfoCache() {
            dateTimeSec = 0;
            steps = 0;
            calories = 0;
            diffCalories = 0;
        }

        public TodayInfoCache(String data) {
            JSONObject jsonObject = null;
            // The three main keys must all parse, or the object gets dateTimeSec -1 and keeps zero
            // values, e.g. for a string missing steps. getInt keeps only the int part of each
            // number.
            try {
                jsonObject = new JSONObject(data);
                this.dateTimeSec = jsonObject.getInt("dateTimeSec");
                this.steps = jsonObject.getInt("steps");
                this.calories = jsonObject.getInt("calories");
            } catch (Exception ignored) {
                this.dateTimeSec = -1;
                return;
            }

            // diff_calories is optional and stays 0 when absent.
            try {
                this.diffCalories = jsonObject.getInt("diff_calories");
            } catch (Exception ignored) {
            }
        }

        /**
         * Returns a non-null cache in every case: empty stored text gives a fresh one. A cache
         * saved on another day keeps its steps and calories, which callers check against the shown
         * day, but loses diffCalories.
         */
        public static TodayInfoCache loadTodayInfo(Context context) {
            String jsonString = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("MA_KEY_TODAY_INFO_CACHE", "");
            TodayInfoCache todayInfo;
            if (jsonString.length() > 0) {
                todayInfo = new TodayInfoCache(jsonString);
                if (!AppUtils2.isSameDay(todayInfo.dateTimeSec, System.currentTimeMillis() / 1000)) {
                    todayInfo.diffCalories = 0;
                }
            } else {
                todayInfo = new TodayInfoCache();
            }
            return todayInfo;
        }

        /**
         * Stores the toString JSON; if that string is empty, the next load treats it as no cache.
         */
        public static void saveTodayInfo(Context con, TodayInfoCache todayInfo) {
            PreferenceManager.getDefaultSharedPreferences(con).edit()
                    .putString("MA_KEY_TODAY_INFO_CACHE", todayInfo.toString()).commit();
        }

        /**
         * Writes all four fields, including diff_calories, so the string constructor restores
         * them.
         */
        @Override
        public String toString() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("dateTimeSec", this.dateTimeSec);
                jsonObject.put("steps", this.steps);
                jsonObject.put("calories", this.calories);
                jsonObject.put("diff_calories", this.diffCalories);
                return jsonObject.toString();
            } catch (Exception ignored) {

            }

            return "";
        }
    }

    /**
     * Created and registered in registerDataReceiver; parses the MA_USER_EVENT_DATA JSON into an
     * EventRecord and hands it to onEventReceived.
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with any other action are ignored.
            if (intent.getAction().equals("com.branotix.fenvazo.ui.FragmentDashboard.data")) {
                String data = intent.getStringExtra("MA_USER_EVENT_DATA");
                EventRecord evtRecord = new EventRecord();
                evtRecord.fromJson(data);
                onEventReceived(evtRecord);
            }
        }
    }
}
