package com.branotix.ilib.service;

import android.location.Location;
import app.training.WorkoutSummary;
import log.Logger;
import profile.UserProfile;
import java.util.ArrayList;
import java.util.Date;

public class DeviceUtil {
    private static final String TAG;
    private static final Boolean DEBUG;
    public static double lapLat;
    public static double lapLon;
    public static double[] bufA;
    public static double[] bufB;
    public static long[] initStrideCounts;
    public static long[] extraStrideCounts;
    public static double[] initStrideLens;
    public static double[] curStrideLens;
    private long baseValue;
    private double accumDist;
    private long lapStartSec;
    private long lastEventMs;
    public long elapsedTime;
    public long curLapDistance;
    private double lastLat;
    public long curLapPace;
    private double lastLon;
    public long curLapSpeed;
    private boolean collectingTrack;
    private double curLat;
    private double curLon;
    public long altitude;
    public short altitudeStep;
    private long lastPowerStamp;
    private double prevLat;
    private double prevLon;
    public long minAltitude;
    private double lastAltitude;
    public long maxAltitude;
    private long preAltitude;
    public double aveStrideDist;
    private long lastSampleTime;
    private long lapBaseline;
    private double movingDistance;
    public long risingHeight;
    private int maxHistoryCount;
    private long movingTime;
    public long droppingHeight;
    private boolean newFirmware;
    private boolean autoDetect;
    private boolean forceFlush;
    public int[] strideLenTbl;
    private long lastStepTime;
    public long[] strideCountTbl;
    private double minRunStepLength;
    private boolean hasHeartRate;
    private String btAddress;
    private double totalStepDistance;
    private double maxRunStepLength;
    private long totalStepCount;
    public long workoutId;
    private float heartRateFactor;
    public long mode;
    private short statusCode;
    public int sportType;
    private int prevSpeedCode;
    private int sampleCount;
    private double segmentDistance;
    private double segmentSpeed;
    public long dataFlags;
    public long sessionStart;
    public long totalDuration;
    private boolean firstFix;
    public long totalDistance;
    private long currentGpsSpeed;
    private ArrayList<SegmentTracker> laps = new ArrayList<>();
    private float[] distanceResult = new float[1];
    public int[] dailyValues = new int[7];
    private ArrayList<LocationStats> gpsPoints = new ArrayList<>();
    private ArrayList<SessionStats> listB = new ArrayList<>();
    private long[] accumStepDistTbl = new long[14];
    private long[] accumStepCountTbl = new long[14];
    private double[] coeffs = new double[14];
    private long[] bucketTotals = new long[14];
    private SpeedKalmanFilter altitudeFilter = new SpeedKalmanFilter(0.0);
    private ArrayList<WorkoutSummary> locDbBuffer = new ArrayList<>();
    private short stepInterval = 5;
    private Object lock = new Object();
    private ArrayList<Segment> segments = new ArrayList<>();
    double b;
    double c;
    double d;
    double i;
    double j;
    double l;

    public static class StrideTable {
        public int[] intSamples;
        public long[] longSamples;
        public double[] doubleSamples;
    }

