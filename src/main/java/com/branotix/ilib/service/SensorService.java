/*
 * Runs a long-lived Android service that ties a Bluetooth LE wearable, a background worker thread,
 * an MQTT relay, push-token registration and phone events together. Most public methods check
 * readiness and snrState, then pass a numbered message with arguments to the DeviceSyncThread
 * handler through NetworkUtils.sendMessage. The connector, the worker (through the onDevice*,
 * onMeasure* and onConn* methods) and the watchdog call back in; these calls update snrState and
 * syncState and fan out to the listener dispatchers and the MQTT manager. A set of tagged askers
 * keeps PPG switched on while any of them remains. onCreate must run first, since it builds
 * syncThread and, only when Bluetooth is ready, the connector, alarm scheduler and watchdog; many
 * methods dereference syncThread without a null check.
 */
package com.branotix.ilib.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;
import com.branotix.bluetooth.le.profile.jpod.JPodProfile;
import com.branotix.bluetooth.le.profile.commands.DeviceProfile;
import com.branotix.bluetooth.le.profile.commands.DeviceSettings;
import hrm.HrmMeasure;
import com.branotix.bluetooth.le.profile.commands.DashboardConfig;
import com.branotix.bluetooth.le.profile.commands.SensorData;
import com.branotix.bluetooth.le.profile.commands.Q60Measure;
import com.branotix.bluetooth.le.profile.commands.Q6xHRMeasure;
import com.branotix.ilib.gcm.FcmTokenService;
import com.branotix.ilib.gcm.PushMessage;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.receiver.PhoneEventDetecter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import alarm.AlarmScheduler;
import ble.BleEnvironment;
import ble.BleUuids;
import app.ble.gatt.BleGattConnection;
import dispatch.BleEventDispatcher;
import app.ble.callback.BleEventListener;
import dispatch.MessageListener;
import app.ble.callback.ProfileListener;
import icu.IcuMessage;
import net.ixvito.NetRequestTask;
import app.location.gps.LocationTracker;
import logging.Logger;
import app.sensor.ble.SensorMeasurement;
import mqtt.MqttConnection;
import mqtt.MqttMessage;
import firmware.FirmwareBundle;
import app.fitness.AppSettings;
import app.fitness.DeviceTypes;
import app.fitness.StorageHelper;
import app.fitness.UserProfile;
import app.fitness.UserSettings;
import util.DownloadProgress;
import util.NetworkUtils;
import util.ProfileMessages;

public class SensorService extends Service {

    /**
     * Set from outside this class. When non-null and NetworkUtils reports it running, the watchdog
     * policy sends no alert for most issues and canRetry refuses unattended reconnects.
     */
    public static Class<?> launcherClass;

    private static final String TAG = SensorService.class.getSimpleName();

    /**
     * Static so handleNonServiceCommand can set it without a service instance; it is written from
     * the RSC_HR_INCVAL extra.
     */
    static int hrTrimValue = 0;

    /**
     * Shared by startForeground and buildForegroundNotification's direct notify, so a posted
     * notice replaces the foreground one rather than adding a second.
     */
    private static final int FGND_SERVICE_NOTIFICATION_ID = 2607;

    /**
     * SystemClock.elapsedRealtime of the last SensorMeasurement seen in onDeviceData;
     * handleIcuMessage treats a gap over 5000 ms as no recent data.
     */
    long lastSensorTime;

    /**
     * Only read here by logSensorState.
     */
    int syncAttempts;

    /**
     * Cleared by requestSync when a sync message is actually sent; otherwise only printed by
     * logSensorState.
     */
    boolean syncAuto;

    /**
     * Set by onMeasureEvent (start, with end reset to 0) and onMeasureEnd (end); logSensorState
     * prints a duration only when end is not before start.
     */
    private long syncStartTime, syncEndTime;

    /**
     * Counts ICU messages carrying flag bit 2, accepted or not, with icuMonTime holding the
     * wall-clock time of the latest one.
     */
    private int icuMonCount;

    private long icuMonTime;

    /**
     * Worker thread that owns the Handler every command goes to; awaitHandler returns that handler
     * or null.
     */
    private DeviceSyncThread syncThread;

    /**
     * Stays null when Bluetooth was not ready in onCreate, and is cleared in onDestroy, so readers
     * copy it to a local and null-check it.
     */
    private BluetoothConnector bleConnector;

    /**
     * Alarm source for the SYNC_DATA and UHOH_CHECK actions; uhOhCallback receives its alarms.
     */
    private AlarmScheduler syncBroadcaster;

    /**
     * The data-load request in flight. scheduleDataLoad cancels a previous one before starting
     * another, and loadListener clears it when a result arrives.
     */
    private NetRequestTask loadTask;

    private PhoneEventDetecter phoneEventDetecter;

    /**
     * Created lazily by the phone listener the first time a non-special event arrives; onDestroy
     * drops it.
     */
    private EventNotifier eventNotifier;

    private UhOhWatchdog uhOhMonitor;

    private MqttConnectionManager mqttClient;

    /**
     * True once an HrmMeasure arrives, follows Q6xHRMeasure validity, and is reset when the device
     * state drops to 0; handleIcuMessage needs it to start monitoring.
     */
    private boolean hrSensing;

    /**
     * Last wear state from a Q60Measure, compared with each new one to detect changes; reset to 0
     * when the device disconnects.
     */
    private int sosFlags;

    boolean inCall;

    /**
     * While true, reconnect paths in the watchdog policy skip connecting, the connector is
     * stopped, and getLoadReadiness never reports ready.
     */
    boolean uiConfigMode;

    /**
     * Set when connectBle must stop an active sync before reconnecting; cleared when the Bluetooth
     * state reaches 10 or a scan starts.
     */
    boolean waitingSync;

    private final IBinder binder = new SensorBinder();

    /**
     * Handler tokens that group delayed runnables so removeCallbacksAndMessages can cancel one
     * group: connect retries, sync retries, and data loads (scheduleDataLoad posts under
     * ppgToken).
     */
    private final Object connectToken = new Object();
    private final Object syncToken = new Object();
    private final Object ppgToken = new Object();

    /**
     * Tags of requesters holding PPG on, built by buildIcuTag ("ICUMON" plus a user id, or bare
     * "ICUMON"). Every access synchronizes on the set itself.
     */
    private Set<String> icuAskers = new HashSet<>();

    /**
     * Sensor state. 0, 1, 2 and 9 come from updateSnrState's derivation, 3 to 5 count as
     * connecting and 8 to 9 as standby; most commands require 2.
     */
    private int snrState = 0;

    /**
     * State of the DeviceProfile session from onDeviceStateChanged, 4 while scanning and 0 after a
     * scan stops or the Bluetooth state reaches 10; isReadyFor(true) needs it to be 2.
     */
    int syncState = 0;

    /**
     * 24-hour setting last sent with device settings, -1 before the first send; refreshTimeFormat
     * resends when the current setting differs.
     */
    int last24HourFormat = -1;

    /**
     * Counts snrState drops from 1 to 0 and resets on any state of 2 or more; at 5 or more,
     * onDeviceStateChanged sets forceRefresh on the session.
     */
    private int sleepCycles = 0;

    /**
     * Bound to the looper of the thread that constructs the service, the main thread for a
     * framework-created service, so every delayed runnable here runs there.
     */
    Handler handler = new Handler();

    BleEventDispatcher sensorListeners = new BleEventDispatcher();
    RecordHandler stateListeners = new RecordHandler();
    CallbackDispatcher measureListeners = new CallbackDispatcher();
    MessageHandler eventListeners = new MessageHandler();
    LocationRequestHandler userListeners = new LocationRequestHandler();

    /**
     * Watchdog policy deciding whether an alert is sent and whether a silent or automatic
     * reconnect may be tried.
     */
    private final UhOhWatchdog.RecoveryPolicy uhOhListener = new UhOhWatchdog.RecoveryPolicy() {
        @Override
        public boolean shouldSend(UhOhEvent alert) {
            // APP_SERVICE_NOT_RUNNING, APP_KILLED_BY_SYSTEM and APP_PERMISSION_LACKS are sent
            // unconditionally; APP_SENSOR_CONNECTOR_STOP only triggers a reconnect in 1 s outside
            // config mode and is not sent.
            UhOhEvent.IssueType issue = alert.issue;
            if (issue == UhOhEvent.IssueType.APP_SERVICE_NOT_RUNNING) {
                return true;
            }
            if (issue == UhOhEvent.IssueType.APP_SENSOR_CONNECTOR_STOP) {
                if (!uiConfigMode) {
                    connectBle(null, 1000, true);
                }
                return false;
            }
            if (issue != UhOhEvent.IssueType.APP_KILLED_BY_SYSTEM && issue != UhOhEvent.IssueType.APP_PERMISSION_LACKS) {
                // A failed connect while a known device is still connected schedules a reconnect,
                // then falls through to the send rules below.
                if (issue == UhOhEvent.IssueType.BLE_CONNECT_FAILED && bleConnector.isKnownDeviceConnected()) {
                    if (!uiConfigMode) {
                        connectBle(null, 1000, true);
                    }
                }
                final Class<?> clazz = SensorService.launcherClass;
                if (clazz != null && NetworkUtils.isServiceRunning(SensorService.this, clazz)) {
                    return false;
                }
                // Other issues are sent only when the launcher class is not running, the sensor is
                // not in standby (8 or 9), and getQuietHoursFlags(3) finds neither the
                // do-not-disturb range nor the night range active.
                if (snrState != 8 && snrState != 9) {
                    return getQuietHoursFlags(3) == 0;
                }
                return false;
            }
            return true;
        }

        @Override
        boolean canRetry(boolean silent) {
            final boolean autoSyncAllowed = getAppState().isAutoSyncEnabled();
            final boolean notQuiet = autoSyncAllowed && getQuietHoursFlags(1) == 0;
            final Class<?> cls = SensorService.launcherClass;
            final boolean appDemoted = !(cls != null && NetworkUtils.isServiceRunning(SensorService.this, cls));
            return (silent || (autoSyncAllowed && notQuiet && appDemoted))
                    && SensorService.this.bleConnector.reconnect(silent);
        }
    };

