/*
 * Tracks one sensor's connection attempts through a small state machine in updateConnection().
 * Each attempt is timed from its status-0 move into state 1 to its outcome, and a state-2 link
 * that drops to 0 gets its duration recorded; these go into three ConnectionStats. Adapter resets
 * and SNR drops are counted alongside. A timeoutCheck runnable, posted on the shared handler after
 * a successful setup, clears the stats once a link has stayed in state 2. All mutators are
 * synchronized, and toString() takes its snapshot under the same lock.
 */
package com.branotix.ilib.service;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Locale;

import util.DateFormatter;

class ConnectionStateTracker {
    /**
     * Last state passed to updateConnection; starts at 0.
     */
    int connState = 0;
    ConnectionStats conNegativeStats = new ConnectionStats();
    ConnectionStats conPositiveStats = new ConnectionStats();
    int snrState = -1;
    /**
     * elapsedRealtime at the latest status-0 move into state 1; reset(true) sets it to -1.
     */
    long lastStateTime;
    int btResetCount = 0;
    String sensorId = "";
    long lastResetTime = 0;
    /**
     * Receives the same failed-setup times as conNegativeStats but outlives it, because
     * UhOhWatchdog.runCheck resets only conNegativeStats after a report.
     */
    ConnectionStats setupStats = new ConnectionStats();
    int unstableCount = 0;
    /**
     * Example: an attempt begins at 0 ms and connects at 2000, so this runs at 32000. The link is
     * still in state 2 and 32000 - 0 >= 30000, so reset(false) clears the three stats but keeps
     * connState.
     */
    private final Runnable timeoutCheck = new Runnable() {
        @Override
        public void run() {
            long now;
            ConnectionStateTracker.this.handler.removeCallbacks(this);
            if (ConnectionStateTracker.this.connState == 2 && (now = SystemClock.elapsedRealtime()) - ConnectionStateTracker.this.lastStateTime >= 30000) {
                ConnectionStateTracker.this.reset(false);
            }
        }
    };
    private long startTime = System.currentTimeMillis();
    private long createdElapsed = SystemClock.elapsedRealtime();
    private Handler handler;

    /**
     * Accumulates setup times for one outcome and, for successes, connection durations. A value of
     * -1 marks anything not yet recorded.
     */
    public class ConnectionStats {
        int count;
        long lastDuration;
        long timestamp;
        private long setupSum = 0;
        private long durationSum = 0;
        long lastSetupSpend = -1;
        long avgSetupSpend = -1;
        long avgDuration = -1;

        ConnectionStats() {
            reset();
        }

        void reset() {
            this.count = 0;
            this.timestamp = -1L;
            this.lastDuration = -1L;
            this.setupSum = 0L;
            this.durationSum = 0L;
            this.lastSetupSpend = -1L;
            this.avgSetupSpend = -1L;
            this.avgDuration = -1L;
        }

        void addDuration(long dur) {
            this.lastDuration = dur;
            this.durationSum += dur;
            // The divisor is count, the number of setups, not of durations: after two setups and
            // one 4000 ms duration the average is 2000. From updateConnection, count is at least 1
            // here, because timestamp is only set by addSetup.
            this.avgDuration = this.count > 0 ? this.durationSum / this.count : dur;
        }