    /**
     * Loads the 14 per-cadence stride buckets from the profile, or builds fresh ones, and seeds
     * every running total from them. The static arrays initStrideCounts, extraStrideCounts,
     * initStrideLens and curStrideLens must already hold at least 14 entries, because this method
     * fills them but never allocates them.
     */
    private void initStrideLengthTable(UserProfile profile) {
        boolean isNew = this.newFirmware = isNewFirmware(profile);
        // Auto-detect needs all of these: new firmware, mode 1, a running sport or sport 2, and
        // not indoor.
        autoDetect = isNew && mode == 1L && (SportType.isRunning(sportType) || sportType == 2)
                && !SportType.isIndoor(sportType);
        Logger.logf(TAG, "MARU: SportInfo.InitStrideLengthTable() ... NewFw: %d AutoDetect: %d", newFirmware ? 1 : 0,
                autoDetect ? 1 : 0);
        double[] tempTbl = null;
        if (newFirmware) {
            Logger.log(TAG, "MARU:     !!! USING PREV. STRIDE TABLE (auto-detect) !!!");
            strideLenTbl = profile.getStrideLenTbl();
            strideCountTbl = profile.getStrideCountTbl();
            // This table may be null even when the int tables exist, so the loop below falls back
            // to the int lengths.
            tempTbl = profile.getStrideLenTempTbl();
            Logger.log(TAG,
                    tempTbl == null ? "MARU:     _strideLenTempTbl not found --> old ver. (int)"
                    : "MARU:     found _strideLenTempTbl --> new ver. (double)");
        } else {
            Logger.log(TAG, "MARU:     @@@ USING DEFAULT STRIDE TABLE (dep. height) @@@");
            strideLenTbl = null;
            strideCountTbl = null;
        }
        // Both tables are needed. If either one is missing, both are rebuilt together and the
        // profile is flagged as reset.
        if (strideLenTbl != null && strideCountTbl != null) {
            Logger.log(TAG, "MARU:     get stride table from profile");
        } else {
            Logger.log(TAG, "MARU:     no data --> reset stride table");
            Logger.log(TAG, "MARU:     (_mStrideLenTbl:" + strideLenTbl + ")(_mStrideCountTbl:" + strideCountTbl + ")");
            StrideTable table = createStrideTable(profile, autoDetect);
            profile.setStrideTableReset(true);
            strideLenTbl = table.intSamples;
            strideCountTbl = table.longSamples;
            tempTbl = table.doubleSamples;
        }
        for (int i = 0; i < 14; i++) {
            // Prefers the double table over the rounded int table when one exists.
            coeffs[i] = tempTbl == null ? strideLenTbl[i] : tempTbl[i];
            // Seeds each bucket as if its recorded steps were already walked, e.g. 72.5 cm times
            // 400 steps gives 29000 cm.
            accumStepDistTbl[i] = (long) (coeffs[i] * strideCountTbl[i]);
            accumStepCountTbl[i] = strideCountTbl[i];
            // the last bucket holds every cadence at or above its limit
            String range = i == 13 ? " ... [>= " : " ... [ < ";
            Logger.log(TAG, "MARU:     [" + i + "]\t" + strideCountTbl[i] + ", " + strideLenTbl[i] + "(cm), " + coeffs[i]
                    + "(cm)(temp) ==> accum:" + accumStepDistTbl[i] + range + (i * 10 + 95) + " (spm)]");
            bucketTotals[i] = 0L;
            initStrideCounts[i] = strideCountTbl[i];
            extraStrideCounts[i] = 0L;
            // rounded to two decimals
            initStrideLens[i] = (long) (coeffs[i] * 100.0 + 0.5) / 100.0;
            curStrideLens[i] = initStrideLens[i];
        }
        totalStepCount = 0L;
        // A value of -1 means no average yet; accumulateStep sets it once 200 m has built up.
        aveStrideDist = -1.0;
    }

    private boolean isGpsFlagSet() {
        return SportType.hasGps(dataFlags);
    }

    public static CalorieModel getCalorieModel(double value, boolean flag, float first, float second, int count) {
        return calcCalorieModel(value, flag, first, second, count, true);
    }

    /**
     * Only bits 0x1, 0x10 to 0x200, 0x400, 0x800 and 0x1000 count; bits 0x2, 0x4 and 0x8 are not
     * tested.
     */
    private boolean hasSensorFlags() {
        long flags = this.dataFlags;
        return (1L & flags) != 0L || (0x10L & flags) != 0L || (0x20L & flags) != 0L || (0x40L & flags) != 0L
                || (0x80L & flags) != 0L || (0x100L & flags) != 0L || (0x200L & flags) != 0L
                || (0x800L & flags) != 0L || (0x400L & flags) != 0L || (flags & 0x1000L) != 0L;
    }

