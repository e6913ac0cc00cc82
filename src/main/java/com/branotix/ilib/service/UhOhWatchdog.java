/*
 * Watches the sensor service, the Bluetooth link and notification-listener access, and broadcasts
 * UhOhEvent intents within the app's own package when it finds a problem. start() takes over the
 * AlarmScheduler listener and registers a local reply receiver. startChecks() arms a UHOH_CHECK
 * alarm whose delay climbs through backoffDelays, and each alarm runs runCheck(). That check reads
 * ConnectionStateTracker statistics fed by onConnectionState(), onSnrState() and
 * onBluetoothState(). Every report goes through dispatch(), where tryRecover(), the RecoveryPolicy
 * and the per-group typeEnabled flags decide whether it is sent.
 */
package com.branotix.ilib.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Debug;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

import alarm.AlarmScheduler;
import ble.BleManager;
import ble.BtUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.branotix.bluetooth.le.profile.jpod.AbstractJPodProfile;
import com.branotix.bluetooth.le.profile.jpod.SocType;
import app.fitness.AppSettings;
import util.NetworkUtils;

class UhOhWatchdog {
    private static final String WAKE_LOCK_TAG = "h0";
    private AlarmScheduler alarms;
    private int checkCount;
    private Context appContext = null;
    private Handler handler = null;
    private ConnectionStateTracker stateTracker = null;
    private RecoveryPolicy policy = null;
    private boolean scheduled = false;
    private boolean started = false;
    /**
     * Counted by tryRecover when the policy allows a reset, since start(). While it is zero, a
     * BLE_CONNECT_FAILED/RESET_BLE event qualifies without the statistics test, and runCheck may
     * raise that event from six failed setups.
     */
    private int bleResetCount = 0;
    private int backoffIndex = 0;
    /**
     * Set once a reply has chosen its own delay. While true and the UHOH_CHECK alarm is still
     * pending, startChecks leaves that schedule alone.
     */
    private boolean backoffActive = false;
    private int restartFailCount = 0;
    private int nlsFailCount = 0;
    /**
     * elapsedRealtime when a status-4 result was seen, or 0; checkNls waits until 20 s after it
     * before asking again.
     */
    private long nlsCheckStart = 0;
    /**
     * One flag per issue group. Slot 0 is cleared in the constructor and never set again, so
     * group-0 events are never broadcast and firstEnabledType can use 0 to mean none enabled.
     */
    private boolean[] typeEnabled = new boolean[4];
    // check intervals in milliseconds, stepped through as backoff
    private final int[] backoffDelays = {3000, 60000, 180000, 300000, 600000, 1800000};
    /**
     * Example after startChecks(0): the first check runs after 3000 ms, then after 60000, 180000,
     * 300000 and 600000. Every later check uses 1800000, because the index stops at the last slot.
     * Other alarm reasons go to the listener that was installed before start().
     */
    private final AlarmScheduler.AlarmReceiver alarmListener = new AlarmScheduler.AlarmReceiver() {
        @Override
        public void onAlarm(Context context, String reason, int extra) {
            if ("UHOH_CHECK".equals(reason)) {
                UhOhWatchdog.this.runCheck(context);
                // stop() clears scheduled, so an alarm firing after it still runs the check but
                // does not rearm.
                if (!UhOhWatchdog.this.scheduled) {
                    return;
                }
                UhOhWatchdog.this.backoffIndex = Math.min(UhOhWatchdog.this.backoffIndex + 1, UhOhWatchdog.this.backoffDelays.length - 1);
                UhOhWatchdog.this.scheduleCheck(UhOhWatchdog.this.backoffDelays[UhOhWatchdog.this.backoffIndex]);
                return;
            }
            if (UhOhWatchdog.this.externalListener != null) {
                UhOhWatchdog.this.externalListener.onAlarm(context, reason, extra);
            }
        }
    };
    /**
     * Reply code 1 switches off the event's issue group, and the periodic alarm is cancelled once
     * groups 1 to 3 are all off. A code of 5000 or more is read as a delay in ms. Example: with
     * backoffIndex 1 and code 200000, only step 2 (180000) fits, so the next check runs in 200000
     * ms and the one after uses 300000. The policy hears every reply.
     */
    private final BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.branotix.uhoh.ACTION_REPLY".equals(intent.getAction())) {
                UhOhEvent re = UhOhEvent.fromIntent(intent);
                if (re.replyCode == 1) {
                    int type = re.issue.getGroup();
                    UhOhWatchdog.this.typeEnabled[type] = false;
                    boolean noneEnabled = UhOhWatchdog.this.firstEnabledType() == 0;
                    if (noneEnabled) {
                        UhOhWatchdog.this.cancelCheck();
                    }
                } else if (re.replyCode >= 5000) {
                    for (int i = UhOhWatchdog.this.backoffIndex + 1; i < UhOhWatchdog.this.backoffDelays.length; i++) {
                        if (re.replyCode >= UhOhWatchdog.this.backoffDelays[i]) {
                            UhOhWatchdog.this.backoffIndex = i;
                        }
                    }
                    UhOhWatchdog.this.backoffActive = true;
                    UhOhWatchdog.this.scheduleCheck(re.replyCode);
                }
                UhOhWatchdog.this.policy.onSkipped(re);
            }
        }
    };
    /**
     * Listener found at start(), kept so that non-UHOH alarms still reach it. It is null when
     * start() finds this watchdog's own listener installed, which keeps alarmListener from
     * forwarding to itself.
     */
    private AlarmScheduler.AlarmReceiver externalListener = null;
    private final Runnable recheckTask = new Runnable() {
        @Override
        public void run() {
            UhOhWatchdog.this.checkNls(UhOhWatchdog.this.appContext);
        }
    };
    /**
     * Statuses -1, 0, 2 and 3 are failures with a remedy. The first such failure only schedules a
     * recheck 2 s later, and every second one counted since nlsFailCount was last cleared
     * dispatches NLS_SERVICE_INCONSISTENT. Status 4 starts a 20 s wait, and two status-4 results
     * in a row raise a RESTART_PHONE event. Any other status clears all three counters.
     */
    private final NotificationListener.ResultCallback nlsCallback = new NotificationListener.ResultCallback() {
        @Override
        public void onResult(int status) {
            // With notification checking off in settings, all NLS bookkeeping is cleared and any
            // pending recheck cancelled, so nothing is reported.
            if (!AppSettings.getInstance(UhOhWatchdog.this.appContext).isNotificationEnabled()) {
                UhOhWatchdog.this.restartFailCount = 0;
                UhOhWatchdog.this.nlsFailCount = 0;
                UhOhWatchdog.this.nlsCheckStart = 0L;
                UhOhWatchdog.this.handler.removeCallbacks(UhOhWatchdog.this.recheckTask);
                return;
            }
            UhOhEvent.Remedy rem = null;
            switch (status) {
                case -1:
                case 0:
                    rem = UhOhEvent.Remedy.SET_ENABLED;
                    break;
                case 2:
                    rem = UhOhEvent.Remedy.RESET_NLS;
                    break;
                case 3:
                    rem = UhOhEvent.Remedy.RESTART_PHONE;
                    break;
                case 4:
                    UhOhWatchdog.this.nlsCheckStart = SystemClock.elapsedRealtime();
                    break;
            }
            if (rem != null) {
                UhOhWatchdog.this.restartFailCount = 0;
                UhOhWatchdog.this.nlsCheckStart = 0L;
                UhOhWatchdog.this.nlsFailCount++;
                if (UhOhWatchdog.this.nlsFailCount % 2 == 0) {
                    UhOhEvent re = new UhOhEvent(UhOhEvent.IssueType.NLS_SERVICE_INCONSISTENT, rem);
                    re.srcHint = status != -1 ? 1 : 0;
                    // The second dispatch argument is a delay, so the event goes out 5 ms later
                    // from the handler.
                    UhOhWatchdog.this.dispatch(re, 5);
                    return;
                }
                NetworkUtils.postDelayed(UhOhWatchdog.this.handler, UhOhWatchdog.this.recheckTask, 2000, true);
                return;
            }
            if (status != 4) {
                UhOhWatchdog.this.nlsFailCount = 0;
                UhOhWatchdog.this.restartFailCount = 0;
                UhOhWatchdog.this.nlsCheckStart = 0L;
                return;
            }
            UhOhWatchdog.this.restartFailCount++;
            if (UhOhWatchdog.this.restartFailCount % 2 != 0) {
                NetworkUtils.postDelayed(UhOhWatchdog.this.handler, UhOhWatchdog.this.recheckTask, 20000, true);
                return;
            }
            UhOhWatchdog.this.nlsCheckStart = 0L;
            UhOhEvent re = new UhOhEvent(UhOhEvent.IssueType.NLS_SERVICE_INCONSISTENT, UhOhEvent.Remedy.RESTART_PHONE);
            re.srcHint = 1;
            UhOhWatchdog.this.dispatch(re, 5);
        }
    };

    /**
     * Default hooks: every event may be sent, and canRetry returning false means tryRecover never
     * takes over an event. A subclass passed to the constructor can change both.
     */
    public static class RecoveryPolicy {
        boolean shouldSend(UhOhEvent re) {
            return true;
        }

        void onSent(UhOhEvent re) {
        }

        void onSkipped(UhOhEvent re) {
        }

        boolean canRetry(boolean fatal) {
            return false;
        }
    }

    /**
     * Without a handler, new Handler() binds to the calling thread's looper. The same handler goes
     * to the tracker, so its timeout check shares this queue.
     */
    UhOhWatchdog(Context context, AlarmScheduler aSched, Handler handler, RecoveryPolicy policy) {
        this.appContext = context.getApplicationContext();
        this.alarms = aSched;
        this.handler = handler != null ? handler : new Handler();
        this.stateTracker = new ConnectionStateTracker(this.handler);
        Arrays.fill(this.typeEnabled, true);
        this.typeEnabled[0] = false;
        this.policy = policy != null ? policy : new RecoveryPolicy();
    }

    /**
     * Decides whether an event is taken over by a BLE reset instead of being broadcast, and never
     * while connState is 2. The first BLE_CONNECT_FAILED/RESET_BLE event qualifies at once; later
     * ones, and calls with null, need the statistics test. Returning true makes dispatch drop the
     * event and leaves a 40 s wake-lock hold in place.
     */
    private boolean tryRecover(UhOhEvent re) {
        boolean checkStats = false;
        if (this.stateTracker.connState == 2) {
            return false;
        }
        boolean bleReset = false;
        if (re != null) {
            if (re.issue == UhOhEvent.IssueType.BLE_CONNECT_FAILED && re.remedy == UhOhEvent.Remedy.RESET_BLE) {
                if (this.bleResetCount == 0) {
                    bleReset = true;
                } else {
                    checkStats = true;
                }
            }
        } else {
            checkStats = true;
        }
        if (checkStats) {
            boolean tooMuch = this.stateTracker.setupStats.count >= 20;
            boolean tooLong = this.stateTracker.setupStats.avgSetupSpend >= 4000;
            // lastResetTime stays 0 until an adapter reset is seen, so sinceLast is then the time
            // since boot. One hour after boot with no reset gives 3600000, below the 2 h limit, so
            // no reset is chosen.
            long sinceLast = SystemClock.elapsedRealtime() - this.stateTracker.lastResetTime;
            boolean resetLongAgo = sinceLast >= 7200000;
            boolean unstable = AbstractJPodProfile.getChipType() == SocType.SOC_NRF && this.stateTracker.unstableCount >= 10;
            // Example: 20 failed setups averaging 4500 ms with the last adapter reset 3 h ago give
            // true; the same figures with a reset 1 h ago give false.
            bleReset = (unstable || (tooMuch && tooLong)) && resetLongAgo;
        }
        if (bleReset) {
            acquireWakeLock(40000);
            if (this.policy.canRetry(false)) {
                this.bleResetCount++;
                return true;
            }
            releaseWakeLock(false);
            return false;
        }
        return false;
    }

    private int firstEnabledType() {
        for (int i = 1; i < this.typeEnabled.length; i++) {
            if (this.typeEnabled[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * True when the tracked sensor address is among the GATT-connected devices or in BleManager's
     * scanned list.
     */
    private boolean isDeviceConnected(Context context) {
        BluetoothManager btMgr = (BluetoothManager) context.getSystemService("bluetooth");
        List<BluetoothDevice> btList = btMgr.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice bt : btList) {
            if (bt.getAddress().equals(this.stateTracker.sensorId)) {
                return true;
            }
        }
        BluetoothDevice[] scanList = BleManager.getScannedDevices();
        for (BluetoothDevice bt : scanList) {
            if (bt.getAddress().equals(this.stateTracker.sensorId)) {
                return true;
            }
        }
        return false;
    }

    private PowerManager.WakeLock wakeLock = null;

    /**
     * The lock is reference counted, so each acquireWakeLock adds one timed hold. A normal release
     * drops one hold, while force releases until none is held, as stop() needs. Exceptions from
     * release are ignored.
     */
    private void releaseWakeLock(boolean force) {
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            try {
                if (force) {
                    do {
                        this.wakeLock.release();
                    } while (this.wakeLock.isHeld());
                } else {
                    this.wakeLock.release();
                }
            } catch (Exception e) {
            }
        }
    }

    private void acquireWakeLock(int bound) {
        if (this.wakeLock == null) {
            PowerManager pwr = (PowerManager) this.appContext.getSystemService("power");
            this.wakeLock = pwr.newWakeLock(1, WAKE_LOCK_TAG);
            this.wakeLock.setReferenceCounted(true);
        }
        this.wakeLock.acquire(bound);
    }

    private void scheduleCheck(long delay) {
        this.alarms.schedule("UHOH_CHECK", true, true, 1, delay);
    }

    private void cancelCheck() {
        this.alarms.cancel("UHOH_CHECK");
    }

    /**
     * While a status-4 wait runs, this reposts itself for the rest of the 20 s; called 12000 ms
     * after nlsCheckStart, it waits 8000 ms more. Otherwise it asks NotificationListener, whose
     * answer arrives at nlsCallback, and exceptions from that call are dropped.
     */
    private void checkNls(Context context) {
        if (this.nlsCheckStart != 0) {
            long elapsed = SystemClock.elapsedRealtime();
            long delay = 20000 - (elapsed - this.nlsCheckStart);
            if (delay > 0) {
                NetworkUtils.postDelayed(this.handler, this.recheckTask, (int) delay, true);
                return;
            }
        }
        try {
            NotificationListener.checkNotificationAccess(context, this.nlsCallback);
        } catch (Exception e) {
        }
    }

    /**
     * A service that is not running is reported at once under a 50 s wake lock, and the pass ends
     * there. Otherwise a 30 s lock is taken when NLS or an unconnected but ready BLE link needs
     * work, and NLS access is checked. If BLE is ready, the first matching rule below picks at
     * most one issue.
     */
    void runCheck(Context context) {
        Debug.isDebuggerConnected();
        Context appCtx = context != null ? context.getApplicationContext() : this.appContext;
        long now = SystemClock.elapsedRealtime();
        this.checkCount++;
        if (appCtx == null) {
            return;
        }
        if (!SensorService.isServiceRunning(appCtx)) {
            acquireWakeLock(50000);
            reportDelayed(UhOhEvent.IssueType.APP_SERVICE_NOT_RUNNING, UhOhEvent.Remedy.RESTART_APP, 0);
            return;
        }
        AppSettings settings = AppSettings.getInstance(appCtx);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean sensorEnabled = settings.isSensorEnabled();
        boolean nlsEnabled = settings.isNotificationEnabled();
        boolean bleReady = sensorEnabled && adapter != null && adapter.isEnabled();
        boolean connected = this.stateTracker.connState == 2;
        if (nlsEnabled || (bleReady && !connected)) {
            acquireWakeLock(30000);
        }
        if (nlsEnabled) {
            checkNls(appCtx);
        }
        if (!bleReady) {
            return;
        }
        boolean csr = AbstractJPodProfile.getChipType() == SocType.SOC_CSR;
        ConnectionStateTracker.ConnectionStats positive = this.stateTracker.conPositiveStats;
        ConnectionStateTracker.ConnectionStats negative = this.stateTracker.conNegativeStats;
        UhOhEvent.IssueType issue = null;
        UhOhEvent.Remedy remedy = null;
        boolean resetAllowed = false;
        // Ten or more SNR drops trigger a BLE reset on any non-CSR chip, whether connected or not.
        if (!csr && this.stateTracker.unstableCount >= 10) {
            issue = UhOhEvent.IssueType.BLE_CONNECT_FAILED;
            remedy = UhOhEvent.Remedy.RESET_BLE;
        } else if (!connected) {
            if (this.stateTracker.lastStateTime != -1L && SystemClock.elapsedRealtime() - this.stateTracker.lastStateTime >= 180000L) {
                issue = UhOhEvent.IssueType.APP_SENSOR_CONNECTOR_STOP;
                remedy = UhOhEvent.Remedy.NOP;
            } else if (this.bleResetCount == 0 && negative.count >= 6 && isDeviceConnected(appCtx)) {
                issue = UhOhEvent.IssueType.BLE_CONNECT_FAILED;
                remedy = UhOhEvent.Remedy.RESET_BLE;
            } else if (csr && positive.count - negative.count >= 30 && positive.avgDuration < 5000L) {
                issue = UhOhEvent.IssueType.BLE_CONNECT_FAILED;
                remedy = UhOhEvent.Remedy.RESET_QBAND;
            } else if (csr && negative.count - positive.count >= 30 && negative.avgSetupSpend < 1000L) {
                issue = UhOhEvent.IssueType.BLE_CONNECT_FAILED;
                remedy = UhOhEvent.Remedy.RESET_QBAND;
            } else if (negative.count >= 6 && negative.avgSetupSpend >= 4000L) {
                issue = UhOhEvent.IssueType.BLE_CONNECT_FAILED;
                remedy = UhOhEvent.Remedy.RESET_BLE;
                resetAllowed = BtUtils.isLocationEnabled(this.appContext);
            }
        } else if (csr && now - positive.timestamp <= 5000L && positive.count - negative.count >= 30 && positive.avgDuration < 5000L) {
            issue = UhOhEvent.IssueType.BLE_CONNECT_FAILED;
            remedy = UhOhEvent.Remedy.RESET_QBAND;
        }
        if (issue != null) {
            UhOhEvent re = new UhOhEvent(issue, remedy);
            re.lbs = resetAllowed;
            dispatch(re, 0);
            // Clearing the failure stats makes later passes count fresh failures, so the same ones
            // do not trigger again.
            this.stateTracker.conNegativeStats.reset();
        }
    }

    /**
     * Arms the check at step backoffType, clamped to the table: -3 gives 3000 ms, 2 gives 180000
     * ms and 9 gives 1800000 ms. It does nothing when every group is disabled.
     */
    void startChecks(int backoffType) {
        if (firstEnabledType() == 0) {
            return;
        }
        if (!this.backoffActive || !this.alarms.isScheduled("UHOH_CHECK")) {
            this.backoffIndex = Math.min(Math.max(backoffType, 0), this.backoffDelays.length - 1);
            int delay = this.backoffDelays[this.backoffIndex];
            this.scheduled = true;
            if (delay == 0) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UhOhWatchdog.this.alarmListener.onAlarm(UhOhWatchdog.this.appContext, "UHOH_CHECK", 0);
                    }
                });
            } else {
                scheduleCheck(delay);
            }
        }
    }

    boolean isScheduled() {
        return this.scheduled;
    }

    /**
     * The tracker sees every adapter change first. Only the moves from 13 to 12 and from 11 to 10
     * produce a report, each with no remedy.
     */
    void onBluetoothState(int newState, int prevState) {
        this.stateTracker.onAdapterState(newState, prevState);
        if (newState == 12 && prevState == 13) {
            report(UhOhEvent.IssueType.BLE_CANNOT_DISABLE_BLUETOOTH);
        } else if (newState == 10 && prevState == 11) {
            report(UhOhEvent.IssueType.BLE_CANNOT_ENABLE_BLUETOOTH);
        }
    }

    /**
     * Posted so that the tracker update and the stats-only tryRecover run on the handler thread in
     * arrival order, together with the tracker's timeout check.
     */
    void onConnectionState(final String addr, final int prevState, final int state, final int status) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                UhOhWatchdog.this.stateTracker.updateConnection(addr, prevState, state, status);
                UhOhWatchdog.this.tryRecover(null);
            }
        });
    }

    /**
     * Runs on the caller's thread; updateSnr is synchronized.
     */
    void onSnrState(int state) {
        this.stateTracker.updateSnr(state);
    }

    /**
     * Does nothing if already started; otherwise it clears the retry counters for this run.
     */
    void start() {
        if (this.started) {
            return;
        }
        this.externalListener = this.alarms.listener == this.alarmListener ? null : this.alarms.listener;
        this.alarms.listener = this.alarmListener;
        IntentFilter itf = new IntentFilter();
        itf.addAction("com.branotix.uhoh.ACTION_REPLY");
        itf.addAction("com.branotix.uhoh.ACTION_TEST_CHECK");
        LocalBroadcastManager.getInstance(this.appContext).registerReceiver(this.replyReceiver, itf);
        this.started = true;
        this.bleResetCount = 0;
        this.restartFailCount = 0;
        this.nlsFailCount = 0;
        this.nlsCheckStart = 0L;
        AppSettings settings = AppSettings.getInstance(this.appContext);
        if (settings.isSensorEnabled()) {
            int prevCount = settings.getRunState(-1);
            // A positive run state stored before this start triggers APP_KILLED_BY_SYSTEM 1000 ms
            // later, unless a debugger is attached. The state is then set to 1 for this run, or to
            // -1 when the sensor is disabled.
            if (prevCount > 0 && !Debug.isDebuggerConnected()) {
                reportDelayed(UhOhEvent.IssueType.APP_KILLED_BY_SYSTEM, UhOhEvent.Remedy.SET_DISABLED, 1000);
            }
            settings.setRunState(1);
            return;
        }
        settings.setRunState(-1);
    }

    /**
     * Cancels the alarm, unregisters the reply receiver and drops every wake-lock hold.
     */
    void stop() {
        if (this.started) {
            cancelCheck();
            LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this.replyReceiver);
            releaseWakeLock(true);
            this.scheduled = false;
            this.started = false;
        }
    }

    /**
     * With a null remedy tryRecover returns false, so the outcome rests on the group flag and the
     * policy.
     */
    boolean report(UhOhEvent.IssueType type) {
        UhOhEvent re = new UhOhEvent(type, null);
        return dispatch(re, 0);
    }

    /**
     * hint is the delay in ms handed to dispatch, and 0 sends at once.
     */
    boolean reportDelayed(UhOhEvent.IssueType type, UhOhEvent.Remedy remedy, int hint) {
        UhOhEvent re = new UhOhEvent(type, remedy);
        return dispatch(re, hint);
    }

    /**
     * srcHint is a delay: above 0, the event is reposted with 0 after that many ms and false is
     * returned whatever happens later. A null event or a negative hint returns false. With 0, the
     * event is dropped if tryRecover takes it; otherwise it is broadcast to this package only when
     * its group is enabled and the policy agrees.
     */
    boolean dispatch(final UhOhEvent re, int srcHint) {
        if (re == null || srcHint < 0) {
            return false;
        }
        if (srcHint > 0) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UhOhWatchdog.this.dispatch(re, 0);
                }
            }, srcHint);
            return false;
        } else if (tryRecover(re)) {
            return false;
        } else {
            boolean enabled = this.typeEnabled[re.issue.getGroup()];
            boolean intent = this.policy.shouldSend(re);
            if (enabled && intent) {
                Intent it = re.createIntent(true);
                it.setPackage(this.appContext.getPackageName());
                this.appContext.sendBroadcast(it);
                this.policy.onSent(re);
                return true;
            }
            return false;
        }
    }
}
