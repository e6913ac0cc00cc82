package com.branotix.ilib.service;

import android.content.Context;
import android.location.Location;
import db.HeartRateRecord;
import com.branotix.ilib.service.LocationRecord;
import db.QBandRecord;
import log.Logger;
import java.util.ArrayList;
import java.util.Date;

/**
 * Combines heart rate, location and QBand events into per-sample workout distance, speed, pace and
 * timing, and buffers records for each device.
 */
public class WorkoutTracker {
    private static final String TAG;
    private static final Boolean DEBUG;
    private static final int[][][][][] LOOKUP_TABLE;
    private double tickStartDistance;
    private long locLastEventTime;
    private double locLastDistance;
    private long locLastSampleTime;
    private long prevMoveLocTime;
    private long locFixCount;
    private double prevMoveLatitude;
    private double prevMoveLongitude;
    private boolean started;
    private boolean lastMoveFromQBand;
    private double curLatitude;
    public long curSpeed;
    private double curLongitude;
    private long qbandLastSpeed;
    public long altitude;
    private double prevLatitude;
    private long qbandLastCadence;
    public long curPace;
    private double prevLongitude;
    public short heartRate;
    public long maxSpeed;
    private short qbandCountdown;
    public long minPace;
    private long deviceFlags;
    private long qbandLastEventTime;
    public long aveSpeed;
    private short heartRateZone;
    public double aveStrideDist;
    public long aveMovingSpeed;
    private boolean ignoreQBand;
    public long aveMovingPace;
    private long prevSpeed;
    private boolean speedLost;
    private int locFlushCountdown;
    private long prevPace;
    private long lastTime;
    private int hrmFlushCountdown;
    private long prevMoveEventTime;
    public long actionTime;
    private int qbandFlushCountdown;
    public short heartRatePercent;
    private double internalDistance;
    public double actionDistance;
    private double curDistance;
    private long actionStartTime;
    public double stepDistance;
    private long distanceTime;
    private double actionDistanceBase;
    public long steps;
    private double movingDistance;
    private long movingTime;
    public short runCadence;
    private String label;
    private boolean calibrating;
    private short hrmCountdown;
    private long hrmLastEventTime;
    public long tickSpeed;
    private boolean hrmTimedOut;
    private boolean flushing;
    public double estimatedDistance;
    private long hrmSpeed;
    private Context context;
    private double extraDistance;
    private float strideFactor;
    private float speedFactor;
    private boolean qbandWaiting;
    public long mode;
    private short sensorState;
    private boolean qbandTimedOut;
    public int sportType;
    private int pendingLocStatus;
    private long qbandSpeed;
    private int locStatus;
    private double lastAccuracy;
    private double elevationGain;
    public long startTime;
    private int prevLocStatus;
    private long qbandEventTick;
    public long currentTime;
    public long totalDuration;
    private boolean locWaiting;
    private long locEventTick;
    public long totalDistance;
    private boolean locTimedOut;
    private long gpsSpeed;
    private short locCountdown;
    // slots: 0 = heart rate, 1 = location, 4 = QBand
    private DeviceEvent[] onlineEvents = new DeviceEvent[5];
    private float[] distanceResult = new float[1];
    private ArrayList<QBandGpsEntry> qbandGpsList = new ArrayList<>();
    private ArrayList<QBandPodEntry> qbandPodList = new ArrayList<>();
    private double[] coefficients = new double[14];
    private ArrayList<LocationRecord> locDbBufferList = new ArrayList<>();
    private ArrayList<HeartRateRecord> hrmDbBufferList = new ArrayList<>();
    private ArrayList<QBandRecord> qbandDbBufferList = new ArrayList<>();
    private short retryCount = 5;
    private ArrayList<Segment> segments = new ArrayList<>();