    /**
     * Adds one GPS-measured interval to cadence bucket index, which must be 0 to 13. Returns false
     * when the interval is refused, otherwise true.
     */
    private boolean accumulateStep(int index, long steps, double distance) {
        if (!SportType.isRunning(sportType) && sportType != 2) {
            return false;
        }
        // A zero or negative count is refused before the division below.
        if (steps <= 0L) {
            if (this.autoDetect) {
                Logger.logf(TAG, "MARU:         --> #### DROP(step count == 0) #### [%d](step: %d)(dist: %f(m))", index,
                        steps, distance);
            }
            return false;
        }
        double distanceCm = distance * 100.0;
        // Stride is in whole centimetres, truncated, e.g. 150 m over 200 steps is 15000 / 200 = 75
        // cm.
        long stepLength = (long) (distanceCm / steps);
        double stepLengthValue = stepLength;
        // Strides outside the min and max run lengths are dropped, so walking or GPS jumps do not
        // skew the buckets.
        if (stepLengthValue < minRunStepLength) {
            if (this.autoDetect) {
                Logger.log(TAG, "MARU: ");
                Logger.log(TAG, "MARU:         ignore item: " + stepLength + "(cm/step) < MIN_RUN_STEP_LENGTH("
                        + minRunStepLength + "(cm))");
                Logger.logf(TAG, "MARU:         --> #### DROP(STEP_LEN too short) #### [%d](step: %d)(dist: %f(m))",
                        index, steps, distance);
            }
            return false;
        }
        if (maxRunStepLength < stepLengthValue) {
            if (this.autoDetect) {
                Logger.log(TAG, "MARU: ");
                Logger.log(TAG, "MARU:         ignore item: MAX_RUN_STEP_LENGTH(" + maxRunStepLength + "(cm)) < "
                        + stepLength + "(cm/step)");
                Logger.logf(TAG, "MARU:         --> #### DROP(STEP_LEN too long) #### [%d](step: %d)(dist: %f(m))",
                        index, steps, distance);
            }
            return false;
        }
        // The bucket gets the untruncated distance, but the running total below rebuilds it from
        // the truncated stride. For 101 m over 134 steps the bucket adds 10100 cm while the total
        // adds 75 * 134 / 100 = 100.5 m.
        long addedCm = (long) distanceCm;
        accumStepDistTbl[index] += addedCm;
        accumStepCountTbl[index] += steps;
        double prevDistance = this.totalStepDistance;
        this.totalStepDistance = stepLength * steps / 100.0 + prevDistance;
        this.totalStepCount += steps;
        if (this.autoDetect) {
            Logger.log(TAG,
                    "MARU:         ... _mAccumulateStepDistTbl[" + index + "]  = " + accumStepDistTbl[index] + " (+"
                    + addedCm + " (cm)) ... [ spm <= " + (index * 10 + 95) + " (spm)]");
            Logger.log(TAG,
                    "MARU:         ... _mAccumulateStepCountTbl[" + index + "] = " + accumStepCountTbl[index] + " (+"
                    + steps + " (step) ... " + stepLength + " (cm/step))");
            Logger.log(TAG, "MARU:");
            Logger.logf(TAG, "MARU(*):      ... _mAccumulateStepDist: %f = %f + %f (m)", this.totalStepDistance,
                    prevDistance, this.totalStepDistance - prevDistance);
        }
        double total = this.totalStepDistance;
        // The average stays unset until 200 m of accepted distance exists, e.g. 300 m over 400
        // steps gives 75 cm.
        if (total >= 200.0) {
            long count = this.totalStepCount;
            if (count != 0L) {
                double stride = aveStrideDist = total * 100.0 / count;
                Logger.logf(TAG, "MARU:         --> ave stride dist: %f (cm) ... from GPS (%f/%d)", stride,
                        this.totalStepDistance * 100.0, this.totalStepCount);
            }
        }
        return true;
    }