    /**
     * Only SYNC_DATA is handled here: the worker's wake lock is cancelled and the alarm's request
     * code becomes the message code, with arg1 set to 1.
     */
    private final AlarmScheduler.AlarmReceiver uhOhCallback = new AlarmScheduler.AlarmReceiver() {
        @Override
        public void onAlarm(Context context, String action, int requestCode) {
            if ("SYNC_DATA".equals(action)) {
                syncThread.wakeLock.cancel();
                NetworkUtils.sendMessage(syncThread.awaitHandler(), requestCode, 1, 0, null, 0);
            }
        }
    };

    private final BluetoothConnector.ConnectionCallback bleCallback = new BluetoothConnector.ConnectionCallback() {
        @Override
        public void onStateChanged(int state, int previousState) {
            // Every Bluetooth state change is forwarded to the worker as message 900 with the new
            // and previous states, before any local handling.
            NetworkUtils.sendMessage(syncThread.awaitHandler(), 900, state, previousState, null, 0);
            if (state == 10) {
                syncState = 0;
                waitingSync = false;
                // The reset is forced unless the sensor is in state 5, so a state-5 connect
                // attempt is not overwritten.
                updateSnrState(0, snrState != 5);
            } else if (state == 12 && bleConnector != null && !bleConnector.needsReconnect(null)) {
                connectBle(null, 1000, false);
            }
            if (uhOhMonitor != null) {
                uhOhMonitor.onBluetoothState(state, previousState);
            }
        }

        @Override
        public void onScanStopped() {
            // The scan end is reported as device state 0 to data listeners; unless the connector
            // is in state 3, a connect is retried after 700 ms.
            syncState = 0;
            sensorListeners.dispatchStateChanged(syncThread.q60Device,
                    syncThread.q60Device.getDevice(), 0, syncState);
            if (getBleState() != 3) {
                connectBle(null, 700, false);
            }
        }

        @Override
        public void onScanStarted() {
            // Scanning is published as sync state 4 and any pending wait for a sync is dropped.
            syncState = 4;
            waitingSync = false;
            sensorListeners.dispatchStateChanged(syncThread.q60Device,
                    syncThread.q60Device.getDevice(), 0, syncState);
        }

        @Override
        public void onBondStateChanged(BluetoothDevice device, int bondState, int previousBondState) {
            // Bond changes go to the worker as message 314 with the bond state and the device
            // object.
            NetworkUtils.sendMessage(syncThread.awaitHandler(), 314, bondState, 0, device, 0);
        }

        @Override
        public void onIdle() {
            // An idle connector is asked to connect at once unless it is already in state 3.
            if (getBleState() != 3) {
                connectBle(null, 0, false);
            }
        }
    };

    private final PhoneEventDetecter.Listener phoneEventListener = new PhoneEventDetecter.Listener() {
        @Override
        public void onPhoneEvent(PhoneEventDetecter.Event e) {
            int type = e.type;
            // Type 20 with value 1 or 2 resends the time format, type 21 reports call state, and
            // type 90 with value 2 resets the sensor mode and marks storage stale so the next
            // getAppState reloads it.
            if (type == 20) {
                int value = e.value;
                if (value == 1 || value == 2) {
                    refreshTimeFormat();
                }
            } else if (type == 21) {
                onInCallChanged(e.value == 1);
            } else if (type == 90) {
                if (e.value == 2) {
                    getAppState().setSensorMode(-1);
                    StorageHelper.instanceStale = true;
                }
            } else {
                if (eventNotifier == null) {
                    eventNotifier = new EventNotifier(getAppState());
                }
                // Type 1 with a non-zero value ends a call: a PPG hold tagged INCALL and the
                // caller text are cleared only if a call was in progress.
                if (e.type == 1 && e.value != 0) {
                    if (inCall) {
                        stopPpg("INCALL");
                        clearCallText();
                    }
                    inCall = false;
                }
                EventNotifier.Notice notice = eventNotifier.buildNotice(SensorService.this, e);
                // A null notice stops here, so neither permission alerts nor call handling run for
                // events the notifier ignores.
                if (notice == null) {
                    return;
                }
                // Report lacking permissions to the watchdog.
                if (e.permissions != null && uhOhMonitor != null) {
                    UhOhEvent alert = new UhOhEvent(UhOhEvent.IssueType.APP_PERMISSION_LACKS, UhOhEvent.Remedy.SET_ENABLED);
                    Collections.addAll(alert.lackPerms, e.permissions);
                    uhOhMonitor.dispatch(alert, 0);
                }
                final int kind = notice.kind;
                String msg = notice.text;
                // Type 1 with value 0 is an incoming call. The number is shown, or the name when
                // the number is empty, after any running PPG session is stopped and an INCALL hold
                // is started.
                if (e.type == 1 && e.value == 0) {
                    String callerId = TextUtils.isEmpty(e.number) ? e.name : e.number;
                    inCall = true;
                    stopPpgSession();
                    startPpg("INCALL");
                    sendIncomingCallText(callerId);
                } else {
                    if (TextUtils.isEmpty(msg)) {
                        return;
                    }
                    if (!eventNotifier.shouldNotify(SensorService.this, notice)) {
                        return;
                    }
                    // The icon type is the notice kind only when mask bit 0 is set; for example
                    // mask 3 with kind 5 gives 5, while mask 2 gives 0.
                    int noticeType = (notice.mask & 1) == 0 ? 0 : kind;
                    showNotificationText(msg, noticeType, 0, true);
                }
            }
        }
    };

