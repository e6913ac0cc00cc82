/*
 * Refreshes the device's stored EPO segments through a three-state machine. checkAndUpdateEpoData
 * first asks the device for its clock; EXAMINING then reads segment slots one at a time until
 * segmentCount are held, determineNewEpoList picks the expired ones and asks the planner for
 * replacement packets, and UPDATING writes those packets one after another. Each device callback
 * checks that the state has not changed meanwhile, and an error or a finished run returns to IDLE,
 * which reports the final status to the caller's callback. A call while busy or not ready is
 * answered with status 130.
 */
package com.branotix.bluetooth.le.profile.jpod;

import ble.BtUtils;
import ble.DataCallback;
import app.location.gps.EpoManager;
import app.location.gps.ZoneOffsetLookup;
import logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class EpoUpdater {
    private static final String TAG = "w";
    private static final int segmentCount = EpoSegmentPlanner.SEGMENT_COUNT;
    /**
     * Converts a time through SyncState.toRawTicks; the planner is given this same converter so
     * expiry checks and planning agree.
     */
    private final ZoneOffsetLookup.TimeConverter timeConverter = new ZoneOffsetLookup.TimeConverter() {
        @Override
        public long convert(long time) {
            return SyncState.toRawTicks(time);
        }
    };
    private DataCallback callback;
    private AbstractJPodProfile device;
    /**
     * Set per run; when true every read segment is treated as expired.
     */
    private boolean forceRefresh;
    private EpoSegmentPlanner planner;
    /**
     * Holds the segments read while examining, then is replaced by the packets still to write
     * while updating; null while idle.
     */
    private List<PacketBuffer> segments;
    private EpoState state;

    public EpoUpdater(AbstractJPodProfile device) {
        super();
        this.state = EpoState.IDLE;
        this.device = device;
        this.planner = new EpoSegmentPlanner();
        this.planner.timeConverter = this.timeConverter;
    }

    /**
     * Returns the packets to write, or an empty list if nothing is expired. Without forceAll, a
     * segment counts as expired unless it holds at least 16 bytes, starts with id 160 and has not
     * passed its expiry; the latest expiry hour among the kept segments is where new EPO data
     * starts.
     */
    private List<PacketBuffer> determineNewEpoList(boolean forceAll) {
        // Index 3 is never written, so only the three copied bytes contribute to the value read
        // below.
        byte[] hourBytes = new byte[4];
        // hours since the epoch
        int currentHour = (int) (System.currentTimeMillis() / 3600000L);
        long deviceTime = this.device.getCurrentTime();
        List<PacketBuffer> candidates = new ArrayList<>();
        long latestValidHour = 0L;
        if (forceAll) {
            candidates.addAll(this.segments);
        } else {
            for (PacketBuffer segment : this.segments) {
                if (segment.getPosition() >= 16) {
                    byte[] data = segment.getData();
                    int recordId = BtUtils.readUint8(data, 0);
                    BtUtils.readUint8(data, 1);
                    if (recordId == 160) {
                        // 24-bit hour stored in bytes 8..10
                        hourBytes[0] = data[8];
                        hourBytes[1] = data[9];
                        hourBytes[2] = data[10];
                        // The stored hour plus 6 is the expiry hour; it is compared with the phone
                        // clock in hours and, after scaling to microseconds and converting, with
                        // the device's own time.
                        int expiryHour = ((int) BtUtils.readUint32(hourBytes, 0)) + 6;
                        long expiryTicks = (long) (this.timeConverter.convert(expiryHour * 3600 * 1000000L) * SyncState.tickScale);
                        if (currentHour >= expiryHour || deviceTime >= expiryTicks) {
                            candidates.add(segment);
                        } else if (((long) expiryHour) > latestValidHour) {
                            latestValidHour = expiryHour;
                        }

                        continue;
                    }
                }
                candidates.add(segment);
            }
        }

        int expiredCount = candidates.size();
        if (expiredCount != 0) {
            // Requests data covering 6 hours per expired segment, starting at latestValidHour
            // times 3600; 3 expired segments give a span of 3 * 6 * 3600 = 64800. latestValidHour
            // stays 0 when no segment remained valid.
            List epoSegments = EpoManager.getExistingInstance().getEpoSegments(latestValidHour * 3600L, expiredCount * 6 * 3600);
            // The planner gets no more EPO segments than were expired, and its plan starts at the
            // first candidate's address.
            int count = Math.min(expiredCount, epoSegments.size());
            List<PacketBuffer> result = this.planner.planUpdate(candidates.get(0).address, epoSegments.subList(0, count));
            Logger.error(EpoUpdater.TAG, "[EPO UPD] determineNewEpoList, expired=%d, clkRewind=%b, EPO=%d, result=(%d,0x%x)",
                    expiredCount, Boolean.FALSE, epoSegments.size(), result.size(), !result.isEmpty() ? result.get(0).address : 0);
            return result;
        }

        Logger.error(EpoUpdater.TAG, "[EPO UPD] determineNewEpoList, expired=%d", expiredCount);
        return Collections.emptyList();
    }

    /**
     * Entering IDLE clears the callback, segments and forceRefresh and then reports the status, so
     * a later callback cannot fire twice for the same run.
     */
    private void enterState(EpoState newState, int status) {
        this.state = newState;
        Logger.debug(EpoUpdater.TAG, "[EPO UPD] enterState=" + newState);
        if (newState == EpoState.IDLE) {
            DataCallback done = this.callback;
            if (this.segments != null) {
                this.segments.clear();
                this.segments = null;
            }

            this.callback = null;
            this.forceRefresh = false;
            if (done != null) {
                done.onReceive(null, null, status);
            }
            return;
        }

        if (newState == EpoState.EXAMINING) {
            this.startExamining();
            return;
        }

        if (newState == EpoState.UPDATING) {
            this.startUpdating();
        }
    }

    private void sendSegmentRequest(DataCallback onData) {
        // The slot address is 45056 plus 4096 per segment already read, so the third read uses
        // 45056 + 2 * 4096 = 53248.
        PacketBuffer request = new PacketBuffer(45056 + this.segments.size() * 4096, 19, 0);
        this.device.readData(request.address, request.capacity, request, onData);
    }

    private void startExamining() {
        if (this.segments == null) {
            this.segments = new ArrayList<>();
        } else {
            this.segments.clear();
        }

        this.state = EpoState.EXAMINING;
        Logger.debug(EpoUpdater.TAG, "[EPO UPD] startExamining");
        this.sendSegmentRequest(new DataCallback() {
            @Override
            public void onReceive(byte[] data, Object tag, int status) {
                // A reply arriving after the state moved on is turned into error 130, ending the
                // run.
                if (EpoUpdater.this.state != EpoState.EXAMINING) {
                    status = 130;
                }

                if (status != 0) {
                    EpoUpdater.this.enterState(EpoState.IDLE, status);
                    return;
                }

                // The tag is the request buffer itself, so the received bytes land in the buffer
                // that carries the slot address.
                PacketBuffer segment = (PacketBuffer) tag;
                segment.appendAll(data);
                EpoUpdater.this.segments.add(segment);
                // Reading continues by reusing this callback until segmentCount segments are held.
                if (EpoUpdater.this.segments.size() == EpoUpdater.segmentCount) {
                    List<PacketBuffer> newList = EpoUpdater.this.determineNewEpoList(EpoUpdater.this.forceRefresh);
                    if (newList.isEmpty()) {
                        EpoUpdater.this.enterState(EpoState.IDLE, 0);
                        return;
                    }

                    EpoUpdater.this.segments = newList;
                    EpoUpdater.this.enterState(EpoState.UPDATING, 0);
                    return;
                }

                EpoUpdater.this.sendSegmentRequest(this);
            }
        });
    }

    private void startUpdating() {
        this.state = EpoState.UPDATING;
        Logger.debug(EpoUpdater.TAG, "[EPO UPD] startUpdating");
        PacketBuffer first = this.segments.get(0);
        this.device.writeChunks(first.address, first.getData(), first, new DataCallback() {
            @Override
            public void onReceive(byte[] data, Object tag, int status) {
                if (EpoUpdater.this.state != EpoState.UPDATING) {
                    status = 130;
                }

                if (status != 0) {
                    EpoUpdater.this.enterState(EpoState.IDLE, status);
                    return;
                }

                // Packets are written head first and removed by tag once acknowledged, so the list
                // empties exactly when all writes succeeded.
                EpoUpdater.this.segments.remove((PacketBuffer) tag);
                if (EpoUpdater.this.segments.size() == 0) {
                    EpoUpdater.this.enterState(EpoState.IDLE, 0);
                    return;
                }

                PacketBuffer next = EpoUpdater.this.segments.get(0);
                EpoUpdater.this.device.writeChunks(next.address, next.getData(), next, this);
            }
        });
    }

    public void checkAndUpdateEpoData(boolean forceRefresh, DataCallback callback) {
        boolean ready = this.device.isFullyReady();
        Logger.verbose(EpoUpdater.TAG, "[EPO UPD] checkAndUpdateEpoData, state=%s, roleOk=%b", this.state, Boolean.valueOf(ready));
        // A new run starts only when the device is fully ready and no run is active.
        if (ready && this.state == EpoState.IDLE) {
            this.callback = callback;
            this.forceRefresh = forceRefresh;
            DataCallback onClock = new DataCallback() {
                @Override
                public void onReceive(byte[] data, Object tag, int status) {
                    if (status == 0) {
                        // The clock reply updates the shared sync state, so the device time used
                        // for expiry checks is current.
                        EpoUpdater.this.device.getHost().state.parseClock(data, EpoUpdater.this.device.lastReceiveTime);
                    }

                    // Examining starts even when the clock request failed, just without a fresh
                    // clock.
                    EpoUpdater.this.enterState(EpoState.EXAMINING, 0);
                }
            };
            if (!this.device.sendCommand(0, 16777215, null, null, onClock)) {
                // If the command could not be sent, the callback runs at once with status 129.
                onClock.onReceive(null, null, 129);
            }

            return;
        }

        if (callback != null) {
            callback.onReceive(null, null, 130);
        }
    }

    public enum EpoState {
        IDLE,
        EXAMINING,
        UPDATING
    }
}