    /**
     * Takes one location fix, updates altitude gain, speed and lap trackers, and returns the
     * metres covered since the previously saved fix, or 0.
     */
    private double processLocation(long time, LocationRecord record) {
        // When the fix is not saved, alt keeps the previous altitude, so the altitude fields do
        // not move.
        double alt = preAltitude = altitude;
        double lat = record.lat;
        double lon = record.lon;
        int provider = record.provider;
        boolean saveToDb;
        long gpsSpeed;
        if (provider != 0) {
            // Only providers 0, 5, 9 and 10 are handled. Any other provider gives a speed of -1,
            // which marks it as unknown.
            if (provider != 5 && provider != 9 && provider != 10) {
                if (DEBUG) {
                    Logger.log(TAG, "LOCATION - !!! ASSERT !!!");
                }
                gpsSpeed = -1L;
                saveToDb = false;
            } else {
                long lastSpeed = this.currentGpsSpeed;
                // For these providers, a fix is skipped only when the last speed was exactly 0.
                if (lastSpeed != -1L && lastSpeed == 0L) {
                    saveToDb = false;
                } else {
                    saveToDb = true;
                }
                if (saveToDb) {
                    alt = record.altitude;
                }
                gpsSpeed = 0L;
            }
        } else {
            // m/s to m/hr
            gpsSpeed = (long) (record.accuracy * 3600.0F);
            alt = record.altitude;
            saveToDb = true;
        }
        Date date = new Date(record.time);
        Date lastDate = new Date(baseValue * 1000L);
        Boolean debug = DEBUG;
        if (debug) {
            Logger.log(TAG,
                    "LOCATION - event time:      " + date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds()
                    + " ... save to DB: " + saveToDb);
            Logger.log(TAG, "           pre(lat,lon,alt):(" + lastLat + ", " + lastLon + ", " + preAltitude
                    + ")(last alt:" + lastAltitude + ")");
            Logger.log(TAG, "           cur(lat,lon,alt):(" + lat + ", " + lon + ", " + alt + ")(kalman alt:"
                    + record.altitude + ")");
            Logger.log(TAG,
                    "           last event time: " + lastDate.getHours() + ":" + lastDate.getMinutes() + ":"
                    + lastDate.getSeconds());
        }
        double distance = 0.0;
        if (saveToDb) {
            // On the first fix, the start point is the current point, so the measured distance is
            // 0.
            if (firstFix || lastLat == -1.0) {
                lastLat = lat;
                lastLon = lon;
            }
            Location.distanceBetween(lastLat, lastLon, lat, lon, distanceResult);
            distance = distanceResult[0];
            long eventTime = record.time;
            baseValue = eventTime / 1000L;
            lastEventMs = eventTime;
            lastLat = lat;
            lastLon = lon;
            curLat = lat;
            curLon = lon;
            // -9999 marks an invalid altitude here and in the height and min/max fields.
            if (alt == -9999.0) {
                if (debug) {
                    Logger.log(TAG, "           curr. altitude invalid --> no rising/droping");
                }
            } else if (lastAltitude == -9999.0) {
                if (debug) {
                    Logger.log(TAG, "           last. altitude invalid --> no rising/droping");
                }
                prevLat = lat;
                prevLon = lon;
                lastAltitude = alt;
                if (this.risingHeight == -9999L) {
                    this.risingHeight = 0L;
                }
                if (this.droppingHeight == -9999L) {
                    this.droppingHeight = 0L;
                }
            } else {
                // lastAltitude moves only when a change reaches the threshold, so slow drifts add
                // up. With a threshold of 3, readings of 100, 101, 102 and 103 add 3 m at 103.
                double threshold = altitudeFilter.getThreshold();
                double lastAlt = lastAltitude;
                if (alt >= lastAlt) {
                    if (!(alt >= lastAlt + threshold)) {
                        if (debug) {
                            Logger.log(TAG, "           rising < " + threshold + " (next) ... +" + (alt - lastAltitude)
                                    + " (m)");
                        }
                    } else {
                        long rising = this.risingHeight;
                        this.risingHeight = (long) (rising == -9999L ? alt - lastAlt : rising + (alt - lastAlt));
                        if (debug) {
                            Logger.log(TAG, "           rising height: " + this.risingHeight + " (total) ... +"
                                    + (alt - lastAltitude) + " (m)");
                        }
                        prevLat = lat;
                        prevLon = lon;
                        lastAltitude = alt;
                    }
                } else if (!(alt <= lastAlt - threshold)) {
                    if (debug) {
                        Logger.log(TAG, "           droping < " + threshold + " (next) ... -" + (lastAltitude - alt)
                                + " (m)");
                    }
                } else {
                    long dropping = this.droppingHeight;
                    this.droppingHeight = dropping == -9999L ? (long) (lastAlt - alt)
                            : (long) (dropping + (lastAlt - alt));
                    if (debug) {
                        Logger.log(TAG, "           droping height:  " + this.droppingHeight + " (total) ... -"
                                + (lastAltitude - alt) + " (m)");
                    }
                    prevLat = lat;
                    prevLon = lon;
                    lastAltitude = alt;
                }
            }
        } else {
            // A dropped fix clears the time and lap baselines so the next saved fix starts fresh.
            baseValue = 0L;
            accumDist = 0.0;
            lapStartSec = 0L;
            lapBaseline = 0L;
        }
        altitude = (long) alt;
        this.currentGpsSpeed = gpsSpeed;
        // Speeds under 1000 m/hr count as standing still; -1 stays unknown.
        if (gpsSpeed != -1L && gpsSpeed < 1000L) {
            if (debug) {
                Logger.log(TAG,
                        "           (_currentGpsSpeed(" + this.currentGpsSpeed
                        + ")(m/hr) < MIN_SPEED_M_HR(1000)(m/hr)) --> reset gps speed");
            }
            this.currentGpsSpeed = 0L;
        }
        long min = minAltitude;
        if (min == -9999L) {
            minAltitude = altitude;
        } else {
            long current = altitude;
            if (min > current) {
                minAltitude = current;
            }
        }
        long max = maxAltitude;
        if (max == -9999L) {
            maxAltitude = altitude;
        } else {
            long current = altitude;
            if (max < current) {
                maxAltitude = current;
            }
        }
        if (saveToDb) {
            // Each slot carries what is passed in, not what the setter name says: time in seconds,
            // lat, lon, altitude, GPS speed in m/hr, total distance, total duration, altitude step
            // and power stamp.
            WorkoutSummary entry = new WorkoutSummary();
            entry.setStartTime(record.time / 1000L);
            entry.setAverageSpeed(lat);
            entry.setMaxSpeed(lon);
            entry.setTotalDistance(alt);
            entry.setEndTime(this.currentGpsSpeed);
            entry.setDuration(totalDistance);
            entry.setElevationGain(totalDuration);
            entry.setCalories(altitudeStep);
            entry.setLapCount(lastPowerStamp);
            locDbBuffer.add(entry);
            if (debug) {
                Logger.log(TAG, "           !!! add LOC data to _mLocDbBufferList ... size:" + locDbBuffer.size());
            }
        }
        // Starts one tracker per fix, beginning at that fix, until 20 exist. bufA and bufB need
        // room for 20 start points.
        if (collectingTrack) {
            int count = laps.size();
            if (laps.size() < 20L) {
                SegmentTracker tracker = new SegmentTracker();
                tracker.segmentId = this.workoutId;
                long start = tracker.startTime = record.time / 1000L;
                long end = tracker.endTime = totalDistance;
                tracker.startNewSegment(start, lat, lon, record.heading, end);
                laps.add(tracker);
                bufA[count] = lat;
                bufB[count] = lon;
            }
            if (laps.size() >= 20L) {
                collectingTrack = false;
            }
        }
        int size = laps.size();
        for (int i = 0; i < size; i++) {
            SegmentTracker tracker = laps.get(i);
            boolean wasStopped = tracker.stopped;
            if (tracker.addSample(record.time / 1000L, lat, lon, record.heading, totalDistance) != null) {
                if (tracker.slow) {
                    lapLat = tracker.getCurrentLat();
                    lapLon = tracker.getCurrentLng();
                    elapsedTime = tracker.index;
                    curLapDistance = tracker.distance;
                    curLapPace = tracker.paceSecs;
                    curLapSpeed = tracker.speedKmh;
                }
                // Past the first lap, earlier trackers more than one lap behind are dropped. i is
                // moved back by the number removed, so the loop goes on with the entry right after
                // this tracker.
                if (tracker.index > 1L) {
                    int removed = 0;
                    for (int k = i - 1; k >= 0; k--) {
                        SegmentTracker prev = laps.get(k);
                        long lapCount = prev.index;
                        if (lapCount < elapsedTime - 1L) {
                            if (DEBUG) {
                                Logger.log(TAG,
                                        "FRED-8: =================================================================================");
                                Logger.logf(TAG,
                                        "FRED-8: OBJ[%d] ... NEW LAP %d DETECTED ==> REMOVE PREV_OBJ[%d] ... LAP count: %d (***)",
                                        tracker.id, elapsedTime, prev.id, lapCount);
                                prev.reset();
                            }
                            laps.remove(k);
                            removed++;
                        }
                    }
                    size = laps.size();
                    i -= removed;
                } else {
                    // On the first lap, every tracker after this one is dropped, from the end
                    // backwards so the indexes stay valid.
                    size--;
                    for (; size > i; size--) {
                        if (DEBUG) {
                            SegmentTracker next = laps.get(size);
                            Logger.log(TAG,
                                    "FRED-9: =================================================================================");
                            Logger.logf(TAG,
                                    "FRED-9: OBJ[%d] ... NEW LAP %d DETECTED ==> REMOVE NEXT_OBJ[%d] ... LAP count: %d",
                                    tracker.id, elapsedTime, next.id, next.index);
                            next.reset();
                        }
                        laps.remove(size);
                    }
                    size = laps.size();
                }
            } else if (tracker.index != 0L) {
                boolean stopped = tracker.stopped;
                // Once this tracker goes from moving to stopped, every tracker before it is
                // dropped. Setting i to 0 lets the loop's increment continue at index 1, just
                // after this tracker, which now sits at 0.
                if (!wasStopped && wasStopped != stopped && i > 0) {
                    i--;
                    for (; i >= 0; i--) {
                        SegmentTracker prev = laps.get(i);
                        if (DEBUG) {
                            Logger.log(TAG,
                                    "FRED-a: =================================================================================");
                            Logger.logf(TAG,
                                    "FRED-a: OBJ[%d] ... NEXT LAP %d START DETECTION ==> REMOVE PREV_OBJ[%d] ... LAP count: %d",
                                    tracker.id, elapsedTime + 1L, prev.id, prev.index);
                            prev.reset();
                        }
                        laps.remove(i);
                    }
                    size = laps.size();
                    i = 0;
                }
            }
        }
        Logger.log(TAG, "FRED:");
        if (DEBUG) {
            Logger.log(TAG, "           total duration:  " + totalDuration / 3600L + ":" + totalDuration % 3600L / 60L
                    + ":" + totalDuration % 60L);
            Logger.log(TAG, "           cur. distance:   " + distance + " (m)");
            Logger.log(TAG, "           cur. gps speed:  " + this.currentGpsSpeed / 1000.0 + " (km/hr)");
            Logger.log(TAG, "           cur. altitude:   " + altitude + " (m)");
            Logger.log(TAG, "           min. altitude:   " + minAltitude + " (m)");
            Logger.log(TAG, "           max. altitude:   " + maxAltitude + " (m)");
        }
        return distance;
    }