    private final NetRequestTask.ResultListener loadListener = new NetRequestTask.ResultListener() {
        @Override
        public void onLoginResult(int resultCode, net.ixvito.HttpClient.LoginResult auth) {
            // A login result is forwarded to the worker through sendLoadResult, which drops it
            // unless snrState is 2; a null result retries the whole load in 3 s.
            if (auth != null) {
                sendLoadResult(auth.resultCode);
            } else {
                scheduleDataLoad(3000);
            }
            loadTask = null;
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            // Only the move-reminder setting matters here; a change resends the sync status at
            // once.
            if ("setting_move_reminder".equals(key)) {
                sendStatusDelayed(0);
            }
        }
    };

    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A newly granted phone-state or call-log permission restarts the detector so it picks
            // up the new access.
            if ("ACTION_GRANTED_PERMISSIONS".equals(action)) {
                ArrayList<String> permissions = intent.getStringArrayListExtra("EXTRA_PERMISSIONS");
                if (permissions != null
                        && (permissions.contains("android.permission.READ_PHONE_STATE")
                        || permissions.contains("android.permission.READ_CALL_LOG"))) {
                    phoneEventDetecter.stop();
                    phoneEventDetecter.start();
                }
            } else {
                if ("ACTION_TOKEN_REFRESH".equals(action)) {
                    // A missing RESULT extra defaults to -2, so only an explicit 0 lets this
                    // action fall through to the token refresh at the end.
                    int result = intent.getIntExtra("RESULT", -2);
                    intent.getBooleanExtra("REFRESH", false);
                    if (result != 0) {
                        return;
                    }
                } else {
                    // ACTION_TOKEN_REFRESH_GUESS skips this block, clears the stored token and
                    // falls through to the refresh; every other action handled inside returns
                    // before that point.
                    if (!"ACTION_TOKEN_REFRESH_GUESS".equals(action)) {
                        if ("com.branotix.net.ACTION_LOGIN_NEWTOKEN".equals(action)) {
                            // Clearing the stored value forces tokenRefreshTask to register again
                            // instead of treating the token as already sent.
                            getAppState().setFcmToken(null);
                            tokenRefreshTask.run();
                            if (mqttClient != null) {
                                BleDevice device = syncThread != null && syncThread.q60Device != null
                                        ? syncThread.q60Device.getDevice() : null;
                                mqttClient.updateSnrState(device, snrState, syncState, uiConfigMode);
                            }
                            return;
                        }
                        if ("com.branotix.net.ACTION_LOGOUT".equals(action)) {
                            // On logout the MQTT hold of every ICU tag is released through the
                            // ICUMON* wildcard, and any ICU askers are dropped.
                            disconnectMqFor(-1L);
                            if (hasIcuAsker(-1L)) {
                                setIcuMonitor(false, -1L);
                            }
                            return;
                        }
                        if ("com.branotix.fenvazo.ACTION_BACKGROUND".equals(action)) {
                            intent.getBooleanExtra("BACKGROUND", false);
                            return;
                        }
                        if ("com.branotix.fenvazo.ACTION_SETUPWIZARD_DONE".equals(action)) {
                            getAppState().setFcmToken(null);
                            tokenRefreshTask.run();
                            // A non-zero RESULT means setup finished; the worker gets message 907
                            // and the MQTT manager is pointed at the configured device.
                            if (intent.getIntExtra("RESULT", 0) != 0) {
                                NetworkUtils.sendEmptyMessage(syncThread.awaitHandler(), 907);
                                if (mqttClient != null) {
                                    AppSettings.DeviceInfo device = getAppState().getDeviceInfo();
                                    mqttClient.refreshMonitorDevice(device, true);
                                    return;
                                }
                            }
                            return;
                        }
                        if ("ACTION_ICU_MON".equals(action)) {
                            String content = ((PushMessage) intent.getParcelableExtra("gcm-content")).getContent();
                            handleIcuMessage(content);
                        }
                        return;
                    }
                    getAppState().setFcmToken(null);
                }
                tokenRefreshTask.run();
            }
        }
    };

    /**
     * Registers the push token with the server, then sends device capabilities when a user is
     * logged in; it retries every 60 s on error.
     */
    private final Runnable tokenRefreshTask = new Runnable() {
        @Override
        public void run() {
            AppSettings app = getAppState();
            final AppSettings.DeviceInfo currentDevice = app.getDeviceInfo();
            final AppSettings.FirmwareInfo currentFwInfo = app.getFirmwareInfo();
            final String fcmToken = FcmTokenService.getToken();
            final String senderIdStr = FcmTokenService.getSenderId();
            // Nothing is sent without a configured device and a non-empty token.
            if (currentDevice == null || TextUtils.isEmpty(fcmToken)) {
                return;
            }
            // After a successful registration the stored value is set to the sender id, so an
            // equal value means this sender is already registered; callers clear it to force a
            // resend.
            if (app.getFcmToken().equals(senderIdStr)) {
                return;
            }
            final NetAccessToken token = NetAccessToken.current();
            if (token != null) {
                token.getUserId();
            }
            // Cancels a pending 60 s retry of this task so only one registration is under way.
            handler.removeCallbacks(this);
            // The firmware token is included only when the stored firmware info belongs to the
            // same address as the current device.
            ApiRequest request = ApiClient.registerToken(fcmToken, DeviceTypes.catalog.lookup(currentDevice.type),
                    (currentFwInfo != null && currentFwInfo.address.equals(currentDevice.address)) ? currentFwInfo.token : null,
                    new ApiRequest.ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            if (response.getError() == null) {
                                getAppState().setFcmToken(senderIdStr);
                                getAppState().putString("K_NEWVER_REGGCMTOKEN", null);
                                // A logged-in user also gets the device capability sent.
                                if (NetAccessToken.current() != null) {
                                    NetworkUtils.postDelayed(handler, capabilityTask, 1000, true);
                                }
                            } else {
                                handler.postDelayed(tokenRefreshTask, 60000);
                            }
                        }
                    });
            if (request != null) {
                request.execute();
            }
        }
    };

    /**
     * Reports device capability flags, device type, address and firmware version; an unauthorized
     * reply clears the stored token so the next refresh registers again.
     */
    private final Runnable capabilityTask = new Runnable() {
        @Override
        public void run() {
            Logger.i(TAG, "sendCapabilityToServer");
            AppSettings app = getAppState();
            final AppSettings.DeviceInfo dev = app.getDeviceInfo();
            final AppSettings.FirmwareInfo fw = app.getFirmwareInfo();
            ApiRequest request = ApiClient.updateCapabilities(buildCapabilityFlags(dev, fw), dev.deviceType, dev.address, fw != null ? fw.version : null,
                    new ApiRequest.ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            if (response.isUnauthorized()) {
                                getAppState().setFcmToken(null);
                            }
                        }
                    });
            if (request != null) {
                request.execute();
            }
        }
    };

    /**
     * Builds the acknowledgement body {"data":{"topic":...,"message":...}} where message is the
     * reply serialized to a string, not a nested object; it returns null without a logged-in user
     * or on a JSON error.
     */
    private JSONObject buildMonitorAck(IcuMessage monTouch, int monError) {
        NetAccessToken token = NetAccessToken.current();
        if (token == null) {
            return null;
        }
        String template = String.format(Locale.US, "{\"data\": {\"topic\": \"%s\"}}", "@indicator/icu/mon_ack");
        try {
            // The reply carries the logged-in user's id together with the ref, flags and message
            // id of the received message and the given error code.
            IcuMessage payload = IcuMessage.create(token.getUserId(),
                    monTouch.ref, monTouch.flags, monTouch.msgId, monError);
            JSONObject acknow = new JSONObject(template);
            JSONObject replyMsg = payload.toJson(null, null);
            acknow.getJSONObject("data").put("message", replyMsg.toString());
            return acknow;
        } catch (JSONException e) {
            Logger.e(TAG, "Bad JSON format!", e);
            return null;
        }
    }

    /**
     * Creates the MQTT manager on first use, pushes the current device and sensor state, then asks
     * it to keep the connection for this tag and duration.
     */
    private void connectMqServer(String mqTag, long duration) {
        Logger.d(TAG, "[MQTT] connectIotMqServer, conn=true, refTag=%s, duration=%d", mqTag, duration);
        if (mqttClient == null) {
            AppSettings.DeviceInfo currentDevice = getAppState().getDeviceInfo();
            mqttClient = new MqttConnectionManager(this, new MqttConnectionManager.ConnectionListener() {
                @Override
                public void onConnectionStateChanged(MqttConnection.ConnectionState newState, Throwable e) {
                    logSensorState();
                }

                @Override
                public boolean isMessageAllowed(MqttMessage msg) {
                    // Type-2 messages are refused while the last ICU time is negative, the same
                    // permit test handleIcuMessage applies.
                    return msg.getType() != 2 || getAppState().getLastIcuTime() >= 0L;
                }

                @Override
                public void onReleased(int reason) {
                    Logger.d(TAG, "[MQTT] onMqConnectionTimeout, hint=%d", reason);
                    // Release reason 1 drops every ICU asker, which stops PPG.
                    if (reason == 1) {
                        Logger.i(TAG, "[MQTT] Clear all PPG user and stop PPG mode!");
                        setIcuMonitor(false, -1L);
                    }
                    logSensorState();
                }
            });
            mqttClient.updateMonitorDevice(currentDevice, true);
        }
        // The device's own connection state is sent here, where other callers pass syncState.
        BleDevice qd = syncThread.q60Device.getDevice();
        if (qd != null) {
            mqttClient.updateSnrState(qd, snrState, qd.connectionState, uiConfigMode);
        }
        mqttClient.keepConnection(true, mqTag, duration);
        logSensorState();
    }

    private void connectMqForDuration(long userId, long duration) {
        connectMqServer(buildIcuTag(userId), duration);
    }

    @TargetApi(26)
    private String ensureNotificationChannel() {
        ApplicationInfo appInfo = getApplicationInfo();
        int labelRes = appInfo.labelRes;
        String appName;
        if (labelRes == 0) {
            CharSequence label = appInfo.nonLocalizedLabel;
            appName = label != null ? label.toString() : "fenvazo";
        } else {
            appName = getString(labelRes);
        }
        String channelId = getPackageName() + ":" + getClass().getName();
        String channelName = appName + " Service";
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        // Private lock-screen visibility and no sound keep the ongoing service notice quiet.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setSound(null, null);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        return channelId;
    }

    private void disconnectMqServer(String refTag) {
        // A no-op when no MQTT manager was ever created; otherwise the hold for refTag is
        // released.
        Logger.d(TAG, "[MQTT] connectIotMqServer, conn=false, refTag=%s", refTag);
        MqttConnectionManager client = mqttClient;
        if (client != null) {
            client.keepConnection(false, refTag, 0L);
            logSensorState();
        }
    }

    private void disconnectMqFor(long userId) {
        // A non-negative id releases that user's tag, for example 42 gives "ICUMON42"; a negative
        // id passes the wildcard ICUMON*.
        disconnectMqServer(userId >= 0L ? buildIcuTag(userId) : "ICUMON*");
    }

    /**
     * Sends the ICU acknowledgement and ignores the reply.
     */
    private void sendIcuResponse(IcuMessage monTouch, int monError) {
        ApiRequest request = ApiClient.sendIcuAck(monTouch.userId, buildMonitorAck(monTouch, monError),
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse resp) {
                    }
                });
        if (request != null) {
            request.execute();
        }
    }

    /**
     * Settings are read when the runnable runs, not when it is scheduled, so a later change within
     * the delay is still picked up.
     */
    private void sendStatusDelayed(int delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppSettings sensor = getAppState();
                int enabled = sensor.isHrSyncEnabled() ? 1 : 0;
                int mode = sensor.getSyncMode();
                NetworkUtils.sendMessage(syncThread.awaitHandler(), 514, enabled, mode, null, 0);
            }
        }, delayMs);
    }

    /**
     * Settings-driven resends (fromSetting) skip the snrState 2 check; the 24-hour mode is
     * recorded before sending so refreshTimeFormat can detect later changes.
     */
    private boolean sendWorkoutOrPpg(DeviceSettings ppg, boolean startWorkout, boolean fromSetting) {
        if (!fromSetting && snrState != 2) {
            return false;
        }
        last24HourFormat = DateFormat.is24HourFormat(this) ? 1 : 0;
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 300, startWorkout ? 1 : 0, 0, ppg, 0);
    }

    private long buildCapabilityFlags(AppSettings.DeviceInfo device, AppSettings.FirmwareInfo firmware) {
        long flags;
        // Bit 0 comes from the vendor flag and bits 0 and 1 from firmware support; vendor plus
        // support gives 3, support alone 3, vendor alone 1, neither 0.
        if (BleUuids.isVendorFlag1000(device.uuid)) {
            flags = 1L;
        } else {
            flags = 0L;
        }
        return firmware != null && DeviceProfile.isSupported(device.uuid, firmware.version) ? flags | 3L : flags;
    }

    private boolean setIcuMonitor(boolean enable, long userId) {
        // Enabling with a negative id registers the bare "ICUMON" tag rather than a wildcard.
        String tag = buildIcuTag(userId);
        // Disabling without a user id releases every ICU asker.
        return setIcuAsker(enable, !enable && userId < 0L ? "ICUMON*" : tag);
    }

    /**
     * Finds and returns the running service info object for this class.
     */
    public static ActivityManager.RunningServiceInfo findRunningService(Context context) {
        // Matches by class name only, so the result is the first running service of this class
        // that the system lists.
        List<ActivityManager.RunningServiceInfo> serviceList = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningServices(Integer.MAX_VALUE);
        String className = SensorService.class.getName();
        for (ActivityManager.RunningServiceInfo service : serviceList) {
            if (className.equals(service.service.getClassName())) {
                return service;
            }
        }
        return null;
    }

    private Handler getWorkerHandler() {
        // Null-safe handler lookup, so stopSensor can still be called when the worker thread is
        // gone.
        DeviceSyncThread thread = syncThread;
        return thread != null ? thread.awaitHandler() : null;
    }

    private Notification buildForegroundNotification(Class<?> mainClass, String title, String text,
                                                     int iconIdResource, boolean postNotice) {
        // A launcher-style main intent, so tapping the notice opens the app as from the launcher.
        Intent mainIntent = new Intent(this, mainClass);
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, ensureNotificationChannel());
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle(title)
                .setSmallIcon(iconIdResource)
                .setOngoing(true)
                .setWhen(0L)
                .setContentIntent(PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE));
        if (text != null) {
            builder.setContentText(text);
        }
        Notification note = builder.getNotification();
        // Marks the notice as belonging to a foreground service; postNotice additionally posts it
        // under the shared id.
        note.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        if (postNotice) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(FGND_SERVICE_NOTIFICATION_ID, note);
        }
        return note;
    }

    private void handleExternalCommand(Intent intent) {
        // Commands are matched case-insensitively; debug switching, a download-cache reset
        // (message 313), a text notice and an MQTT test are handled.
        final String cmd = intent.getStringExtra("KCMD_TYPE");
        Logger.i(TAG, "handleExternalCommand, cmd=" + cmd);
        if ("debugOn".equalsIgnoreCase(cmd)) {
            Logger.getInstance().setDebug(true, this);
            Logger.v(TAG, "[ExtCmd] Debug ON");
        } else if ("debugOff".equalsIgnoreCase(cmd)) {
            Logger.v(TAG, "[ExtCmd] Debug OFF");
            Logger.getInstance().setDebug(false, this);
        } else if ("resetDlCache".equalsIgnoreCase(cmd)) {
            NetworkUtils.sendMessage(syncThread.awaitHandler(), 313, 0, 0, null, 0);
        } else if ("showText".equalsIgnoreCase(cmd)) {
            String text = intent.getStringExtra("KCMD_TEXT");
            // Defaults: icon type 0xf, lifetime 0 and updatable true; a missing text shows
            // nothing.
            int type = intent.getIntExtra("KCMD_ICON", 0xf);
            int lifetime = intent.getIntExtra("KCMD_LIFETIME", 0);
            boolean updatable = intent.getBooleanExtra("KCMD_UPDATABLE", true);
            if (text != null) {
                showNotificationText(text, type, lifetime, updatable);
            }
        } else {
            "adjustRscMessure".equalsIgnoreCase(cmd);
            if ("iotTest".equalsIgnoreCase(cmd)) {
                boolean keepConnection = intent.getBooleanExtra("KEPPCON", true);
                // DURATION is in seconds, so the default 1800 becomes 1,800,000 ms of MQTT hold.
                long monPeriod = intent.getIntExtra("DURATION", 1800) * 1000;
                if (keepConnection) {
                    // The test registers the bare "ICUMON" asker and holds MQTT under the same
                    // tag; turning it off releases every ICU asker and tag.
                    setIcuMonitor(true, -1L);
                    connectMqForDuration(-1L, monPeriod);
                } else {
                    if (hasIcuAsker(-1L)) {
                        setIcuMonitor(false, -1L);
                    }
                    disconnectMqFor(-1L);
                }
            }
        }
    }

    /**
     * Static so it can be run when the service is not alive; it only stores the heart-rate trim
     * value.
     */
    public static void handleNonServiceCommand(Intent intent) {
        final String cmd = intent.getStringExtra("KCMD_TYPE");
        Logger.i(TAG, "handleExternalNonServiceCommand, cmd=" + cmd);
        if ("adjustRscMessure".equalsIgnoreCase(cmd)) {
            hrTrimValue = intent.getIntExtra("RSC_HR_INCVAL", 0);
            Logger.v(TAG, "[TEST] sTestHeartRateTrims = " + hrTrimValue);
        }
    }

    /**
     * Handles one ICU push and always answers except on a parse failure: 51 for an unknown sender,
     * 52 when ICU is not permitted, 50, 53, 54 or 15 when monitoring cannot start, and 0
     * otherwise.
     */
    private void handleIcuMessage(String jsonMsg) {
        IcuMessage message = IcuMessage.parse(null, jsonMsg);
        int result = 0;
        if (message == null) {
            Logger.w(TAG, "[ICU] handleICareMonitorMessage, BAD message! appMsg=\"%s\"", jsonMsg);
            return;
        }
        // Permission comes from a non-negative last ICU time; the sender must be a known user in
        // UserSettings.
        boolean permit = getAppState().getLastIcuTime() >= 0L;
        boolean valid = UserSettings.get(this).findByUserId(message.userId) != null;
        if ((message.flags & 2) != 0) {
            icuMonCount++;
            icuMonTime = System.currentTimeMillis();
        }
        logSensorState();
        Logger.d(TAG, "[ICU] handleICareMonitorMessage, permit=%b, snrState=%d, monTouch=%s", permit, snrState, message);
        if (!valid) {
            Logger.warn(TAG, "[ICU] Ignore message from non-care user!");
            sendIcuResponse(message, 51);
            return;
        }
        long userId = message.userId;
        // Flags 0 ends monitoring for this sender and answers 0.
        if (message.flags == 0) {
            disconnectMqFor(userId);
            if (hasIcuAsker(userId)) {
                setIcuMonitor(false, userId);
            }
        } else {
            if (!permit) {
                disconnectMqFor(userId);
                if (hasIcuAsker(userId)) {
                    setIcuMonitor(false, userId);
                }
                sendIcuResponse(message, 52);
                return;
            }
            int durationSec = message.durationSec;
            // A positive duration is taken in seconds, for example 120 gives 120,000 ms; zero or
            // negative falls back to 600,000 ms.
            long duration = durationSec > 0 ? durationSec * 1000 : 600000L;
            NetAccessToken accessToken = NetAccessToken.current();
            boolean tokenValid = accessToken != null && accessToken.isValid();
            boolean reqIcu = (message.flags & 2) != 0;
            // Monitoring starts only with the sensor in state 2, heart rate sensing, a valid token
            // and wear state 0.
            boolean toPpg = snrState == 2 && hrSensing && tokenValid && getHrWearState() == 0;
            Logger.d(TAG, "[ICU]: Monitor, ppgMode=%b, ppgAllow=%b (snrState=%d, hr=%b, wo=%d)",
                    reqIcu, toPpg, snrState, hrSensing, getHrWearState());
            if (reqIcu) {
                if (!toPpg) {
                    if (!tokenValid) {
                        result = 53;
                    } else {
                        // Without PPG, the answer reports why: 50 when the sensor state is 0, 54
                        // when connected without heart rate, 15 for other states.
                        int state = snrState;
                        if (state == 0) {
                            result = 50;
                        } else if (state == 2 && !hrSensing) {
                            // No recent sensor update: restart PPG briefly to re-check the wearer.
                            if (SystemClock.elapsedRealtime() - lastSensorTime > 5000L && startPpg("ICUMON-CHK")) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopPpg("ICUMON-CHK");
                                    }
                                }, 30000L);
                            }
                            result = 54;
                        } else {
                            result = 15;
                        }
                    }
                }
                // On success, the MQTT hold for this user's tag and the PPG asker are added, and
                // result stays 0.
                if (toPpg) {
                    connectMqForDuration(userId, duration);
                    setIcuMonitor(true, userId);
                }
            } else {
                // A non-zero flag set without bit 2 stops this sender's monitoring and answers 0.
                disconnectMqFor(userId);
                if (hasIcuAsker(userId)) {
                    setIcuMonitor(false, userId);
                }
            }
        }
        sendIcuResponse(message, result);
    }

    /**
     * Checks run in order: Bluetooth environment and sync readiness, adapter enabled, worker
     * handler present, and with checkDataSync also syncState 2.
     */
    public boolean isReadyFor(boolean checkDataSync) {
        if (!isBluetoothReady()) {
            return false;
        }
        if (!bleConnector.isBluetoothEnabled()) {
            return false;
        }
        if (syncThread.awaitHandler() == null) {
            return false;
        }
        return !checkDataSync || syncState == 2;
    }

    private boolean connectBle(final UUID serviceUuid, int delay, final boolean auto) {
        // Connects now or later; returns true when a delayed retry was queued, so a true result
        // does not mean the connect happened.
        BluetoothConnector manager = bleConnector;
        int wait = 0;
        if (manager == null) {
            return false;
        }
        Object token;
        // A specific service UUID gets its own token so its pending connect can coexist with
        // others; a null UUID and SERVICE_UUID2 share connectToken.
        if (serviceUuid != null && !DeviceProfile.SERVICE_UUID2.equals(serviceUuid)) {
            token = serviceUuid;
        } else {
            token = connectToken;
        }
        // Dropping earlier runnables under the same token means repeated calls collapse into one
        // pending connect.
        handler.removeCallbacksAndMessages(token);
        // An immediate connect during an active scan is postponed by 1500 ms.
        if (bleConnector.isScanActive() && delay <= 0) {
            delay = 1500;
        }
        if (delay > 0) {
            NetworkUtils.postDelayed(handler, new Runnable() {
                @Override
                public void run() {
                    connectBle(serviceUuid, 0, auto);
                }
            }, token, delay, true);
            return true;
        }
        if (!isReadyFor(false)) {
            return false;
        }
        if (!DeviceTypes.isEnabledFor(this, 1)) {
            return false;
        }
        // Automatic connects first reload saved devices; when one needs reconnecting, a running
        // sync is stopped and the connector waits 1000 ms before connecting.
        if (auto) {
            boolean forHeartRate = BleUuids.HEART_RATE_SERVICE_ALIAS.equals(serviceUuid);
            bleConnector.loadSavedDevices(forHeartRate);
            if (bleConnector.needsReconnect(null)) {
                if (syncState != 0) {
                    waitingSync = true;
                    stopSensor(null);
                    wait = 1000;
                }
                bleConnector.connectDevices(wait);
                return true;
            }
        }
        // Otherwise the worker gets message 100 with the service UUID, which may be null.
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 100, 0, 0, serviceUuid, 0);
    }

    public static boolean hasExternalCommand(Intent intent) {
        // True for any non-empty KCMD_TYPE extra.
        String extCmdStr = intent.getStringExtra("KCMD_TYPE");
        return extCmdStr != null && extCmdStr.length() != 0;
    }

    private boolean hasIcuAsker(long userId) {
        synchronized (icuAskers) {
            // A non-negative id checks that user's tag; a negative id asks whether any ICUMON
            // asker exists.
            if (userId >= 0L) {
                return icuAskers.contains(buildIcuTag(userId));
            }
            return findIcuAsker() != null;
        }
    }

    private boolean requestSync(int delay) {
        // A delayed request re-posts itself under syncToken, so stopSensor can cancel it.
        if (delay > 0) {
            NetworkUtils.postDelayed(handler, new Runnable() {
                @Override
                public void run() {
                    requestSync(0);
                }
            }, syncToken, delay, true);
            return true;
        }
        // Not ready gives up without retrying, while a sensor outside state 2 is retried every 30
        // s until ready or cancelled.
        if (!isReadyFor(true)) {
            return false;
        }
        if (snrState != 2) {
            return requestSync(30000);
        }
        syncAuto = false;
        // Cancels other queued sync retries before sending message 211.
        handler.removeCallbacksAndMessages(syncToken);
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 211, 0, 0, null, 0);
    }

    /**
     * Detect whether a service instance of this class is currently running.
     */
    public static boolean isServiceRunning(Context context) {
        return findRunningService(context) != null;
    }

    private String buildIcuTag(long icuUserId) {
        // For example, user 7 gives "ICUMON7"; a negative id gives "ICUMON".
        return icuUserId >= 0L ? "ICUMON" + icuUserId : "ICUMON";
    }

    private void onInCallChanged(boolean inCall) {
        // Only entering a call, with the sensor in state 2 and a recorded sync time, schedules a
        // data load in 1 s.
        if (inCall && snrState == 2 && syncThread.syncInfo.syncTime > 0L) {
            scheduleDataLoad(1000);
        }
    }

    // 0: nothing to load, 1: not ready yet, 2: ready to load.
    private int getLoadReadiness() {
        AppSettings.FirmwareInfo info = syncThread.syncInfo;
        if (info.syncTime > 0L && syncState == 2) {
            // State 1 covers a sync that has a time but no version, no network, or config mode;
            // scheduleDataLoad polls again in that case.
            if (!TextUtils.isEmpty(info.version) && NetworkUtils.isNetworkAvailable(this) && !uiConfigMode) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    private String findIcuAsker() {
        // The set has no defined order, so with several askers the one returned is arbitrary.
        synchronized (icuAskers) {
            for (String user : icuAskers) {
                if (user.startsWith("ICUMON")) {
                    return user;
                }
            }
            return null;
        }
    }

    private int countIcuAskers() {
        // Callers such as setIcuAsker already hold the set's lock; Java monitors are reentrant, so
        // nesting is allowed.
        synchronized (icuAskers) {
            int count = 0;
            for (String user : icuAskers) {
                if (user.startsWith("ICUMON")) {
                    count++;
                }
            }
            return count;
        }
    }

    private void requestFcmTokenRefresh() {
        // A stored K_NEWVER_REGGCMTOKEN value triggers a local broadcast that this service's own
        // receiver handles by re-registering the token.
        if (getAppState().getString("K_NEWVER_REGGCMTOKEN", null) != null) {
            Intent intent = new Intent("ACTION_TOKEN_REFRESH_GUESS");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public void addUserListener(LocationRequest.Listener listener) {
        userListeners.addListener(listener);
    }

    public boolean stopPpg(Object tag) {
        return stopPpg(tag, false);
    }

    public boolean stopPpg(Object tag, boolean force) {
        // Stop and start share message 311 with the tag as object: arg1 1 starts, -1 stops, and
        // Integer.MIN_VALUE forces the stop.
        int arg1 = force ? Integer.MIN_VALUE : -1;
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 311, arg1, 0, tag, 0);
    }

    public boolean showNotificationText(String text, int mode, int timeout, boolean edit) {
        if (!isReadyFor(false)) {
            return false;
        }
        // The timeout travels in count and the update flag in flags bit 0; the mode goes as arg1
        // of message 303.
        ProfileMessages.ProfileValue setting = new ProfileMessages.ProfileValue(text, null);
        setting.count = timeout;
        setting.flags = edit ? 1 : 0;
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 303, mode, 0, setting, 0);
    }

    public boolean sendIncomingCallText(String caller) {
        if (!isReadyFor(false)) {
            return false;
        }
        // arg1 1 asks the device to hide caller text when no caller is known; clearCallText sends
        // the same code with 0 and no caller.
        int hideText = TextUtils.isEmpty(caller) ? 1 : 0;
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 305, hideText, 0, caller, 0);
    }

    public boolean clearCallText() {
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 305, 0, 0, null, 0);
    }

    void setAlarm(String action, int requestCode, long time) {
        // Does nothing after onDestroy or when Bluetooth was not ready at creation.
        AlarmScheduler scheduler = syncBroadcaster;
        if (scheduler != null) {
            scheduler.schedule(action, false, false, requestCode, time);
        }
    }

    public boolean startDefaultMeasure() {
        if (!isReadyFor(true)) {
            return false;
        }
        Object value;
        int what;
        // Newer firmware takes a dedicated command instead of a measure profile.
        if (JPodProfile.compareVersions(getAppState().getFirmwareInfo().version, "1.0.1610.13P") >= 0) {
            SensorData command = new SensorData();
            command.flags = 1;
            value = command;
            what = 312;
        } else {
            ProfileMessages.ProfileValue profile = new ProfileMessages.ProfileValue(null, null);
            profile.count = 1;
            profile.flags = 2304;
            profile.extra = 0;
            value = profile;
            what = 304;
        }
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), what, 0, 0, value, 0);
    }

    AppSettings getAppState() {
        // loaded on first use, and again once marked stale
        if (StorageHelper.instance == null || StorageHelper.instanceStale) {
            return StorageHelper.getInstance(this);
        }
        return StorageHelper.instance;
    }

    public boolean sendLoadResult(int status) {
        // Login results only matter to a connected sensor in state 2.
        if (snrState != 2) {
            return false;
        }
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 201, status, 0, null, 0);
    }

    public int getBleState() {
        BluetoothConnector manager = bleConnector;
        // Reports 0 when no connector exists.
        return manager != null ? manager.getState() : 0;
    }

    public boolean startMeasure(DeviceSettings ppg) {
        return sendWorkoutOrPpg(ppg, false, false);
    }

    public int getSyncState() {
        return syncState;
    }

    public boolean startMeasureWith(DeviceSettings ppg, boolean sensorMode) {
        return sendWorkoutOrPpg(ppg, sensorMode, false);
    }

    public int getSnrStateValue() {
        // Returns the device session's retry limit, or -1 when the worker or session is missing.
        DeviceSyncThread thread = syncThread;
        if (thread != null) {
            JPodProfile profile = thread.q60Device;
            if (profile != null) {
                return profile.getRetryLimit();
            }
        }
        return -1;
    }

    public boolean setSensorOption(int option) {
        if (snrState != 2) {
            return false;
        }
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 306, option, 0, null, 0);
    }

    public MqttConnection.ConnectionState getMqConnState() {
        MqttConnectionManager client = mqttClient;
        return client != null ? client.getConnectionState() : MqttConnection.ConnectionState.DISCONNECTED;
    }

    public boolean setIcuAsker(boolean valid, String user) {
        // Passes when ready for sync or when the sensor is in state 2.
        if (!isReadyFor(true) && snrState != 2) {
            return false;
        }
        synchronized (icuAskers) {
            if (valid) {
                icuAskers.add(user);
                // Only the first asker starts PPG. Re-adding the sole existing tag also gives a
                // count of 1 and starts it again, which onDeviceData relies on after an MQTT sync.
                if (countIcuAskers() == 1) {
                    startPpg("ICUMON");
                }
            } else {
                // A trailing '*' removes every asker with that prefix.
                if (user.charAt(user.length() - 1) == '*') {
                    String pre = user.substring(0, user.length() - 1);
                    Iterator<String> si = icuAskers.iterator();
                    while (si.hasNext()) {
                        if (si.next().startsWith(pre)) {
                            si.remove();
                        }
                    }
                } else {
                    icuAskers.remove(user);
                }
                // PPG stops once no ICUMON tag remains. Any leftover entry, ICU or not, makes the
                // call return false before MQTT and the worker are told.
                if (countIcuAskers() == 0) {
                    stopPpg("ICUMON");
                }
                // For example, with {ICUMON7, ICUMON9}, removing ICUMON7 leaves one entry and
                // returns false; removing ICUMON* empties the set and sends message 315 with 0.
                if (icuAskers.size() != 0) {
                    Logger.warn(TAG, "Disable PPG, but rejected! Other used");
                    return false;
                }
            }
        }
        MqttConnectionManager client = mqttClient;
        if (client != null) {
            // On every accepted change, MQTT activity follows the enable flag and the worker gets
            // message 315 with 1 or 0.
            client.setActive(valid);
        }
        logSensorState();
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 315, valid ? 1 : 0, 0, null, 0);
    }

    public String getStatusText() {
        StringBuffer str = new StringBuffer();
        MqttConnection.ConnectionState mqState = getMqConnState();
        MqttConnectionManager client = mqttClient;
        int count = 0;
        // "(AUTO)" marks an MQTT manager that reports itself connected.
        boolean autoIcu = client != null && client.isConnected();
        str.append("\nDevStage: ");
        str.append(DeviceTypes.isTestBuild());
        str.append("\nRelay: ");
        str.append(mqState);
        if (autoIcu) {
            str.append(", (AUTO)");
        }
        str.append("\nNetwork: ");
        str.append(NetworkUtils.isNetworkAvailable(this));
        str.append("\nSNR State: ");
        str.append(snrState);
        str.append("\nHR Sensing: ");
        str.append(hrSensing);
        str.append("\nICU Askers: [");
        synchronized (icuAskers) {
            for (String value : icuAskers) {
                if (value.startsWith("ICUMON")) {
                    if (++count != 1) {
                        str.append(',');
                    }
                    // Strip the "ICUMON" prefix.
                    str.append(value.substring(6));
                }
            }
        }
        return str.append(']').toString();
    }

    public int getSnrState() {
        return snrState;
    }

    /**
     * Synchronized on the service, so state derivation and listener notification do not interleave
     * between threads.
     */
    synchronized void updateSnrState(int state, boolean force) {
        int oldState = snrState;
        // -1 derives the state from the worker: measuring gives 2, connecting 9, a synced device
        // 1, otherwise 0.
        if (state == -1) {
            DeviceSyncThread thread = syncThread;
            if (thread.measuring) {
                state = 2;
            } else if (thread.connecting) {
                state = 9;
            } else if (syncState == 2) {
                state = 1;
            } else {
                state = 0;
            }
        }
        // Both guards test the current state, not the new one: while connecting (3 to 5) or in
        // standby (8 or 9), only forced updates apply, so update(2, false) from state 4 is
        // ignored.
        if (isConnecting() && !force) {
            return;
        }
        if (isStandby() && !force) {
            return;
        }
        // Listeners, the watchdog and MQTT hear only real changes; sleepCycles counts drops from 1
        // to 0.
        if (oldState != state) {
            snrState = state;
            stateListeners.onStateChanged(syncThread.q60Device, state);
            if (state == 0 && oldState == 1) {
                sleepCycles++;
            } else if (state >= 2) {
                sleepCycles = 0;
            }
            UhOhWatchdog monitor = uhOhMonitor;
            if (monitor != null) {
                monitor.onSnrState(state);
            }
            if (mqttClient != null) {
                DeviceSyncThread thread = syncThread;
                BleGattConnection session;
                BleDevice device;
                if (thread != null && (session = thread.q60Device) != null) {
                    device = session.getDevice();
                } else {
                    device = null;
                }
                mqttClient.updateSnrState(device, snrState, syncState, uiConfigMode);
            }
        }
    }

    public boolean sendHwSos(int pressed) {
        if (!isReadyFor(true)) {
            return false;
        }
        // SOS presses go as arg1 of message 316; onDeviceData sends 256 for wear state 4.
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 316, pressed, 0, null, 0);
    }

    public void setUiConfigMode(boolean uiCfgMode) {
        this.uiConfigMode = uiCfgMode;
        // Entering config mode stops the connector; leaving it does not reconnect here.
        if (uiCfgMode) {
            BluetoothConnector manager = bleConnector;
            if (manager != null && manager.isBluetoothEnabled()) {
                bleConnector.stop();
            }
        }
        if (mqttClient != null) {
            DeviceSyncThread thread = syncThread;
            BleGattConnection session;
            BleDevice device;
            if (thread != null && (session = thread.q60Device) != null) {
                device = session.getDevice();
            } else {
                device = null;
            }
            mqttClient.updateSnrState(device, snrState, syncState, this.uiConfigMode);
        }
        // The worker gets 1 when config mode ends and 0 when it starts, as message 210.
        int available = !uiCfgMode ? 1 : 0;
        NetworkUtils.sendMessage(syncThread.awaitHandler(), 210, available, 0, null, 0);
        logSensorState();
    }

    public LocationRequest getHrMonitor() {
        // Returns the worker data helper's current track, or null when the worker or helper is
        // missing.
        DeviceSyncThread thread = syncThread;
        if (thread != null) {
            LocationLogger helper = thread.dataHelper;
            if (helper != null) {
                return helper.getCurrentTrack();
            }
        }
        return null;
    }

    public int getHrWearState() {
        LocationRequest track = getHrMonitor();
        // Wear state 0 stands for no track as well as a track in state 0.
        return track != null ? track.getState() : 0;
    }

    public boolean startHrProfile(SensorData command) {
        if (!isReadyFor(true) && snrState != 2) {
            return false;
        }
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 312, 0, 0, command, 0);
    }

    public boolean startCustomMeasure(boolean measure, int mode, int freq, int opts, String message) {
        if (!isReadyFor(true) && snrState != 2) {
            return false;
        }
        ProfileMessages.ProfileValue value = new ProfileMessages.ProfileValue(message, null);
        // count carries the measure flag, flags the mode and extra the frequency, while opts goes
        // as arg1 of message 304.
        value.count = measure ? 1 : 0;
        value.flags = mode;
        value.extra = freq;
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 304, opts, 0, value, 0);
    }

    /**
     * Newer firmware shows the whole workout dashboard: each used slot's value goes to the band as
     * that screen's custom value (the write startCustomMeasure makes, with the item's id as its
     * mode and its unit as option), then the default screen is selected.
     */
    public boolean setDashboardConfig(DashboardConfig config) {
        boolean sent = true;
        for (int slot = 0; slot < config.items.length; slot++) {
            DashboardConfig.Item item = config.items[slot];
            // Slots with format kind 0 are skipped; &= keeps sending later slots after a failed
            // one.
            if (item.format.kind != 0) {
                sent &= startCustomMeasure(false, 0x900 | slot, item.format.id, item.format.unit, String.valueOf(item.value));
            }
        }
        // The final write selects the default screen, for example screen 2 gives mode 0x902 with
        // frequency 1 and an empty text.
        return sent && startCustomMeasure(true, 0x900 | config.getDefaultScreen(), 1, 0, "");
    }

    public void startForegroundNotice(Class<?> mainClass, String title, String text, int imageId) {
        // The notice is not posted separately; the watchdog checks start now unless already
        // scheduled.
        startForeground(FGND_SERVICE_NOTIFICATION_ID, buildForegroundNotification(mainClass, title, text, imageId, false));
        UhOhWatchdog monitor = uhOhMonitor;
        if (monitor != null && !monitor.isScheduled()) {
            uhOhMonitor.startChecks(0);
        }
    }

    public boolean scheduleConnect(int delay) {
        // Both wrappers request an automatic connect, which may reconnect saved devices.
        return connectBle(null, delay, true);
    }

    public boolean connectBleDevice(UUID serviceUuid, int delay) {
        return connectBle(serviceUuid, delay, true);
    }

    public boolean isBluetoothReady() {
        if (!BleEnvironment.isBluetoothReady()) {
            return false;
        }
        // Storage must also report sync readiness, not only the Bluetooth environment.
        if (!getAppState().isReadyForSync()) {
            return false;
        }
        return true;
    }

    void scheduleDataLoad(int delay) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                scheduleDataLoad(0);
            }
        };
        // A positive delay only queues a zero-delay run under ppgToken.
        if (delay > 0) {
            NetworkUtils.postDelayed(handler, task, ppgToken, delay, true);
            return;
        }
        // A zero delay clears other pending loads, then state 1 polls every 3 s and state 2
        // cancels an in-flight request before submitting the sync record.
        handler.removeCallbacksAndMessages(ppgToken);
        int readiness = getLoadReadiness();
        if (readiness == 0) {
            return;
        }
        if (readiness == 1) {
            NetworkUtils.postDelayed(handler, task, ppgToken, 3000, true);
            return;
        }
        AsyncTask pending = loadTask;
        if (pending != null) {
            pending.cancel(true);
            loadTask = null;
        }
        try {
            NetRequestTask request = loadTask = new NetRequestTask(this, loadListener);
            AppSettings.FirmwareInfo info = syncThread.syncInfo;
            request.submitLoginRecord(info, info.syncTime);
        } catch (Exception ignore) {
        }
    }

    boolean hasPpgAsker(boolean icuUser) {
        // ICU mode counts only ICUMON-prefixed tags; otherwise any entry, INCALL-style ones
        // included if present, counts.
        if (icuUser) {
            return hasIcuAsker(-1L);
        }
        synchronized (icuAskers) {
            return icuAskers.size() != 0;
        }
    }

    public boolean requestSyncIfReady() {
        if (snrState != 2) {
            return false;
        }
        return requestSync(0);
    }

    public boolean isStandby() {
        int state = snrState;
        return state == 8 || state == 9;
    }

    public boolean requestPpgData(FirmwareBundle firmwareBundle) {
        int state = snrState;
        // The sensor must be in state 1 or 2, the bundle valid and a data sync ready before
        // message 230 is sent.
        if (state != 2 && state != 1) {
            return false;
        }
        if (firmwareBundle.isInvalid()) {
            return false;
        }
        if (!isReadyFor(true)) {
            return false;
        }
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 230, 0, 0, firmwareBundle, 0);
    }

    public boolean isConnecting() {
        int state = snrState;
        return state == 3 || state == 4 || state == 5;
    }

    public boolean startLocationTracking() {
        // With GPS off, a broadcast asks the UI to check permissions with hint 2 and tracking is
        // not started.
        if (!LocationTracker.isGpsEnabled(this)) {
            Intent intent = new Intent("ACTION_CHECK_PERMISSIONS");
            intent.putExtra("EXTRA_HINT", 2);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return false;
        }
        Handler h = syncThread.awaitHandler();
        if (h == null) {
            return false;
        }
        return NetworkUtils.sendEmptyMessage(h, 500);
    }

    public boolean sendWorkoutCommand(int moment, int duration) {
        Handler h = syncThread.awaitHandler();
        if (h == null) {
            return false;
        }
        int wearState = getHrWearState();
        int what;
        // Wear state 0 sends 510 and state 2 sends 511, each with moment and duration as
        // arguments; other states are refused.
        if (wearState != 0) {
            if (wearState != 2) {
                return false;
            }
            what = 511;
        } else {
            what = 510;
        }
        return NetworkUtils.sendMessage(h, what, moment, duration, null, 0);
    }

    void onDeviceModeChanged(BleGattConnection session, int mode) {
        MqttConnectionManager client = mqttClient;
        // Only DeviceProfile sessions refresh the MQTT state, using the session's own state; every
        // mode change still reaches data listeners.
        if (client != null && session instanceof DeviceProfile) {
            client.updateSnrState(session.getDevice(), snrState, session.getState(), uiConfigMode);
        }
        sensorListeners.dispatchModeChanged(session, mode);
    }

    public boolean stopAllSensors() {
        return stopSensor(null);
    }

    void onDeviceStateChanged(BleGattConnection session, BleDevice device, int state, int devState) {
        // State 0 with device state 2 records the device in the connector's connected list.
        if (devState == 2 && state == 0) {
            bleConnector.addConnectedDevice(device.getBluetoothDevice());
        }
        // Only a DeviceProfile session drives syncState, the wear and heart-rate flags, the
        // watchdog and MQTT; other sessions just reach listeners.
        if (session instanceof DeviceProfile) {
            DeviceProfile q60Device = (DeviceProfile) session;
            syncState = devState;
            if (devState == 0) {
                hrSensing = false;
                sosFlags = 0;
            }
            String deviceId = q60Device.getDevice().getAddress();
            int layerId = q60Device.getCurrentSlot();
            // After five or more drops from 1 to 0, the session is told to refresh fully on its
            // next connect.
            if (sleepCycles >= 5) {
                session.forceRefresh = true;
            }
            UhOhWatchdog monitor = uhOhMonitor;
            if (monitor != null) {
                monitor.onConnectionState(deviceId, layerId, devState, state);
            }
            MqttConnectionManager client = mqttClient;
            if (client != null) {
                client.updateSnrState(device, snrState, devState, uiConfigMode);
            }
        }
        sensorListeners.dispatchStateChanged(session, device, state, devState);
    }

    public boolean stopSensor(UUID serviceId) {
        // The connector is stopped whatever serviceId is, while the pending-runnable groups
        // cleared depend on it; message 101 tells the worker which service, or null for every
        // service.
        BluetoothConnector manager = bleConnector;
        if (manager != null) {
            manager.stop();
        }
        if (serviceId == null || BleUuids.VENDOR_SERVICE_ALIAS.equals(serviceId)) {
            handler.removeCallbacksAndMessages(connectToken);
            handler.removeCallbacksAndMessages(syncToken);
            handler.removeCallbacksAndMessages(ppgToken);
        }
        if (serviceId == null || BleUuids.HEART_RATE_SERVICE_ALIAS.equals(serviceId)) {
            handler.removeCallbacksAndMessages(BleUuids.HEART_RATE_SERVICE_ALIAS);
        }
        if (serviceId == null || BleUuids.CYCLING_SPEED_ALIAS.equals(serviceId)) {
            handler.removeCallbacksAndMessages(BleUuids.CYCLING_SPEED_ALIAS);
        }
        return NetworkUtils.sendMessage(getWorkerHandler(), 101, 0, 0, serviceId, 0);
    }

    void onDeviceData(BleGattConnection session, UUID packetId, Object data, boolean mqSync) {
        if (data instanceof SensorMeasurement) {
            lastSensorTime = SystemClock.elapsedRealtime();
        }
        if (data instanceof HrmMeasure) {
            hrSensing = true;
        } else if (data instanceof Q60Measure) {
            // For example, old 0 and new 4 sends SOS 256 and broadcasts the flags; old 4 and new 4
            // sends SOS again without a broadcast; a change to 0 does nothing.
            int oldWear = sosFlags;
            int newWear = ((Q60Measure) data).getWearState();
            sosFlags = newWear;
            if (newWear != oldWear && newWear != 0) {
                if (newWear == 4) {
                    sendHwSos(256);
                }
                Intent intent = new Intent("com.branotix.fenvazo.SOS_EVENT");
                intent.putExtra("EXTRA_HWSOS_FLAGS", sosFlags);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            } else if ((oldWear == 0 || newWear != 0) && newWear == 4) {
                sendHwSos(256);
            }
            if (data instanceof Q6xHRMeasure) {
                hrSensing = ((Q6xHRMeasure) data).isHeartRateValid();
            }
        }
        // After an MQTT sync, an ICU asker is re-added 2 s later if the sensor is still in state
        // 2, which resends PPG on to the device.
        if (mqSync && mqttClient != null && hasPpgAsker(true)) {
            NetworkUtils.postDelayed(handler, new Runnable() {
                @Override
                public void run() {
                    // Re-enable PPG for the pending ICU asker.
                    if (snrState == 2 && hasPpgAsker(true)) {
                        String icuUser = findIcuAsker();
                        if (icuUser != null) {
                            setIcuAsker(true, icuUser);
                        }
                    }
                }
            }, MqttConnectionManager.TAG, 2000, true);
        }
        MqttConnectionManager client = mqttClient;
        // Only DeviceProfile data goes to MQTT; all data reaches data listeners.
        if (client != null && session instanceof DeviceProfile) {
            client.onMeasure(session.getDevice(), data);
        }
        sensorListeners.dispatchData(session, packetId, data);
    }

    public boolean stopPpgSession() {
        if (!isReadyFor(true)) {
            return false;
        }
        // Pending sync retries are dropped before message 212 ends the session.
        handler.removeCallbacksAndMessages(syncToken);
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 212, 0, 0, null, 0);
    }

    void onDeviceInfo(BleGattConnection session, BleDeviceInfo info) {
        sensorListeners.dispatchInfo(session, info);
        logSensorState();
    }

    public boolean sendSpecialCommand() {
        Handler h = syncThread.awaitHandler();
        if (h == null) {
            return false;
        }
        return NetworkUtils.sendEmptyMessage(h, 501);
    }

    void onMeasureEvent(BleGattConnection session, int event, int data) {
        measureListeners.onConnectionEvent(session, event, data);
        // Event data 0 marks a new sync start and resets the end time, so logSensorState shows no
        // duration until onMeasureEnd.
        if (data == 0) {
            syncStartTime = System.currentTimeMillis();
            syncEndTime = 0L;
        }
    }

    public boolean requestWorkoutSync(boolean ppg) {
        Handler h = syncThread.awaitHandler();
        if (h == null) {
            return false;
        }
        // Requires a non-zero wear state and stops an active scan before message 513.
        if (getHrWearState() == 0) {
            return false;
        }
        BluetoothConnector manager = bleConnector;
        if (manager != null && manager.isScanActive()) {
            bleConnector.stop();
        }
        return NetworkUtils.sendMessage(h, 513, ppg ? 1 : 0, 0, null, 0);
    }

    void onMeasureEnd(BleGattConnection session, int status) {
        measureListeners.onGattStatus(session, status);
        syncEndTime = System.currentTimeMillis();
    }

    public boolean refreshTimeFormat() {
        if (!isReadyFor(true)) {
            return false;
        }
        // A 24-hour setting changed since the last send resends device settings after 500 ms
        // through the settings path that skips the state check; message 310 is sent regardless.
        int mode = DateFormat.is24HourFormat(this) ? 1 : 0;
        if (last24HourFormat != mode) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendWorkoutOrPpg(getAppState().getDeviceSettings(), false, true);
                }
            }, 500L);
        }
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 310, 0, 0, null, 0);
    }

    void onMeasureData(BleGattConnection session, Object updates, int event) {
        measureListeners.onDataReceived(session, updates, event);
    }

    int getQuietHoursFlags(int flags) {
        AppSettings settings = getAppState();
        Calendar cal = Calendar.getInstance();
        // Seconds since midnight, for example 07:30:15 gives 27015.
        int curTime = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
        int result = 0;
        // Check do-not-disturb time range.
        if ((flags & 1) != 0 && settings.isRangeEnabled()) {
            int[] start = settings.getRangeStart();
            int[] end = settings.getRangeEnd();
            int startTime = AppSettings.toSecondsOfDay(start[0], start[1]);
            int endTime = AppSettings.toSecondsOfDay(end[0], end[1]);
            if (startTime >= 0 && endTime >= 0) {
                // An end before the start wraps past midnight: with start 79200 and end 21600,
                // 82800 and 3600 fall inside while 50000 does not. Negative bounds skip the check.
                boolean sameDay = endTime >= startTime;
                if ((sameDay && curTime >= startTime && curTime < endTime)
                        || (!sameDay && (curTime >= startTime || curTime < endTime))) {
                    result = 1;
                }
            }
        }
        // Check night-time range (21:00 to 07:00).
        return (flags & 2) != 0 && (curTime >= 75600 || curTime < 25200) ? result | 2 : result;
    }

    void onConnEvent(int event, Object obj) {
        measureListeners.onMessage(event, obj);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starts the user-profile sync 1 s after a connection event, on the service
                // handler.
                UserProfile.startSync(getApplicationContext());
            }
        }, 1000L);
    }

    public void removeStateListener(ProfileListener listener) {
        stateListeners.removeListener(listener);
    }

    void onMeasureStatus(int status, DownloadProgress download) {
        measureListeners.onProgress(status, download);
    }

    public void removeEventListener(MessageListener listener) {
        eventListeners.removeListener(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        syncThread = new DeviceSyncThread(0, this);
        syncThread.start();
        phoneEventDetecter = new PhoneEventDetecter(this, phoneEventListener);
        if (BleEnvironment.isBluetoothReady()) {
            bleConnector = new BluetoothConnector(this, handler, bleCallback);
            phoneEventDetecter.start();
            syncBroadcaster = new AlarmScheduler(this, new String[]{"SYNC_DATA", "UHOH_CHECK"});
            syncBroadcaster.setReceiver(uhOhCallback);
            uhOhMonitor = new UhOhWatchdog(this, syncBroadcaster, handler, uhOhListener);
            uhOhMonitor.start();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_GRANTED_PERMISSIONS");
        filter.addAction("com.branotix.net.ACTION_LOGIN_NEWTOKEN");
        filter.addAction("com.branotix.net.ACTION_LOGOUT");
        filter.addAction("com.branotix.fenvazo.ACTION_BACKGROUND");
        filter.addAction("com.branotix.fenvazo.ACTION_SETUPWIZARD_DONE");
        filter.addAction("ACTION_TOKEN_REFRESH");
        filter.addAction("ACTION_TOKEN_REFRESH_GUESS");
        filter.addAction("ACTION_ICU_MON");
        // The receiver is registered before requestFcmTokenRefresh so the local broadcast it may
        // send is received here.
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, filter);
        requestFcmTokenRefresh();
        AppSettings sensor = getAppState();
        getAppState().registerPrefsListener(prefsListener);
        if (sensor.isHrSyncEnabled()) {
            sendStatusDelayed(1000);
        }
    }

    /**
     * stopAllSensors runs after bleConnector is cleared, so only the worker message is sent. It
     * comes before syncThread.shutdown() so the worker still has a handler to take it.
     */
    @Override
    public void onDestroy() {
        BluetoothConnector manager = bleConnector;
        if (manager != null) {
            manager.close();
            bleConnector = null;
        }
        AlarmScheduler scheduler = syncBroadcaster;
        if (scheduler != null) {
            scheduler.cancelAll();
            syncBroadcaster.release();
            syncBroadcaster = null;
        }
        UhOhWatchdog monitor = uhOhMonitor;
        if (monitor != null) {
            monitor.stop();
            uhOhMonitor = null;
        }
        MqttConnectionManager client = mqttClient;
        if (client != null) {
            client.resetConnection();
        }
        phoneEventDetecter.stop();
        // Drops every pending runnable on the handler, across all token groups.
        handler.removeCallbacksAndMessages(null);
        stopAllSensors();
        stopForeground(true);
        syncThread.shutdown();
        sensorListeners.clear();
        stateListeners.clear();
        measureListeners.clear();
        eventListeners.clear();
        userListeners.clear();
        eventNotifier = null;
        icuAskers.clear();
        DeviceTypes.clearLog();
        getAppState().unregisterPrefsListener(prefsListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);
        AppSettings.flush(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        // A null intent means a sticky restart: the sensor mode is reset, watchdog checks resume
        // and a connect is queued for 1 s.
        if (intent == null) {
            // Restarted by the system as a sticky service.
            getAppState().setSensorMode(-1);
            UhOhWatchdog monitor = uhOhMonitor;
            if (monitor != null && !monitor.isScheduled()) {
                uhOhMonitor.startChecks(0);
            }
            scheduleConnect(1000);
        } else if (!"com.branotix.ilib.service.ACTION_AUTO_START".equals(action)
                && !"com.branotix.ilib.service.ACTION_EXTERNAL".equals(action)) {
            // Other actions only handle a sync request, and only outside config mode with the
            // sensor in state 2.
            if ("com.branotix.ilib.service.ACTION_SYNC_SENSOR".equals(action) && !uiConfigMode && snrState == 2) {
                requestSyncIfReady();
            }
        } else {
            boolean execExternal = hasExternalCommand(intent);
            getAppState().setSensorMode(-1);
            String clazz = intent.getStringExtra("FRGND_NOTIFICATION_CLASS");
            String title = intent.getStringExtra("FRGND_NOTIFICATION_TITLE");
            String message = intent.getStringExtra("FRGND_NOTIFICATION_MESSAGE");
            int imageId = intent.getIntExtra("FRGND_NOTIFICATION_IMAGEID", -1);
            // Without a class name and title no foreground notice is shown; a class that fails to
            // load is ignored and the command continues.
            if (clazz != null && title != null) {
                try {
                    startForegroundNotice(Class.forName(clazz), title, message, imageId);
                } catch (Exception ignore) {
                }
            }
            // External commands connect in 1 s if not synced and run at once; a plain auto start
            // waits 6 s before connecting.
            if (execExternal) {
                if (syncState != 2) {
                    scheduleConnect(1000);
                }
                handleExternalCommand(intent);
            } else {
                scheduleConnect(6000);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        int state = getHrWearState();
        // Wear states other than 0 and 3 request a workout sync with ppg set before the task goes.
        if (state != 3 && state != 0) {
            requestWorkoutSync(true);
        }
        super.onTaskRemoved(intent);
    }

    public boolean requestSpecifSnrUpdate() {
        return requestSpecifSnrUpdate(0);
    }

    public void removeDataListener(BleEventListener listener) {
        sensorListeners.removeListener(listener);
    }

    public boolean requestSpecifSnrUpdate(int updateOptions) {
        Handler h = syncThread.awaitHandler();
        if (h == null) {
            return false;
        }
        // Only wear state 1 accepts the update, sent as message 512 with the options.
        if (getHrWearState() != 1) {
            return false;
        }
        return NetworkUtils.sendMessage(h, 512, updateOptions, 0, null, 0);
    }

    public void removeMeasureListener(ServiceCallback listener) {
        measureListeners.removeListener(listener);
    }

    public void removeUserListener(LocationRequest.Listener listener) {
        userListeners.removeListener(listener);
    }

    // Publishes the current service state to the debug log.
    void logSensorState() {
        StringBuffer sb = new StringBuffer();
        sb.append("UiCfgMode=");
        sb.append(uiConfigMode);
        sb.append("\n");
        sb.append("SyncAuto=");
        sb.append(syncAuto);
        sb.append(", ");
        sb.append(syncAttempts);
        sb.append("\n");
        SimpleDateFormat fmt = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
        if (syncStartTime != 0L) {
            Date strDate = new Date(syncStartTime);
            sb.append("SyncTime=");
            sb.append(fmt.format(strDate));
            long end = syncEndTime;
            long start = syncStartTime;
            // For example, start 10,000 and end 12,400 gives (2400 + 500) / 1000 = 2 s; equal
            // times still give 1 s through the max.
            if (end >= start) {
                int keepAliveTime = Math.max((int) ((end - start + 500L) / 1000L), 1);
                sb.append(", ");
                sb.append(keepAliveTime);
                sb.append('s');
            }
            sb.append("\n");
        } else {
            sb.append("SyncTime=n/a\n");
        }
        sb.append("ICU.PPG=");
        sb.append(countIcuAskers());
        sb.append(", ");
        sb.append(icuMonCount);
        if (icuMonCount != 0) {
            Date monDate = new Date(icuMonTime);
            sb.append(", ");
            sb.append(fmt.format(monDate));
        }
        StringBuffer line = sb.append("\n").append("ICU.MQS=");
        MqttConnectionManager client = mqttClient;
        DeviceTypes.appendLog(line.append(client != null ? (Object) client.getConnectionState() : "n/a").append("\n").toString(), false);
    }

    public void addStateListener(ProfileListener listener) {
        stateListeners.addListener(listener);
    }

    public void addEventListener(MessageListener listener) {
        eventListeners.addListener(listener);
    }

    public void refreshSensors() {
    }

    public boolean startPpg(Object tag) {
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 311, 1, 0, tag, 0);
    }

    void cancelAlarm(String action) {
        AlarmScheduler scheduler = syncBroadcaster;
        if (scheduler != null) {
            scheduler.cancel(action);
        }
    }

    public void addDataListener(BleEventListener listener) {
        sensorListeners.addListener(listener, null);
    }

    public boolean sendPpgEnable(boolean enable) {
        if (snrState != 2) {
            return false;
        }
        if (!isReadyFor(true)) {
            return false;
        }
        return NetworkUtils.sendMessage(syncThread.awaitHandler(), 231, enable ? 1 : 0, 0, null, 0);
    }

    public void addMeasureListener(ServiceCallback listener) {
        measureListeners.addListener(listener, null);
    }

    /**
     * Local binder that hands bound clients this service instance directly.
     */
    public class SensorBinder extends Binder {
        public SensorService getService() {
            return SensorService.this;
        }
    }
}