        void addSetup(long now, long spend) {
            this.count++;
            this.timestamp = now;
            this.lastSetupSpend = spend;
            this.setupSum += spend;
            this.avgSetupSpend = this.setupSum / this.count;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "{count=%d, timestamp=%d, setupSpendL=%d, setupSpendA=%d, durationL=%d, durationA=%d}", Integer.valueOf(this.count), Long.valueOf(this.timestamp), Long.valueOf(this.lastSetupSpend), Long.valueOf(this.avgSetupSpend), Long.valueOf(this.lastDuration), Long.valueOf(this.avgDuration));
        }
    }

    /**
     * A new Handler() binds to the constructing thread's looper.
     */
    public ConnectionStateTracker(Handler handler) {
        this.handler = handler == null ? new Handler() : handler;
    }

    long uptimeSinceCreate() {
        return SystemClock.elapsedRealtime() - this.createdElapsed;
    }

    /**
     * A move from 11 to 12 counts as an adapter reset and stamps lastResetTime. A move from 13 to
     * 10 clears everything.
     */
    synchronized void onAdapterState(int state, int prev) {
        long now = 0;
        if (state == 12 && prev == 11) {
            this.btResetCount++;
            now = SystemClock.elapsedRealtime();
            this.lastResetTime = now;
        } else if (state == 10 && prev == 13) {
            reset(true);
        }
    }

    synchronized void updateConnection(String addr, int prevState, int state, int status) {
        // A different address starts a fresh record; btResetCount, lastResetTime and lastStateTime
        // carry over.
        if (!this.sensorId.equals(addr)) {
            this.sensorId = addr;
            this.connState = 0;
            this.conPositiveStats.reset();
            this.conNegativeStats.reset();
            this.setupStats.reset();
            this.snrState = -1;
            this.unstableCount = 0;
        }
        // Holds the previous state, read before this.connState is overwritten below.
        int connState = this.connState;
        long now = SystemClock.elapsedRealtime();
        // Only a status-0 move into state 1 starts timing; every other event is judged against the
        // previous state.
        if (state == 1 && status == 0) {
            this.connState = state;
            this.lastStateTime = now;
        } else if (connState == 1) {
            long setupDuration = now - this.lastStateTime;
            if (state == 2 && status == 0) {
                this.conPositiveStats.addSetup(now, setupDuration);
                // Removed again by timeoutCheck itself or by reset().
                this.handler.postDelayed(this.timeoutCheck, 30000L);
            } else if (state == 0 && status != 0) {
                this.conNegativeStats.addSetup(now, setupDuration);
                this.setupStats.addSetup(now, setupDuration);
            }
        } else if (connState == 2 && state == 0) {
            ConnectionStats connectionStats = this.conPositiveStats;
            // timestamp is -1 when the stats were cleared after the setup, for example by
            // timeoutCheck, and then no duration is added.
            if (connectionStats.timestamp != -1L) {
                connectionStats.addDuration(now - connectionStats.timestamp);
            }
            // Runs directly, before connState changes. It cancels the pending check and, if 30 s
            // or more have passed since the attempt began, clears all stats, including the
            // duration just added.
            this.timeoutCheck.run();
        }
        // Stored for every event, even one that no branch above handled.
        this.connState = state;
    }

    /**
     * Counts drops from SNR state 1 to 0 and zeroes the count at any state of 2 or above. The
     * sequence 1,0,1,0 leaves 2, and a following 3 leaves 0; UhOhWatchdog acts once the count
     * reaches 10.
     */
    synchronized void updateSnr(int state) {
        int prevState = this.snrState;
        if (state == 0 && prevState == 1) {
            this.unstableCount++;
        } else if (state >= 2) {
            this.unstableCount = 0;
        }
        this.snrState = state;
    }

    /**
     * Always clears the three stats and any pending timeoutCheck. With all set, it also clears
     * connState, snrState, unstableCount and lastStateTime (to -1). btResetCount, lastResetTime
     * and sensorId are kept either way.
     */
    synchronized void reset(boolean all) {
        if (all) {
            this.connState = 0;
            this.lastStateTime = -1;
            this.snrState = -1;
            this.unstableCount = 0;
        }
        this.conPositiveStats.reset();
        this.conNegativeStats.reset();
        this.setupStats.reset();
        this.handler.removeCallbacks(this.timeoutCheck);
    }

    @Override
    public String toString() {
        long lastStateTime;
        int connState;
        int btResetCount;
        String sensorId;
        String positiveStats;
        String negativeStats;
        int snrState;
        int unstableCount;
        // Fields are copied under the lock so the string shows one consistent snapshot. startTime
        // is wall-clock time, while the uptime comes from elapsedRealtime.
        synchronized (this) {
            lastStateTime = this.lastStateTime;
            connState = this.connState;
            btResetCount = this.btResetCount;
            sensorId = this.sensorId;
            positiveStats = this.conPositiveStats.toString();
            negativeStats = this.conNegativeStats.toString();
            snrState = this.snrState;
            unstableCount = this.unstableCount;
        }
        String uptime = DateFormatter.formatDuration(0, uptimeSinceCreate());
        return String.format(Locale.US, "{startTime=%s (%s), btResetCount=%d, sensorID=%s, conState=%d, conSetupTimestamp=%d, conPositiveStat=%s, conNegativeStat=%s, snrState=%d, unstable=%d}", DateFormatter.formatDateTime(this.startTime), uptime, Integer.valueOf(btResetCount), sensorId, Integer.valueOf(connState), Long.valueOf(lastStateTime), positiveStats, negativeStats, Integer.valueOf(snrState), Integer.valueOf(unstableCount));
    }
}
