/*
 * Shows one day of activity (step progress, calorie summary, sleep, workout summary, latest event)
 * together with the live state of a connected device. It binds to SensorService and registers
 * three listener objects on it; their callbacks turn device events into small integer messages
 * posted to messageHandler, which updates the status text, icons and progress cells. Choosing a
 * day through the shift strip, the month calendar or a swipe leads to loadDayData, which reads
 * stored records through DataManager and overlays live readings kept in todaySteps/todayCalories
 * or in TodayInfoCache in the default SharedPreferences. onCreateView binds the service, registers
 * the data receiver and starts a 3-second rebinding timer, and onDestroyView undoes all three.
 * onPause saves live readings to the cache, and onResume registers the options receiver and
 * rebuilds the event and action cells.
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
import app.util.SyncStatusReceiver;
import app.util.DashboardCallbacks;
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
 * Dashboard 主页面
 */
public class PercentageDashboardFragment extends Fragment
        implements CompactCalendarShiftFragment.CompactCalendarShiftListener
        , SwipeGestureDetector.SwipeListener, RecordListFragment.ParentRefreshListener
        , EventSummaryFragment.EventSummaryListener, DashboardCallbacks.DashboardActionListener,
        ConfigDialog.SyncListener {
    /**
     * Log tag used for the cache dump in loadDayData and for the warning when rebinding the
     * service.
     */
    private static final String TAG = PercentageDashboardFragment.class.getSimpleName();
    /**
     * Device screen type behind the mode icon: restored from preferences in onCreateView, replaced
     * by MSG_DEVICE_MODE_CHANGED and written back in onDestroyView.
     */
    private int deviceModeIdx = 0;

    /**
     * 广播接收器
     */
    public class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is assumed non-null. The "MA_USER_EVENT_DATA" extra is parsed as
            // EventRecord JSON and passed to handleUserEvent, which does nothing while the
            // fragment is not visible.
            if (intent.getAction().equals(ACTION_DASHBOARD_DATA)) {
                String json = intent.getStringExtra("MA_USER_EVENT_DATA");
                EventRecord eventRecord = new EventRecord();
                eventRecord.fromJson(json);
                handleUserEvent(eventRecord);
            }
        }
    }

    /**
     * Null means no receiver is registered. register and unregister both test it, so repeated
     * calls neither register twice nor unregister an unknown receiver.
     */
    private DataReceiver dataReceiver = null;

    /**
     * Snapshot of today's live step and calorie readings, stored as JSON under
     * "MA_KEY_TODAY_INFO_CACHE" so a view created later can show them before a new reading
     * arrives. dateTimeSec is in seconds since the epoch. diffCalories is a correction added to
     * the live calorie value in loadDayData and onProfileValue.
     */
    public static class TodayInfoCache {
        /**
         * 0 in a freshly created cache and -1 after a failed parse. Readers test for -1 before
         * trusting steps and calories.
         */
        public long dateTimeSec = 0;
        public long steps = 0;
        public long calories = 0;
        public long diffCalories = 0;

        /**
         * Used by load when nothing is stored, so every field is 0.
         */
        public TodayInfoCache() {

        }

        /**
         * The three required keys are read as ints, and if any is missing or unreadable
         * dateTimeSec becomes -1 and parsing stops. diff_calories is optional and stays 0 when
         * absent.
         */
        public TodayInfoCache(String json) {
            JSONObject jobj;
            try {
                jobj = new JSONObject(json);
                this.dateTimeSec = jobj.getInt("dateTimeSec");
                this.steps = jobj.getInt("steps");
                this.calories = jobj.getInt("calories");
            } catch (Exception e) {
                // -1 is the marker that load and loadDayData check before using steps and
                // calories.
                this.dateTimeSec = -1;
                return;
            }
            // Read in its own try block so that a stored string without this key still gives valid
            // steps and calories.
            try {
                this.diffCalories = jobj.getInt("diff_calories");
            } catch (Exception ex) {
            }
        }

        /**
         * 从存储中加载保存的 TodayInfoCache
         * @param context 上下文
         * @return TodayInfoCache
         */
        public static TodayInfoCache load(Context context) {
            // An empty or missing stored string gives a zero cache. Otherwise the string is
            // parsed, and if its timestamp is not from the current day diffCalories is cleared in
            // memory only; the stored copy keeps it until the next save. Steps and calories are
            // kept, and callers compare dates themselves.
            SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(context);
            String cacheString = storage.getString("MA_KEY_TODAY_INFO_CACHE", "");
            TodayInfoCache inst;
            if (cacheString.length() > 0) {
                inst = new TodayInfoCache(cacheString);
                if (!AppUtils2.isSameDay(inst.dateTimeSec, System.currentTimeMillis() / 1000)) {
                    inst.diffCalories = 0;
                }
            } else {
                inst = new TodayInfoCache();
            }
            return inst;
        }

        /**
         * 保存 TodayInfoCache 至缓存
         * @param context 上下文
         * @param inst TodayInfoCache
         */
        public static void save(Context context, TodayInfoCache inst) {
            // commit() writes synchronously. If toString fails it stores "", which load then
            // treats as no cache.
            SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(context);
            storage.edit().putString("MA_KEY_TODAY_INFO_CACHE", inst.toString()).commit();
        }

        @Override
        public String toString() {
            // Writes all four fields under the same keys the parsing constructor reads, so save
            // followed by load round-trips them.
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("dateTimeSec", this.dateTimeSec);
                jobj.put("steps", this.steps);
                jobj.put("calories", this.calories);
                jobj.put("diff_calories", this.diffCalories);
            } catch (Exception e) {
                return "";
            }
            return jobj.toString();
        }
    }

    /**
     * One listener is shared by every pulse AnimatorSet. When a set ends it starts the next beat
     * unless a cancel was seen. After a cancelled set ends the field is cleared, so the next
     * pulseHeartRate call builds a fresh listener with stopped false.
     */
    private Animator.AnimatorListener animatorListener = null;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. messageHandler drops every
     * message while it is null, and most callbacks test it first.
     */
    private SensorService sensorService;
    private TextView statusText;
    private ImageView signalIcon;
    private ImageView deviceModeIcon;
    private ViewGroup heartRateContainer;
    private ImageView heartRateIcon;
    private TextView heartRateText;
    private ViewGroup transitionContainer;
    private ImageView batteryIcon;
    private TextView hintText;

    /**
     * Index into batteryIconIds. MSG_BATTERY_CHANGED accepts only 0 to 4, and 4 is the default
     * when nothing was saved.
     */
    private int batteryIdx = 4;

    /**
     * -1 means no UV reading is available. The UV button shows a no-data toast while the value is
     * negative, and state messages 0, 1, 3, 4 and 5 reset it.
     */
    private int uvIndex = -1;
    /**
     * The pulse set and its two scale animators are created lazily in pulseHeartRate and nulled
     * together by stopPulse, which forces a rebuild on the next heart-rate value.
     */
    private AnimatorSet pulseSet;
    private ObjectAnimator scaleDownAnimator;
    private ObjectAnimator scaleUpAnimator;

    // the activity steps stored in dashboard
    private long todaySteps = -1;
    // the activity calories stored in dashboard
    private long todayCalories = -1;
    // the time stored in dashboard
    private long todayTimeSecs = -1;

    /**
     * Created by startPollingTimer in onCreateView and cancelled in onDestroyView.
     */
    private Timer timer;
    /**
     * Mirrors the preference "MA_LAST_CALENDAR_EXPAND", so the expanded or collapsed calendar
     * survives recreation of the view.
     */
    private boolean isCalendarExpanded;
    private LayoutTransition layoutTransition;
    private SyncStatusReceiver optionsReceiver;

    /**
     * Set by loadDayData for the displayed day. onProfileValue pushes live steps and calories only
     * while it is true, so a past day on screen is not overwritten by device readings.
     */
    private boolean isToday;
    /**
     * A value of 0 or less means no explicit date was picked and today is implied. onDateSelected
     * stores the chosen time, and openDetail refuses day pages when this value lies in the future.
     */
    private long currentDisplayMillis;
    /**
     * At most one delayed no-display hint is pending: toastHandler is non-null from posting until
     * the runnable runs or onDestroyView removes it.
     */
    private Runnable toastRunnable;
    private Handler toastHandler;
    private Button syncButton;
    /**
     * True from the end of onResume until onPause.
     */
    private boolean visible;

    /**
     * Attached to the month calendar in onCreateView and reattached each time the view is created.
     */
    private MonthViewFragment.DateSelectListener calendarListener = new MonthViewFragment.DateSelectListener() {
        @Override
        public void onDateChanged(Date date) {
        }

        @Override
        public void onTitleClicked() {
            // close calendar
            boolean open = false;
            // Tapping the title collapses the calendar back to the day strip.
            setCalendarExpanded(open);

            // When no explicit date is shown, the strip is moved back to today's offset 0.
            if (currentDisplayMillis <= 0) {
                CompactCalendarShiftFragment shiftFragment = (CompactCalendarShiftFragment) getChildFragmentManager().findFragmentById(R.id.day_shift_container);
                if (shiftFragment != null) {
                    shiftFragment.setShift(0);
                }
            }
        }

        @Override
        public void onDateClicked(Date date) {
            // daysFromToday returns 1 for any time at or after now. Such taps load today directly
            // without moving the strip, while earlier dates move the strip to a zero or negative
            // day offset.
            long shift = daysFromToday(date);
            if (shift > 0) {
                currentDisplayMillis = 0;
                loadDayData(System.currentTimeMillis());
            } else {
                CompactCalendarShiftFragment shiftFragment = (CompactCalendarShiftFragment) getChildFragmentManager().findFragmentById(R.id.day_shift_container);
                if (shiftFragment != null) {
                    shiftFragment.setShift(shift);
                }
            }
        }
    };

    /**
     * Counts whole 24-hour periods between raw timestamps, not calendar days, truncating toward
     * zero and negating. For example, 36 hours before now gives 129,600 / 86,400 = 1, so -1; 10
     * hours before now gives 0.
     */
    private long daysFromToday(Date date) {
        int ONE_DAY = 60 * 60 * 24;
        Date today = new Date(System.currentTimeMillis());
        // 1 marks "now or later" and is never a real offset; onDateClicked uses it to load today.
        if (date.getTime() >= today.getTime()) {
            return 1;
        }
        long daysDiff = (today.getTime() / 1000 - date.getTime() / 1000) / ONE_DAY;
        return -daysDiff;
    }

    /**
     * 构造事件描述消息
     *
     * @param e 事件记录
     * @return 描述消息
     */
    private String buildEventMessage(EventRecord e) {
        // Maps an event's numeric type to localized text, and unknown types give "". The text
        // value is parsed as JSON only when it is non-empty; the result is used by types 105 and
        // 206.
        AppSettings appSettings = ((iLifeApp) getActivity().getApplication()).getAppComponent();
        String msg = null;
        JSONObject jobj = null;
        String textValue = e.getTextValue();
        e.getLongValue();
        long eventType = e.getType();
        if (textValue != null && textValue.length() > 0) {
            jobj = parseEventJson(textValue);
        }
        if (eventType == 101) {
            msg = getString(R.string.event_device_paired);
        } else if (eventType == 201) {
            msg = getString(R.string.event_acquire_day);
        } else if (eventType == 202) {
            msg = getString(R.string.event_using_day_summary);
        } else if (eventType == 102) {
            // An empty or unset user name falls back to default_owner_name before it is put into
            // the fetch-log text.
            String deviceName = appSettings.getUserName();
            if (deviceName == null || deviceName.length() <= 0) {
                deviceName = getString(R.string.default_owner_name);
            }
            msg = String.format(getString(R.string.event_fetch_log), deviceName);
        } else if (eventType == 106) {
            // For type 106 the profile name is preferred, then the app's user name, then the
            // default owner name.
            UserProfile profile = UserProfile.load(getActivity());
            if (!TextUtils.isEmpty(profile.name)) {
                msg = String.format(getString(R.string.event_new_device), profile.name);
            } else {
                String deviceName = appSettings.getUserName();
                if (deviceName == null || deviceName.length() <= 0) {
                    deviceName = getString(R.string.default_owner_name);
                }
                msg = String.format(getString(R.string.event_new_device), deviceName);
            }
        } else if (eventType == 204) {
            msg = AppUtils2.replaceDeviceName(getActivity(), getString(R.string.start_warning_notification));
        } else if (eventType == 103) {
            msg = getString(R.string.event_received_activities);
        } else if (eventType == 203) {
            msg = AppUtils2.getLocalizedString(getActivity(), R.string.watch_config_complete);
        } else if (eventType == 104) {
            msg = getString(R.string.check_device);
        } else if (eventType == 205) {
            msg = getString(2131558776);
        } else if (eventType == 105) {
            // The tip text is looked up from the "index" key. Missing JSON, a missing key or a
            // failed lookup gives an empty message.
            if (jobj != null) {
                try {
                    long index = jobj.getLong("index");
                    msg = TipResources.labelAt(getActivity(), index);
                } catch (Exception ex) {
                    msg = "";
                }
            } else {
                msg = "";
            }
        } else if (eventType == 206) {
            try {
                // "current" is capped at 11 before it is used as the number in the text and as the
                // DayNames lookup, so 15 is shown as 11. With no JSON, jobj is null, the call
                // throws and the handler yields "".
                long index = jobj.getLong("current");
                if (index >= 11) {
                    index = 11;
                }
                msg = String.format(getString(R.string.event_inactive_event), index, getActivity().getString(DayNames.getDayName((int) index)));
            } catch (Exception e1) {
                msg = "";
                e1.printStackTrace();
            }

        } else if (eventType == 301) {
            // 设备主人名称
            String ownerName = appSettings.getUserName();
            // The owner name is not defaulted here. After formatting, the device-name placeholder
            // in the text is replaced.
            msg = String.format(getString(R.string.receive_follow_request), ownerName);
            msg = AppUtils2.replaceDeviceName(getActivity(), msg);
        } else if (eventType == 302) {
            // The push message is parsed from the text value, while the long value holds the
            // message count. A count of 0 or 1 gives "name : message", and a higher count uses the
            // multiple-message format.
            UserProfile.PushMessage2 userMsg = UserProfile.PushMessage2.parseGcmMessage(getActivity(), e.getTextValue());
            long totalMessage = e.getLongValue();
            if (userMsg != null) {
                if (totalMessage <= 1) {
                    msg = String.format("%s : %s", userMsg.userName, userMsg.message);
                } else {
                    // msg starts as "" so that emptiness after the try shows the first format call
                    // threw. If the swapped order also throws, "" is returned.
                    msg = "";
                    try {
                        msg = String.format(getActivity().getString(R.string.receive_multiple_message_ex),
                                totalMessage, userMsg.userName);
                    } catch (Exception ex) {
                    }
                    // 失败时以相反的参数顺序重试
                    if (msg.isEmpty()) {
                        try {
                            msg = String.format(getActivity().getString(R.string.receive_multiple_message_ex),
                                    userMsg.userName, totalMessage);
                        } catch (Exception ex) {
                        }
                    }
                }
            } else {
                msg = "";
            }
        } else if (eventType == 107) {
            // Types 107 and 108 compose "label: status" from two resources.
            msg = String.format("%s: %s",
                    getString(R.string.train_action_check),
                    getString(R.string.calendar_synced));
        } else if (eventType == 108) {
            msg = String.format("%s: %s",
                    getString(R.string.heart_rate),
                    getString(R.string.heart_rate_synced));
        } else if (eventType == 109) {
            msg = getString(R.string.sedentary_habit_failed);
        } else {
            // Any other type code yields an empty message.
            msg = "";
        }
        return msg;
    }

    /**
     * Flags 0 leave out BIND_AUTO_CREATE, so the binding does not start the service;
     * onServiceConnected fires only once something else has it running. The polling timer calls
     * this again every 3 seconds while sensorService is null.
     */
    private void bindSensorService() {
        Intent intent = new Intent(getActivity(), SensorService.class);
        getActivity().bindService(intent, serviceConnection, 0);
    }

    /**
     * Returns null on malformed input rather than throwing; callers test for null before reading
     * keys.
     */
    private JSONObject parseEventJson(String json) {
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(json);
        } catch (Exception ex) {

        }

        return jobj;
    }

    /**
     * Safe to call twice because it nulls the field after cancelling.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 查找指定日期的活动记录
     *
     * @return 活动记录
     */
    private WorkoutSummary2 findEventForDay(long utcMillis) {
        // Builds the local-time bounds of the day containing utcMillis with the deprecated Date
        // setters, then queries DataManager in seconds. Milliseconds are not cleared, but dividing
        // by 1000 drops them; for example, 14:25:37.500 becomes 00:00:00.500 and then the start
        // second of the day.
        Date date = new Date(utcMillis);
        AppSettings.getInstance(getActivity()).prepare();
        DataManager dm = new DataManager(getActivity());
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        long dayStart = date.getTime();
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        long dayEnd = date.getTime();
        // The range is inclusive up to 23:59:59 of the same local day.
        ArrayList<WorkoutSummary2> list = dm.getEntriesInRange(dayStart / 1000, dayEnd / 1000);
        // The last element of the returned list is taken; its order comes from DataManager. An
        // empty list gives null, which updateDayEventFragment treats as no workout.
        if (list.size() >= 1) {
            return list.get(list.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * 是否启用心跳
     */
    private boolean isSettingEnabled() {
        // Heart-rate views and heart-rate clearing depend on feature set A.
        return AppUtils2.hasFeatureSetA(getActivity());
    }

    /**
     * Service states 3, 4 and 5 count as measuring; they are also the states the handler shows as
     * syncing or heart-rate measuring. With no service it returns false.
     */
    private boolean isMeasuring() {
        if (sensorService == null) {
            return false;
        }
        int state = sensorService.getSnrState();
        // While measuring, onProfileValue skips step, calorie and UV updates, and the connect
        // message shows the in-sync text.
        if (state == 3 || state == 4 || state == 5) {
            return true;
        }
        return false;
    }

    /**
     * Arguments are empty; all state comes from preferences, saved instance state and the service.
     */
    public static PercentageDashboardFragment newInstance() {
        PercentageDashboardFragment fragment = new PercentageDashboardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 启动心跳测量
     */
    private void startHeartRateMeasure() {
        // On devices that are not supported nothing happens. Otherwise the heart-rate page opens,
        // and -1 is passed because the index is used only by the UV dialog.
        if (AppUtils2.isSupportedDevice(getActivity()) == false) {
            return;
        }
        openDetail(FRAGMENT_HR_MONITOR, -1);
    }

    /**
     * 显示心跳信息
     *
     * @param hr 测量数据
     */
    private void showHeartRate(Q6xHRMeasure hr) {
        // The icon is made visible in every case. A null measure or a rate of 0 or less shows the
        // placeholder logo, clears the text and stops the pulse. A positive rate shows the number
        // and drives the pulse at that rate.
        heartRateIcon.setVisibility(View.VISIBLE);
        if (hr == null) {
            heartRateIcon.setImageResource(R.drawable.gcm_logo);
            heartRateText.setText("");
            stopPulse();
        } else {
            int heartRate = hr.getHeartRate();
            if (heartRate > 0) {
                heartRateIcon.setImageResource(R.drawable.hr_icon);
                heartRateText.setText(String.format("%d", heartRate));
                pulseHeartRate(heartRate);
            } else {
                heartRateIcon.setImageResource(R.drawable.gcm_logo);
                heartRateText.setText("");
                stopPulse();
            }
            // The white text colour is applied only when a measure object was given.
            heartRateText.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * Message codes for messageHandler. The handler also takes three bare literals: 0 for service
     * connected, 4 for a progress percentage and 7 for a UV index.
     */
    private static final int MSG_STATE_CHANGED = 1;
    private static final int MSG_BATTERY_CHANGED = 2;
    private static final int MSG_DEVICE_MODE_CHANGED = 3;
    private static final int MSG_DAILY_STEPS = 5;
    private static final int MSG_DAILY_CALORIES = 6;
    private Handler messageHandler = null;

    /**
     * Messages are dropped while the handler is null, that is before onCreateView and after
     * onDestroyView. The int parameter is boxed as a Long in obj and unboxed by the handler, so
     * long values such as step counts are cast to int by callers.
     */
    private void postMessage(int type, int param) {
        if (messageHandler != null) {
            Message msg = new Message();
            msg.what = type;
            msg.obj = new Long(param);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Filled in onCreate from R.array.battery_icons. An entry missing from the array is stored as
     * resource id 0.
     */
    private int[] batteryIconIds = new int[5];

    /**
     * 处理新的用户事件数据
     *
     * @param e 事件记录
     */
    private void handleUserEvent(EventRecord e) {
        // Nothing happens while hidden; onResume calls refreshEvents itself. When visible, the
        // event cell is rebuilt and an open record-list dialog reloads its rows.
        if (!visible) {
            return;
        }
        refreshEvents();
        RecordListFragment f = (RecordListFragment) getChildFragmentManager().findFragmentByTag(DIALOG_EVENT_VIEW);
        if (f != null) {
            f.reloadRecords();
        }
    }

    private void registerDataReceiver() {
        if (dataReceiver == null) {
            IntentFilter dataFilter = new IntentFilter();
            dataFilter.addAction(ACTION_DASHBOARD_DATA);
            dataFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Priority 100 affects only ordered broadcasts. The default category is added to the
            // filter.
            dataFilter.setPriority(100);
            this.dataReceiver = new DataReceiver();
            getActivity().registerReceiver(this.dataReceiver, dataFilter);
        }
    }

    private void registerOptionsReceiver() {
        if (optionsReceiver == null) {
            IntentFilter dataFilter = new IntentFilter();
            dataFilter.addAction(SyncStatusReceiver.ACTION);
            dataFilter.addCategory(Intent.CATEGORY_DEFAULT);
            dataFilter.setPriority(100);
            optionsReceiver = new SyncStatusReceiver(new SyncStatusReceiver.OptionsMenuCallback() {
                @Override
                public void onUpdate(int type) {
                    // Only update type 2 rebuilds the activity's options menu. The receiver is
                    // registered in onResume and removed in onPause.
                    if (type == 2) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
            getActivity().registerReceiver(optionsReceiver, dataFilter);
        }
    }

    /**
     * Puts neutral values into the three progress cells (0 of 1 steps, 0/0 of 1 calories, no
     * sleep) so a day switch does not briefly show the previous day's numbers.
     */
    private void refreshChildFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment currentFragment;
        currentFragment = fragmentManager.findFragmentById(R.id.cell_step_percent);
        if (currentFragment != null) {
            if (currentFragment instanceof PercentageProgressFragment) {
                PercentageProgressFragment progress = (PercentageProgressFragment) currentFragment;
                progress.setProgress(0, 1);
            }
        }

        currentFragment = fragmentManager.findFragmentById(R.id.cell_summary_progress);
        if (currentFragment != null) {
            if (currentFragment instanceof DashboardPercentageFragment) {
                DashboardPercentageFragment summary = (DashboardPercentageFragment) currentFragment;
                summary.updateValues(0, 0, 1);
            }
        }

        currentFragment = fragmentManager.findFragmentById(R.id.cell_night_percent);
        if (currentFragment != null) {
            if (currentFragment instanceof SleepSummaryPercentFragment) {
                SleepSummaryPercentFragment sleepFragment = (SleepSummaryPercentFragment) currentFragment;
                sleepFragment.setSleepData(null);
            }
        }
    }

    /**
     * A new 500 ms transition is installed on each call, so the containers shown or hidden by
     * setCalendarExpanded animate.
     */
    private void setupLayoutTransition() {
        layoutTransition = new LayoutTransition();
        transitionContainer.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);
    }

    /**
     * Events from time 0 up to now decide whether anything can be shown. With none, a toast
     * appears; otherwise the record list dialog is shown unless one is already open under
     * DIALOG_EVENT_VIEW.
     */
    private void showEventDialog() {
        DataManager dm = new DataManager(getActivity());
        long currentTime = System.currentTimeMillis() / 1000;
        ArrayList<EventRecord> events = dm.getEventsInRange(0, currentTime);

        if (events == null || events.size() <= 0) {
            Toast.makeText(getActivity(), getString(R.string.no_event_summary), Toast.LENGTH_LONG).show();
            return;
        } else {
            FragmentManager fm = getChildFragmentManager();
            RecordListFragment recordListFragment = (RecordListFragment) fm.findFragmentByTag(DIALOG_EVENT_VIEW);
            if (recordListFragment == null) {
                recordListFragment = RecordListFragment.newInstance("");
                recordListFragment.show(fm, DIALOG_EVENT_VIEW);
            }
        }
    }

    /**
     * 打开目标详细界面
     * @param targetType 目标界面类型
     * @param index 紫外线指数，仅用于紫外线防护对话框
     */
    private void openDetail(int targetType, int index) {
        // Returns when detached. The date passed on is the strip's selected date, or 0 without a
        // strip. Only one UV dialog or one inspect page is opened at a time.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Day-detail pages open nothing for a future time. The heart-rate page skips this check.
        if (targetType == FRAGMENT_STEPS_SUMMARY ||
                targetType == FRAGMENT_CALORIES_ACTIVITY ||
                targetType == FRAGMENT_SLEEP_ACTIVITY ||
                targetType == FRAGMENT_CALORIES_SUMMARY) {
            if (currentDisplayMillis > System.currentTimeMillis()) {
                return;
            }
        }
        FragmentManager fm = getChildFragmentManager();
        CompactCalendarShiftFragment shiftFragment = (CompactCalendarShiftFragment) fm.findFragmentById(R.id.day_shift_container);
        long selectedDate = 0;
        if (shiftFragment != null) {
            selectedDate = shiftFragment.getSelectedDate();
        }

        if (fm.findFragmentByTag(DIALOG_UV_PROTECTION) != null) {
            Logger.warn("DEBUG_TAG", "UV Protection existed!");
            return;
        }

        Fragment currentFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof InspectController) {
            Logger.warn("DEBUG_TAG", "WorkoutHistoryFragment existed!");
            return;
        }

        InspectController inspect;
        // Steps, activity calories, sleep and heart rate open the inspect page with their page
        // type and last argument 0. The calories summary opens the step page with last argument 1,
        // the UV type shows a dialog, and any other type does nothing.
        if (targetType == FRAGMENT_STEPS_SUMMARY || targetType == FRAGMENT_CALORIES_ACTIVITY
                || targetType == FRAGMENT_SLEEP_ACTIVITY || targetType == FRAGMENT_HR_MONITOR) {
            InspectAttr.PageType pageType = InspectAttr.PageType.PAGE_STEP;
            if (targetType == FRAGMENT_CALORIES_ACTIVITY) {
                pageType = InspectAttr.PageType.PAGE_COLORIE;
            } else if (targetType == FRAGMENT_SLEEP_ACTIVITY) {
                pageType = InspectAttr.PageType.PAGE_SLEEP;
            } else if (targetType == FRAGMENT_HR_MONITOR) {
                pageType = InspectAttr.PageType.PAGE_HRATE;
            }
            inspect = InspectController.newInstance(0, pageType, selectedDate, 0);
        } else if (targetType == FRAGMENT_CALORIES_SUMMARY) {
            inspect = InspectController.newInstance(0,
                    InspectAttr.PageType.PAGE_STEP, selectedDate, 1);
        } else {
            if (targetType == FRAGMENT_UV_PROTECTION) {
                UvInfoDialogFragment.newInstance(index).show(fm, DIALOG_UV_PROTECTION);
            }
            return;
        }
        activity.replaceFragmentWithBack(inspect);
    }

    /**
     * Runs only while resumed. The beat period in milliseconds is 60,000 / bpm; at 75 bpm this
     * gives 1000 / 1.25 = 800, split into a 50 ms scale-up to 1.15 and a 750 ms scale-down back to
     * 1.0.
     */
    private void pulseHeartRate(int heartRate) {
        if (isResumed() == false) {
            return;
        }
        float durationMillis = 1000F / (heartRate / 60F);
        if (animatorListener == null) {
            animatorListener = new Animator.AnimatorListener() {
                private boolean stopped = false;

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Once a cancel was seen, the chain stops and the listener is dropped;
                    // AnimatorSet.cancel reports cancel before end.
                    if (stopped) {
                        animatorListener = null;
                        return;
                    }
                    // Each beat gets a new set reusing the same two animators, so a duration set
                    // by a newer heart-rate value takes effect on the next beat.
                    pulseSet = new AnimatorSet();
                    pulseSet.addListener(animatorListener);
                    pulseSet.play(scaleDownAnimator).after(scaleUpAnimator);
                    pulseSet.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    stopped = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            };
        }
        // The scale animators target heartRateContainer and persist across beats until stopPulse
        // nulls them.
        if (scaleUpAnimator == null) {
            PropertyValuesHolder scaleXUp = PropertyValuesHolder.ofFloat("scaleX", 1.15f);
            PropertyValuesHolder scaleYUp = PropertyValuesHolder.ofFloat("scaleY", 1.15f);
            scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(heartRateContainer, scaleXUp, scaleYUp);
            scaleUpAnimator.setDuration(50);
        }
        if (scaleDownAnimator == null) {
            PropertyValuesHolder scaleXDown = PropertyValuesHolder.ofFloat("scaleX", 1.f);
            PropertyValuesHolder scaleYDown = PropertyValuesHolder.ofFloat("scaleY", 1.f);
            scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(heartRateContainer, scaleXDown, scaleYDown);
        }
        // Updated on every call, even while a set is running, so the pulse follows the newest
        // heart rate.
        scaleDownAnimator.setDuration((long) durationMillis - 50);
        // A set is started only when none is running; otherwise the end listener keeps the chain
        // going.
        if (pulseSet == null) {
            pulseSet = new AnimatorSet();
            pulseSet.addListener(animatorListener);
            pulseSet.play(scaleDownAnimator).after(scaleUpAnimator);
            pulseSet.start();
        }
    }

    private void startPollingTimer() {
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                rebindIfNeeded();
            }
        };
        // First run after 3 seconds, then every 3 seconds, on the Timer's own thread.
        timer.schedule(task, 3000, 3000);
    }

    /**
     * Cancelling triggers the listener's cancel and end callbacks, which stop the chain. Nulling
     * all three lets the next positive heart rate start a fresh pulse.
     */
    private void stopPulse() {
        if (pulseSet != null) {
            pulseSet.cancel();
        }
        pulseSet = null;
        scaleUpAnimator = null;
        scaleDownAnimator = null;
    }

    /**
     * Either the compact strip with its shift and range buttons or the full month calendar is
     * shown, never both. The choice is stored for the next onCreateView.
     */
    private void setCalendarExpanded(boolean expanded) {
        isCalendarExpanded = expanded;
        setupLayoutTransition();

        ViewGroup groupInCollapse = (ViewGroup) rootView.findViewById(R.id.day_shift_container);
        ViewGroup groupInExpanded = (ViewGroup) rootView.findViewById(R.id.full_calendar_container);
        ViewGroup shiftButtonContainer = (ViewGroup) rootView.findViewById(R.id.day_shift_button_container);
        ViewGroup groupRange = (ViewGroup) rootView.findViewById(R.id.grid_range_buttons);

        groupInCollapse.setVisibility(expanded ? View.GONE : View.VISIBLE);
        groupInExpanded.setVisibility(expanded ? View.VISIBLE : View.GONE);
        shiftButtonContainer.setVisibility(expanded ? View.GONE : View.VISIBLE);
        groupRange.setVisibility(expanded ? View.GONE : View.VISIBLE);

        SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(getActivity());
        storage.edit().putBoolean("MA_LAST_CALENDAR_EXPAND", this.isCalendarExpanded).commit();
    }

    /**
     * Idempotent; it unregisters only a receiver this fragment registered.
     */
    private void unregisterDataReceiver() {
        if (this.dataReceiver != null) {
            getActivity().unregisterReceiver(this.dataReceiver);
            this.dataReceiver = null;
        }
    }

    /**
     * Called from onPause and paired with the registration in onResume.
     */
    private void unregisterOptionsReceiver() {
        if (this.optionsReceiver != null) {
            getActivity().unregisterReceiver(this.optionsReceiver);
            this.optionsReceiver = null;
        }
    }

    /**
     * Unbinds whatever binding bindSensorService made, even if the service never connected.
     */
    private void unbindSensorService() {
        getActivity().unbindService(serviceConnection);
    }

    /**
     * 显示个人当天的活动信息
     * @param totalCalories 当天消耗的总热量
     * @param activityCalories 活动(不包含BMR基础热量消耗)消耗的热量
     */
    private void showTodayStats(long totalCalories, long activityCalories, boolean triggerEvent) {
        // Activity calories are clamped to between 0 and the total before the three values are
        // divided by 1000 with integer division. For example, a total of 1,850,500 with an
        // activity value of 2,000,000 gives 1850 and 1850.
        iLifeApp lifeApp = (iLifeApp) getActivity().getApplication();
        AppSettings appSettings = lifeApp.getAppComponent();
        int calorieGoal = appSettings.getCalorieGoal();
        if (activityCalories <= 0) {
            activityCalories = 0;
        }
        if (activityCalories >= totalCalories) {
            activityCalories = totalCalories;
        }
        DashboardPercentageFragment f = (DashboardPercentageFragment) getChildFragmentManager().findFragmentById(R.id.cell_summary_progress);
        if (f != null) {
            // 函数参数  CAL(入) CAL(出)
            f.updateValues(totalCalories / 1000, activityCalories / 1000, calorieGoal / 1000);
        }
        // Only live readings set triggerEvent, so the log gets a type-1 event with the total and
        // browsing past days logs nothing.
        if (triggerEvent) {
            EventRecord newEvent = new EventRecord(System.currentTimeMillis() / 1000, 1, totalCalories);
            EventLoggerService.logEvent(getActivity(), newEvent);
        }
    }

    /**
     * 当日期改变时重新加载相关的UI内容
     * @param utcMillis 日期
     */
    private void loadDayData(long utcMillis) {
        // The cells are reset first, then the workout cell is updated, and then the steps,
        // calories and sleep for the day of utcMillis are computed.
        refreshChildFragments();
        updateDayEventFragment(utcMillis);
        Date date = new Date(utcMillis);
        long currTimeMillis = System.currentTimeMillis();
        Date currDate = new Date(currTimeMillis);
        // Compares local calendar fields, so any time on the current local day counts as today.
        isToday = (date.getYear() == currDate.getYear() &&
                date.getMonth() == currDate.getMonth() &&
                date.getDate() == currDate.getDate());
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        long dayStart = date.getTime();
        date.setHours(23);
        date.setMinutes(59);
        date.setSeconds(59);
        date.getTime();
        DataManager dataMgr = new DataManager(getActivity());
        ArrayList<DayRecord> listDay = new ArrayList<DayRecord>();
        // Asks DataManager for the record at the day's start in seconds; a null result leaves the
        // list empty.
        DayRecord dItem = dataMgr.getItemAt(dayStart / 1000, 1);
        if (dItem != null) {
            listDay.add(dItem);
        }

        // 没有当天数据
        if (listDay.size() <= 0) {
            // No stored record exists for the day, so values come only from live readings or the
            // cache and otherwise stay 0.
            long sumSteps = 0, sumCalories = 0;
            TodayInfoCache cache = TodayInfoCache.load(getActivity());
            // Live values, once set (not -1), win over the cache, but they are shown only if the
            // displayed day is today and they were read today.
            if (todaySteps != -1 && todayCalories != -1) {
                if (isToday && AppUtils2.isSameDay(todayTimeSecs, System.currentTimeMillis() / 1000) ) {
                    sumSteps = todaySteps;
                    sumCalories = todayCalories + cache.diffCalories;
                }
            } else {
                // Without live values, a cache from the same local day as the displayed day
                // supplies steps and calories plus its correction.
                if (cache != null && cache.dateTimeSec != -1) {
                    Date cacheDate = new Date(cache.dateTimeSec * 1000);
                    boolean sameDay = date.getYear() == cacheDate.getYear() &&
                            date.getMonth() == cacheDate.getMonth() &&
                            date.getDate() == cacheDate.getDate();
                    if (sameDay) {
                        sumSteps = cache.steps;
                        sumCalories = cache.calories + cache.diffCalories;
                    } else {
                        sumSteps = 0;
                        sumCalories = 0;
                    }
                } else {
                    sumSteps = 0;
                    sumCalories = 0;
                }
            }
            // Basal calories are estimated as calories per second times seconds since local
            // midnight. For example, a rate of 0.8 at 10:00 (36,000 s) gives 28,800, so a total of
            // 100,000 shows 71,200 as activity.
            updateStepsView(sumSteps, false);
            long now = System.currentTimeMillis();
            Date d = new Date(now);
            d.setHours(0);
            d.setMinutes(0);
            d.setSeconds(0);
            long todayStart = d.getTime();
            long secondsElapsed = (now - todayStart) / 1000;
            showTodayStats(sumCalories, sumCalories - (long) (secondsElapsed * NetworkUtils.getCaloriesPerSecond(getActivity())), false);
        } else {
            // The first and only fetched record is used.
            DayRecord r = listDay.get(0);
            long sumSteps, sumCalories;
            AppSettings appSettings = ((iLifeApp) getActivity().getApplication()).getAppComponent();
            appSettings.getGoal();
            appSettings.getOffsetMillis();
            long currDateSecs = currTimeMillis / 1000;
            // A record dated today uses the compensated figures computed with DataManager; an
            // older record uses its stored totals.
            if (NetworkUtils.isSameDay(currDateSecs, r.getRecordTime())) {
                sumSteps = r.getCompSteps(dataMgr);
            } else {
                sumSteps = r.getSteps();
            }
            // Negative step values are shown as 0.
            if (sumSteps < 0) {
                sumSteps = 0;
            }
            if (NetworkUtils.isSameDay(currDateSecs, r.getRecordTime())) {
                sumCalories = r.getCompCalories(dataMgr);
            } else {
                sumCalories = r.getCalories(true);
            }
            // The fraction scales today's elapsed seconds for a record from today and 86,400 s
            // otherwise. A fraction of 0.5 on a record from a past day gives 43,200.
            double bmrRate = r.computeRate();
            long basalCalories;
            if (!NetworkUtils.isSameDay(currDateSecs, r.getRecordTime())) {
                basalCalories = (long) (86400 * bmrRate);
            } else {
                long now = System.currentTimeMillis();
                Date d = new Date(now);
                d.setHours(0);
                d.setMinutes(0);
                d.setSeconds(0);
                long todayStart = d.getTime();
                long secondsElapsed = (now - todayStart) / 1000;
                basalCalories = (long) (secondsElapsed * bmrRate);
            }
            // Negative calorie totals are clamped before they reach showTodayStats.
            if (sumCalories < 0) {
                sumCalories = 0;
            }
            // Zone times and compensation flags are updated on the record before its sleep stages
            // are read.
            r.fillZoneTimes(getActivity());
            r.updateCompFlags(getActivity(), dataMgr);
            // 睡眠信息
            DayRecord.SleepStages sleepData = r.getSleepStages();

            // The cache is read again here so its correction and values can override the record.
            TodayInfoCache cache = TodayInfoCache.load(getActivity());
            Logger.debug(TAG, "TodayInfoCache -> " + cache.toString());
            // Here live values replace the record's totals when the shown day is today and they
            // were read today, as in the branch above.
            if (todaySteps != -1 && todayCalories != -1) {
                // Live values override the record only for today and only if they were read today;
                // otherwise the record's totals stand.
                if (isToday && AppUtils2.isSameDay(todayTimeSecs, System.currentTimeMillis() / 1000)) {
                    sumSteps = todaySteps;
                    sumCalories = todayCalories + cache.diffCalories;
                }
            } else {
                // Unlike the no-record branch, a cache from another day leaves the record's values
                // unchanged instead of zeroing them.
                if (cache.dateTimeSec != -1) {
                    Date cacheDate = new Date(cache.dateTimeSec * 1000);
                    boolean sameDay = date.getYear() == cacheDate.getYear() &&
                            date.getMonth() == cacheDate.getMonth() &&
                            date.getDate() == cacheDate.getDate();
                    if (sameDay) {
                        sumSteps = cache.steps;
                        sumCalories = cache.calories + cache.diffCalories;
                    }
                }
            }
            // The steps cell and calorie cell are updated without logging events, because these
            // values come from storage.
            updateStepsView(sumSteps, false);
            // Activity is the total minus the basal estimate; showTodayStats clamps it to between
            // 0 and the total.
            showTodayStats(sumCalories, sumCalories - basalCalories, false);
            // The sleep stages, possibly null, are passed to the sleep cell.
            updateDailyInfo(sleepData);
        }
    }

    /**
     * Returns early before the view exists. An empty hint hides the text with INVISIBLE, which
     * keeps its layout space; the hint must not be null.
     */
    private void setStatusHint(String hint) {
        if (hintText == null) {
            return;
        }
        if (hint.length() <= 0) {
            hintText.setVisibility(View.INVISIBLE);
        } else {
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(hint);
        }
    }

    /**
     * Skipped before the views exist or when detached. The signal icon is shown only when
     * connected is true.
     */
    private void setStatusText(int resId, boolean connected) {
        Context context = getActivity();
        if (statusText != null && context != null) {
            statusText.setText(context.getString(resId));
            signalIcon.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The first element of getAllEvents is treated as the latest event, and its text plus the
     * total count go to a new summary cell. With no events the count is -1 and the cell shows the
     * no-events text.
     */
    private void refreshEvents() {
        DataManager dm = new DataManager(getActivity());
        String textInEvent = null;
        long currentTime = System.currentTimeMillis() / 1000;
        ArrayList<EventRecord> events = dm.getAllEvents();
        EventRecord latestEvent = null;
        int eventCount = -1;
        if (events != null && events.size() > 0) {
            latestEvent = events.get(0);
            eventCount = events.size();
            textInEvent = buildEventMessage(latestEvent);
        } else {
            textInEvent = getString(R.string.no_event_summary);
        }
        EventSummaryFragment eventSummaryFragment = EventSummaryFragment.newInstance(textInEvent, eventCount);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.dashboard_event_container, eventSummaryFragment);
        ft.commit();

        // If any event up to now has type 201 or 202, the month calendar is redrawn so its day
        // marks update.
        ArrayList<EventRecord> eventsInRange = dm.getEventsInRange(0, currentTime);
        boolean isNeedRefreshCalender = false;
        for (int i = 0; i < eventsInRange.size(); i++) {
            EventRecord r = eventsInRange.get(i);
            long type = r.getType();
            if (type == 201 || type == 202) {
                isNeedRefreshCalender = true;
                break;
            }
        }
        if (isNeedRefreshCalender) {
            refreshCalendarDate();
        }

        if (events != null) {
            SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // A stored last-event id of -1 means none was saved, and no notification is shown.
            // Otherwise the notification is shown only when that id is missing from the current
            // event list.
            long lastLogEventId = storage.getLong(UserEventService.lastUpdateEventIdKey, -1);
            if (lastLogEventId != -1) {
                boolean isFoundLastEvent = false;
                for (int i = 0; i < events.size(); i++) {
                    EventRecord r = events.get(i);
                    if (r.getDbKey() == lastLogEventId) {
                        isFoundLastEvent = true;
                        break;
                    }
                }
                if (isFoundLastEvent == false) {
                    String text = getString(R.string.updated_events);
                    AppUtils2.showNotification(getActivity(), text);
                }
            }
        }
    }

    /**
     * Redisplays the month calendar at the strip's selected date with its second argument true;
     * nothing happens without a strip.
     */
    private void refreshCalendarDate() {
        CompactCalendarShiftFragment shiftFragment;
        FragmentManager fm = getChildFragmentManager();
        shiftFragment = (CompactCalendarShiftFragment) fm.findFragmentById(R.id.day_shift_container);
        if (shiftFragment != null) {
            long selectedDate = shiftFragment.getSelectedDate();
            Date d = new Date(selectedDate);
            MonthViewFragment calendarFragment = (MonthViewFragment) fm.findFragmentById(R.id.full_calendar_container);
            if (calendarFragment != null) {
                calendarFragment.setDisplayDate(d, true);
            }
        }
    }

    /**
     * Null sleep data is passed through unchanged.
     */
    private void updateDailyInfo(DayRecord.SleepStages sleepData) {
        FragmentManager fm = getChildFragmentManager();
        SleepSummaryPercentFragment sleepFragment = (SleepSummaryPercentFragment) fm.findFragmentById(R.id.cell_night_percent);
        if (sleepFragment != null) {
            sleepFragment.setSleepData(sleepData);
        }
    }

    /**
     * The progress cell gets the steps and the goal from AppSettings. Only live readings pass
     * triggerEvent, which logs a type-2 event with the step count.
     */
    private void updateStepsView(long steps, boolean triggerEvent) {
        iLifeApp lifeApp = (iLifeApp) getActivity().getApplication();
        AppSettings appSettings = lifeApp.getAppComponent();
        int stepGoal = appSettings.getGoal();
        FragmentManager fm = getChildFragmentManager();
        PercentageProgressFragment progress = (PercentageProgressFragment) fm.findFragmentById(R.id.cell_step_percent);
        if (progress != null) {
            progress.setProgress(steps, stepGoal);
        }
        if (triggerEvent) {
            long currentTime = System.currentTimeMillis() / 1000;
            EventRecord newEvent = new EventRecord(currentTime, 2, steps);
            EventLoggerService.logEvent(getActivity(), newEvent);
        }
    }

    /**
     * The UV cell sits either in its own slot or in the bottom container, depending on how
     * updateActionButtons placed it; without either slot nothing is shown.
     */
    private void updateUvView(int index) {
        FragmentManager fm = getChildFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.cell_uv_index);
        if (currentFragment != null && currentFragment instanceof UvIndexTextFragment) {
            UvIndexTextFragment uvFragment = (UvIndexTextFragment) currentFragment;
            uvFragment.showUvIndex(index);
        } else {
            currentFragment = fm.findFragmentById(R.id.pals_activity_compact_container);
            if (currentFragment != null && currentFragment instanceof UvIndexTextFragment) {
                UvIndexTextFragment uvFragment = (UvIndexTextFragment) currentFragment;
                uvFragment.showUvIndex(index);
            }
        }
    }

    /**
     * 更新最新的活动信息
     * @param millisTime 显示的日期
     */
    private void updateDayEventFragment(long millisTime) {
        // Hidden fragments skip this. Today with no workout shows NoDataFragment, any day with a
        // workout shows DailySummaryFragment2, and any other day with none shows NoRecordFragment.
        if (!this.visible) {
            return;
        }
        Date dDay = new Date(millisTime);
        Date now = new Date(System.currentTimeMillis());
        boolean isToday = (dDay.getYear() == now.getYear() &&
                dDay.getMonth() == now.getMonth() &&
                dDay.getDate() == now.getDate());
        FragmentManager fm = getChildFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.cell_workout_summary);
        // Uses its own local isToday; the field of the same name is set later in loadDayData.
        WorkoutSummary2 event = findEventForDay(millisTime);
        // An existing placeholder of the same kind is kept, so repeated reloads do not run another
        // transaction.
        if (isToday && event == null) {
            if (currentFragment != null && currentFragment instanceof NoDataFragment) {
                return;
            }
            FragmentTransaction ft = fm.beginTransaction();
            Fragment emptyFragment = NoDataFragment.newInstance();
            ft.replace(R.id.cell_workout_summary, emptyFragment);
            ft.commit();
        } else if (event != null) {
            // An existing summary cell is rebound to the new day instead of being replaced.
            if (currentFragment != null && currentFragment instanceof DailySummaryFragment2) {
                DailySummaryFragment2 summaryFragment = (DailySummaryFragment2) currentFragment;
                summaryFragment.bindDay(millisTime);
            } else {
                FragmentTransaction ft = fm.beginTransaction();
                Fragment summaryFragment = DailySummaryFragment2.newInstance(millisTime);
                ft.replace(R.id.cell_workout_summary, summaryFragment);
                ft.commit();
            }
        } else {
            // As with the no-data case, a NoRecordFragment already shown is left in place.
            if (currentFragment != null && currentFragment instanceof NoRecordFragment) {
                // 不需要反复更新
                return;
            }
            FragmentTransaction ft = fm.beginTransaction();
            Fragment emptyDayFragment = NoRecordFragment.newInstance();
            ft.replace(R.id.cell_workout_summary, emptyDayFragment);
            ft.commit();
        }
    }

    /**
     * Returns the current device settings from the application's AppSettings for callers of this
     * listener interface.
     */
    @Override
    public DeviceSettings getDeviceSettings() {
        AppSettings appSettings = ((iLifeApp) getActivity().getApplication()).getAppComponent();
        return appSettings.getDeviceSettings();
    }

    /**
     * Only a finished sync clears the pending flag and rebuilds the menu; other results change
     * nothing.
     */
    @Override
    public void onSyncResult(int result) {
        if (result == ConfigDialog.SYNC_DONE) {
            SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(getActivity());
            storage.edit().putBoolean("MA_SYNC_PENDING", false).commit();
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * A tap on the event summary opens the event list, or a toast when there are no events.
     */
    @Override
    public void onEventTapped() {
        showEventDialog();
    }

    /**
     * The calendar opens at the displayed day, or at now when no day was picked.
     */
    @Override
    public void onDateClick() {
        boolean open = true;
        setCalendarExpanded(open);
        MonthViewFragment calendarFragment = (MonthViewFragment) getChildFragmentManager().findFragmentById(R.id.full_calendar_container);
        if (calendarFragment != null) {
            Date dDisplay = new Date(currentDisplayMillis > 0 ? currentDisplayMillis : System.currentTimeMillis());
            calendarFragment.setCurrentDate(dDisplay);
        }
    }

    /**
     * Called by the strip when its day changes, including through swipes and setShift. The choice
     * is stored, the cells reload and the month calendar follows.
     */
    @Override
    public void onDateSelected(long selectedMs) {
        currentDisplayMillis = selectedMs;
        loadDayData(selectedMs);
        MonthViewFragment compactCalendarView = (MonthViewFragment) getChildFragmentManager().findFragmentById(R.id.full_calendar_container);
        if (compactCalendarView != null) {
            compactCalendarView.setCurrentDate(new Date(selectedMs));
        }
    }

    /**
     * Receives selection ids from the hosting code but has no effect.
     */
    public void onItemSelected(int id) {
    }

    /**
     * A left swipe advances the strip by one day, and the strip reports the new date through
     * onDateSelected.
     */
    @Override
    public void onSwipeLeft() {
        CompactCalendarShiftFragment shiftFragment = (CompactCalendarShiftFragment) getChildFragmentManager().findFragmentById(R.id.day_shift_container);
        if (shiftFragment != null) {
            shiftFragment.nextDay();
        }
    }

    /**
     * A right swipe moves the strip back one day.
     */
    @Override
    public void onSwipeRight() {
        CompactCalendarShiftFragment shiftFragment = (CompactCalendarShiftFragment) getChildFragmentManager().findFragmentById(R.id.day_shift_container);
        if (shiftFragment != null) {
            shiftFragment.previousDay();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the fields saved by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            isToday = savedInstanceState.getBoolean("m_isToday");
            todaySteps = savedInstanceState.getLong("m_todaySteps");
            todayCalories = savedInstanceState.getLong("m_todayCalories");
            todayTimeSecs = savedInstanceState.getLong("m_todayTimeSecs");
            currentDisplayMillis = savedInstanceState.getLong("m_curDispMillisSec");
            uvIndex = savedInstanceState.getInt("m_uvIndex");
        }
        // Loads the five battery drawables in array order before the view needs them; recycle
        // releases the TypedArray.
        TypedArray typedArray = getActivity().getResources().obtainTypedArray(R.array.battery_icons);
        for (int i = 0; i < batteryIconIds.length; i++) {
            batteryIconIds[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
    }

    private View rootView;
    /**
     * On a press on one of the six dashboard buttons, the other five are reset through
     * DisplayUtils.resetView. Returning false lets the normal click run.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int ids[] = {
                    R.id.btnStepSummary, R.id.btnActiveCalories, R.id.btnSleepSummary,
                    R.id.btnWorkoutSummary, R.id.btnUvIndex, R.id.btn_pals
            };
            // Masking with 0xFF strips the pointer index, so a down press is recognised whatever
            // pointer reports it.
            switch (0xFF & motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    for (int i = 0; i < ids.length; i++) {
                        View v = rootView.findViewById(ids[i]);
                        if (v == view) continue;
                        if (v != null) {
                            DisplayUtils.resetView(v);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return false;
        }
    };

    /**
     * Restores the last device mode and battery level so the icons have a value before any device
     * data arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.deviceModeIdx = prefs.getInt("MA_LAST_DEVICE_MODE_IDX", R.drawable.device_mode_0);

        // A stored value that is none of the six DayDrawables types falls back to TYPE_HEADER.
        if (this.deviceModeIdx != DayDrawables.TYPE_HEADER &&
                this.deviceModeIdx != DayDrawables.TYPE_TODAY &&
                this.deviceModeIdx != DayDrawables.TYPE_WEEK &&
                this.deviceModeIdx != DayDrawables.TYPE_SELECTED &&
                this.deviceModeIdx != DayDrawables.TYPE_EVENT &&
                this.deviceModeIdx != DayDrawables.TYPE_OTHER) {
            this.deviceModeIdx = DayDrawables.TYPE_HEADER;
        }
        this.batteryIdx = prefs.getInt("MA_LAST_DEVICE_BATTERY_IDX", 4);

        // The no-argument constructor binds the handler to the thread running onCreateView, the
        // main thread, so listener callbacks reach the views only through posted messages. Every
        // message is dropped while the service is unbound or the fragment is detached.
        messageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (sensorService == null) {
                    return;
                }
                Context context = getActivity();
                if (context == null) {
                    return;
                }

                switch (msg.what) {
                    // Posted by onServiceConnected after the service field is set; the listeners
                    // are registered here and removed in onDestroyView.
                    case 0: {
                        // 传感器服务已连接
                        sensorService.addStateListener(connectionListener);
                        // The status text comes from the service state: 2 shows sync complete, 0
                        // shows not synced, anything else shows connecting, and sync is enabled
                        // only at state 2.
                        sensorService.addDataListener(measureListener);
                        sensorService.addMeasureListener(sensorListener);
                        if (isMeasuring() == false) {
                            int snrState = sensorService.getSnrState();
                            if (snrState == 2) {
                                setStatusText(R.string.watch_sync_complete, false);
                            } else if (snrState == 0) {
                                setStatusText(R.string.watch_not_synced, false);
                            } else {
                                setStatusText(R.string.watch_connecting, true);
                            }
                            syncButton.setEnabled(snrState == 2);
                        } else {
                            setStatusText(R.string.watch_in_sync, true);
                        }
                        break;
                    }
                    case MSG_STATE_CHANGED: {
                        // States 0, 1, 3, 4 and 5 clear the UV reading, while state 2 keeps it.
                        // State 100 adds tracker details to the current status.
                        int state = (int) ((Long) msg.obj).longValue();
                        switch (state) {
                            case 0: {
                                setStatusText(R.string.watch_not_synced, false);
                                setStatusHint("");
                                uvIndex = -1;
                                updateUvView(uvIndex);
                                break;
                            }
                            case 1: {
                                setStatusText(R.string.watch_connecting, true);
                                setStatusHint("");
                                uvIndex = -1;
                                updateUvView(uvIndex);
                                break;
                            }
                            case 2: {
                                setStatusText(R.string.watch_sync_complete, false);
                                setStatusHint("");
                                break;
                            }
                            case 3: {
                                uvIndex = -1;
                                updateUvView(uvIndex);
                                setStatusText(R.string.watch_in_sync, true);
                                break;
                            }
                            case 4: {
                                uvIndex = -1;
                                updateUvView(uvIndex);
                                setStatusText(R.string.heart_rate_measuring, true);
                                break;
                            }
                            case 5: {
                                uvIndex = -1;
                                updateUvView(uvIndex);
                                setStatusText(R.string.device_heart_rate_measure, true);
                                break;
                            }
                            case 100: {
                                // Only the text before the first "|" is kept, so repeated
                                // state-100 messages replace the detail rather than stacking it;
                                // for example, "Syncing|T:..." keeps "Syncing". A "|" at index 0
                                // keeps the whole string.
                                TextView txt = statusText;
                                if (txt != null) {
                                    String original = txt.getText().toString();
                                    int pos = original.indexOf("|");
                                    String prefix = original;
                                    if (pos >= 1) {
                                        prefix = prefix.substring(0, pos);
                                    }
                                    Formatter formatter = new Formatter(getActivity());
                                    String detail = String.format("%s|T:%s|1ms:%d|3ms:%d\r\n1min->20 or 3min->40",
                                            prefix,
                                            formatter.formatHms(ActivityTracker2.getSedentaryTime()),
                                            ActivityTracker2.getRecentActivity(),
                                            ActivityTracker2.getLongActivity());
                                    txt.setText(detail);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case MSG_DEVICE_MODE_CHANGED: {
                        // The screen's high byte picks the mode drawable. A type with no drawable,
                        // resource 0, leaves both the icon and deviceModeIdx unchanged.
                        int value = (int) ((Long) msg.obj).longValue();
                        int highType = DayDrawables.getHighByte(value);
                        int resId = DayDrawables.getDrawableResId(highType, getActivity());
                        if (resId == 0) {
                            break;
                        }
                        deviceModeIdx = highType;
                        deviceModeIcon.setImageResource(resId);
                        break;
                    }
                    case MSG_DAILY_STEPS: {
                        // Live steps are drawn and logged as an event.
                        int newSteps = (int) ((Long) msg.obj).longValue();
                        updateStepsView(newSteps, true);
                        break;
                    }
                    case MSG_BATTERY_CHANGED: {
                        // Levels outside 0 to 4 are ignored, so batteryIconIds is never indexed
                        // out of range here.
                        int index = (int) ((Long) msg.obj).longValue();
                        if (index < 0 || index >= 0x05) {
                            break;
                        }
                        batteryIdx = index;
                        batteryIcon.setImageResource(batteryIconIds[batteryIdx]);
                        break;
                    }
                    case MSG_DAILY_CALORIES: {
                        // The posted total already includes the stored correction. The basal
                        // estimate uses seconds since local midnight, and the update is logged as
                        // an event.
                        int calories = (int) ((Long) msg.obj).longValue();
                        long now = System.currentTimeMillis();
                        Date d = new Date(now);
                        d.setHours(0);
                        d.setMinutes(0);
                        d.setSeconds(0);
                        long todayStart = d.getTime();
                        long basalCalories = (long) (NetworkUtils.getCaloriesPerSecond(getActivity()) * ((now - todayStart) / 1000));
                        showTodayStats(calories, calories - basalCalories, true);
                        break;
                    }
                    case 4: {
                        // A progress percentage from onProgress, shown as a hint such as "42%" for
                        // 42.
                        int percent = (int) ((Long) msg.obj).longValue();
                        String text = String.format("%d%%", percent);
                        setStatusHint(text);
                        break;
                    }
                    case 7: {
                        // A new UV index from onProfileValue; the field was set before posting.
                        int currentIndex = (int) ((Long) msg.obj).longValue();
                        updateUvView(currentIndex);
                        break;
                    }
                }
            }
        };
        // The root view takes focus so it receives the touch events used for swipe detection.
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Swipes on the dashboard move the day shown.
        final SwipeGestureDetector swipeDetector = new SwipeGestureDetector(getActivity(), this);
        // The touch is consumed only when the swipe detector reports it, so taps on child views
        // still work.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return swipeDetector.onTouchEvent(event);
            }
        });

        FragmentManager fm;
        // Login state and feature set B decide what the bottom card holds and which extra button
        // gets a listener.
        boolean loggedIn = UserProfile.load(getActivity()).isLoggedIn();
        boolean hasSetB = AppUtils2.hasFeatureSetB(getActivity());

        statusText = (TextView) rootView.findViewById(R.id.text_watch_status);
        hintText = (TextView) rootView.findViewById(R.id.text_progress_hint);

        rootView.findViewById(R.id.action_bar_logo);

        syncButton = (Button) rootView.findViewById(R.id.btnSync);
        // When the activity starts a sync, the status shows in-sync and the button stays disabled
        // until a state callback enables it again at state 2.
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean sync = ((MainActivity) getActivity()).handleSyncToggle();
                if (sync) {
                    postMessage(MSG_STATE_CHANGED, 3);
                    v.setEnabled(false);
                }
            }
        });
        // Before the service connects the button is disabled; the connect message sets it again.
        if (sensorService == null) {
            syncButton.setEnabled(false);
        } else {
            syncButton.setEnabled(sensorService.getSnrState() == 2);
        }


        // The step and activity-calorie buttons open their inspect pages for the selected day.
        Button button = (Button) rootView.findViewById(R.id.btnStepSummary);
        button.setOnTouchListener(touchListener);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(FRAGMENT_STEPS_SUMMARY, -1);
            }
        });
        button = (Button) rootView.findViewById(R.id.btnActiveCalories);
        button.setOnTouchListener(touchListener);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(FRAGMENT_CALORIES_ACTIVITY, -1);
            }
        });

        // Workout事件跳转 Detail或Today Panel
        button = (Button) rootView.findViewById(R.id.btnWorkoutSummary);
        // A NoDataFragment in the cell (today, no workout) sends the user to the detail function;
        // otherwise the calories summary page opens.
        button.setOnTouchListener(touchListener);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The child manager is looked up at click time, so the check sees the cell's
                // current fragment.
                FragmentManager fmInCallback = getChildFragmentManager();
                Fragment currentFragment = fmInCallback.findFragmentById(R.id.cell_workout_summary);
                if (currentFragment != null && currentFragment instanceof NoDataFragment) {
                    MainActivity activityRef = (MainActivity) getActivity();
                    if (activityRef != null) {
                        activityRef.selectFunction(MainActivity.FUN_DETAIL);
                    }
                } else {
                    openDetail(FRAGMENT_CALORIES_SUMMARY, -1);
                }
            }
        });
        button = (Button) rootView.findViewById(R.id.btnSleepSummary);
        button.setOnTouchListener(touchListener);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(FRAGMENT_SLEEP_ACTIVITY, -1);
            }
        });

        // The pals button gets its handler only for logged-in users; for others,
        // updateActionButtons may give it the UV handler.
        if (loggedIn) {
            button = (Button) rootView.findViewById(R.id.btn_pals);
            button.setOnTouchListener(touchListener);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity activityRef = (MainActivity) getActivity();
                    if (activityRef != null) {
                        activityRef.selectFunction(MainActivity.FUN_STATS);
                    }
                }
            });
        }

        signalIcon = (ImageView) rootView.findViewById(R.id.connectStatusIcon);
        deviceModeIcon = (ImageView) rootView.findViewById(R.id.deviceModeIcon);
        batteryIcon = (ImageView) rootView.findViewById(R.id.batteryStatus);
        transitionContainer = (ViewGroup) rootView.findViewById(R.id.container_for_transition);
        heartRateContainer = (ViewGroup) rootView.findViewById(R.id.heartRateContainer);
        heartRateIcon = (ImageView) rootView.findViewById(R.id.heartRateIcon);
        heartRateText = (TextView) rootView.findViewById(R.id.heartRateText);
        // Heart-rate views follow feature set A here and again in onResume.
        heartRateContainer.setVisibility(isSettingEnabled() ? View.VISIBLE : View.GONE);
        heartRateText.setVisibility(isSettingEnabled() ? View.VISIBLE : View.GONE);
        heartRateText.setText("");
        heartRateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHeartRateMeasure();
            }
        });
        ((AnimationDrawable) signalIcon.getBackground()).start();

        // Child fragments are created only if missing, so cells restored by the framework are
        // reused, and all additions go through one transaction.
        fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CompactCalendarShiftFragment shiftFragment = (CompactCalendarShiftFragment) fm.findFragmentById(R.id.day_shift_container);
        if (shiftFragment == null) {
            shiftFragment = CompactCalendarShiftFragment.newInstance(0);
            ft.replace(R.id.day_shift_container, shiftFragment);
        }
        // A new month calendar starts at now; a restored one is moved to the displayed day, or to
        // now when none was picked.
        MonthViewFragment calendarFragment = (MonthViewFragment) fm.findFragmentById(R.id.full_calendar_container);
        if (calendarFragment == null) {
            Date display = new Date(System.currentTimeMillis());
            calendarFragment = MonthViewFragment.newInstance(display);
            ft.replace(R.id.full_calendar_container, calendarFragment);
        } else {
            long curr = currentDisplayMillis;
            Date d = new Date(curr > 0 ? curr : System.currentTimeMillis());
            calendarFragment.setCurrentDate(d);
        }
        // The listener is reattached on every view creation because it belongs to this fragment
        // instance.
        calendarFragment.setDateSelectListener(calendarListener);

        Fragment frgInTransaction = fm.findFragmentById(R.id.cell_step_percent);
        if (frgInTransaction == null) {
            PercentageProgressFragment percentageFragment = PercentageProgressFragment.newInstance();
            ft.replace(R.id.cell_step_percent, percentageFragment);
        }
        Fragment fmProgressFrg = fm.findFragmentById(R.id.cell_summary_progress);
        if (fmProgressFrg == null) {
            DashboardPercentageFragment summary = DashboardPercentageFragment.newInstance();
            ft.replace(R.id.cell_summary_progress, summary);
        }
        Fragment fmSleepSummary = fm.findFragmentById(R.id.cell_night_percent);
        if (fmSleepSummary == null) {
            SleepSummaryPercentFragment sleepFragment = SleepSummaryPercentFragment.newInstance();
            ft.replace(R.id.cell_night_percent, sleepFragment);
        }
        // Logged-in users get the pals card. Otherwise the bottom card is hidden unless feature
        // set B is on, in which case updateActionButtons puts the UV cell there.
        if (loggedIn) {
            PalsActivityCompactFragment fmPalsCompact = (PalsActivityCompactFragment) fm.findFragmentById(R.id.pals_activity_compact_container);
            if (fmPalsCompact == null) {
                PalsActivityCompactFragment palsActivityFragment = PalsActivityCompactFragment.newInstance();
                ft.replace(R.id.pals_activity_compact_container, palsActivityFragment);
            }
        } else {
            if (hasSetB == false) {
                ViewGroup bottomCard = (ViewGroup) rootView.findViewById(R.id.container_bottom_card);
                bottomCard.setVisibility(View.INVISIBLE);
            }
        }
        ft.commit();

        // Shows connecting until the service connects and reports its real state.
        setStatusText(R.string.watch_connecting, true);

        // This message is dropped if the service is not yet bound, so the icon is also set
        // directly below.
        postMessage(MSG_BATTERY_CHANGED, batteryIdx);
        deviceModeIcon.setImageResource(DayDrawables.getDrawableResId(deviceModeIdx, getActivity()));
        batteryIcon.setImageResource(batteryIconIds[batteryIdx]);

        // Restores the last expanded or collapsed calendar state, which also installs the layout
        // transition.
        setCalendarExpanded(prefs.getBoolean("MA_LAST_CALENDAR_EXPAND", false));
        if (isMeasuring()) {
            postMessage(MSG_STATE_CHANGED, 3);
        }
        // UV starts unknown on every view creation, whatever value was restored.
        uvIndex = -1;
        // The service is bound, the receiver registered and the timer started here; onDestroyView
        // reverses all three.
        bindSensorService();
        registerDataReceiver();
        startPollingTimer();
        return rootView;
    }

    /**
     * Runs on the Timer thread every 3 seconds and binds again only while no service is connected.
     */
    private void rebindIfNeeded() {
        if (sensorService == null) {
            Logger.warn(TAG, "Service not exit, bind again...");
            bindSensorService();
        }
    }

    /**
     * With feature set B and no login, the UV cell goes in the bottom container and btn_pals opens
     * UV. With B and a login, the UV cell has its own slot and btnUvIndex. Without B, the footer
     * is removed for logged-out users and the bottom content is hidden for logged-in users.
     */
    private void updateActionButtons() {

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ViewGroup container;
        Button button = null;

        boolean uvFeatureEnabled = AppUtils2.hasFeatureSetB(getActivity());
        boolean loggedIn = UserProfile.load(getActivity()).isLoggedIn();

        if (uvFeatureEnabled && loggedIn == false) {
            UvIndexTextFragment indexFragment = (UvIndexTextFragment) fm.findFragmentById(R.id.pals_activity_compact_container);
            if (indexFragment == null) {
                UvIndexTextFragment uvFragment = UvIndexTextFragment.newInstance(uvIndex);
                ft.replace(R.id.pals_activity_compact_container, uvFragment);
            }
            ft.commit();
            container = (ViewGroup) rootView.findViewById(R.id.dashboard_bottom_content);
            container.setVisibility(View.INVISIBLE);
            button = (Button) rootView.findViewById(R.id.btn_pals);
        } else if (uvFeatureEnabled) {
            UvIndexTextFragment indexFragment = (UvIndexTextFragment) fm.findFragmentById(R.id.cell_uv_index);
            if (indexFragment == null) {
                UvIndexTextFragment uvFragment = UvIndexTextFragment.newInstance(uvIndex);
                ft.replace(R.id.cell_uv_index, uvFragment);
            }
            ft.commit();
            button = (Button) rootView.findViewById(R.id.btnUvIndex);
        } else if (loggedIn == false) {
            if (uvFeatureEnabled == false) {
                container = (ViewGroup) rootView.findViewById(R.id.dashboard_footer_content);
                container.setVisibility(View.GONE);
            } else {
                container = (ViewGroup) rootView.findViewById(R.id.dashboard_bottom_content);
                container.setVisibility(View.INVISIBLE);
            }
        } else {
            container = (ViewGroup) rootView.findViewById(R.id.dashboard_bottom_content);
            container.setVisibility(View.INVISIBLE);
        }

        if (button != null) {
            button.setOnTouchListener(touchListener);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A UV tap with no reading (negative index) shows a no-data toast instead of
                    // opening the dialog.
                    if (uvIndex < 0) {
                        String text;
                        text = AppUtils2.replaceDeviceName(getActivity(), getString(R.string.no_data));
                        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                        return;
                    }
                    openDetail(FRAGMENT_UV_PROTECTION, uvIndex);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Undoes onCreateView: the timer, receiver, service listeners and binding are released, and
     * nulling the handler makes later postMessage calls do nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelTimer();
        unregisterDataReceiver();
        if (sensorService != null) {
            sensorService.removeStateListener(connectionListener);
            sensorService.removeDataListener(measureListener);
            sensorService.removeMeasureListener(sensorListener);
        }
        unbindSensorService();
        messageHandler = null;
        // The mode and battery level are saved for the icons in the next onCreateView.
        SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(getActivity());
        storage.edit().putInt("MA_LAST_DEVICE_MODE_IDX", deviceModeIdx).commit();
        storage.edit().putInt("MA_LAST_DEVICE_BATTERY_IDX", batteryIdx).commit();

        // Live values are cleared after onPause has saved them, so the next view reads today's
        // values from the cache.
        todaySteps = -1;
        todayCalories = -1;
        todayTimeSecs = -1;

        // Removes a pending no-display hint so it cannot show after the view is gone.
        if (toastHandler != null){
            toastHandler.removeCallbacks(toastRunnable);
            toastHandler = null;
            toastRunnable = null;
        }
        stopPulse();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Live readings from today overwrite the cached steps and calories, keeping the cache's
        // correction. The timestamp becomes now, so the cache counts as today's on the next load.
        if (todaySteps != -1 && AppUtils2.isSameDay(todayTimeSecs, System.currentTimeMillis() / 1000)) {
            TodayInfoCache cache = TodayInfoCache.load(getActivity());
            cache.steps = todaySteps;
            cache.calories = todayCalories;
            cache.dateTimeSec = System.currentTimeMillis() / 1000;
            TodayInfoCache.save(getActivity(), cache);
        }
        visible = false;
        unregisterOptionsReceiver();
        stopPulse();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).applyActionBarMode(false,"");
        // Registered here and removed in onPause, so menu updates arrive only while the dashboard
        // is in the foreground.
        registerOptionsReceiver();
        refreshEvents();
        // Feature set A may change while paused, so heart-rate visibility is checked again.
        heartRateContainer.setVisibility(isSettingEnabled() ? View.VISIBLE : View.GONE);
        heartRateText.setVisibility(isSettingEnabled() ? View.VISIBLE : View.GONE);
        updateActionButtons();
        // Set last, so the refresh calls above run with visible still false. refresh and
        // handleUserEvent do their work only after this.
        visible = true;
    }

    /**
     * Saves the fields that onCreate restores under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("m_isToday", isToday);
        state.putLong("m_todaySteps", todaySteps);
        state.putLong("m_todayCalories", todayCalories);
        state.putLong("m_todayTimeSecs", todayTimeSecs);
        state.putLong("m_curDispMillisSec", currentDisplayMillis);
        state.putInt("m_uvIndex", uvIndex);
    }

    /**
     * Refreshes the event cell only while visible.
     */
    @Override
    public void refresh() {
        if (visible) {
            refreshEvents();
        }
    }

    /**
     * Page kinds passed to openDetail. Steps, activity calories, sleep and heart rate map to
     * inspect page types; 3 is the calories summary, and 4 opens the UV dialog.
     */
    private static final int FRAGMENT_STEPS_SUMMARY = 0;
    private static final int FRAGMENT_CALORIES_ACTIVITY = 1;
    private static final int FRAGMENT_SLEEP_ACTIVITY = 2;
    private static final int FRAGMENT_CALORIES_SUMMARY = 3;
    private static final int FRAGMENT_UV_PROTECTION = 4;
    private static final int FRAGMENT_HR_MONITOR = 5;


    /**
     * Tags that let openDetail and showEventDialog find an open dialog and avoid opening a second
     * one.
     */
    private static final String DIALOG_EVENT_VIEW = "DIALOG_EVENT_VIEW";
    private static final String DIALOG_UV_PROTECTION = "DIALOG_UV_PROTECTION";
    /**
     * The broadcast action that DataReceiver listens for.
     */
    private static final String ACTION_DASHBOARD_DATA = "com.branotix.fenvazo.ui.FragmentDashboard.data";

    private ProfileListener connectionListener = new ProfileListener() {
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
        public void onParameterResult(BleGattConnection connection, int value, int status) {

        }

        // Connection states 0, 1 and 2 become status messages. States 0, 1, 3 and 4 clear the
        // heart-rate display when the feature is on, and the sync button then follows the
        // service's own state.
        @Override
        public void onStateChanged(BleGattConnection connection, int state) {
            switch (state) {
                case 0: {
                    postMessage(MSG_STATE_CHANGED, 0);
                    if (isSettingEnabled()) {
                        showHeartRate(null);
                    }
                    break;
                }
                case 1: {
                    postMessage(MSG_STATE_CHANGED, 1);
                    if (isSettingEnabled()) {
                        showHeartRate(null);
                    }
                    break;
                }
                case 2:
                    postMessage(MSG_STATE_CHANGED, 2);
                    break;
                case 3:
                case 4:
                    if (isSettingEnabled()) {
                        showHeartRate(null);
                    }
                    break;
                default:
                    break;
            }
            syncButton.setEnabled(sensorService.getSnrState() == 2);
        }

        @Override
        public void onCommandResult(BleGattConnection connection, int command, int status) {

        }

        @Override
        public void onDeviceIdRead(BleGattConnection connection, long deviceId, int status) {

        }
    };

    private BaseListener sensorListener = new BaseListener() {

        // A GATT state of 0 or less is shown as sync complete.
        @Override
        public void onGattStatus(BleGattConnection connection, int state) {
            if (state <= 0) {
                postMessage(MSG_STATE_CHANGED, 2);
            }
        }

        // Status 0 shows heart-rate measuring, and any other status shows not synced.
        @Override
        public void onDataReceived(BleGattConnection connection, Object data, int status) {
            boolean success = (status == 0);
            postMessage(MSG_STATE_CHANGED, (success ? 4 : 0));
        }

        // Handled the same way as onDataReceived.
        @Override
        public void onConnectionEvent(BleGattConnection connection, int connectionState, int status) {
            boolean success = (status == 0);
            postMessage(MSG_STATE_CHANGED, (success ? 4 : 0));
        }

        // Sets the status from the service state, then reloads the strip's day and calendar marks
        // and, while visible, the event cell.
        @Override
        public void onMessage(int what, Object obj) {
            if (sensorService != null) {
                int snrState = sensorService.getSnrState();
                if (snrState == 2) {
                    postMessage(MSG_STATE_CHANGED, 2);
                } else if (snrState == 0) {
                    postMessage(MSG_STATE_CHANGED, 0);
                } else {
                    postMessage(MSG_STATE_CHANGED, 1);
                }
                // 当可以开始同步的状态
                syncButton.setEnabled(snrState == 2);
            }
            if (what == 0) {
                ActivityTracker2.SyncResult result = (ActivityTracker2.SyncResult) obj;
            }
            FragmentManager fm = getChildFragmentManager();
            fm.beginTransaction();
            CompactCalendarShiftFragment shiftFragment = (CompactCalendarShiftFragment) fm.findFragmentById(R.id.day_shift_container);
            if (shiftFragment != null) {
                loadDayData(shiftFragment.getSelectedDate());
                long selectedDate = shiftFragment.getSelectedDate();

                Date d = new Date(selectedDate);
                MonthViewFragment calendarFragment = (MonthViewFragment) fm.findFragmentById(R.id.full_calendar_container);
                if (calendarFragment != null) {
                    calendarFragment.setDisplayDate(d, true);
                }
            }
            if (visible) {
                refreshEvents();
            }
        }

        // Download state 1 shows heart-rate measuring and 100 shows device measuring; the
        // percentage hint is posted for every state.
        @Override
        public void onProgress(int downloadState, DownloadProgress p) {
            int percent = (int) p.getProgress();
            if (downloadState == 1) {
                postMessage(MSG_STATE_CHANGED, 4);
            } else if (downloadState == 100) {
                postMessage(MSG_STATE_CHANGED, 5);
            }
            postMessage(0x04, percent);
        }
    };

    /**
     * A measurement starts only when the service state is 2. Index 0 selects mode 2, index 1
     * selects mode 1, and any other index selects mode 0. States 0 and 1 show not connected, and
     * other states show the device is busy.
     */
    @Override
    public void onSelectDone(int id, int index) {
        if (sensorService == null) {
            return;
        }
        int snrState = sensorService.getSnrState();
        if (snrState == 2) {
            AppSettings settings = AppSettings.getInstance(getContext());
            if (index == 0) {
                settings.setSelectMode(2);
            } else if (index == 1) {
                settings.setSelectMode(1);
            } else {
                settings.setSelectMode(0);
            }
            DeviceSettings params = settings.getDeviceSettings();
            boolean started = sensorService.startMeasure(params);
            if (started) {
                if (ActivityTracker2.flagN) {
                    ActivityTracker2.showToast(getContext(), "FragmentDashboard(3)-onSelectDone", getString(R.string.title_heart_rate), false);
                } else {
                    ActivityTracker2.showToast(getContext(), getString(R.string.measuring_heart_rate), getString(R.string.title_heart_rate), false);
                }
            }
        } else if (snrState == 0 || snrState == 1) {
            String text = getString(R.string.watch_not_connected);
            Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
        } else {
            String text = getString(R.string.device_running);
            Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 传感器服务连接
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The service field is set before message 0 is posted, because the handler drops messages
        // while it is null.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sensorService = ((SensorService.SensorBinder) service).getService();
            postMessage(0x00, 0);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sensorService = null;
        }
    };

    /**
     * 设备测量回调
     */
    private BleCallbacks measureListener = new BleCallbacks() {

        // Service states 3 and 6 to 9 all show in-sync and state 4 shows heart-rate measuring;
        // states 5 and above 9 post nothing.
        @Override
        public void onConnectionResult(BleGattConnection connection, BleDevice device, int state, int error) {
            int snrState = sensorService.getSnrState();
            switch (snrState) {
                case 0: {
                    postMessage(MSG_STATE_CHANGED, 0);
                    break;
                }
                case 1: {
                    postMessage(MSG_STATE_CHANGED, 1);
                    break;
                }
                case 2: {
                    postMessage(MSG_STATE_CHANGED, 2);
                    break;
                }
                case 3:
                case 6:
                case 7:
                case 8:
                case 9: {
                    postMessage(MSG_STATE_CHANGED, 3);
                    break;
                }
                case 4: {
                    postMessage(MSG_STATE_CHANGED, 4);
                    break;
                }
                default:
                    break;
            }
            syncButton.setEnabled(snrState == 2);
        }

        // Values other than Q60Measure and Q6xHRMeasure are ignored, and a heart-rate measure
        // updates the heart-rate views first.
        @Override
        public void onProfileValue(BleGattConnection connection, UUID uuid, Object measureObj) {
            if (!(measureObj instanceof Q60Measure ||
                    measureObj instanceof Q6xHRMeasure)) {
                return;
            }
            if (measureObj instanceof Q6xHRMeasure) {
                Q6xHRMeasure hrMeasure = (Q6xHRMeasure) measureObj;
                // 显示心率
                showHeartRate(hrMeasure);
            }
            Q60Measure objMeasureInstance = ((Q60Measure) measureObj);
            // While visible, a measure flagged as having no display schedules one hint toast 3
            // seconds later. The runnable checks visibility again and clears toastHandler, which
            // lets a later hint be scheduled.
            if (visible && objMeasureInstance.hasNoDisplay()) {
                if (toastHandler == null) {
                    Runnable r = toastRunnable;
                    if (toastRunnable == null) {
                        toastRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!visible){
                                    return;
                                }
                                int COUNT = 4;
                                String[] captions = new String[COUNT];
                                captions[0] = getString(R.string.activity_tracker);
                                captions[1] = getString(R.string.title_steps);
                                captions[2] = getString(R.string.calories);
                                captions[3] = getString(R.string.graph_moveable);
                                String text = String.format(getString(R.string.no_display_hint), (Object[]) captions);
                                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                                toastHandler = null;
                            }
                        };
                    }
                    toastHandler = new Handler();
                    toastHandler.postDelayed(toastRunnable, 3000L);
                }
            }
            // The screen value's high byte picks the screen type, so 0x0203 gives 2. The full
            // value is posted for the mode icon.
            int currentScreen = objMeasureInstance.getScreen();
            // 当前屏幕为心率时开启心跳测量
            if (currentScreen >> 8 == DayDrawables.TYPE_TODAY) {
                if (sensorService != null) {
                    sensorService.startDefaultMeasure();
                }
            }
            postMessage(MSG_DEVICE_MODE_CHANGED, currentScreen);
            // Battery is derived from the device on every reading, even while measuring.
            postMessage(MSG_BATTERY_CHANGED, AppUtils2.toStepIndex(connection.getDevice().batteryLevel));
            // During a measurement, steps, calories and UV are not updated.
            if (isMeasuring()) {
                return;
            }
            // activity
            if (isToday) {
                // A changed step count is posted and time-stamped. The -1 start value means the
                // first reading always counts as a change.
                long stepCount = objMeasureInstance.getSteps(true);
                long calories = objMeasureInstance.getCalories(true);

                if (todaySteps != stepCount) {
                    postMessage(MSG_DAILY_STEPS, (int) stepCount);
                    todaySteps = stepCount;
                    todayTimeSecs = (System.currentTimeMillis() / 1000);
                }
                if (todayCalories != calories) {
                    // 需要将以前的差异加入
                    TodayInfoCache cache = TodayInfoCache.load(getActivity());
                    // The posted total adds the cached correction, which load has already set to 0
                    // if it is not from today. The field keeps the raw device value: for 1200 with
                    // a correction of 150, 1350 is posted and 1200 is stored.
                    long totalCalories = calories;
                    if (cache != null) {
                        totalCalories += cache.diffCalories;
                    }
                    postMessage(MSG_DAILY_CALORIES, (int) totalCalories);
                    todayCalories = calories;
                    todayTimeSecs = (System.currentTimeMillis() / 1000);
                }
            }
            // UV index
            if (AppUtils2.hasFeatureSetB(getContext())) {
                // With feature set B, a UV index is posted only when it differs from the last one.
                int newUvIndex = (int) objMeasureInstance.getUvIndex();
                if (newUvIndex != uvIndex) {
                    uvIndex = newUvIndex;
                    postMessage(0x07, uvIndex);
                }
            }
        }

        @Override
        public void onStatus(BleGattConnection connection, int batteryLevel) {
            if (connection instanceof DeviceProfile) {
                // Status battery levels are used only for connections that are a DeviceProfile.
                postMessage(MSG_BATTERY_CHANGED, AppUtils2.toStepIndex(batteryLevel));
            }
        }
    };
}