    /**
     * Runs one sample at time, given in seconds (it is multiplied by 1000 for Date). Distance
     * comes from location first. QBand is used only after location times out, and only for running
     * or sportType 2. Heart rate supplies only an estimate when neither of the others is
     * available. After that, the method updates speeds, averages, timeouts and buffers, and
     * notifies listeners last.
     */
    public void processSample(long time) {
        long intervalTime = time - lastTime;
        lastTime = time;
        currentTime = time;
        totalDuration += intervalTime;
        Date date = new Date(time * 1000L);
        Boolean debug = DEBUG;
        if (debug) {
            Logger.print(TAG,
                    "TIME -     current time:    " + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds());
        }
        locEventTick = -1L;
        qbandEventTick = -1L;
        int status = this.locStatus;
        DeviceEvent[] hrmSlots = this.onlineEvents;
        double hrmDistance;
        long flags;
        if (hrmSlots[0] != null) {
            HeartRateEvent hrmEvent = (HeartRateEvent) hrmSlots[0];
            // Event times are in milliseconds and are turned into whole seconds to match the
            // sample time.
            long hrmEventTime = hrmEvent.timeMillis / 1000L;
            long lastHrmTime = this.hrmLastEventTime;
            // The first heart rate event after a reset passes an interval of 0.
            hrmDistance = processHrmEvent(time, lastHrmTime == 0L ? 0L : hrmEventTime - lastHrmTime, hrmEvent);
            hrmTimedOut = false;
            this.hrmCountdown = 4;
            flags = 1L;
        } else {
            flags = 0L;
            hrmDistance = 0.0;
        }
        DeviceEvent[] locSlots = this.onlineEvents;
        long locIntervalTime;
        double locDistance;
        if (locSlots[1] != null) {
            LocationEvent locEvent = (LocationEvent) locSlots[1];
            status = locEvent.status;
            this.locStatus = status;
            long locEventTime = locEvent.timeMillis / 1000L;
            long lastLocTime;
            // The interval is zero on the first event after speed was lost (prevMoveEventTime is
            // cleared at 615) or after a location timeout (locLastEventTime is cleared at 643).
            // This keeps the gap itself from being counted. The interval uses locLastEventTime as
            // it stands before processLocationEvent is called.
            if (prevMoveEventTime != 0L && (lastLocTime = locLastEventTime) != 0L) {
                locIntervalTime = locEventTime - lastLocTime;
            } else {
                locIntervalTime = 0L;
            }
            locDistance = processLocationEvent(time, locEvent);
            locTimedOut = false;
            this.locCountdown = 7;
            flags |= 2L;
        } else {
            locIntervalTime = 0L;
            locDistance = 0.0;
        }
        DeviceEvent[] qbandSlots = this.onlineEvents;
        double qbandDistance;
        long qbandIntervalTime;
        if (qbandSlots[4] != null) {
            QBandEvent qbandEvent = (QBandEvent) qbandSlots[4];
            long qbandEventTime = qbandEvent.timeMillis / 1000L;
            long lastQBandTime;
            if (prevMoveEventTime != 0L && (lastQBandTime = qbandLastEventTime) != 0L) {
                qbandIntervalTime = qbandEventTime - lastQBandTime;
            } else {
                qbandIntervalTime = 0L;
            }
            qbandDistance = processQBandEvent(time, qbandIntervalTime, qbandEvent);
            // An ignored QBand event is dropped from its slot. The distance branches below then
            // never see it, and its countdown and flag are not refreshed.
            if (ignoreQBand) {
                this.onlineEvents[4] = null;
            } else {
                qbandTimedOut = false;
                flags |= 8L;
                qbandCountdown = 6;
            }
        } else {
            qbandDistance = 0.0;
            qbandIntervalTime = 0L;
        }
        // Bit 0x10 is set on every sample. Bits 1, 2 and 8 mark heart rate, location and QBand
        // events.
        long resultFlags = 0x10L | flags;
        if (debug) {
            Logger.print(TAG, "           ---");
            Logger.print(TAG, "           interval time:   " + intervalTime + " (sec.)");
            Logger.print(TAG, "           total duration:  " + totalDuration / 3600L + ":" + totalDuration % 3600L / 60L + ":"
                    + totalDuration % 60L);
        }
        tickSpeed = 0L;
        // actionDistanceBase is set to the distance before this sample adds anything. The delta at
        // 694 therefore covers only the distance added during this sample.
        tickStartDistance = actionDistanceBase = internalDistance;
        long moveInterval;
        int speedUpdated;
        double moveDistance;
        if (this.onlineEvents[1] != null) {
            if (debug) {
                Logger.print(TAG, "           --> LOCATION event");
            }
            prevSpeed = curSpeed;
            prevPace = curPace;
            if ((curSpeed = this.gpsSpeed) != -1L) {
                speedUpdated = 1;
            } else {
                speedUpdated = 0;
            }
            double ratio;
            // The ratio scales the reported GPS distance by how long it has been since the last
            // movement event, relative to this event's own interval. For example, 3 s since the
            // last move over a 2 s event interval gives a ratio of 1.5, so 10 m becomes 15 m. A
            // zero interval keeps the full distance, and the ratio is clamped to the range 0 to
            // 10.
            if (locIntervalTime == 0L) {
                ratio = 1.0;
            } else {
                ratio = (double) (locLastEventTime - prevMoveEventTime) / locIntervalTime;
            }
            if (debug) {
                Logger.print(TAG, "                            (_mLocLastEventTime: " + locLastEventTime
                        + ", _mPrevMoveEventTime: " + prevMoveEventTime);
                Logger.print(TAG, "                            (dRatio: " + ratio + ", lLocIntervalTime: " + locIntervalTime);
            }
            if (ratio > 10.0) {
                if (debug) {
                    Logger.print(TAG, "                            --> dRatio: " + 10.0
                            + " ... > MAX_EXPIRE_SIGNAL_TIMEOUT (ERROR)");
                }
                ratio = 10.0;
            } else if (ratio < 0.0) {
                if (debug) {
                    Logger.print(TAG, "                            --> dRatio: " + 0.0 + " ... < 0 (ERROR)");
                }
                ratio = 0.0;
            }
            double newDistance = ratio * locDistance;
            if (debug) {
                Logger.print(TAG, "           cur new distance:  " + newDistance + " (m) ... [cur gps dis. == " + locDistance
                        + " (m)]");
            }
            if (speedUpdated != 0) {
                // A zero distance adds no moving time.
                if (newDistance == 0.0) {
                    moveInterval = 0L;
                } else {
                    moveInterval = locIntervalTime;
                }
                if (debug) {
                    Logger.print(TAG, "           --> [EVENT_LOC_DEV] --> SPD");
                    Logger.print(TAG, "           cur move dist.:  " + newDistance + " (m)");
                    Logger.print(TAG, "           move interval:   " + moveInterval + " (sec)");
                    Logger.print(TAG, "   \t       --> _mPrevMoveEventTime: " + prevMoveEventTime);
                }
                moveDistance = newDistance;
            } else {
                moveInterval = 0L;
                moveDistance = 0.0;
            }
            // This is updated only after the ratio above is computed, because the ratio reads its
            // old value.
            prevMoveEventTime = locLastEventTime;
            // without a QBand move in between, measure the distance between the last two positions
            if (!lastMoveFromQBand && newDistance == 0.0) {
                double fromLat = prevLatitude;
                // Any coordinate equal to -1.0 counts as unknown, and the fallback measurement is
                // skipped.
                if (fromLat != -1.0) {
                    double fromLon = prevLongitude;
                    if (fromLon != -1.0) {
                        double toLat = curLatitude;
                        if (toLat != -1.0) {
                            double toLon = curLongitude;
                            if (toLon != -1.0) {
                                Location.distanceBetween(fromLat, fromLon, toLat, toLon, distanceResult);
                                newDistance = distanceResult[0];
                                if (debug) {
                                    Logger.print(TAG, "           --> update cur new distance:  " + newDistance + " (m) ... ["
                                            + prevLatitude + "," + prevLongitude + "] -> [" + curLatitude + ","
                                            + curLongitude + "] ... no other dev. evt.");
                                }
                                // During calibration, a position-derived distance is written onto
                                // the newest qbandGpsList entry and also added to extraDistance.
                                // This distance goes into internalDistance but not into
                                // moveDistance, which was already fixed above.
                                if (locDistance == 0.0 && this.calibrating && locFixCount > 0L) {
                                    int size = qbandGpsList.size();
                                    if (size > 0) {
                                        qbandGpsList.get(size - 1).distance = newDistance;
                                    }
                                    extraDistance += newDistance;
                                }
                            }
                        }
                    }
                }
            }
            // The previous position moves forward on every location event, so the next fallback
            // measures from this fix.
            prevLatitude = curLatitude;
            prevLongitude = curLongitude;
            double total = internalDistance + newDistance;
            internalDistance = total;
            double current = curDistance;
            // A curDistance of -1.0 means unset, so the first contribution replaces it instead of
            // adding to it.
            if (current == -1.0) {
                curDistance = newDistance;
            } else {
                curDistance = current + newDistance;
            }
            distanceTime += locIntervalTime;
            // totalDistance is truncated to whole meters.
            totalDistance = (long) total;
            deviceFlags = 2L;
            tickSpeed = curSpeed;
            this.estimatedDistance = total;
            lastMoveFromQBand = false;
            if (debug) {
                Logger.print(TAG, "           total distance:  " + totalDistance + " (m)");
                Logger.printf(TAG, "NOVA(*):   internal dist.:  %f = %f + %f (m)", internalDistance,
                        internalDistance - newDistance, newDistance);
            }
        } else {
            // Location falls back to QBand or heart rate only once locCountdown reaches 0. A
            // location event sets the countdown to 7, and the same sample decrements it to 6. Six
            // more samples without an event bring it to 0, so the seventh sample after the last
            // event is the first to take this branch.
            if (this.locCountdown <= 0) {
                if (debug) {
                    Logger.print(TAG, "           --> LOCATION timeout");
                }
                deviceFlags = 0L;
                // QBand distance is used only for running sports or sportType 2.
                if (this.onlineEvents[4] != null && (WorkoutTypes.isRunning(sportType) || sportType == 2)) {
                    if (debug) {
                        Logger.print(TAG, "           --> QBAND event");
                    }
                    prevSpeed = curSpeed;
                    prevPace = curPace;
                    if ((curSpeed = qbandSpeed) != -1L) {
                        speedUpdated = 1;
                    } else {
                        speedUpdated = 0;
                    }
                    double ratio;
                    if (qbandIntervalTime == 0L) {
                        ratio = 0.0;
                    } else {
                        ratio = (double) (qbandLastEventTime - prevMoveEventTime) / qbandIntervalTime;
                    }
                    if (debug) {
                        Logger.print(TAG, "                            (_mQBandLastEventTime: " + qbandLastEventTime
                                + ", _mPrevMoveEventTime: " + prevMoveEventTime);
                        Logger.print(TAG, "                            (dRatio: " + ratio + ", lQBandIntervalTime: "
                                + qbandIntervalTime);
                    }
                    if (ratio > 10.0) {
                        if (debug) {
                            Logger.print(TAG, "                            --> dRatio: " + 10.0
                                    + " ... > MAX_EXPIRE_SIGNAL_TIMEOUT (ERROR)");
                        }
                        ratio = 10.0;
                    } else if (ratio < 0.0) {
                        if (debug) {
                            Logger.print(TAG, "                            --> dRatio: " + 0.0 + " ... < 0 (ERROR)");
                        }
                        ratio = 0.0;
                    }
                    if (speedUpdated != 0) {
                        moveDistance = ratio * qbandDistance;
                        moveInterval = qbandIntervalTime;
                    } else {
                        moveDistance = 0.0;
                        moveInterval = 0L;
                    }
                    prevMoveEventTime = qbandLastEventTime;
                    double total = internalDistance += qbandDistance;
                    double current = curDistance;
                    if (current == -1.0) {
                        curDistance = qbandDistance;
                    } else {
                        curDistance = current + qbandDistance;
                    }
                    distanceTime += qbandIntervalTime;
                    totalDistance = (long) total;
                    deviceFlags |= getDeviceTypeFlag(context, false);
                    tickSpeed = curSpeed;
                    this.estimatedDistance = internalDistance;
                    lastMoveFromQBand = true;
                    if (debug) {
                        Logger.print(TAG, "           --> [EVENT_QBAND_DEV] --> SPD");
                        Logger.print(TAG, "           total distance:  " + totalDistance + " (m) ... [cur qband dis. == "
                                + (float) qbandDistance + " (m)]");
                        Logger.print(TAG, "           cur move dist.:  " + moveDistance + " (m)");
                        Logger.print(TAG, "           move interval:   " + moveInterval + " (sec)");
                        Logger.print(TAG, "   \t       --> _mPrevMoveEventTime: " + prevMoveEventTime);
                    }
                } else {
                    // Heart rate takes over once the QBand countdown has run out, or when the
                    // sport cannot use QBand distance.
                    if (qbandCountdown <= 0 || (!WorkoutTypes.isRunning(sportType) && sportType != 2 ? 0 : 1) == 0) {
                        if (debug) {
                            Logger.print(TAG, "           --> QBAND timeout");
                        }
                        double estimate;
                        double internal;
                        if (this.onlineEvents[0] != null) {
                            if (debug) {
                                Logger.print(TAG, "           --> HEARTRATE event");
                                Logger.print(TAG, "           --> [EVENT_HRM_DEV] --> ignore SPD");
                            }
                            tickSpeed = hrmSpeed;
                            estimate = this.estimatedDistance;
                            internal = internalDistance;
                            // estimatedDistance never falls behind internalDistance. The heart
                            // rate distance is added to whichever of the two is larger. For
                            // example, estimated 120 and internal 100 with 5 m gives 125, while
                            // estimated 90 and internal 100 gives 105.
                            if (!(estimate <= internal)) {
                                this.estimatedDistance = estimate + hrmDistance;
                            } else {
                                this.estimatedDistance = internal + hrmDistance;
                            }
                        } else if (this.hrmCountdown <= 0) {
                            if (debug) {
                                Logger.print(TAG, "           --> HEARTRATE timeout");
                            }
                            tickSpeed = 0L;
                        } else {
                            if (debug) {
                                Logger.print(TAG, "           --> wait HEARTRATE event ... " + (int) this.hrmCountdown);
                            }
                            tickSpeed = hrmSpeed;
                            estimate = this.estimatedDistance;
                            internal = internalDistance;
                            if (!(estimate <= internal)) {
                                this.estimatedDistance = estimate + hrmDistance;
                            } else {
                                this.estimatedDistance = internal + hrmDistance;
                            }
                        }
                    } else if (debug) {
                        Logger.print(TAG, "           --> wait QBAND event ... " + qbandCountdown);
                    }
                    // The heart rate paths never set a speed update or moving time.
                    speedUpdated = 0;
                    moveDistance = 0.0;
                    moveInterval = 0L;
                }
            } else {
                if (debug) {
                    Logger.print(TAG, "           --> wait LOCATION event ... " + this.locCountdown);
                }
                speedUpdated = 0;
                moveDistance = 0.0;
                moveInterval = 0L;
            }
        }
        if (debug) {
            Logger.print(TAG, "           cur distance:    " + curDistance + " (m)");
        }
        if (speedUpdated != 0) {
            long speed = curSpeed;
            if (speed != 0L && speed != -1L) {
                // Speeds are in meters per hour (they are logged /1000 as km/h), so pace is in
                // seconds per km. For example, 10000 m/h gives 3600000 / 10000 = 360 s, which is
                // 6:00 per km. Speeds of 0 and -1 give a pace of -1.
                curPace = 3600000L / speed;
            } else {
                curPace = -1L;
            }
            long pace = curPace;
            // minPace changes only when a new maximum speed is reached, so it is the pace at top
            // speed.
            if (maxSpeed < speed) {
                maxSpeed = speed;
                if (speed != 0L) {
                    minPace = pace;
                }
            }
        }
        long duration = totalDuration;
        if (duration != 0L) {
            // Average speed in m/h, capped at maxSpeed. For example, 1500 m over 600 s gives 9000
            // m/h.
            long speed = aveSpeed = (long) (internalDistance * 3600.0 / duration);
            long max = maxSpeed;
            if (speed > max) {
                aveSpeed = max;
            }
        }
        if (debug) {
            Logger.print(TAG, "           ave. speed:      " + aveSpeed / 1000.0 + " (km/hr)");
        }
        // Moving totals grow only when a move interval was recorded this sample.
        if (moveInterval != 0L) {
            movingDistance += moveDistance;
            this.movingTime += moveInterval;
            if (debug) {
                Logger.print(TAG, "           moving time:     " + this.movingTime / 3600L + ":"
                        + this.movingTime % 3600L / 60L + ":" + this.movingTime % 60L);
                Logger.print(TAG, "           moving distance: " + movingDistance + "(m)");
            }
            long movingTime = this.movingTime;
            if (movingTime != 0L) {
                aveMovingSpeed = (long) (movingDistance * 3600.0 / movingTime);
                updateAvePace();
            }
        } else if (debug) {
            Logger.print(TAG, "           moving time:     " + this.movingTime / 3600L + ":" + this.movingTime % 3600L / 60L
                    + ":" + this.movingTime % 60L);
            Logger.print(TAG, "           moving distance: " + movingDistance + "(m)");
        }
        if (debug) {
            String message;
            if (this.movingTime != 0L) {
                Logger.print(TAG, "           ave. movingspd:  " + aveMovingSpeed / 1000.0 + " (km/hr)");
                message = "           ave. movingpace: " + aveMovingPace / 3600L + ":" + aveMovingPace % 3600L / 60L + ":"
                        + aveMovingPace % 60L;
            } else {
                Logger.print(TAG, "           ave. movingspd:  - (km/hr)");
                message = "           ave. movingpace: -";
            }
            Logger.print(TAG, message);
        }
        if (debug) {
            Logger.print(TAG, "           current speed:   " + curSpeed / 1000.0 + " (km/hr)");
            Logger.print(TAG, "           current pace:    " + curPace / 3600L + ":" + curPace % 3600L / 60L + ":"
                    + curPace % 60L);
            Logger.print(TAG, "           max. speed:      " + maxSpeed / 1000.0 + " (km/hr)");
            Logger.print(TAG, "           min. pace:       " + minPace / 3600L + ":" + minPace % 3600L / 60L + ":"
                    + minPace % 60L);
        }
        // Each event is consumed exactly once. The slots are cleared below, so a later sample
        // without a new event takes the countdown paths.
        DeviceEvent[] slots = this.onlineEvents;
        if (slots[1] != null) {
            this.locWaiting = false;
        }
        if (slots[4] != null) {
            qbandWaiting = false;
        }
        slots[0] = null;
        slots[1] = null;
        slots[4] = null;
        if (resultFlags != 0L) {
            updateStatistics(intervalTime, false);
        }
        int hrmLost;
        if (hasHrm()) {
            // The countdown falls by one each sample. At zero, the heart rate values are reset to
            // -1.
            short countdown = this.hrmCountdown;
            if (countdown > 0) {
                this.hrmCountdown = (short) (countdown - 1);
            }
            if (this.hrmCountdown == 0) {
                heartRate = -1;
                heartRateZone = -1;
                heartRatePercent = -1;
                if (debug) {
                    Logger.print(TAG, "           --> loss HRM data ... reset heartrate");
                }
                hrmLost = 1;
            } else {
                hrmLost = 0;
            }
        } else {
            hrmLost = 0;
        }
        int locLost;
        if (hasLocation()) {
            short countdown = this.locCountdown;
            if (countdown > 0) {
                this.locCountdown = (short) (countdown - 1);
            }
            if (this.locCountdown == 0) {
                prevLocStatus = -1;
                prevMoveLocTime = 0L;
                prevMoveLatitude = -1.0;
                prevMoveLongitude = -1.0;
                if (debug) {
                    Logger.print(TAG, "           --> loss GPS data ... set _mPrevMoveLocation = null");
                }
                if (status != prevLocStatus) {
                    // Statuses 5, 9 and 10 are treated as standing still rather than as loss.
                    // Speed becomes 0, locCountdown restarts at 7, and no timeout record is
                    // written.
                    if (status != 5 && status != 9 && status != 10) {
                        this.gpsSpeed = -1L;
                        altitude = -9999L;
                        if (debug) {
                            Logger.print(TAG, "           --> loss loc data ... reset gps_spd,alt.");
                        }
                        locLost = 1;
                    } else {
                        this.gpsSpeed = 0L;
                        prevLocStatus = this.pendingLocStatus;
                        this.pendingLocStatus = 0;
                        this.locCountdown = 7;
                        if (debug) {
                            Logger.print(TAG, "                  --> no moving ... gps_spd=0");
                        }
                        locLost = 0;
                    }
                } else {
                    locLost = 0;
                }
            } else {
                locLost = 0;
            }
        } else {
            locLost = 0;
        }
        int qbandLost;
        if (hasQBand()) {
            short countdown = qbandCountdown;
            if (countdown > 0) {
                qbandCountdown = (short) (countdown - 1);
            }
            // At zero, the QBand speed and cadence are reset to -1.
            if (qbandCountdown == 0) {
                qbandSpeed = -1L;
                runCadence = -1;
                if (debug) {
                    Logger.print(TAG, "           --> loss QBAND data ... reset run_spd,run_cadence (RUN)");
                }
                qbandLost = 1;
            } else {
                qbandLost = 0;
            }
        } else {
            qbandLost = 0;
        }
        int noSpeed;
        // No speed is available when both sources report -1.
        if (this.gpsSpeed == -1L && qbandSpeed == -1L) {
            noSpeed = 1;
        } else {
            noSpeed = 0;
        }
        // When no event set the speed this sample, the speed carries over from gpsSpeed, or from
        // qbandSpeed for running or sportType 2, unless that source is lost. If no source is left,
        // speed becomes -1 and prevMoveEventTime is cleared, so the next event starts with a zero
        // interval.
        if (speedUpdated == 0) {
            if (hasLocation()) {
                if (locLost == 0) {
                    curSpeed = this.gpsSpeed;
                } else if (!hasQBand() || !WorkoutTypes.isRunning(sportType) && sportType != 2 || qbandLost != 0) {
                    noSpeed = 1;
                } else {
                    curSpeed = qbandSpeed;
                }
            } else if (!hasQBand() || !WorkoutTypes.isRunning(sportType) && sportType != 2 || qbandLost != 0) {
                noSpeed = 1;
            } else {
                curSpeed = qbandSpeed;
            }
            if (noSpeed != 0) {
                curSpeed = -1L;
                prevMoveEventTime = 0L;
            }
            long speed = curSpeed;
            if (speed != 0L && speed != -1L) {
                curPace = 3600000L / speed;
            } else {
                curPace = -1L;
            }
            if (maxSpeed < speed) {
                maxSpeed = speed;
                if (speed != 0L) {
                    minPace = curPace;
                }
            }
        }
        // Only one timeout record is written per loss, and hrmTimedOut guards it until the next
        // event clears it at 137. Clearing hrmLastEventTime makes the next event's interval zero.
        if (hrmLost != 0 && !hrmTimedOut) {
            hrmTimedOut = true;
            this.hrmLastEventTime = 0L;
            HeartRateRecord hrmRecord = new HeartRateRecord();
            hrmRecord.setTime(time);
            hrmRecord.setHeartRate(-1);
            hrmDbBufferList.add(hrmRecord);
            if (debug) {
                Logger.print(TAG, "                  !!! add TIMEOUT to _mHrmDbBufferList ... size:" + hrmDbBufferList.size());
            }
        }
        // The location timeout clears the last event time, distance and sample time, and sets
        // locFixCount to -1. The record uses -1 speed and coordinates to mark the gap.
        if (locLost != 0 && !locTimedOut) {
            locTimedOut = true;
            locLastEventTime = 0L;
            locLastDistance = 0.0;
            locLastSampleTime = 0L;
            locFixCount = -1L;
            LocationRecord locRecord = new LocationRecord();
            locRecord.setTime(time);
            locRecord.setSpeed(-1L);
            locRecord.setLatitude(-1L);
            locRecord.setLongitude(-1L);
            locRecord.setHeartRate(heartRate);
            locDbBufferList.add(locRecord);
            if (debug) {
                Logger.print(TAG, "                  !!! add TIMEOUT to _mLocDbBufferList ... size:" + locDbBufferList.size());
            }
        }
        // The QBand timeout record marks the gap with -1 speed, zero cadence and steps, and -1
        // heart rate.
        if (qbandLost != 0 && !qbandTimedOut) {
            qbandTimedOut = true;
            qbandLastEventTime = 0L;
            qbandLastSpeed = -1L;
            qbandLastCadence = -1L;
            QBandRecord qbandRecord = new QBandRecord();
            qbandRecord.setTime(time);
            qbandRecord.setSpeed(-1L);
            qbandRecord.setCadence(0);
            qbandRecord.setSteps(0L);
            qbandRecord.setHeartRate((short) -1);
            qbandDbBufferList.add(qbandRecord);
            if (debug) {
                Logger.print(TAG, "                  !!! add TIMEOUT to _mQBandDbBufferList ... size:"
                        + qbandDbBufferList.size());
            }
        }
        if (noSpeed != 0 && !speedLost) {
            speedLost = true;
        }
        boolean timedOut;
        if (resultFlags == 0L) {
            if (!WorkoutTypes.isRunning(sportType) && sportType != 2
                    ? hasHrm() && hrmLost == 0 || hasLocation() && locLost == 0
                    : hasHrm() && hrmLost == 0 || hasLocation() && locLost == 0 || hasQBand() && qbandLost == 0) {
                timedOut = false;
            } else {
                timedOut = true;
            }
            updateStatistics(intervalTime, timedOut);
        } else {
            timedOut = false;
        }
        // actionStartTime is -1 while action timing is paused. Otherwise it holds the previous
        // sample's time (see 721), so elapsed is the gap since that sample.
        long actionStart = actionStartTime;
        if (actionStart != -1L) {
            long elapsed = time - actionStart;
            double distanceDelta = internalDistance - actionDistanceBase;
            long newActionTime = actionTime + elapsed;
            if (debug) {
                Logger.print(TAG, "           action time:     " + newActionTime / 3600L + ":" + newActionTime % 3600L / 60L
                        + ":" + newActionTime % 60L + " = " + actionTime / 3600L + ":" + actionTime % 3600L / 60L + ":"
                        + actionTime % 60L + " + " + elapsed / 3600L + ":" + elapsed % 3600L / 60L + ":" + elapsed % 60L);
            }
            actionTime = newActionTime;
            double newActionDistance = actionDistance + distanceDelta;
            if (debug) {
                if (distanceDelta == 0.0) {
                    Logger.printf(TAG, "           action distance: %f (m)", newActionDistance);
                } else {
                    Logger.printf(TAG, "NOVA(*):   action distance: %f = %f + %f (m)", newActionDistance, actionDistance,
                            distanceDelta);
                }
            }
            actionDistance = newActionDistance;
        }
        if (debug) {
            Logger.print(TAG, "           event timeout:   " + timedOut);
        }
        double distanceBase;
        // A timeout pauses action time and distance until a later sample starts them again.
        if (timedOut) {
            actionStartTime = -1L;
            distanceBase = -1.0;
        } else {
            actionStartTime = time;
            distanceBase = internalDistance;
        }
        actionDistanceBase = distanceBase;
        // While both sources are live, the stride is calibrated every sample. If either source is
        // lost while the lists still hold data, one last calibration runs with flushing set, and
        // then the lists are cleared.
        if (hasLocation() && hasQBand() && this.calibrating) {
            boolean calibrated;
            if (locLost == 0 && qbandLost == 0) {
                calibrated = calibrateStride();
            } else if ((qbandPodList.isEmpty() && qbandGpsList.isEmpty() ? 0 : 1) != 0) {
                flushing = true;
                calibrated = calibrateStride();
                flushing = false;
                resetStrideLists();
            } else {
                calibrated = false;
            }
            if (calibrated) {
                double stride = aveStrideDist;
                if (stride != -1.0) {
                    // aveStrideDist is in centimeters, so dividing by 100 gives meters. For
                    // example, 80 cm over 1000 steps gives 800 m.
                    stepDistance = stride * this.steps / 100.0;
                }
            } else if (WorkoutTypes.isRunning(sportType)) {
                long stepCount = this.steps;
                // A stride is derived only after at least 10 steps. For example, 500 m over 625
                // steps gives 80 cm.
                if (stepCount >= 10L) {
                    aveStrideDist = stepDistance * 100.0 / stepCount;
                    if (debug) {
                        Logger.printf(TAG, "NOVA:         --> ave stride dist: %f (cm) ... from TBL (%f/%d)", aveStrideDist,
                                stepDistance * 100.0, this.steps);
                    }
                }
            }
            if (debug) {
                Logger.print(TAG, "                  qband-GPS list count: " + qbandGpsList.size());
                Logger.print(TAG, "                  qband-POD list count: " + qbandPodList.size());
            }
        } else {
            if (WorkoutTypes.isRunning(sportType) && hasQBand()) {
                long stepCount = this.steps;
                if (stepCount >= 10L) {
                    aveStrideDist = stepDistance * 100.0 / stepCount;
                    if (debug) {
                        Logger.printf(TAG, "NOVA:         --> ave stride dist: %f (cm) ... from TBL (%f/%d)", aveStrideDist,
                                stepDistance * 100.0, this.steps);
                    }
                }
            }
            resetStrideLists();
        }
        // In mode 1, buffers are written on countdowns: heart rate every 25 samples, location
        // every 20, QBand every 40. commitBuffers runs before the individual flushes whenever any
        // countdown hits zero.
        if (mode == 1L) {
            int locLeft = --locFlushCountdown;
            int hrmLeft = --hrmFlushCountdown;
            int qbandLeft = --qbandFlushCountdown;
            if (hrmLeft == 0 || locLeft == 0 || qbandLeft == 0) {
                commitBuffers(false);
            }
            if (hrmFlushCountdown == 0) {
                hrmFlushCountdown = 25;
                if (hasHrm()) {
                    flushHrmBuffer();
                }
            }
            if (locFlushCountdown == 0) {
                locFlushCountdown = 20;
                if (hasLocation()) {
                    flushLocBuffer();
                }
            }
            if (qbandFlushCountdown == 0) {
                qbandFlushCountdown = 40;
                if (hasQBand()) {
                    flushQBandBuffer();
                }
            }
        } else {
            // In other modes, buffers are flushed only once they exceed a size limit.
            if (hasHrm() && hrmDbBufferList.size() > 125) {
                flushHrmBuffer();
            }
            if (hasLocation() && locDbBufferList.size() > 100) {
                flushLocBuffer();
            }
            if (hasQBand() && qbandDbBufferList.size() > 200) {
                flushQBandBuffer();
            }
        }
        // Listeners are called last, after all of this sample's state is updated.
        notifyListeners(resultFlags);
    }
}
