/*
 * Runs the live workout screen. It binds a sensor service and a text-to-speech service, counts
 * down and starts a workout on the band. Once a second it then refreshes the on-screen cells, the
 * band dashboard and spoken feedback until the workout ends. Band and heart-rate data arrive
 * through dataListener and stateListener, and workout events through the listener methods. Three
 * Timers only post messages, so UI work runs in handler. prepareSportInfo holds values shown
 * before a workout exists and workout.getTracker() later ones, while StatusHandler debounces band,
 * heart-rate and GPS losses.
 */
package com.fenvazo.ui.workout;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ble.callback.BleCallbacks;
import app.ble.callback.ProfileListener;
import common.ArrayUtils;
import util.NetworkUtils;
import display.DisplayUtils;
import app.fitness.AppSettings;
import app.fitness.UserProfile;
import app.fitness.ProfileSettings;
import app.fitness.ItemState;
import app.fitness.WeatherFetcher;
import app.history.Formatter;
import app.ble.gatt.BleGattConnection;
import app.location.gps.GnssStatusHolder;
import app.location.gps.LocationTracker;
import app.heartrate.HeartRateDialog;
import app.heartrate.MessageDialog;
import app.heartrate.ReminderDialog;
import app.heartrate.WaitDialog;
import hrm.HrmMeasure;
import hrm.HeartRateDevice;
import logging.Logger;
import app.picker.CellConfig;
import app.picker.ChartPageFragment;
import app.picker.FeatureFlags;
import app.picker.MetricsPageFragment;
import app.picker.ReminderSettings;
import app.picker.SyncPreferences;
import ble.BleUuids;
import app.training.DataManager;
import app.training.TrainingPlan;
import app.training.SportWaypoint;
import app.training.WorkoutSummary2;
import app.util.AppUtils2;
import app.util.DashboardCallbacks;
import app.util.DayDrawables;
import app.util.MapUtils;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.jpod.JPodLocation;
import com.branotix.bluetooth.le.profile.jpod.JPodProfile;
import com.branotix.bluetooth.le.profile.commands.DashboardConfig;
import com.branotix.bluetooth.le.profile.commands.DeviceProfile;
import com.branotix.bluetooth.le.profile.commands.DeviceSettings;
import com.branotix.bluetooth.le.profile.commands.Q60Measure;
import com.branotix.bluetooth.le.profile.commands.Q6xHRMeasure;
import com.branotix.ilib.service.ActivityTracker2;
import com.branotix.ilib.service.SensorService;
import com.branotix.ilib.service.LocationRequest;
import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.fenvazo.ui.ViewPagerEx;
import com.branotix.fenvazo.ui.history.WorkoutDetailsActivity;
import com.branotix.fenvazo.ui.pals.PalsHelper;
import com.branotix.fenvazo.ui.training_plan.TrainingResultActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutTrackingFragment extends Fragment
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        WorkoutCellFragment.CellListener,
        WorkoutStatusStop.StopListener,
        WorkoutStatusLock.LockListener,
        WorkoutStatusPause.PauseListener,
        DashboardCallbacks.DashboardActionListener,
        MessageDialog.MessageDialogListener,
        LocationRequest.Listener,
        FinishWorkoutDialog.FinishListener, ReminderDialog.ConfirmListener,
        HeartRateDialog.UserSelectListener, CoachPageFragment.PageListener {

    private static final String TAG = WorkoutTrackingFragment.class.getSimpleName();
    private static long lDistanceDummy = -1L;
    private static long lDistanceInc = 3L;
    /**
     * Message codes for handler. Each Timer task only posts one of these, so the real work runs on
     * the handler's thread rather than on the Timer's thread.
     */
    private static int MSG_COUNTDOWN = 0;
    private static int MSG_UPDATE = 1;
    private static int MSG_UPDATE_LOCATION = 2;
    private static int MSG_WAIT_FINISH = 3;
    private View rootView;
    private ViewGroup bottomPanel;
    private ViewGroup countdownPanel;
    /**
     * Each Timer owns a background thread, and a cancelled Timer cannot be scheduled again. So
     * every stop path cancels the Timer and sets the field to null, and the start methods then
     * create a fresh one.
     */
    private Timer countdownTimer;
    private Timer updateTimer;
    private Timer locationTimer;
    private WorkoutFormatter formatter;
    private CellConfig cellConfig;
    /**
     * True between onResume and onPause. Status-fragment transactions, the wait dialog and the
     * result screen only run while it is set.
     */
    private boolean isActive;
    private AppUtils2.ThresholdTable hrZoneTable;
    /**
     * Null until onWorkoutStarted or onWorkoutEvent delivers the running workout.
     * getCurUsedSportInfo falls back to prepareSportInfo while it is null.
     */
    private LocationRequest workout;
    /**
     * Tracker used before a workout exists. onCreate fills its fields with -1 or -9999 so
     * getSportValueText and updateDeviceDashboard show placeholders instead of zeros.
     */
    private WorkoutTracker prepareSportInfo;
    /**
     * Counts consecutive slow samples in checkAutoPause, and ten of them trigger an automatic
     * pause. presetAutoPausedCount jumps it to 8 so that only two more are needed.
     */
    private int autoPausedCount;
    /**
     * True only while a pause was requested by checkAutoPause itself. A fast sample resumes that
     * pause but never one the user chose.
     */
    private boolean autoPaused;
    private MediaPlayer warningPlayer;
    /**
     * Remaining plays of warning.mp3. onCompletion decrements it and replays while it stays above
     * zero, so startWarning(10) gives ten plays in all.
     */
    private int warningCount;
    /**
     * Non-null from startWarning until stopWarning or the last onCompletion. A non-null handler
     * also counts as an active warning in updateDeviceScreen and updateDeviceDashboard.
     */
    private Handler warningHandler;
    private Runnable warningRunnable;
    private WorkoutCoach coach;
    private SyncPreferences settings;
    private ProfileSettings screenSettings;
    /**
     * Set when the activity reports a pending settings sync. onQ60DataUpdate retries the settings
     * write on every band packet until one succeeds, and does no other packet processing
     * meanwhile.
     */
    private boolean waitForWriteSetting;
    /**
     * Set in onCreateView. onQ60DataUpdate retries setSensorOption(3) on each band packet until it
     * succeeds, and updateDeviceDashboard sends nothing while it is set.
     */
    private boolean waitForChangeDeviceMode;
    private boolean screenChanged;
    private TrainingPagerAdapter trainingPagerAdapter;
    private SensorService sensorService;
    private boolean sensorBound;
    private WorkoutPagerAdapter workoutPagerAdapter;
    private TTSService ttsService;
    private boolean ttsBound;
    /**
     * Set by setupWorkoutPager or setupTrainingPager. beginWorkout and onFragmentAttached switch
     * its page, and the page buttons jump to fixed pages.
     */
    public ViewPagerEx viewPager;
    /**
     * Chosen in onCreate by a trainingID argument. The coach, the pager, the completion rate and
     * the audio feedback all behave differently when it is set.
     */
    private boolean trainingActiveMode = false;
    /**
     * True when today is the last day of the training plan. It selects the plan result screen and
     * the completion message text.
     */
    private boolean lastTraining = false;
    private long trainingId = -1L;
    /**
     * Last display index reported by the coach. item_focus_changed is broadcast only when this
     * value changes.
     */
    private int focusItem = -1;
    /**
     * Indexed by metric type like the dashboard codes, for example slot 1 for duration, 3 for
     * distance and 8 for heart rate. These are read only when simulate is true, and onCreateView
     * turns simulate off.
     */
    private long[] simulatedValues = new long[27];
    private boolean[] simulatedFlags = new boolean[27];
    /**
     * When true, updateDeviceDashboard adds each screen item's offset to its encoded value.
     * onCreateView clears it.
     */
    private boolean applyOffset = true;
    private boolean simulate = false;
    /**
     * -1 while no heart-rate zone change is pending. Otherwise it counts the update ticks the new
     * zone has stayed unchanged, and the zone is spoken when it reaches 4.
     */
    private int hrZoneChangedThreshold = -1;
    private StatusHandler statusHandler = new StatusHandler();
    private boolean askGpsEnabled = false;
    private boolean askGpsPermission = false;
    private boolean isLocPermsRequesting = false;
    private boolean isShowDetectHRDialogDeferred = false;
    /**
     * Created on the first tracker fix of a workout, together with its listener. onDestroy removes
     * that listener.
     */
    private WeatherFetcher weatherFetcher = null;
    private WeatherFetcher.WeatherListener weatherListener = null;
    /**
     * Music stream volume saved in onCreate before the reminder volume is applied. onDestroy puts
     * it back.
     */
    private int sysVolume = 0;
    /**
     * One row per dashboard cell, holding the container view id and the second argument passed to
     * WorkoutCellFragment.newInstance. The row index is the cell index used with
     * cellConfig.cellTypes.
     */
    int[][] cellIds = {{2131231382, 0}, {2131231384, 1}, {2131231385, 1}, {2131231386, 1}};
    /**
     * Index into showStatusFragment's arrays: 0 stop, 1 pause, 2 lock, while 3 removes the status
     * fragment. It survives recreation and onResume applies it again.
     */
    private int actionStatus = 0;
    /**
     * Countdown seconds still to show. -1 means no countdown, which is what isCountingDown tests.
     */
    private int seconds = -1;
    private Location curLocation = null;
    private boolean dayMode = true;
    /**
     * Percentage of the target reached, capped at 100. It stays -1 until computed, and
     * getSportValueText shows a placeholder for -1.
     */
    private int completeRate = -1;
    private boolean completeTarget = false;
    private long workoutId = -1L;
    /**
     * Multiplier for the next spoken summary. Speech fires when the measured value reaches
     * audioFeedbackIdx times the interval, and the index then advances by one.
     */
    private int audioFeedbackIdx = 1;
    /**
     * Set by the geocoding thread so that onLocationChanged stops starting address and weather
     * lookups.
     */
    private boolean queryLocation = false;
    /**
     * Whether an external heart-rate monitor is used. onCreate fixes it through
     * isExternalHrmEnabled.
     */
    private boolean externalHrm = false;
    private int curHR = -1;
    /**
     * Heart-rate alert state: 0 none yet, 1 receiving or in range, 2 monitor lost, 3 above
     * maximum, 4 below minimum. States 3 and 4 switch band screens and notifications to alert
     * mode.
     */
    private int hrStatus = 0;
    /**
     * Zone tracked by the zone-announcement logic in updateWorkoutInfo. lastHRZone keeps the zone
     * from before the change, so a flip back to it cancels the announcement.
     */
    private int curHRZone = -1;
    private int lastHRZone = -1;
    /**
     * Becomes true with the first valid heart rate. Loss warnings, zone voice and heart-rate
     * alerts are skipped before that.
     */
    private boolean hrmOnceConnected = false;
    /**
     * Set once the rate has been inside the configured range, or at or above the maximum. Until
     * then the low-rate alert cannot fire.
     */
    private boolean hrmEnterSafeRange = false;
    /**
     * Holds endWorkout's result after an automatic stop. While it is true, MSG_UPDATE ticks are
     * ignored and onResume jumps to the result screen.
     */
    private boolean autoStop = false;
    /**
     * Debounce flag for back presses. A press clears it and a delayed runnable restores it, so
     * presses within the delay are swallowed.
     */
    private boolean backKeyEnabled = true;
    /**
     * Band firmware version. Versions above 1.0.1610.10P get a full dashboard configuration, while
     * older ones get one custom screen at a time.
     */
    private String firmwareVersion = "";
    /**
     * Consumes every back key event. The first press in a second runs handleBackPressed, and later
     * presses within that second do nothing.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Locks on this anonymous listener object, not on the fragment.
            synchronized (this) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (backKeyEnabled) {
                        backKeyEnabled = false;
                        // The Handler is created on the thread delivering key events, so the
                        // re-enable runs there one second later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                backKeyEnabled = true;
                            }
                        }, 1000L);
                        if (handleBackPressed()) {
                            return true;
                        }
                    }
                    // Debounced presses are consumed too, so the activity never handles back while
                    // this listener is attached.
                    return true;
                }
                return false;
            }
        }
    };
    /**
     * Kept so that cancelCountdown and onDestroyView can detach its listener, which keeps
     * beginWorkout from running after a cancel.
     */
    private Animation countdownAnimation = null;
    // Device screen mode per screen item: {metric, imperial}
    private int[][] screenModes = {{1, 1}, {1, 1}, {4, 4}, {5, 6}, {7, 8}, {7, 8}, {7, 8}, {1, 1}, {1, 1}, {13, 15}, {13, 15},
            {16, 17}, {16, 17}, {1, 1}, {18, 18}, {18, 18}, {19, 19}, {19, 19}};
    /**
     * Device type read in onCreate. getScreenMode uses it to give listed types a fixed clock
     * screen.
     */
    private int qBandDevice = 0;
    /**
     * Band screen index last reported on a matching screen type, or -1 when none.
     * updateDeviceScreen only sends values for this screen, and lastScreenIndex keeps the previous
     * value for setCustomScreenMode.
     */
    private int curScreenIndex = -1;
    private int lastScreenIndex = -1;
    /**
     * Built with the looper of the thread that creates the fragment, and all Timer tasks post
     * here. onDestroy clears its queue and sets it to null, which the countdown and update tasks
     * check before posting.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_COUNTDOWN) {
                // After the final number the next tick finds seconds at 0 and cancels the timer.
                if (seconds < 1) {
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                    return;
                }
                int[] soundRes = {2131559607, 2131559608, 2131559609, 2131559610, 2131559611};
                // Sounds play for seconds 6 down to 2. With startCountdown(6), seconds 6 gives
                // step 4 and soundRes[4], seconds 2 gives step 0, and seconds 1 gives step -1 with
                // no sound.
                int playStep = seconds - 2;
                if (playStep >= 0 && playStep < 5 && ttsService != null) {
                    ttsService.speakResourceFlushed(soundRes[playStep], 0.8F);
                    AppUtils2.vibrate(getActivity(), 300L);
                }
                // animateCountdown calls finishCountdown when seconds is 1, which happens before
                // the decrement below.
                animateCountdown();
                seconds--;
            } else if (msg.what == MSG_UPDATE) {
                // After an automatic stop no more refreshes run, so values stay frozen while the
                // result is awaited.
                if (!autoStop) {
                    updateWorkoutInfo();
                }
            } else if (msg.what == MSG_UPDATE_LOCATION) {
                updateLocation(null);
            } else if (msg.what == MSG_WAIT_FINISH) {
                // Retries every second until the fragment is resumed, since showWorkoutResult
                // starts activities and pops the back stack.
                showWaitDialog(false);
                if (!isActive) {
                    handler.sendEmptyMessageDelayed(MSG_WAIT_FINISH, 1000L);
                } else {
                    showWorkoutResult();
                }
            }
        }
    };
    /**
     * The binding uses flags 0, so this connection only fires once the sensor service exists;
     * binding never starts it. On connect the band is put into UI configuration mode and both
     * listeners are registered. The fragment also registers as a user listener and calls startPpg
     * with TAG, which stopPpg undoes in detachService.
     */
    private ServiceConnection sensorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (getActivity() == null) {
                return;
            }
            sensorService = ((SensorService.SensorBinder) service).getService();
            sensorService.getHrWearState();
            sensorService.setUiConfigMode(true);
            sensorService.addStateListener(stateListener);
            sensorService.addDataListener(dataListener);
            sensorService.startPpg(TAG);
            // The heart-rate service is connected for an external monitor and stopped otherwise,
            // so only one heart-rate source stays active.
            if (externalHrm) {
                sensorService.connectBleDevice(BleUuids.HEART_RATE_SERVICE_ALIAS, 100);
            } else {
                sensorService.stopSensor(BleUuids.HEART_RATE_SERVICE_ALIAS);
            }
            int snrState = sensorService.getSnrState();
            // SNR state 2 is treated as connected throughout the fragment; here it gives the
            // connected icon value 1.
            updateStatusIcon(0, snrState != 2 ? 0 : 1);
            sensorService.addUserListener(WorkoutTrackingFragment.this);
            // Sport types for which FeatureFlags.isEnabled is false are started with the GPS flag
            // set in beginWorkout. Only they start location tracking.
            if (!FeatureFlags.isEnabled(settings.sportType)) {
                sensorService.startLocationTracking();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            sensorService = null;
        }
    };
    /**
     * In training mode the dialog chain is volume reminder, then heart-rate detection dialog.
     * Otherwise only the detection dialog is shown, and Start is enabled directly when there is no
     * heart-rate source or the fragment is not resumed.
     */
    private ServiceConnection ttsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ttsService = ((TTSService.TtsBinder) service).getService();
            if (trainingActiveMode) {
                if (ttsService != null && ttsService.isReady()) {
                    showTtsVolumeReminder();
                } else {
                    // If TTS is still starting, the reminder waits for onReady. Meanwhile the
                    // detection dialog is shown now when resumed; otherwise the coach voice is
                    // enabled and Start unlocked.
                    ttsService.addListener(new TTSService.TtsListener() {
                        @Override
                        public void onReady(boolean success) {
                            showTtsVolumeReminder();
                            ttsService.toggleListener(this);
                        }

                        @Override
                        public void onUtteranceFinished(String utteranceId, boolean success) {}
                    });
                    if (isResumed()) {
                        showDetectHRDialog();
                    } else {
                        coach.setTtsActive(true);
                        updateStopStatus(true);
                    }
                }
                // The coach gets the service whether it is ready or not.
                if (coach != null) {
                    coach.setTts(ttsService);
                }
            } else {
                if (ttsService == null || !ttsService.isReady()) {
                    ttsService.addListener(new TTSService.TtsListener() {
                        @Override
                        public void onReady(boolean success) {
                            updateStopStatus(true);
                        }

                        @Override
                        public void onUtteranceFinished(String utteranceId, boolean success) {}
                    });
                }
                // Precedence groups this as (no external monitor and no feature set A) or not
                // resumed.
                if (!externalHrm && !AppUtils2.hasFeatureSetA(getContext()) || !isResumed()) {
                    updateStopStatus(true);
                } else {
                    showDetectHRDialog();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Coach speech is paused because it can no longer reach the service.
            ttsService = null;
            if (coach != null) {
                coach.onPause();
            }
        }
    };
    /**
     * While a finger is down on a view, the button listed in disabled is disabled so both cannot
     * be pressed together. Up, move and cancel re-enable it. Returning false lets the touched view
     * still handle the event.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int[] disabled = {2131231025};
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE
                        || action == MotionEvent.ACTION_CANCEL) {
                    for (int i = 0; i < 1; i++) {
                        ((Button) rootView.findViewById(disabled[i])).setEnabled(true);
                    }
                }
            } else {
                for (int i = 0; i < 1; i++) {
                    ((Button) rootView.findViewById(disabled[i])).setEnabled(false);
                }
                v.setEnabled(true);
            }
            return false;
        }
    };
    /**
     * Only connection changes and settings writes act here. The other band reads are ignored.
     */
    private ProfileListener stateListener = new ProfileListener() {
        @Override
        public void onDeviceStatus(BleGattConnection profile, int value) {}

        @Override
        public void onLocationRead(BleGattConnection profile, JPodLocation loc, int provider) {}

        @Override
        public void onDeviceIdRead(BleGattConnection profile, long id, int type) {}

        @Override
        public void onStateChanged(BleGattConnection profile, int newState) {
            if (profile instanceof DeviceProfile) {
                // newState 2 is the connected state for the band icon.
                updateStatusIcon(0, newState == 2 ? 1 : 0);
            }
        }

        @Override
        public void onParameterResult(BleGattConnection profile, int feature, int mask) {}

        @Override
        public void onSettingsWritten(BleGattConnection profile, int errorCode) {
            // A successful write ends the pending settings sync, both here and in the activity.
            if (errorCode == 0) {
                waitForWriteSetting = false;
                ((MainActivity) getActivity()).setSyncPending(false);
            }
        }
    };
    private BleCallbacks dataListener = new BleCallbacks() {
        // For the band, state 2 marks it connected, state 0 is a disconnect, and other states are
        // ignored. A disconnect alerts only through decreaseThreshold. The band entry has
        // threshold 2, so the second disconnect report in a row after a connection alerts, and
        // nothing alerts before the first connection.
        @Override
        public void onConnectionResult(BleGattConnection profile, BleDevice device, int slot, int state) {
            if (sensorService == null) {
                return;
            }
            Fragment detectHRFrag;
            if (profile instanceof DeviceProfile) {
                sensorService.getSnrState();
                if (state != 0) {
                    if (state != 2) {
                        return;
                    }
                    statusHandler.setStatus(0, 1);
                    return;
                }
                // Screen indices are cleared so the custom screen is sent again after a reconnect.
                if (curScreenIndex != -1) {
                    curScreenIndex = -1;
                    lastScreenIndex = -1;
                }
                if (statusHandler.decreaseThreshold(0)) {
                    if (ttsService != null) {
                        ttsService.speakResourceFlushed(2131558709, 1.0F);
                    }
                    Toast.makeText(getActivity(), getString(2131558709), Toast.LENGTH_LONG).show();
                    AppUtils2.vibrate(getActivity(), 1000L);
                    if (FeatureFlags.isEnabled(settings.sportType)) {
                        // With eight slow samples already counted, two more speed-0 checks trigger
                        // auto pause.
                        presetAutoPausedCount();
                    }
                }
                // For sports without GPS the band is the speed source, so a lost band counts as
                // standing still.
                if (statusHandler.getStatus(0) == 0 && FeatureFlags.isEnabled(settings.sportType)) {
                    checkAutoPause(0.0F);
                }
                // Heart-rate display devices show the loss in the screen text. Before a workout
                // runs, they also clear the heart-rate cells.
                if (isHrDisplayDevice()) {
                    TextView tvScreen = (TextView) rootView.findViewById(2131232241);
                    tvScreen.setText(getContext().getString(2131558708));
                    tvScreen.setTextColor(Color.parseColor("#FF0000"));
                    prepareSportInfo.heartRate = -1;
                    prepareSportInfo.heartRateZone = -1;
                    if (!isWorkoutRunning()) {
                        for (int idx = 0; idx < cellIds.length; idx++) {
                            if (cellConfig.cellTypes[idx] == 8) {
                                Fragment cf = getChildFragmentManager().findFragmentById(cellIds[idx][0]);
                                prepareSportInfo.heartRate = -1;
                                prepareSportInfo.heartRateZone = -1;
                                String valueText = getSportValueText(prepareSportInfo, cellConfig.cellTypes[idx]);
                                if (cf instanceof WorkoutCellFragment) {
                                    ((WorkoutCellFragment) cf).setValueText(valueText);
                                }
                            }
                        }
                    }
                }
                // Whichever branch ran, an open detection dialog is told that no heart rate is
                // available.
                detectHRFrag = getChildFragmentManager().findFragmentByTag("DETECT_HR_DIALOG");
                if (!(detectHRFrag instanceof HeartRateDialog)) {
                    return;
                }
            } else {
                if (!(profile instanceof HeartRateDevice)) {
                    return;
                }
                sensorService.getHrWearState();
                // Only disconnects of the heart-rate monitor matter here.
                if (state != 0) {
                    return;
                }
                // hrmOnceConnected is checked first, so no threshold is spent before any reading.
                // The heart-rate entry has threshold 1, so the first disconnect after a reading
                // alerts, marks the monitor lost and starts ten warning plays.
                if (hrmOnceConnected && statusHandler.decreaseThreshold(1)) {
                    updateStatusIcon(1, 0);
                    prepareSportInfo.heartRate = -1;
                    curHR = -1;
                    updateHeartRateCells(curHR);
                    hrStatus = 2;
                    if (ttsService != null) {
                        ttsService.speakResourceFlushed(2131559622, 1.0F);
                        AppUtils2.vibrate(getActivity(), 500L);
                    }
                    Toast.makeText(getActivity(), getString(2131559622), Toast.LENGTH_SHORT).show();
                    startWarning(10);
                }
                detectHRFrag = getChildFragmentManager().findFragmentByTag("DETECT_HR_DIALOG");
                if (!(detectHRFrag instanceof HeartRateDialog)) {
                    return;
                }
            }
            ((HeartRateDialog) detectHRFrag).updateHeartRate(-1, -1);
        }

        // Band packets are decoded in onQ60DataUpdate and also mark the band connected again.
        // Heart-rate monitor packets carry a single rate.
        @Override
        public void onProfileValue(BleGattConnection profile, UUID serviceUuid, Object data) {
            Logger.log(TAG, "onDataUpdated BleClientProfile -> " + profile.getClass().getSimpleName());
            if (sensorService == null) {
                return;
            }
            if (profile instanceof DeviceProfile && data instanceof Q60Measure) {
                onQ60DataUpdate((Q60Measure) data);
                if (statusHandler.getStatus(0) != 1) {
                    statusHandler.setStatus(0, 1);
                }
            } else if (profile instanceof HeartRateDevice) {
                int hr = ((HrmMeasure) data).getHeartRate();
                onHeartRateUpdated(hr);
            }
        }

        @Override
        public void onStatus(BleGattConnection profile, int errorCode) {}
    };

    /**
     * Acts only for heart-rate display devices. A positive rate is shown in blue and passed to
     * onHeartRateUpdated. Zero or less shows the red no-signal text and clears the rate and zone
     * in prepareSportInfo.
     */
    private void updateQ6xHeartRate(Q6xHRMeasure measure) {
        if (!isHrDisplayDevice()) {
            return;
        }
        TextView tvScreen = (TextView) rootView.findViewById(2131232241);
        tvScreen.setVisibility(View.VISIBLE);
        if (measure.getHeartRate() > 0) {
            tvScreen.setText(String.format("%d", Integer.valueOf(measure.getHeartRate())));
            tvScreen.setTextColor(Color.parseColor("#00AEF0"));
        } else {
            tvScreen.setText(getContext().getString(2131558708));
            tvScreen.setTextColor(Color.parseColor("#FF0000"));
            WorkoutTracker sport = prepareSportInfo;
            sport.heartRate = -1;
            sport.heartRateZone = -1;
        }
        if (measure.getHeartRate() > 0) {
            onHeartRateUpdated(measure.getHeartRate());
        } else {
            Fragment detectHRFrag = getChildFragmentManager().findFragmentByTag("DETECT_HR_DIALOG");
            if (detectHRFrag instanceof HeartRateDialog) {
                ((HeartRateDialog) detectHRFrag).updateHeartRate(-1, -1);
            }
        }
        // Before a workout runs, a missing rate also resets the heart-rate cells to their
        // placeholders.
        if ((workout == null || workoutId == -1L || !isWorkoutRunning())
                && (measure.getHeartRate() == -1L || measure.getHeartRate() == 0)) {
            for (int idx = 0; idx < cellIds.length; idx++) {
                if (cellConfig.cellTypes[idx] == 8) {
                    Fragment cf = getChildFragmentManager().findFragmentById(cellIds[idx][0]);
                    WorkoutTracker sport = prepareSportInfo;
                    sport.heartRate = -1;
                    sport.heartRateZone = -1;
                    String valueText = getSportValueText(sport, cellConfig.cellTypes[idx]);
                    if (cf instanceof WorkoutCellFragment) {
                        ((WorkoutCellFragment) cf).setValueText(valueText);
                    }
                }
            }
        }
    }

    /**
     * When not resumed the fade would not be seen, so the workout starts at once. Otherwise it
     * starts when the fade animation ends.
     */
    private void finishCountdown() {
        if (!isActive) {
            beginWorkout();
            return;
        }
        Animation animation = countdownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.n7f01001e);
        countdownPanel.startAnimation(animation);
        countdownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                beginWorkout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        countdownAnimation.start();
    }

    /**
     * Plays warning.mp3 from assets asynchronously. onPrepared starts it and onCompletion repeats
     * it while warningCount stays positive. Errors opening the asset are ignored.
     */
    private void playWarning() {
        try {
            warningPlayer = new MediaPlayer();
            AssetFileDescriptor descriptor = getActivity().getAssets().openFd("warning.mp3");
            warningPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
        } catch (Exception e) {
        }
        warningPlayer.setVolume(1.0F, 1.0F);
        warningPlayer.setOnPreparedListener(this);
        warningPlayer.setOnErrorListener(this);
        warningPlayer.setOnCompletionListener(this);
        warningPlayer.prepareAsync();
    }

    /**
     * Model 17 with the external monitor preference set.
     */
    private boolean isHrmDevice() {
        return 17 == AppSettings.getInstance(getContext()).getDeviceModel() && SyncPreferences.from(getActivity()).externalHrm;
    }

    /**
     * Runs on a new thread. It reads the workout's waypoints and, when the network is up, geocodes
     * the first one. The returned address is stored in the workout summary, and any exception ends
     * the thread without effect.
     */
    private void queryLocationAddress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.log("Query_Location", "queryLocation...");
                    DataManager dataManager = new DataManager(getActivity());
                    ArrayList<SportWaypoint> locations = dataManager.getItemsForDay(workoutId);
                    if (NetworkUtils.isNetworkAvailable(getActivity()) && locations != null && locations.size() > 0) {
                        synchronized (this) {
                            queryLocation = true;
                        }
                        SportWaypoint first = locations.get(0);
                        // 128 is PackageManager.GET_META_DATA, without which metaData would not be
                        // filled in.
                        String apiKey = (String) getContext().getPackageManager()
                                .getApplicationInfo(getContext().getPackageName(), 128).metaData
                                .get("google.geocode.API_KEY");
                        // Default Locale.toString gives a form like en_US. On API 24 and later the
                        // first LocaleList entry gives en-US instead.
                        String language = Locale.getDefault().toString();
                        if (Build.VERSION.SDK_INT >= 24) {
                            Locale locale = LocaleList.getDefault().get(0);
                            language = locale.getLanguage() + "-" + locale.getCountry();
                        }
                        // Decimal commas are normalized before the '|' separator becomes the coordinate comma
                        String url = String.format(MapUtils.geocodeUrl(getContext()) + "/maps/api/geocode/json?latlng=%.6f|%.6f&sensor=false&language=%s&key=%s",
                                Double.valueOf(first.getLatitude()), Double.valueOf(first.getLongitude()), language, apiKey)
                                .replace(",", ".").replace("|", ",");
                        // Under a locale with decimal commas, the coordinates format as
                        // 48,137154|11,575490. Replacing commas gives 48.137154|11.575490, and
                        // then the pipe becomes the separator: 48.137154,11.575490. The request
                        // uses 3000 ms for both the connect and the read timeout.
                        String address = httpGet(url, 3000);
                        WorkoutSummary2 summary = dataManager.getCachedEntry(workoutId);
                        // An empty address means the request or parsing failed, and the summary is
                        // left unchanged.
                        if (summary != null && address.length() > 0) {
                            summary.setLocation(address);
                            dataManager.saveEntryWithTime(workoutId, summary, 70368744177664L);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Starts at most one weather fetch per fragment, and only with a network. When the result
     * arrives it is written to the current workout's tracker, if one exists.
     */
    private void queryWeather(double latitude, double longitude) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            return;
        }
        if (weatherFetcher == null) {
            weatherListener = new WeatherFetcher.WeatherListener() {
                @Override
                public void onFailure() {}

                @Override
                public void onSuccess(int weather) {
                    if (workout != null) {
                        workout.getTracker().setGpsWeatherValue(weather);
                    }
                }
            };
            (weatherFetcher = WeatherFetcher.forLocation(latitude, longitude)).addListener(weatherListener);
            weatherFetcher.refresh();
        }
    }

    /**
     * Restores the auto-pause and feedback state written by saveWorkoutState. It runs only when a
     * workout id is known, which at onCreateView time means the id was restored from saved state.
     * A missing key aborts the rest silently.
     */
    private void loadWorkoutState() {
        if (workoutId != -1L) {
            String strState = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(String.format("%s.WORKOUT_STATE", WorkoutTrackingFragment.class.getName()), "");
            if (strState.length() > 0) {
                try {
                    JSONObject stateObj = new JSONObject(strState);
                    autoPausedCount = stateObj.getInt("m_autoPausedCount");
                    autoPaused = stateObj.getBoolean("m_bAutoPaused");
                    audioFeedbackIdx = stateObj.getInt("m_audioFeedbackIdx");
                    autoStop = stateObj.getBoolean("m_bAutoStop");
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stored as JSON under a key built from this class name. commit writes synchronously, so the
     * state is on disk before the view goes away.
     */
    private void saveWorkoutState() {
        if (workoutId != -1L) {
            JSONObject stateObj = new JSONObject();
            try {
                stateObj.put("m_autoPausedCount", autoPausedCount);
                stateObj.put("m_bAutoPaused", autoPaused);
                stateObj.put("m_audioFeedbackIdx", audioFeedbackIdx);
                stateObj.put("m_bAutoStop", autoStop);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String key = String.format("%s.WORKOUT_STATE", WorkoutTrackingFragment.class.getName());
                prefs.edit().putString(key, stateObj.toString()).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Setting the same status again does nothing. A new status is recorded even when the fragment
     * is not resumed, and onResume shows the matching fragment later.
     */
    private void setActionStatus(int status) {
        if (actionStatus == status) {
            return;
        }
        actionStatus = status;
        if (!isActive) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Status 3 ends the session view: the status fragment is removed and no more update ticks
        // run.
        if (status == 3) {
            ft.remove(fm.findFragmentById(2131231390)).setTransition(4099);
            Handler msgHandler = this.handler;
            if (msgHandler != null) {
                msgHandler.removeMessages(MSG_UPDATE);
            }
            Timer timer = updateTimer;
            if (timer != null) {
                timer.cancel();
                updateTimer = null;
            }
        } else {
            // showStatusFragment commits its own transaction, so ft here only carries the status 3
            // removal.
            showStatusFragment(status);
        }
        ft.commit();
        Fragment mapFragment = fm.findFragmentById(2131231724);
        // Lock (2) locks the map and resumes the coach, while pause (1) unlocks it and suspends
        // the coach. A map fragment found by id is called directly; otherwise the pager pages are
        // told through a local broadcast.
        if (status == 2) {
            if (mapFragment != null && mapFragment instanceof WorkoutMapFragment) {
                ((WorkoutMapFragment) mapFragment).setLocked(true);
            } else {
                // The action is a string resource followed by PAGE_ACTION_COMMAND. Every broadcast
                // to the pages uses this same action, each with a different extra.
                String action = getString(2131558507) + "PAGE_ACTION_COMMAND";
                Intent intent = new Intent(action);
                intent.putExtra("lock", true);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
            if (trainingActiveMode) {
                coach.resume();
            }
        } else if (status == 1) {
            if (mapFragment != null && mapFragment instanceof WorkoutMapFragment) {
                ((WorkoutMapFragment) mapFragment).setLocked(false);
            } else {
                String action = getString(2131558507) + "PAGE_ACTION_COMMAND";
                Intent intent = new Intent(action);
                intent.putExtra("lock", false);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
            if (trainingActiveMode) {
                coach.suspend();
            }
        }
    }

    /**
     * Builds three pages that all stay created, since the offscreen limit is 3. The three buttons
     * jump to pages 0 to 2, and each page change updates the indicator icons and rebuilds the
     * options menu.
     */
    private void setupWorkoutPager() {
        workoutPagerAdapter = new WorkoutPagerAdapter(getChildFragmentManager(), this);
        (viewPager = (ViewPagerEx) rootView.findViewById(2131231783)).setAdapter(workoutPagerAdapter);
        viewPager.setOffscreenPageLimit(3);
        getActivity();
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                updatePageIndicator(pos);
                getActivity().invalidateOptionsMenu();
            }
        });
        ((Button) rootView.findViewById(2131230974)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        ((Button) rootView.findViewById(2131230975)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        ((Button) rootView.findViewById(2131230976)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });
        viewPager.setCurrentItem(0);
        updatePageIndicator(0);
    }

    /**
     * Same wiring as setupWorkoutPager, but with the training adapter.
     */
    private void setupTrainingPager() {
        trainingPagerAdapter = new TrainingPagerAdapter(getChildFragmentManager(), this);
        (viewPager = (ViewPagerEx) rootView.findViewById(2131231783)).setAdapter(trainingPagerAdapter);
        viewPager.setOffscreenPageLimit(3);
        getActivity();
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                updatePageIndicator(pos);
                getActivity().invalidateOptionsMenu();
            }
        });
        ((Button) rootView.findViewById(2131230974)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        ((Button) rootView.findViewById(2131230975)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        ((Button) rootView.findViewById(2131230976)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });
        viewPager.setCurrentItem(0);
        updatePageIndicator(0);
    }

    /**
     * Status 0 to 2 picks the class and its enter and exit animations from the same index, and
     * nothing changes if the container already holds that class. Lock is built with
     * newInstance(dayMode) for its colours; the others are built by reflection through their
     * no-argument constructors.
     */
    private void showStatusFragment(int status) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (status == 3) {
            return;
        }
        Class<?>[] classNames = {WorkoutStatusStop.class, WorkoutStatusPause.class, WorkoutStatusLock.class};
        int[][] animates = {{R.anim.n7f010030, R.anim.n7f01001e}, {R.anim.n7f01001c, R.anim.n7f01001e}, {R.anim.n7f010030, R.anim.n7f01001e}};
        ft.setCustomAnimations(animates[status][0], animates[status][1]);
        try {
            Fragment f = fm.findFragmentById(2131231390);
            if (f != null && classNames[status].getSimpleName().equals(f.getClass().getSimpleName())) {
                return;
            }
            ft.replace(2131231390,
                    classNames[status].getSimpleName().equals(WorkoutStatusLock.class.getSimpleName())
                            ? WorkoutStatusLock.newInstance(dayMode)
                            : (Fragment) classNames[status].newInstance());
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        ft.commit();
        // Entering lock also locks a map fragment found directly.
        if (status == 2) {
            Fragment mapFragment = fm.findFragmentById(2131231724);
            if (mapFragment != null && mapFragment instanceof WorkoutMapFragment) {
                ((WorkoutMapFragment) mapFragment).setLocked(true);
            }
        }
    }

    /**
     * While the location permission request is open, the dialog is deferred; onActivityResult or
     * onRequestPermissionsResult shows it later. The tag prevents duplicates, and
     * commitAllowingStateLoss lets a service callback add it even after state was saved.
     */
    private void showDetectHRDialog() {
        if (isLocPermsRequesting) {
            isShowDetectHRDialogDeferred = true;
            return;
        }
        isShowDetectHRDialogDeferred = false;
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("DETECT_HR_DIALOG") == null) {
            DialogFragment dlg = HeartRateDialog.newInstance(0, getActivity().getResources().getString(2131558661));
            dlg.setCancelable(false);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dlg, "DETECT_HR_DIALOG");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Older firmware path. It sends one metric value only when the band shows that same metric
     * screen, a workout is running or paused, and the band is connected. The voice flag is 1 while
     * a heart-rate alert or a warning is active.
     */
    private void updateDeviceScreen(int type, String valueText) {
        int screenIndex = this.curScreenIndex;
        if (screenIndex != -1 && screenIndex == type) {
            if (!isWorkoutActive()) {
                return;
            }
            int modeId = getScreenMode(type, formatter.isMetric());
            int voice = hrStatus != 3 && hrStatus != 4 && warningHandler == null ? 0 : 1;
            SensorService service = this.sensorService;
            if (service != null && service.getSnrState() == 2) {
                this.sensorService.startCustomMeasure(false, makeModeFlags(this.curScreenIndex), modeId, voice, valueText);
            }
        }
    }

    /**
     * Newer firmware path. It fills up to eight dashboard slots from the enabled screen items in
     * order, encoding each value as an integer. The config is sent when the band is connected,
     * followed by a notification text during an alert. Nothing is sent while the device mode
     * change is pending.
     */
    private void updateDeviceDashboard() {
        if (waitForChangeDeviceMode) {
            Logger.log("RDV2Tag", "m_waitForChangeDeviceMode return ");
            return;
        }
        WorkoutTracker sport = getCurUsedSportInfo();
        int count = screenSettings.getItemCount();
        DashboardConfig config = new DashboardConfig();
        int slot = 0;
        for (int idx = 0; idx < count; idx++) {
            ItemState screenItem = screenSettings.getItem(idx);
            // Items with state below 1 are hidden and take no slot.
            if (screenItem.state < 1) {
                continue;
            }
            if (slot >= 8) {
                break;
            }
            String valueText = getSportValueText(sport, WorkoutFormatter.getCode(screenItem.iconIndex));
            DashboardConfig.Item item = config.items[slot];
            boolean metric;
            int value;
            // Unsigned values use 65535 and signed values -32768 as "no value"
            switch (screenItem.iconIndex) {
                case 0:
                    item.format.kind = 33;
                    break;
                case 1:
                    item.format.kind = 2;
                    item.format.id = 1;
                    // Duration is capped at 65535 before the offset, and a value still out of
                    // range is sent as 0 rather than 65535. For example, 70000 s becomes 65535,
                    // skips the offset, then becomes 0.
                    value = (int) sport.totalDuration;
                    if (value >= 65535) {
                        value = 65535;
                    }
                    if (applyOffset && value != 65535) {
                        value += (int) screenItem.offset;
                    }
                    if (value >= 65535 || value < 0) {
                        value = 0;
                    }
                    item.value = value;
                    break;
                case 2:
                    item.format.kind = 3;
                    item.format.id = 2;
                    item.format.unit = 4;
                    value = 65535;
                    try {
                        // The completion rate is parsed from the displayed text, so a placeholder
                        // leaves the value at 65535.
                        value = Integer.valueOf(valueText);
                    } catch (Exception e) {
                    }
                    if (applyOffset && value != 65535) {
                        value += (int) screenItem.offset;
                    }
                    item.value = value < 65535 && value >= 0 ? value : 65535;
                    break;
                case 3:
                case 15: {
                    item.format.kind = 6;
                    item.format.id = screenItem.iconIndex == 3 ? 3 : 17;
                    item.format.unit = formatter.isMetric() ? 5 : 6;
                    // Distances are divided by 1000 into kilometres, converted to miles for
                    // imperial, and sent in hundredths. For example, totalDistance 2500 gives 2.5,
                    // which stays 2.50 after rounding and is sent as 250. Only the total distance
                    // is rounded to two decimals before scaling.
                    double km = (screenItem.iconIndex == 3 ? sport.totalDistance : sport.curLapDistance) / 1000.0;
                    double miles = AppUtils2.kmToMiles(km);
                    if (screenItem.iconIndex == 3) {
                        double kmRounded = Math.round(km * 100.0) / 100.0;
                        double milesRounded = Math.round(miles * 100.0) / 100.0;
                        if (formatter.isMetric()) {
                            value = (int) (kmRounded * 100.0);
                        } else {
                            value = (int) (milesRounded * 100.0);
                        }
                    } else if (formatter.isMetric()) {
                        value = (int) (km * 100.0);
                    } else {
                        value = (int) (miles * 100.0);
                    }
                    if (applyOffset && value != 65535) {
                        value += (int) (screenItem.offset * 100.0);
                    }
                    item.value = value < 65535 && value >= 0 ? value : 65535;
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 17: {
                    long speed;
                    item.format.kind = 6;
                    if (screenItem.iconIndex == 4) {
                        item.format.id = 4;
                        speed = sport.curSpeed;
                    } else if (screenItem.iconIndex == 5) {
                        item.format.id = 5;
                        speed = sport.aveMovingSpeed;
                    } else if (screenItem.iconIndex == 6) {
                        item.format.id = 6;
                        speed = sport.maxSpeed;
                    } else {
                        item.format.id = 19;
                        speed = sport.curLapSpeed;
                    }
                    item.format.unit = formatter.isMetric() ? 7 : 8;
                    // A speed of -1 means no value. Any other speed is divided by 1000, converted
                    // to miles for imperial, and scaled by 100, so curSpeed 10500 gives 10.5 and
                    // then 1050.
                    if (speed == -1L) {
                        value = 65535;
                    } else {
                        metric = formatter.isMetric();
                        value = (int) ((metric ? speed / 1000.0F : AppUtils2.kmToMilesFloat(speed / 1000.0F)) * 100.0F);
                    }
                    if (applyOffset && value != 65535) {
                        value += (int) (screenItem.offset * 100.0);
                    }
                    item.value = value < 65535 && value >= 0 ? value : 65535;
                    break;
                }
                case 7:
                    item.format.kind = 3;
                    item.format.id = 7;
                    item.format.unit = 9;
                    // Calories are stored in thousandths and sent as whole units: 254000 gives
                    // 254.
                    value = (int) (sport.totalCalories / 1000L);
                    if (applyOffset && value != 65535) {
                        value += (int) screenItem.offset;
                    }
                    item.value = value < 65535 && value >= 0 ? value : 65535;
                    break;
                case 8:
                    item.format.kind = 7;
                    // 65280 is 255 shifted left by 8 bits, so with no reading the zone byte is 255
                    // and the rate byte is 0. Zone 3 with rate 150 gives 3 * 256 + 150 = 918.
                    value = 65280;
                    short heartRate = sport.heartRate;
                    if (heartRate != -1L) {
                        // High byte: zone, low byte: heart rate
                        value = getHeartRateZone(heartRate) << 8 | sport.heartRate;
                    }
                    item.format.id = 8;
                    item.format.unit = 1;
                    item.value = value;
                    break;
                case 9:
                case 10:
                case 18:
                case 19:
                case 20: {
                    long altitude;
                    item.format.kind = 5;
                    if (screenItem.iconIndex == 9) {
                        item.format.id = 9;
                        altitude = sport.altitude;
                    } else if (screenItem.iconIndex == 10) {
                        item.format.id = 10;
                        altitude = sport.maxAltitude;
                    } else if (screenItem.iconIndex == 18) {
                        item.format.id = 20;
                        altitude = sport.risingHeight;
                    } else if (screenItem.iconIndex == 19) {
                        item.format.id = 21;
                        altitude = sport.droppingHeight;
                    } else {
                        item.format.id = 22;
                        altitude = (long) sport.minAltitude;
                    }
                    item.format.unit = formatter.isMetric() ? 13 : 15;
                    // -9999 marks a missing altitude and maps to -32768. Feet conversion happens
                    // before the range check, which only keeps values strictly between -32767 and
                    // 32767.
                    if (altitude == -9999L) {
                        value = -32768;
                    } else {
                        metric = formatter.isMetric();
                        if (!metric) {
                            altitude = AppUtils2.metersToFeet(altitude);
                        }
                        value = (int) altitude;
                    }
                    if (applyOffset && value != -32768) {
                        value += (int) screenItem.offset;
                    }
                    item.value = value < 32767 && value > -32767 ? value : -32768;
                    break;
                }
                case 11:
                case 12:
                case 16:
                case 21: {
                    long pace;
                    item.format.kind = 1;
                    if (screenItem.iconIndex == 11) {
                        item.format.id = 11;
                        pace = sport.curPace;
                    } else if (screenItem.iconIndex == 12) {
                        item.format.id = 12;
                        pace = sport.avePace;
                    } else if (screenItem.iconIndex == 16) {
                        item.format.id = 18;
                        pace = sport.curLapPace;
                    } else {
                        item.format.id = 23;
                        pace = sport.minPace;
                    }
                    item.format.unit = formatter.isMetric() ? 16 : 17;
                    // Pace is sent in its stored units, converted to a per-mile pace for imperial.
                    // A pace of -1 means no value.
                    if (pace == -1L) {
                        value = 65535;
                    } else {
                        metric = formatter.isMetric();
                        if (!metric) {
                            pace = AppUtils2.paceKmToMile(pace);
                        }
                        value = (int) pace;
                    }
                    if (applyOffset && value != 65535) {
                        value += (int) screenItem.offset;
                    }
                    item.value = value < 65535 && value >= 0 ? value : 65535;
                    break;
                }
                case 13:
                case 14:
                    item.format.kind = 3;
                    item.format.id = screenItem.iconIndex == 13 ? 13 : 16;
                    item.format.unit = 1;
                    // Steps and cadence are capped at 65535, and then the offset is skipped.
                    value = (int) (screenItem.iconIndex == 13 ? sport.steps : sport.cadence);
                    if (value >= 65535) {
                        value = 65535;
                    }
                    if (applyOffset && value != 65535) {
                        value += (int) screenItem.offset;
                    }
                    item.value = value < 65535 && value >= 0 ? value : 65535;
                    break;
                case 22:
                case 23:
                case 24:
                    item.format.kind = 3;
                    if (screenItem.iconIndex == 22) {
                        item.format.id = 14;
                        value = sport.runCadence;
                    } else if (screenItem.iconIndex == 23) {
                        item.format.id = 15;
                        value = (int) sport.aveRunCadence;
                    } else {
                        item.format.id = 24;
                        value = (int) sport.maxRunCadence;
                    }
                    item.format.unit = 23;
                    // Negative run cadence, including the -1 marker, becomes 65535.
                    if (value >= 65535 || value < 0) {
                        value = 65535;
                    }
                    if (applyOffset && value != 65535) {
                        value += (int) screenItem.offset;
                    }
                    item.value = value < 65535 && value >= 0 ? value : 65535;
                    break;
                case 26:
                    item.format.kind = 2;
                    item.format.id = 27;
                    // aerobicZone345 follows the same rules as duration, so out-of-range values
                    // are sent as 0.
                    value = sport.aerobicZone345;
                    if (value >= 65535) {
                        value = 65535;
                    }
                    if (applyOffset && value != 65535) {
                        value += (int) screenItem.offset;
                    }
                    if (value >= 65535 || value < 0) {
                        value = 0;
                    }
                    item.value = value;
                    break;
                default:
                    break;
            }
            // Unknown icon indices still use up a slot, with default item contents.
            slot++;
        }
        SensorService service = this.sensorService;
        if (service != null && service.getSnrState() == 2) {
            config.setDefaultScreen(screenSettings.getDefaultScreen());
            this.sensorService.setDashboardConfig(config);
        }
        int status = hrStatus;
        // An alert counts as active when hrStatus is 3 or 4 or a warning is pending. The band then
        // also gets a text: the above- or below-range alert text with the current rate, or the
        // lost-monitor text when status is 2 and a warning is pending.
        if ((status != 3 && status != 4 && warningHandler == null ? 0 : 1) != 0) {
            SensorService service1 = this.sensorService;
            if (service1 != null && service1.getSnrState() == 2) {
                int currentStatus = hrStatus;
                String message;
                if (currentStatus == 3 && curHR != -1L) {
                    message = String.format("%s %d", getString(2131559620), Integer.valueOf(curHR));
                } else if (currentStatus == 4 && curHR != -1L) {
                    message = String.format("%s %d", getString(2131559621), Integer.valueOf(curHR));
                } else {
                    if (warningHandler == null || currentStatus != 2) {
                        return;
                    }
                    message = String.format("%s", getString(2131559622));
                }
                service1.showNotificationText(message, 0xf, 0, true);
            }
        }
    }

    /**
     * Runs only when resumed. The volume reminder is shown once unless the user chose not to see
     * it again, and confirming it leads on through onReminderConfirmed. With the reminder
     * suppressed, the detection dialog comes at once.
     */
    private void showTtsVolumeReminder() {
        if (!isResumed()) {
            return;
        }
        ReminderSettings remindSettings = ReminderSettings.load(getContext());
        if (!remindSettings.dontShowAgain) {
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag("KEY_REMINDER_TTS_VOLUME") == null) {
                String message = getActivity().getResources().getString(2131558983);
                DialogFragment dlg = ReminderDialog.create(0, getActivity().getResources().getString(2131559737), message,
                        remindSettings.dontShowAgain, remindSettings.volume);
                dlg.setCancelable(false);
                dlg.show(fm, "KEY_REMINDER_TTS_VOLUME");
            }
        } else {
            showDetectHRDialog();
        }
    }

    /**
     * Returns true only when it actually showed or dismissed the dialog. It shows the dialog only
     * when none exists and the fragment is resumed.
     */
    private boolean showWaitDialog(boolean show) {
        DialogFragment dlg = (WaitDialog) getChildFragmentManager().findFragmentByTag("DIALOG_WAIT");
        if (dlg == null && show && isActive) {
            WaitDialog.newInstance().show(getChildFragmentManager(), "DIALOG_WAIT");
            return true;
        }
        if (dlg != null && !show) {
            dlg.dismissAllowingStateLoss();
            return true;
        }
        return false;
    }

    /**
     * Tapping the panel skips the rest of the countdown: seconds becomes -1 and the workout
     * starts. Fitting the text needs a view width, so before the first layout it happens in
     * one-shot global layout listeners. The timer ticks at once and then every second.
     */
    private void startCountdown(int count) {
        seconds = count;
        countdownPanel.setVisibility(View.VISIBLE);
        countdownPanel.setAlpha(1.0F);
        countdownPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countdownPanel.setOnClickListener(null);
                seconds = -1;
                finishCountdown();
            }
        });
        final TextView tvRight = (TextView) countdownPanel.findViewById(2131232254);
        final TextView tvLeft = (TextView) countdownPanel.findViewById(2131232253);
        if (tvRight.getWidth() <= 0) {
            tvRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    tvRight.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    fitTextSize(tvRight);
                    tvRight.setText(String.format("%d", Integer.valueOf(seconds)));
                }
            });
            tvLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    tvLeft.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    fitTextSize(tvLeft);
                }
            });
        } else {
            fitTextSize(tvRight);
            fitTextSize(tvLeft);
            tvRight.setText(String.format("%d", Integer.valueOf(seconds)));
            tvRight.setAlpha(1.0F);
        }
        countdownTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_COUNTDOWN);
                }
            }
        };
        countdownTimer.schedule(task, 0L, 1000L);
        // The coach voice is switched off while the countdown runs.
        if (trainingActiveMode && ttsService != null) {
            coach.setTtsActive(false);
        }
    }

    /**
     * Uses half the size DisplayUtils.getTextSize computes for the text 8, capped at 220. With a
     * font scale above 1 the size becomes 220 divided by the scale, so 220 / 1.3 gives about 169.
     */
    private void fitTextSize(TextView view) {
        float fontSize = DisplayUtils.getTextSize(view, "8", -1.0F) / 2.0F;
        float fontScale = getResources().getConfiguration().fontScale;
        if (fontScale > 1.0) {
            fontSize = 220.0F / fontScale;
        } else if (fontSize >= 220.0F) {
            fontSize = 220.0F;
        }
        view.setTextSize(fontSize);
    }

    /**
     * The first tick runs at once and then every second. Each call schedules a new task on the
     * shared Timer.
     */
    private void startUpdateTimer() {
        if (updateTimer == null) {
            updateTimer = new Timer();
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_UPDATE);
                }
            }
        };
        updateTimer.schedule(task, 0L, 1000L);
    }

    /**
     * Speaks a summary each time the tracked value passes the next multiple of the interval. Mode
     * 0 compares total distance, mode 1 compares total duration, and any other mode never speaks.
     * In mode 1 with interval 300 and index 1, speech comes at 300 s and the index moves to 2, so
     * the next summary comes at 600 s.
     */
    private void speakAudioFeedback() {
        SyncPreferences prefs = this.settings;
        if (!prefs.voiceEnabled) {
            return;
        }
        long intervalInSecs = prefs.getIntervalSeconds();
        WorkoutTracker sport = getCurUsedSportInfo();
        boolean isMetric = formatter.isMetric();
        int feedback = audioFeedbackIdx;
        long feedbackTime = feedback * intervalInSecs;
        int feedbackMode = this.settings.feedbackMode;
        boolean fireSound;
        if (feedbackMode == 0) {
            if (sport.totalDistance < feedbackTime) {
                fireSound = false;
            } else {
                audioFeedbackIdx = feedback + 1;
                fireSound = true;
            }
        } else if (feedbackMode != 1) {
            fireSound = false;
        } else if (trainingActiveMode) {
            if ((workout != null ? sport.totalDuration : 0L) >= feedbackTime) {
                audioFeedbackIdx = feedback + 1;
                fireSound = isWorkoutRunning();
            } else {
                fireSound = false;
            }
        } else if (sport.totalDuration < feedbackTime) {
            fireSound = false;
        } else {
            audioFeedbackIdx = feedback + 1;
            fireSound = true;
        }
        ArrayList<TTSService.SpeechItem> items = new ArrayList<>();
        if (fireSound) {
            if (this.settings.feedbackItems[0]) {
                TTSService.SpeechItem item = new TTSService.SpeechItem();
                // For example, 3725 s gives 1 hour, 2 minutes and 5 seconds. With zero hours, the
                // resource without an hours argument is used.
                int duration = (int) sport.totalDuration;
                int hours = duration / 3600;
                int rest = duration - hours * 3600;
                int mins = rest / 60;
                int secs = rest - mins * 60;
                if (hours <= 0) {
                    item.resId = 2131559637;
                } else {
                    item.resId = 2131559638;
                    item.formatArgs.add(String.valueOf(hours));
                }
                item.formatArgs.add(String.valueOf(mins));
                item.formatArgs.add(String.valueOf(secs));
                items.add(item);
            }
            if (this.settings.feedbackItems[1]) {
                TTSService.SpeechItem item = new TTSService.SpeechItem();
                String distStr = formatter.formatDistance(sport.totalDistance);
                item.resId = 2131559616;
                item.formatArgs.add(distStr);
                item.formatArgs.add(new Integer(isMetric ? 2131559625 : 2131559629));
                items.add(item);
            }
            if (this.settings.feedbackItems[2]) {
                TTSService.SpeechItem item = new TTSService.SpeechItem();
                long pace = sport.avePace;
                if (pace != -1L && pace > 0L) {
                    // Pace is converted for imperial units, the whole hours are dropped, and the
                    // rest is spoken as minutes and seconds: 330 gives 5 and 30.
                    int duration = (int) (!isMetric ? AppUtils2.paceKmToMile(pace) : pace);
                    int rest = duration - duration / 3600 * 3600;
                    int mins = rest / 60;
                    item.resId = 2131559631;
                    item.formatArgs.add(String.valueOf(mins));
                    item.formatArgs.add(String.valueOf(rest - mins * 60));
                    items.add(item);
                }
            }
            if (this.settings.feedbackItems[3]) {
                TTSService.SpeechItem item = new TTSService.SpeechItem();
                int steps = (int) sport.steps;
                // A step count of -1 is spoken as 0.
                int stepCount = steps != -1L ? steps : 0;
                item.resId = 2131559635;
                item.formatArgs.add(String.valueOf(stepCount));
                items.add(item);
            }
            if (this.settings.feedbackItems[4]) {
                TTSService.SpeechItem item = new TTSService.SpeechItem();
                item.resId = 2131559614;
                item.formatArgs.add(String.valueOf(sport.totalCalories / 1000L));
                items.add(item);
            }
            // Zone and rate are spoken only in normal heart-rate status with the item enabled and
            // a rate present. Zones above 5 are spoken as 5.
            if (hrStatus == 1) {
                boolean[] feedbackItems = this.settings.feedbackItems;
                short maxZone = 5;
                if (feedbackItems[5] && sport.heartRate != -1L) {
                    TTSService.SpeechItem item = new TTSService.SpeechItem();
                    item.resId = 2131559624;
                    short zone = sport.heartRateZone;
                    short spokenZone = zone < 6 ? zone : maxZone;
                    item.formatArgs.add(String.valueOf(spokenZone));
                    items.add(item);
                    TTSService.SpeechItem heartRateItem = new TTSService.SpeechItem();
                    heartRateItem.resId = 2131559623;
                    heartRateItem.formatArgs.add(String.valueOf(sport.heartRate));
                    items.add(heartRateItem);
                }
            }
            // All items go in one speakItems call, with 500 as its second argument.
            TTSService tts = this.ttsService;
            if (tts != null) {
                tts.speakItems(items, 500);
            }
        }
    }

    /**
     * Sends the last location to the map again 1 s after start and then every 3.5 s, so the map
     * keeps updating between fixes.
     */
    private void startLocationTimer() {
        if (locationTimer == null) {
            locationTimer = new Timer();
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_UPDATE_LOCATION);
            }
        };
        locationTimer.schedule(task, 1000L, 3500L);
    }

    private void presetAutoPausedCount() {
        autoPausedCount = 8;
    }

    /**
     * Only the first call schedules playback, 3 s later; while a warning is pending, later calls
     * just change the count. startWarning(86400) in effect repeats until stopWarning.
     */
    private void startWarning(int count) {
        warningCount = count;
        if (warningHandler == null) {
            warningHandler = new Handler();
            warningRunnable = new Runnable() {
                @Override
                public void run() {
                    playWarning();
                }
            };
            warningHandler.postDelayed(warningRunnable, 3000L);
        }
    }

    /**
     * Always returns true. While running, the only response is an unlock hint; when paused it asks
     * whether to finish, and during the countdown it cancels. Otherwise the fragment leaves
     * through the activity's back stack.
     */
    private boolean handleBackPressed() {
        FragmentManager fm = getChildFragmentManager();
        if (isWorkoutRunning()) {
            Fragment f = fm.findFragmentById(2131231390);
            if (f instanceof WorkoutStatusLock) {
                ((WorkoutStatusLock) f).showUnlockHint();
            }
            return true;
        }
        if (isWorkoutPaused()) {
            onFinishRequested();
            return true;
        }
        if (isCountingDown()) {
            cancelCountdown();
            return true;
        }
        ((MainActivity) getActivity()).popBackStack();
        return true;
    }

    /**
     * Stops the countdown ticks, including queued ones, and only shows a toast if the sensor
     * service is not bound. If the start command succeeds, the lock status is shown, team members
     * may be told, and newer firmware gets sensor option 3. The pager then opens page 1, or page 0
     * when there is no heart-rate source.
     */
    private void beginWorkout() {
        Timer timer = countdownTimer;
        if (timer != null) {
            timer.cancel();
            countdownTimer = null;
        }
        Handler msgHandler = this.handler;
        if (msgHandler != null) {
            msgHandler.removeMessages(MSG_COUNTDOWN);
        }
        SensorService service = this.sensorService;
        int page = 1;
        if (service == null) {
            Toast.makeText(getActivity(), "No service...", Toast.LENGTH_LONG).show();
            return;
        }
        countdownPanel.setVisibility(View.INVISIBLE);
        int sportType = settings.sportType;
        // Sport types without the feature flag use GPS, which is sent as 1.
        int useGps = !FeatureFlags.isEnabled(sportType) ? 1 : 0;
        if (this.sensorService.sendWorkoutCommand(sportType, useGps)) {
            setActionStatus(2);
            if (UserProfile.load(getActivity()).hasSharingPermission(4)) {
                PalsHelper.sendMessageToTeam(getActivity(), getActivity().getString(2131558820), UserProfile.PushMessage2.TYPE_PLAIN, 2);
            }
            if (JPodProfile.compareVersions(firmwareVersion, "1.0.1610.10P") > 0) {
                SensorService service1 = this.sensorService;
                if (service1 != null) {
                    service1.setSensorOption(3);
                }
            }
            if (!AppUtils2.hasFeatureSetA(getContext()) && !externalHrm) {
                page = 0;
            }
            viewPager.setCurrentItem(page);
            updatePageIndicator(page);
        }
    }

    /**
     * With flags 0 the binding never creates the service. The result is kept so that unbinding
     * only happens after a successful bind.
     */
    private void bindSensorService() {
        Intent intent = new Intent(getActivity(), SensorService.class);
        sensorBound = getActivity().bindService(intent, sensorConnection, 0);
    }

    /**
     * Detaches the animation listener first so the cancel cannot reach beginWorkout, then stops
     * the ticks and hides the panel.
     */
    private void cancelCountdown() {
        Animation animation = this.countdownAnimation;
        if (animation != null) {
            animation.setAnimationListener(null);
            this.countdownAnimation.cancel();
        }
        countdownPanel.setOnClickListener(null);
        seconds = -1;
        Timer timer = countdownTimer;
        if (timer != null) {
            timer.cancel();
            countdownTimer = null;
        }
        countdownPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * BIND_AUTO_CREATE starts the speech service if it is not already running.
     */
    private void bindTtsService() {
        Intent intent = new Intent(getActivity(), TTSService.class);
        ttsBound = getActivity().bindService(intent, ttsConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopUpdateTimer() {
        Timer timer = updateTimer;
        if (timer != null) {
            timer.cancel();
            updateTimer = null;
        }
    }

    /**
     * targetType 0 to 3 divides distance, duration, steps or calories by the target, and 4 means
     * no target. Training mode gets its rate from the coach instead. For example, target 5000 with
     * distance 2500 gives 50. A zero target gives infinity in float division, which becomes
     * Integer.MAX_VALUE and is then capped to 100.
     */
    private void updateCompleteRate() {
        int target = settings.getTargetValue();
        int targetType = settings.targetType;
        if (targetType != 4 && !trainingActiveMode) {
            WorkoutTracker sport = getCurUsedSportInfo();
            long current;
            if (targetType == 0) {
                current = sport.totalDistance;
                completeRate = (int) ((float) current / target * 100.0F);
            } else if (targetType == 1) {
                current = sport.totalDuration;
                completeRate = (int) ((float) current / target * 100.0F);
            } else if (targetType == 2) {
                current = sport.steps;
                completeRate = (int) ((float) current / target * 100.0F);
            } else if (targetType == 3) {
                current = sport.totalCalories;
                completeRate = (int) ((float) current / target * 100.0F);
            }
            if (completeRate > 100) {
                completeRate = 100;
            }
        }
    }

    /**
     * Also drops a location message already queued.
     */
    private void stopLocationTimer() {
        Timer timer = locationTimer;
        if (timer != null) {
            timer.cancel();
            locationTimer = null;
        }
        Handler msgHandler = this.handler;
        if (msgHandler != null) {
            msgHandler.removeMessages(MSG_UPDATE_LOCATION);
        }
    }

    /**
     * Broadcasts inside the app package only. applyDayMode passes styleId 1 for night and 0 for
     * day.
     */
    private void changeColorMode(int styleId) {
        Logger.log(TAG, "changeColorMode -> " + styleId);
        Intent intent = new Intent();
        intent.setAction(InfoUpdateReceiver.ACTION_COLOR_MODE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("styleId", styleId);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Cancels a pending first play, then stops and releases the player. Resetting the count and
     * the handler lets the next startWarning schedule a new warning.
     */
    private void stopWarning() {
        warningCount = 0;
        Handler pendingWarning = warningHandler;
        if (pendingWarning != null) {
            pendingWarning.removeCallbacks(warningRunnable);
            warningHandler = null;
            warningRunnable = null;
        }
        MediaPlayer player = warningPlayer;
        if (player != null) {
            if (player.isPlaying()) {
                warningPlayer.stop();
            }
            warningPlayer.release();
            warningPlayer = null;
        }
    }

    /**
     * Only sent while the band is connected.
     */
    private void changeDeviceMode(int mode) {
        SensorService service = this.sensorService;
        if (service == null) {
            return;
        }
        if (2 == service.getSnrState()) {
            this.sensorService.setSensorOption(mode);
        }
    }

    /**
     * The data listener is removed first, so no more band packets are processed while the workout
     * syncs. Returns the service's answer to the sync request, or false when no service is bound.
     */
    private boolean endWorkout(boolean save) {
        SensorService service = this.sensorService;
        if (service != null) {
            service.removeDataListener(dataListener);
            return this.sensorService.requestWorkoutSync(save);
        }
        return false;
    }

    /**
     * The left view fades in the next number while the right view fades out the current one.
     */
    private void animateCountdown() {
        TextView tvRight = (TextView) countdownPanel.findViewById(2131232254);
        TextView tvLeft = (TextView) countdownPanel.findViewById(2131232253);
        tvLeft.setAlpha(1.0F);
        tvLeft.setText(String.format("%d", Integer.valueOf(seconds - 1)));
        tvRight.setText(String.format("%d", Integer.valueOf(seconds)));
        Animation animIn = AnimationUtils.loadAnimation(getActivity(), R.anim.n7f010018);
        Animation animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.n7f010019);
        tvLeft.startAnimation(animIn);
        tvRight.startAnimation(animOut);
        if (seconds == 1) {
            finishCountdown();
        }
    }

    /**
     * Saves the mode, rebuilds the menu icon and broadcasts the colour mode. It animates the
     * dividers and both panels from the old colour to the new one over 300 ms, and lets the map
     * and lock fragments animate their own colours.
     */
    private void applyDayMode(final boolean day) {
        getActivity().getSharedPreferences("KEY_UI_WORKOUT_SETTING", 0).edit().putBoolean("COLOR_MODE", day).commit();
        getActivity().invalidateOptionsMenu();
        changeColorMode(!day ? 1 : 0);
        int[] dividers = {2131232046, 2131231782, 2131231773, 2131231618, 2131231619};
        for (int idx = 0; idx < 5; idx++) {
            final View divider = rootView.findViewById(dividers[idx]);
            if (divider != null) {
                // ArgbEvaluator blends each colour channel instead of interpolating the packed
                // integers. onAnimationEnd then sets the final colour explicitly.
                ValueAnimator animator = ObjectAnimator.ofInt(divider, "backgroundColor",
                        new int[]{day ? Color.parseColor("#000000") : Color.parseColor("#C0C0C0"),
                                day ? Color.parseColor("#C0C0C0") : Color.parseColor("#000000")});
                animator.setDuration(300L);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animator) {}

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        divider.setBackgroundColor(Color.parseColor(day ? "#C0C0C0" : "#000000"));
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {}

                    @Override
                    public void onAnimationStart(Animator animator) {}
                });
                animator.setEvaluator(new ArgbEvaluator());
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.start();
            }
        }
        final ViewGroup bLeft = (ViewGroup) rootView.findViewById(2131231387);
        ValueAnimator animator = ObjectAnimator.ofInt(bLeft, "backgroundColor",
                new int[]{day ? Color.parseColor("#000000") : Color.parseColor("#E0E0E0"),
                        day ? Color.parseColor("#E0E0E0") : Color.parseColor("#000000")});
        animator.setDuration(300L);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                bLeft.setBackgroundColor(Color.parseColor(day ? "#E0E0E0" : "#000000"));
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationStart(Animator animator) {}
        });
        animator.setEvaluator(new ArgbEvaluator());
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        final ViewGroup bRight = (ViewGroup) rootView.findViewById(2131231389);
        if (bRight != null) {
            ValueAnimator rightAnimator = ObjectAnimator.ofInt(bRight, "backgroundColor",
                    new int[]{day ? Color.parseColor("#000000") : Color.parseColor("#FFFFFF"),
                            day ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000")});
            rightAnimator.setDuration(300L);
            rightAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    bRight.setBackgroundColor(Color.parseColor(day ? "#FFFFFF" : "#000000"));
                }

                @Override
                public void onAnimationRepeat(Animator animator) {}

                @Override
                public void onAnimationStart(Animator animator) {}
            });
            rightAnimator.setEvaluator(new ArgbEvaluator());
            rightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            rightAnimator.start();
        }
        FragmentManager fm = getChildFragmentManager();
        Fragment mapFragment = fm.findFragmentById(2131231724);
        if (mapFragment != null && mapFragment instanceof WorkoutMapFragment) {
            ((WorkoutMapFragment) mapFragment).animateDayMode(day);
        } else {
            String action = getString(2131558507) + "PAGE_ACTION_COMMAND";
            Intent intent = new Intent(action);
            intent.putExtra("change_day_mode", day);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        Fragment statusFragment = fm.findFragmentById(2131231390);
        if (statusFragment instanceof WorkoutStatusLock) {
            ((WorkoutStatusLock) statusFragment).animateDayMode(day);
        }
    }

    /**
     * Counts low-speed samples and pauses the workout after ten. The first fast sample resumes it,
     * but only if this method paused it. Speed times 3600 is compared with 500: for a Location
     * speed in m/s, 0.14 m/s gives 504, just fast enough. Nothing happens in the first 50 units of
     * distance or after an automatic stop.
     */
    private void checkAutoPause(float speed) {
        if (settings.autoPause && !autoStop) {
            if (isWorkoutStopped()) {
                Logger.log(TAG, "Workout is not existed...");
                return;
            }
            float speedPerHour = speed * 3600.0F;
            if (getCurUsedSportInfo().totalDistance <= 50L) {
                return;
            }
            if (speedPerHour < 500.0F && !autoPaused) {
                // Pausing needs a running workout, wear state 1. If the workout is not running,
                // the count keeps rising without any pause.
                if (++autoPausedCount >= 10) {
                    SensorService service = this.sensorService;
                    if (service != null && service.getHrWearState() == 1) {
                        TTSService tts = this.ttsService;
                        if (tts != null) {
                            tts.speakResourceFlushed(2131559613, 1.0F);
                        }
                        this.sensorService.requestSpecifSnrUpdate(1);
                        autoPaused = true;
                    }
                }
            } else if (speedPerHour >= 500.0F) {
                autoPausedCount = 0;
                if (autoPaused) {
                    SensorService service = this.sensorService;
                    // Resuming sends the same command as onResumeRequested, and only while paused
                    // (state 2).
                    if (service != null && service.getHrWearState() == 2) {
                        this.sensorService.sendWorkoutCommand(0, 0);
                        autoPaused = false;
                        TTSService tts = this.ttsService;
                        if (tts != null) {
                            tts.speakResourceFlushed(2131559863, 1.0F);
                        }
                    }
                }
            }
        }
    }

    /**
     * Newer firmware uses the full dashboard, so for it only the disabling call gets through.
     * Either way it needs the device-screen setting and a connected band. Enabling also needs a
     * running workout and restores the last screen, or the first screen of the saved mask;
     * disabling returns the band to its default measurement.
     */
    private void setCustomScreenMode(boolean enable) {
        if (enable && JPodProfile.compareVersions(firmwareVersion, "1.0.1610.10P") > 0) {
            return;
        }
        if (settings.deviceScreen) {
            SensorService service = this.sensorService;
            if (service != null && service.getSnrState() == 2) {
                if (!isWorkoutRunning() && enable) {
                    return;
                }
                if (enable) {
                    int lastIndex = this.lastScreenIndex;
                    int mode = lastIndex == -1 ? getDefaultScreenMode() : makeModeFlags(lastIndex);
                    this.sensorService.startCustomMeasure(true, mode, 1, 0, "");
                } else {
                    SensorService service1 = this.sensorService;
                    if (service1 != null) {
                        service1.startDefaultMeasure();
                    }
                    curScreenIndex = -1;
                    this.lastScreenIndex = -1;
                }
            }
        }
    }

    /**
     * Undoes onServiceConnected: it disables the custom screen and UI mode, removes the listeners,
     * stops the heart-rate sources, resets device mode to 1 and unbinds both services. finished
     * also stops the vendor service for an external monitor. Without a bound sensor service it
     * does nothing.
     */
    private void detachService(boolean finished) {
        String tag = TAG;
        Logger.log(tag, "detachService mService -> " + sensorService);
        if (sensorService != null) {
            setCustomScreenMode(false);
            sensorService.setUiConfigMode(false);
            sensorService.removeStateListener(stateListener);
            sensorService.removeDataListener(dataListener);
            sensorService.sendSpecialCommand();
            if (externalHrm && finished) {
                sensorService.stopSensor(BleUuids.VENDOR_SERVICE_ALIAS);
            }
            sensorService.removeUserListener(this);
            sensorService.stopPpg(tag);
            if (externalHrm) {
                sensorService.stopSensor(BleUuids.HEART_RATE_SERVICE_ALIAS);
            }
            if (isDeviceModeRequired()) {
                changeDeviceMode(1);
            }
            unbindSensorService();
            sensorService = null;
            TTSService tts = this.ttsService;
            if (tts != null) {
                tts.stopSpeech();
                unbindTtsService();
            }
            this.ttsService = null;
        }
    }

    private void unbindSensorService() {
        if (sensorBound && sensorConnection != null && getActivity() != null) {
            getActivity().unbindService(sensorConnection);
            sensorBound = false;
        }
    }

    /**
     * Returns the running workout's tracker or, before one exists, prepareSportInfo. The choice is
     * logged on every call.
     */
    private WorkoutTracker getCurUsedSportInfo() {
        LocationRequest curWorkout = workout;
        WorkoutTracker sport;
        String tag;
        String message;
        if (curWorkout == null) {
            sport = prepareSportInfo;
            tag = TAG;
            message = "getCurUsedSportInfo -> m_prepareSportInfo";
        } else {
            sport = curWorkout.getTracker();
            tag = TAG;
            message = "getCurUsedSportInfo -> m_workout.getTracker()";
        }
        Logger.log(tag, message);
        return sport;
    }

    private void unbindTtsService() {
        if (ttsBound) {
            getActivity().unbindService(ttsConnection);
            ttsBound = false;
        }
    }

    /**
     * Picks the lowest set bit among the first 27 of the saved screen mask. For example, mask 12
     * has bits 2 and 3 set, giving makeModeFlags(2). An empty mask uses index 0.
     */
    private int getDefaultScreenMode() {
        long mask = AppSettings.getInstance(getActivity()).getScreenMask();
        for (int idx = 0; idx < 27; idx++) {
            long bit = (long) Math.pow(2.0, idx);
            if ((mask & bit) == bit) {
                return makeModeFlags(idx);
            }
        }
        return makeModeFlags(0);
    }

    /**
     * Runs only before a workout is running, since the update tick covers running workouts. Each
     * heart-rate cell gets zone and rate, or a placeholder. Depending on firmware, the band then
     * gets either the whole dashboard or this single screen.
     */
    private void updateHeartRateCells(int hr) {
        if (isWorkoutRunning()) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        for (int idx = 0; idx < cellIds.length; idx++) {
            if (cellConfig.cellTypes[idx] == 8) {
                String valueText = formatter.getPlaceholder(8);
                if (hr != -1L) {
                    int zone = getHeartRateZone(hr);
                    valueText = String.format(formatter.getFormatPattern(8), Integer.valueOf(zone), Integer.valueOf(hr));
                }
                Fragment cf = fm.findFragmentById(cellIds[idx][0]);
                if (cf instanceof WorkoutCellFragment) {
                    ((WorkoutCellFragment) cf).setValueText(valueText);
                }
                int screenType = WorkoutFormatter.indexOfCode(cellConfig.cellTypes[idx]);
                if (settings.deviceScreen && sensorService.getHrWearState() != 0) {
                    if (JPodProfile.compareVersions(firmwareVersion, "1.0.1610.10P") > 0) {
                        updateDeviceDashboard();
                    } else {
                        updateDeviceScreen(screenType, valueText);
                    }
                }
            }
        }
    }

    /**
     * Maps a rate to zones 0 to 5, using the first five table values as upper bounds. With 100,
     * 120, 140, 160 and 180, a rate of 95 gives 0, 130 gives 2 and 185 gives 5. Negative rates
     * give -1.
     */
    private int getHeartRateZone(int hr) {
        if (hr < 0) {
            return -1;
        }
        Integer zone1 = hrZoneTable.values.get(0);
        Integer zone2 = hrZoneTable.values.get(1);
        Integer zone3 = hrZoneTable.values.get(2);
        Integer zone4 = hrZoneTable.values.get(3);
        Integer zone5 = hrZoneTable.values.get(4);
        Integer zone6 = hrZoneTable.values.get(5);
        if (hr < zone1.intValue()) {
            return 0;
        }
        if (hr >= zone1.intValue() && hr <= zone2.intValue()) {
            return 1;
        }
        if (hr >= zone2.intValue() + 1 && hr <= zone3.intValue()) {
            return 2;
        }
        if (hr >= zone3.intValue() + 1 && hr <= zone4.intValue()) {
            return 3;
        }
        if (hr >= zone4.intValue() + 1 && hr <= zone5.intValue()) {
            return 4;
        }
        if (hr >= zone5.intValue() + 1) {
            zone6.intValue();
        }
        return 5;
    }

    /**
     * Each row holds the indicator view id, the selected icon and the unselected icon.
     */
    private void updatePageIndicator(int page) {
        int[][] icons = {{2131231506, 2131165774, 2131165773}, {2131231516, 2131165780, 2131165779},
                {2131231561, 2131165778, 2131165777}};
        for (int idx = 0; idx < 3; idx++) {
            ImageView view = (ImageView) rootView.findViewById(icons[idx][0]);
            if (view != null) {
                view.setImageResource(idx == page ? icons[idx][1] : icons[idx][2]);
            }
        }
    }

    /**
     * Returns the formatted address of the first geocoding result. It returns an empty string for
     * a response code other than 200 or 201, a status field other than OK, an empty result list,
     * or a network or JSON error. The connection is disconnected in finally.
     */
    private String httpGet(String url, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-length", "0");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode != 200 && responseCode != 201) {
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
            reader.close();
            String response = builder.toString();
            if (response != null && response.length() > 0) {
                JSONObject object = new JSONObject(response);
                if (object.getString("status").equals("OK")) {
                    JSONArray results = object.getJSONArray("results");
                    if (results != null) {
                        return results.getJSONObject(0).getString("formatted_address");
                    }
                }
            }
            return "";
        } catch (MalformedURLException e) {
            return "";
        } catch (IOException e) {
            return "";
        } catch (JSONException e) {
            return "";
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A null argument reuses the last location. The add flag says whether a workout is running, so
     * fixes only extend the track then.
     */
    private void updateLocation(Location location) {
        if (location != null) {
            curLocation = location;
        }
        if (curLocation == null) {
            return;
        }
        boolean running = isWorkoutRunning();
        Fragment mapFragment = getChildFragmentManager().findFragmentById(2131231724);
        if (mapFragment != null && mapFragment instanceof WorkoutMapFragment) {
            ((WorkoutMapFragment) mapFragment).onLocationChanged(curLocation, isWorkoutRunning());
        } else {
            String action = getString(2131558507) + "PAGE_ACTION_COMMAND";
            Intent intent = new Intent(action);
            intent.putExtra("update_loc", curLocation);
            intent.putExtra("add_loc", running);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * For the clock screen (type 0), listed device types always use mode 1; otherwise 12-hour
     * format picks 2 before noon and 3 from noon on. The heart-rate screen switches to 20 or 21
     * while the matching alert is active. Everything else comes from screenModes, column 0 for
     * metric and column 1 for imperial, so type 3 in imperial gives 6.
     */
    private int getScreenMode(int type, boolean isMetric) {
        if (type == 0) {
            int device = this.qBandDevice;
            if (device == 1 || device == 4 || device == 10 || device == 2 || device == 3 || device == 11 || device == 13
                    || device == 14 || device == 15 || device == 16 || device == 17 || device == 18) {
                return 1;
            }
            if (!DateFormat.is24HourFormat(getActivity())) {
                if (Calendar.getInstance().getTime().getHours() >= 12) {
                    return 3;
                }
                return 2;
            }
        } else if (type == 8) {
            int hr = this.curHR;
            if (hr != -1L) {
                SyncPreferences prefs = this.settings;
                if (hr > prefs.maxHeartRate && hrStatus == 3) {
                    return 20;
                }
                if (hr < prefs.minHeartRate && hrStatus == 4) {
                    return 21;
                }
            }
        }
        return screenModes[type][!isMetric ? 1 : 0];
    }

    /**
     * Slot 0 is the band icon, chosen per device type as a connected or disconnected pair and left
     * alone for unknown types. Slot 2 colours the GPS text: 1 for more than four satellites, 2 for
     * three or four, 0 for fewer; it is hidden for sports without GPS. Slot 1 is the heart-rate
     * icon, hidden on heart-rate display devices.
     */
    private void updateStatusIcon(int slot, int value) {
        if (slot == 0) {
            ImageView imgView = (ImageView) rootView.findViewById(2131231496);
            int devType = AppUtils2.getDeviceType(getActivity());
            int resId;
            if (devType == 0 || devType == 1 || devType == 4 || devType == 10) {
                resId = value == 1 ? 2131165311 : 2131165312;
            } else if (devType == 2 || devType == 3 || devType == 11) {
                resId = value == 1 ? 2131165313 : 2131165314;
            } else if (devType == 13) {
                resId = value == 1 ? 2131165293 : 2131165294;
            } else if (devType == 5 || devType == 6 || devType == 8) {
                resId = value == 1 ? 2131165999 : 2131166000;
            } else if (devType == 7 || devType == 9 || devType == 12) {
                resId = value == 1 ? 2131166001 : 2131166002;
            } else if (devType == 14) {
                resId = value == 1 ? 2131165296 : 2131165297;
            } else if (devType == 15) {
                resId = value == 1 ? 2131165302 : 2131165303;
            } else if (devType == 16) {
                resId = value == 1 ? 2131165299 : 2131165300;
            } else if (devType == 17) {
                resId = value == 1 ? 2131165308 : 2131165309;
            } else if (devType == 18) {
                resId = value == 1 ? 2131165305 : 2131165306;
            } else {
                return;
            }
            imgView.setImageResource(resId);
        } else if (slot == 2) {
            TextView tvGpsSatellite = (TextView) rootView.findViewById(2131232303);
            View separator = rootView.findViewById(2131232528);
            if (FeatureFlags.isEnabled(settings.sportType)) {
                tvGpsSatellite.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
                return;
            }
            int color;
            if (value == 1) {
                color = Color.parseColor("#00AEF0");
            } else if (value == 2) {
                color = Color.parseColor("#FF7F27");
            } else if (value == 0) {
                color = Color.parseColor("#FF0000");
            } else {
                return;
            }
            tvGpsSatellite.setTextColor(color);
        } else if (slot == 1) {
            ImageView heartRateStatus = (ImageView) rootView.findViewById(2131231517);
            if (isHrDisplayDevice()) {
                heartRateStatus.setVisibility(View.GONE);
                return;
            }
            heartRateStatus.setImageResource(value == 1 ? 2131165614 : 2131165615);
            TextView tvStatus = (TextView) rootView.findViewById(2131232312);
            // For an external monitor, a lost signal also shows the red no-signal text.
            if (!externalHrm || value == 1) {
                return;
            }
            tvStatus.setText(getContext().getString(2131558708));
            tvStatus.setTextColor(Color.parseColor("#FF0000"));
        }
    }

    /**
     * Adds the flag bits 0x900 to the screen index, so index 3 gives 0x903.
     */
    private int makeModeFlags(int step) {
        return step | 0x900;
    }

    /**
     * Stores a finished training session in the plan. The start time comes from the stored
     * summary, or from the workout's start in milliseconds divided by 1000. An item with the same
     * start time on the last plan day with items sets plan status 2. The plan day matching the
     * local date is marked finished, and the summary title is built from the day type or the sport
     * name.
     */
    private void saveTrainingResult() {
        DataManager dataManager = new DataManager(getContext());
        TrainingPlan plan = coach.getWorkout();
        TrainingPlan.DayData dayData = coach.getWorkoutData();
        long id = workoutId;
        long startTime;
        if (id != -1L) {
            startTime = dataManager.getCachedEntry(id).getStartTime();
        } else {
            startTime = workout.getStartTime() / 1000L;
        }
        dayData.bgnTime = startTime;
        ArrayList<TrainingPlan.PlanDay> days = plan.getDays();
        boolean alreadyRecorded = false;
        // Only the last day that has items is checked
        for (int idx = days.size() - 1; idx >= 0; idx--) {
            TrainingPlan.PlanDay day = days.get(idx);
            if (day.items == null) {
                continue;
            }
            for (int j = 0; j < day.items.size(); j++) {
                if (day.items.get(j).bgnTime == startTime) {
                    alreadyRecorded = true;
                    break;
                }
            }
            break;
        }
        if (alreadyRecorded) {
            plan.setStatus(2);
        }
        // Date's deprecated getters use the default time zone, so the plan day is matched on the
        // local date.
        Date date = new Date(startTime * 1000L);
        int year = date.getYear() + 1900;
        int month = date.getMonth() + 1;
        int dayOfMonth = date.getDate();
        for (int idx = 0; idx < days.size(); idx++) {
            TrainingPlan.PlanDay day = days.get(idx);
            if (year == day.year && month == day.month && dayOfMonth == day.day) {
                day.finished = true;
                dataManager.updatePlanDay(day);
                break;
            }
        }
        ArrayList<TrainingPlan.DayData> dayDataList = new ArrayList<>();
        dayDataList.add(dayData);
        dataManager.addDayData(dayDataList);
        dataManager.updateTrainingPlan(plan.getId(), plan);
        WorkoutSummary2 summary = dataManager.getCachedEntry(workoutId);
        String dayTitle = dayData.typeName;
        String title;
        if (dayTitle != null && dayTitle.length() > 0) {
            title = String.format("%s - %s", getString(2131559559), dayData.typeName);
        } else {
            Formatter sportNames = new Formatter(getContext());
            title = String.format("%s - %s", getString(2131559559), sportNames.getSportName(summary.getType()));
        }
        summary.setTypeDescription(title);
        dataManager.saveEntryWithTime(workoutId, summary, 1125899906842624L);
    }

    /**
     * Runs once a second from MSG_UPDATE. completeRate is computed first because speech and cell
     * type 2 both read it. Then come the band, the cells, zone announcements and heart-rate
     * alerts, target completion, page broadcasts and coach progress.
     */
    private void updateWorkoutInfo() {
        updateCompleteRate();
        speakAudioFeedback();
        WorkoutTracker sport = getCurUsedSportInfo();
        FragmentManager fm = getChildFragmentManager();
        if (JPodProfile.compareVersions(firmwareVersion, "1.0.1610.10P") > 0 && (isWorkoutRunning() || isWorkoutPaused())) {
            if (this.settings.deviceScreen) {
                updateDeviceDashboard();
            }
        } else if (this.settings.deviceScreen) {
            int screenIndex = this.curScreenIndex;
            if (screenIndex != -1) {
                String valueText = getSportValueText(sport, WorkoutFormatter.getCode(screenIndex));
                updateDeviceScreen(this.curScreenIndex, valueText);
            }
        }
        for (int idx = 0; idx < cellIds.length; idx++) {
            // Until the workout runs, heart-rate cells are left to the heart-rate callbacks, so
            // they show live values before the start.
            if (isWorkoutRunning() || cellConfig.cellTypes[idx] != 8) {
                Fragment cf = fm.findFragmentById(cellIds[idx][0]);
                String valueText = getSportValueText(sport, cellConfig.cellTypes[idx]);
                if (cf instanceof WorkoutCellFragment) {
                    ((WorkoutCellFragment) cf).setValueText(valueText);
                }
            }
        }
        // For example, when the zone goes from 2 to 3, the counter starts at 0 and curHRZone
        // becomes 3, and four more ticks in zone 3 speak 3. If the zone returns to 2 before that,
        // lastHRZone matches and the counter goes back to -1.
        if (isWorkoutRunning() && hrmOnceConnected && this.settings.hrZoneVoice && this.curHR != -1L) {
            int zone = curHRZone;
            short sportZone = sport.heartRateZone;
            if (zone != sportZone && sport.heartRate > 0) {
                if (hrZoneChangedThreshold == -1 || lastHRZone != sportZone) {
                    hrZoneChangedThreshold = 0;
                    lastHRZone = zone;
                } else {
                    hrZoneChangedThreshold = -1;
                }
                curHRZone = sportZone;
            } else if (hrZoneChangedThreshold >= 0) {
                // Announce the zone once it has been stable for a few updates
                hrZoneChangedThreshold++;
                if (hrZoneChangedThreshold >= 4) {
                    if (this.ttsService != null && sportZone != -1L) {
                        TTSService.SpeechItem item = new TTSService.SpeechItem();
                        item.resId = 2131559624;
                        int spokenZone = curHRZone >= 6 ? 5 : curHRZone;
                        item.formatArgs.add(String.valueOf(spokenZone));
                        this.ttsService.speakItem(item, 500);
                    }
                    hrZoneChangedThreshold = -1;
                }
            }
        }
        // After a monitor loss the rate stays unknown until onHeartRateUpdated changes hrStatus.
        if (hrStatus == 2) {
            this.curHR = -1;
        } else {
            this.curHR = sport.heartRate;
        }
        // With alerts enabled, a rate above the maximum sets status 3 and starts a continuous
        // warning. The low alert needs the rate to have been in range first. With range 100 to
        // 170, a rate of 90 at the start does nothing, 120 sets status 1, and a later 95 sets
        // status 4 and warns.
        if (isWorkoutRunning() && hrmOnceConnected) {
            int hr = this.curHR;
            if (hr != -1L) {
                SyncPreferences prefs = this.settings;
                if (prefs.hrAlertEnabled) {
                    int maxHr = prefs.maxHeartRate;
                    if (hr > maxHr && hrStatus != 3) {
                        hrStatus = 3;
                        TTSService tts = this.ttsService;
                        if (tts != null) {
                            tts.speakResourceFlushed(2131559620, 1.0F);
                        }
                        startWarning(86400);
                    } else if (!hrmEnterSafeRange || hr >= prefs.minHeartRate || hrStatus == 4) {
                        if (hr >= prefs.minHeartRate && hr <= maxHr) {
                            hrStatus = 1;
                            stopWarning();
                            hrmEnterSafeRange = true;
                        } else if (hr >= maxHr) {
                            hrmEnterSafeRange = true;
                        }
                    } else {
                        hrStatus = 4;
                        TTSService tts = this.ttsService;
                        if (tts != null) {
                            tts.speakResourceFlushed(2131559621, 1.0F);
                        }
                        startWarning(86400);
                    }
                }
            }
        }
        // The completion voice plays only once per workout. With auto stop enabled, the wait
        // dialog appears and autoStop stores endWorkout's result, which freezes later ticks.
        if (!trainingActiveMode && completeRate >= 100) {
            TTSService tts = this.ttsService;
            if (tts != null && !completeTarget) {
                tts.speakResourceFlag(2131559636, 1.0F, false);
                AppUtils2.vibrate(getActivity(), 500L);
                completeTarget = true;
            }
            if (this.settings.autoStop && this.sensorService != null) {
                showWaitDialog(true);
                autoStop = endWorkout(false);
            }
        }
        long duration = sport.totalDuration;
        // Every tick the pages get duration, rate, distance and the seconds spent in each zone.
        String action = getString(2131558507) + "PAGE_ACTION_COMMAND";
        Intent intent = new Intent(action);
        intent.putExtra("duration", duration);
        intent.putExtra("heart_rate", (int) sport.heartRate);
        intent.putExtra("distance", sport.totalDistance);
        ArrayList<Integer> zoneDurations = new ArrayList<>();
        for (int idx = 0; idx < sport.zoneSeconds.length; idx++) {
            zoneDurations.add(Integer.valueOf(sport.zoneSeconds[idx]));
        }
        intent.putIntegerArrayListExtra("zoneDuration", zoneDurations);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        // Simulation overwrites the current tracker's rate, zone, duration and distance from
        // simulatedValues. The duration is added once and its slot then cleared.
        if (simulate) {
            hrmOnceConnected = true;
            WorkoutTracker current = getCurUsedSportInfo();
            long[] values = simulatedValues;
            current.heartRate = (short) (int) values[8];
            current.heartRateZone = (short) getHeartRateZone((int) values[8]);
            if (values[1] > 0L) {
                current.totalDuration += values[1];
                values[1] = 0L;
            }
            current.totalDistance = values[3];
        }
        // The coach only sees duration, zone, rate and distance. On completion with auto stop, a
        // resumed fragment calls requestSpecifSnrUpdate, as onPauseRequested does, and shows the
        // finish dialog once (handled by onDialogPositive id 2). Otherwise the workout ends at
        // once.
        if (isWorkoutRunning() && trainingActiveMode) {
            WorkoutTracker snapshot = new WorkoutTracker();
            snapshot.totalDuration = sport.totalDuration;
            snapshot.heartRateZone = sport.heartRateZone;
            snapshot.heartRate = sport.heartRate;
            snapshot.totalDistance = sport.totalDistance;
            WorkoutCoach.CoachUpdate progress = coach.onSensorUpdate(snapshot);
            completeRate = progress.percent;
            if (progress.completed) {
                if (this.settings.autoStop) {
                    SensorService service = this.sensorService;
                    if (service != null && isActive) {
                        service.requestSpecifSnrUpdate();
                        DialogFragment dlg = MessageDialog.newInstance(2, 2131165590, getString(2131558489),
                                getString(lastTraining ? 2131559618 : 2131559647), getString(android.R.string.ok), "");
                        dlg.setCancelable(false);
                        if (getChildFragmentManager().findFragmentByTag("DIALOG_ASK_ID_TRAINING_FINISH") == null) {
                            dlg.show(getChildFragmentManager(), "DIALOG_ASK_ID_TRAINING_FINISH");
                        }
                    } else {
                        autoStop = endWorkout(false);
                    }
                }
            }
            // The focus broadcast only goes out when the coach's display index changes, and
            // nothing after it runs in this tick.
            if (focusItem == progress.displayIndex) {
                return;
            }
            focusItem = progress.displayIndex;
            String focusAction = getString(2131558507) + "PAGE_ACTION_COMMAND";
            Intent focusIntent = new Intent(focusAction);
            focusIntent.putExtra("item_focus_changed", progress.displayIndex);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(focusIntent);
        }
    }

    /**
     * Stops the timers and detaches the services with the finished flag before leaving. Training
     * sessions leave the screen and open the plan result on the last day, or the workout details
     * otherwise. Normal workouts first report the saved id to the activity. Activities start after
     * 500 ms.
     */
    private void showWorkoutResult() {
        stopUpdateTimer();
        stopLocationTimer();
        detachService(true);
        Intent intent;
        Bundle bundle;
        if (trainingActiveMode) {
            ((MainActivity) getActivity()).popBackStack();
            if (lastTraining) {
                Intent resultIntent = new Intent(getActivity(), TrainingResultActivity.class);
                Bundle resultBundle = new Bundle();
                resultBundle.putLong("trainingPlanID", trainingId);
                resultIntent.putExtras(resultBundle);
                ((MainActivity) getActivity()).startActivityDelayed(resultIntent, 500L);
                return;
            }
            intent = new Intent(getActivity(), WorkoutDetailsActivity.class);
            bundle = new Bundle();
        } else {
            ((MainActivity) getActivity()).onWorkoutSaved(workoutId);
            intent = new Intent(getActivity(), WorkoutDetailsActivity.class);
            bundle = new Bundle();
        }
        bundle.putLong("workout_id", workoutId);
        intent.putExtras(bundle);
        ((MainActivity) getActivity()).startActivityDelayed(intent, 500L);
    }

    /**
     * Acts only when no workout is running or paused: the location is dropped and the map is told
     * that GPS is gone.
     */
    private void onGpsLost() {
        SensorService service = this.sensorService;
        if (service != null && (service.getHrWearState() == 0 || this.sensorService.getHrWearState() == 3)) {
            curLocation = null;
            Fragment mapFragment = getChildFragmentManager().findFragmentById(2131231724);
            if (mapFragment != null && mapFragment instanceof WorkoutMapFragment) {
                ((WorkoutMapFragment) mapFragment).gpsDisconnected();
            } else {
                String action = getString(2131558507) + "PAGE_ACTION_COMMAND";
                Intent intent = new Intent(action);
                intent.putExtra("gps_disconnected", true);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Reads the holder's status while synchronised on it. Up to two satellites used in the fix
     * counts as lost, three or four as weak, and five or more as good. Weak and good reports that
     * carry a location pass its speed to checkAutoPause.
     */
    private void checkGpsStatus(GnssStatusHolder holder) {
        synchronized (holder) {
            if (holder.hasStatus()) {
                int usedInFix;
                try {
                    Iterator<GpsSatellite> iterator = holder.getGpsStatus().getSatellites().iterator();
                    usedInFix = 0;
                    while (iterator.hasNext()) {
                        if (iterator.next().usedInFix()) {
                            usedInFix++;
                        }
                    }
                } catch (Exception e) {
                    return;
                }
                if (usedInFix <= 2) {
                    // The GPS entry has threshold 10, so ten weak reports in a row after a good
                    // one are needed before the alert.
                    if (statusHandler.decreaseThreshold(2)) {
                        updateStatusIcon(2, 0);
                        Toast.makeText(getActivity(), getString(2131559630), Toast.LENGTH_LONG).show();
                        TTSService tts = this.ttsService;
                        if (tts != null) {
                            tts.speakResourceFlushed(2131559630, 1.0F);
                            AppUtils2.vibrate(getActivity(), 500L);
                        }
                        onGpsLost();
                    }
                } else {
                    float speed;
                    if (usedInFix > 2 && usedInFix <= 4) {
                        statusHandler.setStatus(2, 2);
                        updateStatusIcon(2, 2);
                        if (holder.getLocation() == null) {
                            return;
                        }
                        speed = holder.getLocation().getSpeed();
                    } else {
                        if (usedInFix < 4) {
                            return;
                        }
                        statusHandler.setStatus(2, 1);
                        updateStatusIcon(2, 1);
                        if (holder.getLocation() == null) {
                            return;
                        }
                        speed = holder.getLocation().getSpeed();
                    }
                    checkAutoPause(speed);
                }
            } else {
                boolean notify;
                // With the GPS provider switched off, the loss is reported at once, but only if
                // the status was good before.
                if (!((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    notify = statusHandler.getStatus(2) == 1;
                    statusHandler.setStatus(2, 0);
                } else {
                    notify = statusHandler.decreaseThreshold(2);
                }
                if (notify) {
                    Toast.makeText(getActivity(), getString(2131559630), Toast.LENGTH_LONG).show();
                    updateStatusIcon(2, 0);
                    TTSService tts = this.ttsService;
                    if (tts != null) {
                        tts.speakResourceFlushed(2131559630, 1.0F);
                        AppUtils2.vibrate(getActivity(), 500L);
                    }
                }
            }
        }
    }

    private boolean isCountingDown() {
        return seconds >= 0;
    }

    /**
     * Models 18 and 19 with feature bit 0x10 set.
     */
    private boolean isHrDisplayDevice() {
        AppSettings appSettings = AppSettings.getInstance(getContext());
        int model = appSettings.getDeviceModel();
        return (18 == model || 19 == model) && (appSettings.getDeviceFeatures() & 0x10) == 16;
    }

    /**
     * Needs the external monitor preference, a model 17 band and a stored device in slot 1.
     */
    private boolean isExternalHrmEnabled() {
        AppSettings.DeviceInfo dev = AppSettings.getInstance(getActivity()).getDeviceInfo(1);
        return (settings.externalHrm && isHrmDevice() ? 1 : 0) != 0 && dev != null;
    }

    /**
     * The workout helpers read the wear state: 1 running, 2 paused, 0 or 3 stopped. Without a
     * bound service they all return false.
     */
    private boolean isWorkoutStopped() {
        SensorService service = this.sensorService;
        return service != null && (service.getHrWearState() == 0 || this.sensorService.getHrWearState() == 3);
    }

    /**
     * Always true, so onCreateView always waits for the device mode change and detachService
     * always resets mode 1.
     */
    private Boolean isDeviceModeRequired() {
        return Boolean.TRUE;
    }

    private boolean isWorkoutPaused() {
        SensorService service = this.sensorService;
        return service != null && service.getHrWearState() == 2;
    }

    private boolean isWorkoutRunning() {
        SensorService service = this.sensorService;
        return service != null && service.getHrWearState() == 1;
    }

    private boolean isWorkoutActive() {
        SensorService service = this.sensorService;
        return service != null && (service.getHrWearState() == 1 || this.sensorService.getHrWearState() == 2);
    }

    /**
     * Normal workout, started without a trainingID argument.
     */
    public static WorkoutTrackingFragment newInstance() {
        WorkoutTrackingFragment fragment = new WorkoutTrackingFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * The trainingID argument puts onCreate into training mode.
     */
    public static WorkoutTrackingFragment newTrainingInstance(long trainingPlanID) {
        WorkoutTrackingFragment fragment = new WorkoutTrackingFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("trainingID", trainingPlanID);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Records the rate and its zone in prepareSportInfo. A valid rate recovers an initial or lost
     * status, stops the warning, marks the monitor connected and refreshes the status text; before
     * a workout runs it also refreshes the heart-rate cells. A positive rate is copied to the
     * current tracker too.
     */
    private void onHeartRateUpdated(int hr) {
        WorkoutTracker sport = prepareSportInfo;
        short heartRate = sport.heartRate = (short) hr;
        sport.heartRateZone = (short) getHeartRateZone(hr);
        if (prepareSportInfo.heartRate != -1L) {
            int status = hrStatus;
            if (status == 0 || status == 2) {
                hrStatus = 1;
                stopWarning();
            }
            statusHandler.setStatus(1, 1);
            updateStatusIcon(1, 1);
            if (!hrmOnceConnected) {
                hrmOnceConnected = true;
            }
            TextView tvStatus = (TextView) rootView.findViewById(2131232312);
            tvStatus.setText(String.format("%d", Short.valueOf(prepareSportInfo.heartRate)));
            tvStatus.setTextColor(Color.parseColor("#00AEF0"));
            if (!isWorkoutRunning()) {
                for (int idx = 0; idx < cellIds.length; idx++) {
                    if (cellConfig.cellTypes[idx] == 8) {
                        Fragment cf = getChildFragmentManager().findFragmentById(cellIds[idx][0]);
                        String valueText = getSportValueText(prepareSportInfo, cellConfig.cellTypes[idx]);
                        if (cf instanceof WorkoutCellFragment) {
                            ((WorkoutCellFragment) cf).setValueText(valueText);
                        }
                    }
                }
            }
        }
        Fragment detectHRFrag = getChildFragmentManager().findFragmentByTag("DETECT_HR_DIALOG");
        if (detectHRFrag instanceof HeartRateDialog) {
            ((HeartRateDialog) detectHRFrag).updateHeartRate(prepareSportInfo.heartRateZone, hr);
        }
        WorkoutTracker current = getCurUsedSportInfo();
        if (current != null && hr > 0) {
            current.heartRate = heartRate;
            current.heartRateZone = (short) getHeartRateZone(hr);
        }
    }

    /**
     * The first band packets finish pending work: first the settings write, then the device mode
     * change, each retried on every packet until it succeeds, with no other processing until both
     * are done. After that the packet's heart rate, auto pause by band speed when GPS status is 0,
     * and the band's current screen are handled.
     */
    private void onQ60DataUpdate(Q60Measure measure) {
        if (waitForWriteSetting) {
            DeviceSettings deviceSettings = ((iLifeApp) getActivity().getApplication()).getAppComponent().getDeviceSettings();
            boolean success = sensorService.startMeasure(deviceSettings);
            if (success) {
                Context applicationContext;
                String toastTag;
                if (ActivityTracker2.KEEP_SYNC_ON) {
                    applicationContext = getActivity().getApplicationContext();
                    toastTag = "WorkoutTrackingFragment-onQ60DataUpdate";
                } else {
                    applicationContext = getActivity().getApplicationContext();
                    toastTag = getString(2131559461);
                }
                ActivityTracker2.showToast(applicationContext, toastTag, getString(2131558924), true);
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof MainActivity) {
                    ((MainActivity) activity).setSyncPending(false);
                }
            }
            this.waitForWriteSetting = !success;
            return;
        }
        if (waitForChangeDeviceMode) {
            waitForChangeDeviceMode = !sensorService.setSensorOption(3);
            return;
        }
        if (!(measure instanceof Q60Measure) && !(measure instanceof Q6xHRMeasure)) {
            return;
        }
        if (measure instanceof Q6xHRMeasure) {
            updateQ6xHeartRate((Q6xHRMeasure) measure);
        }
        // GPS status 0 means no usable fix, so the band's speed drives auto pause.
        if (statusHandler.getStatus(2) == 0) {
            checkAutoPause(measure.getSpeed());
        }
        if (curScreenIndex == -1) {
            sensorService.setUiConfigMode(true);
            setCustomScreenMode(true);
        }
        // The type sits in the bits above 8 and the index in the low 7 bits, so 0x0203 gives type
        // 2 and index 3.
        int dashboardCode = measure.getScreen();
        int dashboardType = dashboardCode >> 8;
        int dashboardIndex = dashboardCode & 0x7f;
        synchronized (this) {
            if (dashboardType == DayDrawables.TYPE_TODAY) {
                if (!screenChanged) {
                    screenChanged = curScreenIndex != dashboardIndex;
                }
                curScreenIndex = dashboardIndex;
                lastScreenIndex = dashboardIndex;
            } else {
                curScreenIndex = -1;
            }
        }
    }

    /**
     * Saves the reminder choices and moves on to the detection dialog.
     */
    @Override
    public void onReminderConfirmed(int type, boolean dontShowAgain, int volume) {
        ReminderSettings remindSetting = ReminderSettings.load(getContext());
        remindSetting.dontShowAgain = dontShowAgain;
        remindSetting.volume = volume;
        ReminderSettings.save(getActivity(), remindSetting);
        showDetectHRDialog();
    }

    /**
     * Clearing auto pause keeps a fast sample from resuming the workout while the finish dialog is
     * open.
     */
    @Override
    public void onFinishRequested() {
        if (autoPaused) {
            autoPaused = false;
            autoPausedCount = 0;
        }
        if ((FinishWorkoutDialog) getChildFragmentManager().findFragmentByTag("ASK_FINISH_WORKOUT") == null) {
            FinishWorkoutDialog.newInstance(1, 7).show(getChildFragmentManager(), "ASK_FINISH_WORKOUT");
        }
    }

    /**
     * For a training session with result 0, the training result is saved first. The result screen
     * then follows 2 s after an automatic stop, or 100 ms otherwise. A pending settings sync is
     * written now if the band is connected; otherwise the activity keeps it pending. Result 204
     * leaves the screen.
     */
    @Override
    public void onWorkoutFinished(LocationRequest finishedWorkout, int result) {
        WorkoutTracker sport = finishedWorkout.getTracker();
        if (trainingActiveMode && result == 0) {
            saveTrainingResult();
        }
        boolean stoppedAutomatically = autoStop;
        boolean settingsWritten = false;
        if (stoppedAutomatically) {
            handler.sendEmptyMessageDelayed(MSG_WAIT_FINISH, 2000L);
            stopWarning();
        } else {
            showWaitDialog(false);
            handler.sendEmptyMessageDelayed(MSG_WAIT_FINISH, 100L);
        }
        if (UserProfile.load(getActivity()).hasSharingPermission(8)) {
            PalsHelper.sendMessageToTeam(getActivity(), getActivity().getString(2131558819), UserProfile.PushMessage2.TYPE_PLAIN, 3);
        }
        TTSService tts = this.ttsService;
        if (tts != null) {
            tts.disableAlerts();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean syncPending = prefs.getBoolean("MA_SYNC_PENDING", false);
        if (syncPending) {
            SensorService service = this.sensorService;
            if (service != null && service.getSnrState() == 2) {
                AppSettings appSettings = AppSettings.getInstance(getActivity());
                if (this.sensorService.startMeasure(appSettings.getDeviceSettings())) {
                    prefs.edit().putBoolean("MA_SYNC_PENDING", false).commit();
                    Context applicationContext;
                    String message;
                    String toastTag;
                    if (ActivityTracker2.KEEP_SYNC_ON) {
                        applicationContext = getActivity().getApplicationContext();
                        message = getString(2131558924);
                        toastTag = "WorkoutTrackingFragment-onWorkoutFinished";
                    } else {
                        applicationContext = getActivity().getApplicationContext();
                        toastTag = getString(2131559461);
                        message = getString(2131558924);
                    }
                    ActivityTracker2.showToast(applicationContext, toastTag, message, true);
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof MainActivity) {
                        ((MainActivity) activity).setSyncPending(false);
                    }
                    settingsWritten = true;
                }
            }
        }
        if (!settingsWritten && syncPending) {
            try {
                ((MainActivity) getActivity()).setSyncPending(true);
            } catch (Exception e) {
            }
        }
        prepareSportInfo.totalDistance = sport.totalDistance;
        if (204 == result) {
            ((MainActivity) getActivity()).popBackStack();
        }
    }

    /**
     * Enables or disables Start on the stop status fragment, if that fragment is showing.
     */
    public void updateStopStatus(boolean canStart) {
        Fragment f = getChildFragmentManager().findFragmentById(2131231390);
        if (f != null && WorkoutStatusStop.class.getSimpleName().equals(f.getClass().getSimpleName())) {
            ((WorkoutStatusStop) f).setActive(canStart);
        }
    }

    @Override
    public void onWorkoutError(LocationRequest errorWorkout, int errorCode, Object param) {
        Logger.log(TAG, "onWorkoutError errCode " + errorCode + " param " + param);
    }

    /**
     * id 0 ends the workout with endWorkout(true). Ids 1 and 2 remove the status fragment and end
     * with endWorkout(false). Other ids do nothing.
     */
    @Override
    public void onDialogPositive(int id) {
        if (id == 0) {
            if (sensorService != null) {
                showWaitDialog(true);
                endWorkout(true);
            }
        } else {
            if (id == 1) {
                setActionStatus(3);
                if (sensorService == null) {
                    return;
                }
                showWaitDialog(true);
            } else {
                if (id != 2) {
                    return;
                }
                setActionStatus(3);
                showWaitDialog(true);
                if (sensorService == null) {
                    return;
                }
            }
            endWorkout(false);
        }
    }

    /**
     * Keeps workout and workoutId current from any workout event.
     */
    @Override
    public void onWorkoutEvent(LocationRequest eventWorkout, int event, Object param) {
        workout = eventWorkout;
        if (eventWorkout != null) {
            workoutId = eventWorkout.getId();
        }
    }

    /**
     * Attaching the coach page moves the pager to page 1.
     */
    @Override
    public void onFragmentAttached(Fragment fragment) {
        if (fragment instanceof CoachPageFragment) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * For finish dialog type 1: action 1 ends the workout, action 4 asks for confirmation through
     * a message dialog with id 0, and action 2 resumes.
     */
    @Override
    public void onFinishDialogClick(int type, int action) {
        if (type == 1) {
            if (action == 1) {
                setActionStatus(3);
                if (sensorService != null) {
                    showWaitDialog(true);
                    endWorkout(false);
                }
            } else if (action == 4) {
                getCurUsedSportInfo();
                if ((MessageDialog) getFragmentManager().findFragmentByTag("ASK_CANCEL_WORKOUT") == null) {
                    MessageDialog.newInstance(0, 2131165591, getString(2131558490), getString(2131558453),
                            getString(android.R.string.ok), getString(android.R.string.cancel))
                            .show(getChildFragmentManager(), "ASK_CANCEL_WORKOUT");
                }
            } else if (action == 2) {
                onResumeRequested();
            }
        }
    }

    /**
     * Once the detection dialog closes, Start is enabled, and in training mode the coach voice as
     * well.
     */
    @Override
    public void onUserSelected(int result) {
        if (trainingActiveMode) {
            coach.setTtsActive(true);
        }
        updateStopStatus(true);
    }

    /**
     * Also clears auto pause, so slow samples start counting from zero again.
     */
    @Override
    public void onResumeRequested() {
        if (autoPaused) {
            autoPaused = false;
            autoPausedCount = 0;
        }
        SensorService service = this.sensorService;
        if (service != null) {
            service.sendWorkoutCommand(0, 0);
        }
    }

    @Override
    public void onStatusChanged(int status) {}

    /**
     * The workout id goes to a map fragment directly, or to the pages by broadcast, and TTS alerts
     * are enabled.
     */
    @Override
    public void onWorkoutStarted(LocationRequest startedWorkout, int result) {
        workout = startedWorkout;
        workoutId = startedWorkout.getId();
        WorkoutMapFragment mapFragment = (WorkoutMapFragment) getChildFragmentManager().findFragmentById(2131231724);
        if (mapFragment != null) {
            mapFragment.setWorkoutId(workoutId);
        } else {
            String action = getString(2131558507) + "PAGE_ACTION_COMMAND";
            Intent intent = new Intent(action);
            intent.putExtra("set_workoutId", workoutId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        TTSService tts = this.ttsService;
        if (tts != null) {
            tts.enableAlerts();
        }
    }

    @Override
    public void onFragmentChanged(Fragment fragment) {
        boolean isCoachFragment = fragment instanceof CoachPageFragment;
    }

    /**
     * Formats one metric for display. Markers -1 and -9999, and a null tracker, give the
     * formatter's placeholder. 12-hour clocks use an hh:mm pattern directly, while 24-hour clocks
     * use the formatter's pattern.
     */
    public String getSportValueText(WorkoutTracker sport, int type) {
        String text = formatter.getPlaceholder(type);
        if (sport == null) {
            return text;
        }
        if (type == 0) {
            if (!DateFormat.is24HourFormat(getActivity())) {
                return (String) DateFormat.format("hh:mm", Calendar.getInstance().getTime());
            }
            long now = System.currentTimeMillis();
            Date date = new Date(now);
            text = String.format(formatter.getFormatPattern(type), Integer.valueOf(date.getHours()), Integer.valueOf(date.getMinutes()));
        } else if (type == 1) {
            // For example, 3725 s gives 1, 2 and 5 for hours, minutes and seconds.
            long timeInSecs = sport.totalDuration;
            int hours = (int) timeInSecs / 3600;
            int minutes = (int) (timeInSecs - hours * 3600);
            int mins = minutes / 60;
            int secs = minutes % 60;
            text = String.format(formatter.getFormatPattern(type), Integer.valueOf(hours), Integer.valueOf(mins), Integer.valueOf(secs));
        } else {
            if (type == 2) {
                int rate = completeRate;
                if (rate == -1L) {
                    return formatter.getPlaceholder(2);
                }
                return String.valueOf(rate);
            }
            if (type == 3) {
                return formatter.formatDistance(sport.totalDistance);
            }
            if (type == 4) {
                if (sport.curSpeed == -1L) {
                    return text;
                }
                return formatter.formatSpeed(sport.curSpeed);
            }
            if (type == 5) {
                if (sport.aveMovingSpeed == -1L) {
                    return text;
                }
                return formatter.formatSpeed(sport.aveMovingSpeed);
            }
            if (type == 6) {
                if (sport.maxSpeed == -1L) {
                    return text;
                }
                return formatter.formatSpeed(sport.maxSpeed);
            }
            if (type == 7) {
                return String.format(formatter.getFormatPattern(type), Long.valueOf(sport.totalCalories / 1000L));
            }
            if (type == 8) {
                short heartRate = sport.heartRate;
                // Zero or negative rates show the placeholder.
                if (heartRate != -1L && heartRate > 0) {
                    int zone = getHeartRateZone(heartRate);
                    return String.format(formatter.getFormatPattern(type), Integer.valueOf(zone), Short.valueOf(sport.heartRate));
                }
                return text;
            }
            if (type == 9) {
                if (sport.altitude == -9999L) {
                    return text;
                }
                return formatter.formatCount(sport.altitude);
            }
            if (type == 10) {
                if (sport.maxAltitude == -9999L) {
                    return text;
                }
                return formatter.formatCount(sport.maxAltitude);
            }
            if (type == 11) {
                if (sport.curPace == -1L) {
                    return text;
                }
                return formatter.formatPace(sport.curPace);
            }
            if (type == 12) {
                if (sport.avePace == -1L) {
                    return text;
                }
                return formatter.formatPace(sport.avePace);
            }
            if (type == 13) {
                long steps = sport.steps;
                if (steps == -1L) {
                    return text;
                }
                return String.format("%d", Long.valueOf(steps));
            }
            if (type == 14) {
                long cadence = sport.cadence;
                if (cadence == -1L) {
                    return text;
                }
                return String.format("%d", Long.valueOf(cadence));
            }
            if (type == 15) {
                return formatter.formatDistance(sport.curLapDistance);
            }
            if (type == 16) {
                if (sport.curLapPace == -1L) {
                    return text;
                }
                return formatter.formatPace(sport.curLapPace);
            }
            if (type == 17) {
                if (sport.curLapSpeed == -1L) {
                    return text;
                }
                return formatter.formatSpeed(sport.curLapSpeed);
            }
            if (type == 18) {
                if (sport.risingHeight == -9999L) {
                    return text;
                }
                return formatter.formatCount(sport.risingHeight);
            }
            if (type == 19) {
                if (sport.droppingHeight == -9999L) {
                    return text;
                }
                return formatter.formatCount(sport.droppingHeight);
            }
            if (type == 20) {
                if (sport.minAltitude == -9999L) {
                    return text;
                }
                return formatter.formatCount((long) sport.minAltitude);
            }
            if (type == 21) {
                if (sport.minPace == -1L) {
                    return text;
                }
                return formatter.formatPace(sport.minPace);
            }
            if (type == 22) {
                short runCadence = sport.runCadence;
                if (runCadence == -1L) {
                    return text;
                }
                return String.format("%d", Short.valueOf(runCadence));
            }
            if (type == 23) {
                long aveRunCadence = sport.aveRunCadence;
                if (aveRunCadence == -1L) {
                    return text;
                }
                return String.format("%d", Long.valueOf(aveRunCadence));
            }
            if (type == 24) {
                long maxRunCadence = sport.maxRunCadence;
                if (maxRunCadence == -1L) {
                    return text;
                }
                return String.format("%d", Long.valueOf(maxRunCadence));
            }
            if (type == 25) {
                double dist = sport.aveStrideDist;
                if (dist == -1.0) {
                    return text;
                }
                // Stride is shown with one decimal and converted from cm to inches for imperial.
                return String.format("%.1f", Double.valueOf(!formatter.isMetric() ? AppUtils2.cmToInches((float) dist) : dist));
            }
            if (type == 26) {
                long timeInSecs = sport.aerobicZone345;
                int hours = (int) timeInSecs / 3600;
                int minutes = (int) (timeInSecs - hours * 3600);
                int mins = minutes / 60;
                int secs = minutes % 60;
                return String.format(formatter.getFormatPattern(type), Integer.valueOf(hours), Integer.valueOf(mins), Integer.valueOf(secs));
            }
        }
        return text;
    }

    /**
     * Action 1 ends and saves the workout, then leaves the screen.
     */
    @Override
    public void onDialogAction(int action) {
        if (action == 1) {
            if (sensorService != null) {
                showWaitDialog(true);
                endWorkout(true);
            }
            ((MainActivity) getActivity()).popBackStack();
        }
    }

    /**
     * The pause status is shown only when requestSpecifSnrUpdate returns false.
     */
    @Override
    public void onPauseRequested() {
        SensorService service = this.sensorService;
        if (service != null && !service.requestSpecifSnrUpdate()) {
            setActionStatus(1);
        }
    }

    /**
     * 102 is the GPS settings screen and needs no handling. 100 follows a Bluetooth request: if
     * Bluetooth is still off and the band was connected before, the loss is announced and the band
     * marked disconnected. 109 is the return from app settings after a denied permission, and it
     * releases the deferred dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102) {
            return;
        }
        if (requestCode == 100) {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && statusHandler.isOnceConnected(0)) {
                TTSService tts = this.ttsService;
                if (tts != null) {
                    tts.speakResourceFlushed(2131558709, 1.0F);
                }
                Toast.makeText(getActivity(), getString(2131558709), Toast.LENGTH_LONG).show();
                AppUtils2.vibrate(getActivity(), 1000L);
                statusHandler.setStatus(0, 0);
            }
            return;
        }
        if (requestCode == 109) {
            isLocPermsRequesting = false;
            if (isShowDetectHRDialogDeferred) {
                showDetectHRDialog();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Each completion replays while warningCount stays positive and shows a toast with the reason:
     * monitor lost, above maximum or below minimum. No toast appears if the rate is back in range.
     * The last completion releases the player and clears the handler, so a new warning can be
     * scheduled.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (--warningCount > 0) {
            warningPlayer.seekTo(0);
            warningPlayer.start();
            AppUtils2.vibrate(getActivity(), 1000L);
            int hr = this.curHR;
            FragmentActivity activity;
            int resId;
            if (hr == -1L) {
                activity = getActivity();
                resId = 2131559622;
            } else {
                SyncPreferences prefs = this.settings;
                if (hr > prefs.maxHeartRate && prefs.hrAlertEnabled) {
                    activity = getActivity();
                    resId = 2131559620;
                } else {
                    if (hr >= prefs.minHeartRate || !prefs.hrAlertEnabled) {
                        return;
                    }
                    activity = getActivity();
                    resId = 2131559621;
                }
            }
            Toast.makeText(activity, getString(resId), Toast.LENGTH_SHORT).show();
        } else {
            warningPlayer.release();
            warningPlayer = null;
            warningHandler = null;
        }
    }

    /**
     * Restores saved state and builds the formatter, zone table and debounce entries. It then
     * loads settings and the training plan, primes prepareSportInfo with markers, applies the
     * feedback volume and binds both services.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            trainingId = arguments.getLong("trainingID", -1L);
        }
        if (trainingId != -1L) {
            trainingActiveMode = true;
        }
        if (icicle != null) {
            actionStatus = icicle.getInt("m_actionStatus");
            seconds = icicle.getInt("m_seconds");
            // The entries added below are appended after the restored ones. findEntry returns the
            // first match, so the restored entries stay in use.
            statusHandler = (StatusHandler) icicle.getParcelable("m_statusHandler");
            askGpsEnabled = icicle.getBoolean("m_askGpsEnabled");
            askGpsPermission = icicle.getBoolean("m_askGpsPermission");
            isLocPermsRequesting = icicle.getBoolean("m_isLocPermsRequesting");
            isShowDetectHRDialogDeferred = icicle.getBoolean("m_isShowDetectHRDialogDeferred");
            qBandDevice = icicle.getInt("m_qBandDevice");
            warningCount = icicle.getInt("m_nWarning");
            hrmOnceConnected = icicle.getBoolean("m_hrmOnceConnected");
            hrmEnterSafeRange = icicle.getBoolean("m_hrmEnterSafeRange");
            curHR = icicle.getInt("m_curHR");
            curHRZone = icicle.getInt("m_curHRZone");
            lastHRZone = icicle.getInt("m_lastHRZone");
            hrStatus = icicle.getInt("m_hrStatus");
            completeRate = icicle.getInt("m_completeRate");
            autoStop = icicle.getBoolean("m_bAutoStop");
            workoutId = icicle.getLong("m_workoutId");
            autoPausedCount = icicle.getInt("m_autoPausedCount");
            autoPaused = icicle.getBoolean("m_bAutoPaused");
            audioFeedbackIdx = icicle.getInt("m_audioFeedbackIdx");
            queryLocation = icicle.getBoolean("m_bQueryLocation");
            completeTarget = icicle.getBoolean("m_bCompleteTarget");
            waitForWriteSetting = icicle.getBoolean("m_waitForWriteSetting");
            waitForChangeDeviceMode = icicle.getBoolean("m_waitForChangeDeviceMode");
            try {
                curLocation = (Location) icicle.getParcelable("m_curLocation");
            } catch (Exception e) {
                curLocation = null;
            }
            sysVolume = icicle.getInt("m_sysVolume");
            lDistanceDummy = icicle.getLong("m_lDistanceDummy");
            lDistanceInc = icicle.getLong("m_lDistanceInc");
            trainingActiveMode = icicle.getBoolean("m_trainingActiveMode");
            lastTraining = icicle.getBoolean("m_bLastTraining");
            hrZoneChangedThreshold = icicle.getInt("m_hrZoneChangedThreshold");
        }
        formatter = new WorkoutFormatter(getActivity());
        hrZoneTable = AppUtils2.newThresholdTable(getActivity());
        dayMode = getActivity().getSharedPreferences("KEY_UI_WORKOUT_SETTING", 0).getBoolean("COLOR_MODE", true);
        // Debounce thresholds: GPS (type 2) needs 10 reports, heart rate (1) needs 1 and the band
        // (0) needs 2.
        statusHandler.addEntry(2, 0, 0, 10);
        statusHandler.addEntry(1, 0, 0, 1);
        statusHandler.addEntry(0, 0, 0, 2);
        qBandDevice = AppUtils2.getDeviceType(getActivity());
        // A warning still running before recreation resumes playing.
        if (warningCount > 0) {
            playWarning();
        }
        this.settings = SyncPreferences.from(getActivity());
        if (trainingActiveMode) {
            // lastTraining is true when today is the plan's last day. The sport type comes from
            // the coach's workout data, with negative types treated as 0.
            ArrayList<TrainingPlan.PlanDay> days = new DataManager(getActivity()).getPlan(trainingId).getDays();
            TrainingPlan.PlanDay lastDay = days.get(days.size() - 1);
            Date dayDate = AppUtils2.buildUtcDate(lastDay.year, lastDay.month, lastDay.day, 0, 0, 0);
            Date currDate = new Date(System.currentTimeMillis());
            lastTraining = AppUtils2.isSameDay(dayDate.getTime() / 1000L, currDate.getTime() / 1000L);
            TrainingPlan.DayData dayData = (coach = new WorkoutCoach(getContext(), trainingId, lastTraining)).getWorkoutData();
            SyncPreferences prefs = this.settings;
            if ((prefs.sportType = dayData.workoutType) < 0) {
                prefs.sportType = 0;
            }
        }
        // Heart-rate alerts are switched off in the in-memory settings for heart-rate display
        // devices.
        if (isHrDisplayDevice()) {
            this.settings.hrAlertEnabled = false;
        }
        externalHrm = isExternalHrmEnabled();
        WorkoutTracker sport = new WorkoutTracker();
        prepareSportInfo = sport;
        // Missing speeds, paces, cadences and rates are marked -1, missing altitudes -9999, and a
        // missing stride distance -1.0.
        sport.curPace = -1L;
        sport.avePace = -1L;
        sport.aveSpeed = -1L;
        sport.aveMovingSpeed = -1L;
        sport.maxSpeed = -1L;
        sport.curSpeed = -1L;
        sport.heartRate = -1;
        sport.heartRateZone = -1;
        sport.altitude = -9999L;
        sport.maxAltitude = -9999L;
        sport.minPace = -1L;
        sport.minAltitude = -9999L;
        sport.runCadence = -1;
        sport.aveRunCadence = -1L;
        sport.maxRunCadence = -1L;
        sport.aveStrideDist = -1.0;
        sport.cadence = -1;
        sport.curLapPace = -1L;
        sport.curLapSpeed = -1L;
        sport.risingHeight = -9999L;
        sport.droppingHeight = -9999L;
        AppSettings.FirmwareInfo info = AppSettings.getInstance(getContext()).getFirmwareInfo();
        if (info != null) {
            firmwareVersion = info.version;
        }
        screenSettings = ProfileSettings.load(getContext());
        // The music volume is saved and, when a reminder volume is set (not -1), replaced by it.
        // onDestroy restores it.
        if (this.settings.voiceEnabled) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            sysVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int vol = ReminderSettings.load(getContext()).volume;
            if (vol != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            }
        }
        bindSensorService();
        bindTtsService();
    }

    /**
     * When the default returns no animation, the transition animation is loaded from nextAnim. The
     * attached listener does nothing.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationStart(Animation animation) {}
                });
            }
        }
        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Logger.log(TAG, "onCreateOptionsMenu");
        inflater.inflate(2131492883, menu);
        // The day mode item shows the icon for the current mode.
        MenuItem dayModeItem = menu.findItem(2131232555);
        AppUtils2.setMenuIconScaled(getActivity(), dayModeItem, !dayMode ? 2131166254 : 2131166253);
        MenuItem hiddenItem = menu.findItem(2131232089);
        if (hiddenItem != null) {
            hiddenItem.setVisible(false);
        }
    }

    /**
     * Builds the cells from the sport type's saved configuration, applies day or night colours,
     * starts the update and location timers and sets up the matching pager. The root view takes
     * focus so keyListener, attached in onResume, gets back keys.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        applyOffset = false;
        simulate = false;
        setHasOptionsMenu(true);
        (rootView = inflater.inflate(2131427769, container, false)).setFocusableInTouchMode(true);
        rootView.requestFocus();
        bottomPanel = (ViewGroup) rootView.findViewById(2131231388);
        countdownPanel = (ViewGroup) rootView.findViewById(2131231381);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        cellConfig = CellConfig.load(getActivity(), settings.sportType);
        for (int idx = 0; idx < cellIds.length; idx++) {
            WorkoutCellFragment fragment = WorkoutCellFragment.newInstance(idx, cellIds[idx][1], cellConfig.cellTypes[idx],
                    !dayMode ? 1 : 0, "");
            ft.replace(cellIds[idx][0], fragment);
        }
        ((ViewGroup) rootView.findViewById(2131231387))
                .setBackgroundColor(!dayMode ? Color.parseColor("#000000") : Color.parseColor("#E0E0E0"));
        ViewGroup bRight = (ViewGroup) rootView.findViewById(2131231389);
        if (bRight != null) {
            bRight.setBackgroundColor(!dayMode ? Color.parseColor("#000000") : Color.parseColor("#FFFFFF"));
        }
        int[] dividers = {2131232046, 2131231782, 2131231773, 2131231618, 2131231619};
        for (int idx = 0; idx < 5; idx++) {
            View v = rootView.findViewById(dividers[idx]);
            if (v != null) {
                v.setBackgroundColor(dayMode ? Color.parseColor("#C0C0C0") : Color.parseColor("#000000"));
            }
        }
        ft.commit();
        MapUtils.applyWindowSettings(getActivity(), true, 200);
        startUpdateTimer();
        startLocationTimer();
        updateStatusIcon(2, 0);
        // A sync pending in the activity means the settings must be written on the next band
        // packet.
        waitForWriteSetting = ((MainActivity) getActivity()).isSyncPending();
        if (isDeviceModeRequired()) {
            waitForChangeDeviceMode = true;
        }
        loadWorkoutState();
        ((ImageView) rootView.findViewById(2131231517)).setVisibility(externalHrm ? View.VISIBLE : View.GONE);
        TextView tvStatus = (TextView) rootView.findViewById(2131232312);
        if (externalHrm) {
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(getContext().getString(2131558708));
            tvStatus.setTextColor(Color.parseColor("#FF0000"));
        } else {
            tvStatus.setVisibility(View.GONE);
        }
        TextView tvScreen = (TextView) rootView.findViewById(2131232241);
        if (isHrDisplayDevice()) {
            tvScreen.setText(getContext().getString(2131558708));
            tvScreen.setTextColor(Color.parseColor("#FF0000"));
            tvScreen.setVisibility(View.VISIBLE);
        } else {
            tvScreen.setVisibility(View.GONE);
        }
        if (trainingActiveMode) {
            setupTrainingPager();
        } else {
            setupWorkoutPager();
        }
        return rootView;
    }

    /**
     * The handler is cleared and set to null first, so the countdown and update tasks post nothing
     * more. Then the timers stop, the services detach without the finished flag and the coach
     * stops. Finally the weather listener is removed and the music volume restored.
     */
    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        Handler pendingWarning = warningHandler;
        if (pendingWarning != null) {
            pendingWarning.removeCallbacks(warningRunnable);
            warningHandler = null;
        }
        Handler msgHandler = this.handler;
        if (msgHandler != null) {
            msgHandler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        Timer timer = countdownTimer;
        if (timer != null) {
            timer.cancel();
            countdownTimer = null;
        }
        stopUpdateTimer();
        stopLocationTimer();
        detachService(false);
        if (trainingActiveMode) {
            WorkoutCoach workoutCoach = coach;
            if (workoutCoach != null) {
                workoutCoach.setTtsActive(false);
                coach.stop();
            }
        }
        TTSService tts = this.ttsService;
        if (tts != null) {
            tts.stopSpeech();
        }
        // The bindings of onCreate are released even if a service never connected.
        unbindTtsService();
        unbindSensorService();
        WeatherFetcher fetcher = weatherFetcher;
        if (fetcher != null) {
            fetcher.removeListener(weatherListener);
        }
        if (settings.voiceEnabled) {
            ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, sysVolume, 0);
        }
        super.onDestroy();
    }

    /**
     * Detaching the countdown animation listener keeps beginWorkout from running after the view is
     * gone. Auto-pause state is saved for the next view.
     */
    @Override
    public void onDestroyView() {
        Animation animation = this.countdownAnimation;
        if (animation != null) {
            animation.setAnimationListener(null);
            this.countdownAnimation.cancel();
        }
        waitForWriteSetting = false;
        stopWarning();
        saveWorkoutState();
        super.onDestroyView();
    }

    /**
     * Releases the player only when the error belongs to the current one.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        MediaPlayer current = warningPlayer;
        if (current == player) {
            current.release();
            warningPlayer = null;
        }
        return false;
    }

    /**
     * The day mode item flips dayMode and applies it. Home is consumed while back is debounced;
     * otherwise handleBackPressed deals with it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 2131232555) {
            applyDayMode(dayMode ^= true);
            return true;
        }
        if (item.getItemId() == android.R.id.home && (!backKeyEnabled || handleBackPressed())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back keys are not handled while paused, and clearing isActive stops status changes from
     * touching fragments.
     */
    @Override
    public void onPause() {
        rootView.setOnKeyListener(null);
        isActive = false;
        super.onPause();
    }

    /**
     * Starts from the beginning, but only if this is still the current player.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        MediaPlayer current = warningPlayer;
        if (current == player) {
            current.seekTo(0);
            warningPlayer.start();
        }
    }

    /**
     * Only request 109 is handled. The fine-location result is looked up by name, because on API
     * 29 and later the request also lists background location. A grant starts tracking and
     * prepares the map. A refusal that may still be asked again just releases the deferred dialog,
     * while a permanent refusal opens the app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length <= 0) {
            return;
        }
        if (requestCode == 109) {
            int index = ArrayUtils.indexOf(permissions, "android.permission.ACCESS_FINE_LOCATION");
            if (grantResults[index] == 0) {
                isLocPermsRequesting = false;
                if (isShowDetectHRDialogDeferred) {
                    showDetectHRDialog();
                }
                SensorService service = this.sensorService;
                if (service != null) {
                    service.startLocationTracking();
                }
                try {
                    Fragment mapFragment = getChildFragmentManager().findFragmentById(2131231724);
                    if (mapFragment instanceof WorkoutMapFragment) {
                        ((WorkoutMapFragment) mapFragment).initMap();
                    }
                } catch (Exception e) {
                }
            } else {
                Activity activity = requireActivity();
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[index])) {
                    isLocPermsRequesting = false;
                    if (isShowDetectHRDialogDeferred) {
                        showDetectHRDialog();
                    }
                } else {
                    activity.startActivityForResult(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:" + activity.getPackageName())), 109);
                }
            }
        }
    }

    /**
     * For GPS sports, asks once for location permission on API 23 and later when GPS is on, or
     * once to switch GPS on when it is off. Back is blocked for 300 ms after resuming. An
     * automatic stop that happened while away opens the result now.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        ((MainActivity) getActivity()).applyActionBarMode(true, "");
        if (!FeatureFlags.isEnabled(settings.sportType)) {
            if (LocationTracker.isGpsEnabled(getActivity())) {
                if (!askGpsPermission && Build.VERSION.SDK_INT >= 23 && !MapUtils.checkLocationPermission(getActivity(), false)) {
                    new LocationPermissionDialog().show(getChildFragmentManager(), "ASK_GPS_PERMISSION");
                    askGpsPermission = true;
                    isLocPermsRequesting = true;
                }
            } else if (!askGpsEnabled) {
                new GpsSettingsDialog().show(getChildFragmentManager(), "ASK_GPS");
                askGpsEnabled = true;
            }
        }
        rootView.setOnKeyListener(keyListener);
        backKeyEnabled = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backKeyEnabled = true;
            }
        }, 300L);
        showStatusFragment(actionStatus);
        if (!trainingActiveMode && autoStop) {
            showWorkoutResult();
        }
    }

    /**
     * Mirrors the restore list in onCreate, and closes the database before the state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("m_actionStatus", actionStatus);
        outState.putInt("m_seconds", seconds);
        outState.putParcelable("m_statusHandler", statusHandler);
        outState.putBoolean("m_askGpsEnabled", askGpsEnabled);
        outState.putBoolean("m_askGpsPermission", askGpsPermission);
        outState.putBoolean("m_isLocPermsRequesting", isLocPermsRequesting);
        outState.putBoolean("m_isShowDetectHRDialogDeferred", isShowDetectHRDialogDeferred);
        outState.putInt("m_qBandDevice", qBandDevice);
        outState.putInt("m_nWarning", warningCount);
        outState.putBoolean("m_hrmOnceConnected", hrmOnceConnected);
        outState.putBoolean("m_hrmEnterSafeRange", hrmEnterSafeRange);
        outState.putInt("m_curHR", curHR);
        outState.putInt("m_hrStatus", hrStatus);
        outState.putInt("m_curHRZone", curHRZone);
        outState.putInt("m_lastHRZone", lastHRZone);
        outState.putInt("m_completeRate", completeRate);
        outState.putBoolean("m_bAutoStop", autoStop);
        outState.putLong("m_workoutId", workoutId);
        outState.putInt("m_autoPausedCount", autoPausedCount);
        outState.putBoolean("m_bAutoPaused", autoPaused);
        outState.putInt("m_audioFeedbackIdx", audioFeedbackIdx);
        outState.putBoolean("m_bQueryLocation", queryLocation);
        outState.putBoolean("m_bCompleteTarget", completeTarget);
        Location location = curLocation;
        if (location != null) {
            outState.putParcelable("m_curLocation", location);
        }
        outState.putBoolean("m_waitForWriteSetting", waitForWriteSetting);
        outState.putBoolean("m_waitForChangeDeviceMode", waitForChangeDeviceMode);
        outState.putLong("m_lDistanceDummy", lDistanceDummy);
        outState.putLong("m_lDistanceInc", lDistanceInc);
        outState.putBoolean("m_trainingActiveMode", trainingActiveMode);
        outState.putBoolean("m_bLastTraining", lastTraining);
        outState.putInt("m_hrZoneChangedThreshold", hrZoneChangedThreshold);
        outState.putInt("m_sysVolume", sysVolume);
        new DataManager(getActivity());
        DataManager.closeDatabase();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onWorkoutPaused(LocationRequest pausedWorkout, int reason) {}

    /**
     * State 2 shows the pause status, and going from 2 back to 1 shows the lock status.
     */
    @Override
    public void onWorkoutStateChanged(LocationRequest changedWorkout, int newState, int oldState) {
        if (newState == 2) {
            setActionStatus(1);
        } else if (oldState == 2 && newState == 1) {
            setActionStatus(2);
        }
    }

    /**
     * Cell types cannot change while running. The picker opens on the current type's index, mapped
     * through an int array resource, with an icon set chosen by isExtendedTypeStrict.
     */
    @Override
    public void onSelectCellType(int cell) {
        int type = cellConfig.cellTypes[cell];
        if (isWorkoutRunning()) {
            return;
        }
        int selIdx = getResources().getIntArray(2130837618)[type];
        TypedArray array = getResources().obtainTypedArray(AppUtils2.isExtendedTypeStrict(getContext()) ? 2130837615 : 2130837614);
        int[] iconRes = new int[array.length()];
        for (int idx = 0; idx < array.length(); idx++) {
            iconRes[idx] = array.getResourceId(idx, 0);
        }
        array.recycle();
        String[] desc = getResources().getStringArray(2130837620);
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("SELECT_CELL_TYPE") == null) {
            DialogFragment dlg = DashboardCallbacks.newInstance(cell, selIdx, getString(2131558641), iconRes, desc);
            dlg.setCancelable(false);
            dlg.show(fm, "SELECT_CELL_TYPE");
        }
    }

    /**
     * Locations at (-1, -1) are ignored. Before the workout id is known, only fixes accurate to 50
     * m or better replace the location. Afterwards tracker fixes do, and they start the address
     * and weather lookups while queryLocation is false.
     */
    @Override
    public void onLocationChanged(LocationRequest curWorkout, Location loc, boolean fromTracker) {
        if (loc != null && loc.getLatitude() == -1.0 && loc.getLongitude() == -1.0) {
            return;
        }
        if (curLocation == null && loc != null && fromTracker) {
            curLocation = loc;
        }
        if (workoutId == -1L) {
            if (loc != null && loc.getAccuracy() <= 50.0F) {
                curLocation = loc;
            }
        } else if (loc != null && fromTracker) {
            curLocation = loc;
            if (!queryLocation) {
                queryLocationAddress();
                queryWeather(curLocation.getLatitude(), curLocation.getLongitude());
            }
        }
    }

    /**
     * Starts a countdown from 6, and back presses are ignored for 500 ms.
     */
    @Override
    public void onStartRequested() {
        backKeyEnabled = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backKeyEnabled = true;
            }
        }, 500L);
        startCountdown(6);
    }

    @Override
    public void onGpsStatusChanged(int status, GnssStatusHolder holder) {
        // Status 4 is always checked, and status 2 only while running.
        if (status == 4 || status == 2 && isWorkoutRunning()) {
            checkGpsStatus(holder);
        }
    }

    /**
     * Reverse lookup: the picked value is searched for in the int array that onSelectCellType
     * used, and an unknown value falls back to type 0. The cell fragment is replaced, with 1 ^ day
     * giving night colour 1, and the config is saved per sport type.
     */
    @Override
    public void onSelectDone(int cell, int value) {
        int[] indexToType = getResources().getIntArray(2130837618);
        int type = 0;
        while (true) {
            if (type >= indexToType.length) {
                type = 0;
                break;
            }
            if (indexToType[type] == value) {
                break;
            }
            type++;
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        WorkoutCellFragment fragment = WorkoutCellFragment.newInstance(cell, cellIds[cell][1], type, 1 ^ (dayMode ? 1 : 0), "");
        ft.replace(cellIds[cell][0], fragment);
        ft.commit();
        cellConfig.cellTypes[cell] = type;
        CellConfig.save(getActivity(), settings.sportType, cellConfig);
    }

    /**
     * Parcelable list of per-sensor debounce entries (type 0 band, 1 heart rate, 2 GPS). It
     * survives recreation through onSaveInstanceState.
     */
    private static class StatusHandler implements Parcelable {
        public static final Parcelable.Creator<StatusHandler> CREATOR = new Parcelable.Creator<StatusHandler>() {
            @Override
            public StatusHandler createFromParcel(Parcel source) {
                return new StatusHandler(source);
            }

            @Override
            public StatusHandler[] newArray(int size) {
                return new StatusHandler[size];
            }
        };
        ArrayList<StatusEntry> entries = new ArrayList<>();

        public StatusHandler() {}

        /**
         * Reads the fields in the order writeToParcel writes them: type, status, max, current,
         * once connected.
         */
        private StatusHandler(Parcel source) {
            int size = source.readInt();
            new ArrayList<>();
            for (int i = 0; i < size; i++) {
                StatusEntry entry = new StatusEntry();
                entry.type = source.readInt();
                entry.status = source.readInt();
                entry.maxThreshold = source.readInt();
                entry.curThreshold = source.readInt();
                entry.onceConnected = source.readInt();
                entries.add(entry);
            }
        }

        private StatusEntry findEntry(int type) {
            for (int i = 0; i < entries.size(); i++) {
                StatusEntry entry = entries.get(i);
                if (entry.type == type) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * New entries always start with status 0 and onceConnected 0.
         */
        public void addEntry(int type, int status, int curThreshold, int maxThreshold) {
            entries.add(new StatusEntry(type, status, curThreshold, maxThreshold));
        }

        // Returns true once the threshold runs out for a sensor that was connected before
        public boolean decreaseThreshold(int type) {
            // With the band's threshold of 2, setStatus resets the count to 2. The first call
            // leaves 1 and returns false, and the second reaches 0 and returns true. Later calls
            // go below 0 and return false until setStatus runs again.
            StatusEntry entry = findEntry(type);
            if (entry != null && --entry.curThreshold == 0 && entry.onceConnected >= 1) {
                entry.status = 0;
                return true;
            }
            return false;
        }

        /**
         * Expects an entry of that type to exist.
         */
        public int getStatus(int type) {
            return findEntry(type).status;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public boolean isOnceConnected(int type) {
            StatusEntry entry = findEntry(type);
            return entry != null && entry.onceConnected >= 1;
        }

        /**
         * A status report resets the countdown to its maximum and marks the sensor as connected at
         * least once.
         */
        public void setStatus(int type, int status) {
            StatusEntry entry = findEntry(type);
            if (entry != null) {
                entry.curThreshold = entry.maxThreshold;
                entry.status = status;
                if (entry.onceConnected == 0) {
                    entry.onceConnected = 1;
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("size = " + entries.size() + "\n");
            for (int i = 0; i < entries.size(); i++) {
                StatusEntry entry = entries.get(i);
                b.append("i = " + i + "type = " + entry.type + " status = " + entry.status + " maxThreshold = " + entry.maxThreshold
                        + " curThreshold = " + entry.curThreshold + " onceConnected = " + entry.onceConnected + "\n");
            }
            return b.toString();
        }

        /**
         * Writes the entry count first, then five ints per entry.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                StatusEntry entry = entries.get(i);
                dest.writeInt(entry.type);
                dest.writeInt(entry.status);
                dest.writeInt(entry.maxThreshold);
                dest.writeInt(entry.curThreshold);
                dest.writeInt(entry.onceConnected);
            }
        }

        private class StatusEntry {
            public int onceConnected;
            public int type;
            public int status;
            public int maxThreshold;
            public int curThreshold;

            public StatusEntry() {
                onceConnected = 0;
            }

            public StatusEntry(int type, int status, int curThreshold, int maxThreshold) {
                this.type = type;
                this.status = 0;
                this.maxThreshold = maxThreshold;
                this.curThreshold = curThreshold;
                this.onceConnected = 0;
            }
        }
    }

    /**
     * Shows a non-cancelable explanation before the location permission request. OK asks for fine
     * location, and on API 29 and later for background location too, with request code 109.
     */
    @SuppressLint("ValidFragment")
    public static class LocationPermissionDialog extends DialogFragment {
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)).setIcon(2131165592).setTitle(2131559053)
                    .setMessage(String.format(getString(2131558510), getString(2131558507))).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            int sdk = Build.VERSION.SDK_INT;
                            if (sdk >= 23) {
                                Activity activity = LocationPermissionDialog.this.requireActivity();
                                String[] permissions = {"android.permission.ACCESS_FINE_LOCATION"};
                                activity.requestPermissions(sdk >= 29
                                        ? new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION",
                                        "android.permission.ACCESS_FINE_LOCATION"} : permissions, 109);
                            }
                        }
                    }).create();
        }
    }

    /**
     * The positive button opens the system location settings with request code 102, and the
     * negative one just closes the dialog.
     */
    @SuppressLint("ValidFragment")
    public static class GpsSettingsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(2131558512).setMessage(2131558511)
                    .setPositiveButton(2131558486, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            LocationTracker.openLocationSettings(GpsSettingsDialog.this.getActivity(), 102);
                        }
                    }).setNegativeButton(2131558903, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {}
                    }).create();
        }
    }

    /**
     * Training pages are metrics and chart for the plan, then the coach page. Day mode is read
     * when each page is created.
     */
    public class TrainingPagerAdapter extends FragmentPagerAdapter {
        private WorkoutTrackingFragment owner;

        public TrainingPagerAdapter(FragmentManager fm, WorkoutTrackingFragment owner) {
            super(fm);
            this.owner = owner;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? MetricsPageFragment.newTrainingInstance(trainingId, -1, -1, -1, dayMode, false)
                    : position == 1 ? ChartPageFragment.newInstance(trainingId, dayMode)
                    : position == 2 ? CoachPageFragment.newInstance(owner.dayMode) : null;
        }
    }

    /**
     * Normal workout pages are metrics, a chart without a plan (-1) and the coach page.
     */
    public class WorkoutPagerAdapter extends FragmentPagerAdapter {
        private WorkoutTrackingFragment owner;

        public WorkoutPagerAdapter(FragmentManager fm, WorkoutTrackingFragment owner) {
            super(fm);
            this.owner = owner;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? MetricsPageFragment.newWorkoutInstance(dayMode)
                    : position == 1 ? ChartPageFragment.newInstance(-1L, dayMode)
                    : position == 2 ? CoachPageFragment.newInstance(owner.dayMode) : null;
        }
    }
}
