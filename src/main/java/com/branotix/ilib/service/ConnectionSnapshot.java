/*
 * Public mutable holder for one connection's counters, signal readings and times. firstSeenMs,
 * lastSeenMs, lastAlertMs, lastResetMs and the three RSSI fields all start at -1, and the counts
 * start at zero.
 */
package com.branotix.ilib.service;

public class ConnectionSnapshot {
    public long eventCount;
    public long firstSeenMs;
    public short lastRssi;
    public long lastSeenMs;
    public long lastAlertMs = -1;
    public long lastResetMs = -1;
    public long totalMs = 0;
    public long sampleCount = 0;
    public short bestRssi = -1;
    public short worstRssi = -1;
    public long minLevel = -9999;

    ConnectionSnapshot() {
        this.firstSeenMs = -1L;
        this.lastSeenMs = -1L;
        this.lastRssi = (short) -1;
        this.eventCount = 0L;
    }
}