    /**
     * Turns pending step entries into stride samples by spreading the GPS distance over each
     * entry's time. Unless forceFlush is set, the newest entry is kept.
     */
    private boolean flushSegments() {
        int count = listB.size();
        if (!forceFlush && count <= 1) {
            return false;
        }
        // Without GPS ranges, no pending entry can be measured, so all of them are discarded.
        if (this.gpsPoints.isEmpty()) {
            listB.clear();
            return false;
        }
        int remaining = listB.size();
        boolean added = false;
        while (remaining > 0) {
            SessionStats ss = listB.get(0);
            long startTime = ss.startTime;
            long endTime = ss.endTime;
            // the newest entry stays until a flush is forced
            if (!forceFlush && remaining - 1 == 0) {
                break;
            }
            int gpsCount = this.gpsPoints.size();
            for (int i = 0; i < gpsCount; i++) {
                LocationStats point = this.gpsPoints.get(i);
                // Ranges with no start time, or ending before this entry starts, can never match
                // again.
                if (point.firstTime <= 0L || point.lastTime < startTime) {
                    this.gpsPoints.remove(i);
                    gpsCount--;
                    i--;
                }
            }
            if (this.gpsPoints.isEmpty()) {
                break;
            }
            LocationStats first = this.gpsPoints.get(0);
            long rangeStart = first.firstTime;
            long rangeEnd = first.lastTime;
            // Each range's maxSpeed is summed and used as that range's distance.
            double distanceSum = first.maxSpeed;
            // An entry that ends before the first remaining range has no GPS coverage and is
            // dropped.
            if (endTime < rangeStart) {
                listB.remove(0);
                remaining--;
                continue;
            }
            long duration = ss.endTime - ss.startTime;
            // join the GPS ranges that follow each other without a gap
            for (int i = 1; i < gpsCount; i++) {
                LocationStats next = this.gpsPoints.get(i);
                long nextStart = next.firstTime;
                if (rangeEnd != nextStart || endTime < nextStart) {
                    break;
                }
                rangeEnd = next.lastTime;
                distanceSum += next.maxSpeed;
            }
            gpsCount--;
            LocationStats last = this.gpsPoints.get(gpsCount);
            // Waits for more GPS data when the last range ends before this entry does; the entry
            // stays queued.
            if (!forceFlush && last.lastTime < endTime) {
                return added;
            }
            long rangeDuration = rangeEnd - rangeStart;
            // Scales the joined distance to the entry's full length, e.g. 600 over 300 of GPS time
            // and an entry of 120 gives 240. This uses the unclipped duration; the clip below only
            // affects the 200 check.
            double distance = rangeDuration == 0L ? 0.0 : distanceSum / rangeDuration * duration;
            if (startTime <= rangeStart) {
                duration = endTime - rangeStart;
            }
            // Entries whose covered part is shorter than 200 are removed without adding a sample.
            if (duration >= 200L) {
                // sampleCount picks the bucket and lastTime is passed as the step count. added
                // keeps only the result of the latest call.
                added = accumulateStep(ss.sampleCount, ss.lastTime, distance);
            }
            listB.remove(0);
            remaining--;
        }
        return added;
    }
}
