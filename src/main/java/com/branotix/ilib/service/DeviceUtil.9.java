package com.branotix.ilib.service;

import android.content.Context;

import app.fitness.AppSettings;
import logging.Logger;
import training.Sample;
import app.training.WorkoutSample;

import java.util.ArrayList;
import java.util.Date;

/**
 * Turns sensor records and workout history into step, speed, cadence and history-bucket values,
 * and builds stride and calorie tables from profile values.
 */
public class DeviceUtil {

    private static final String TAG;

    private static final Boolean DEBUG;

    private static final int[] STRIDE_INDEX_TABLE;

    private static final int[] DISTANCE_TABLE;

    private static final int[] RUN_MODE_TABLE;

    private static final int[][][] ZONE_TABLE;

    private static final int[][][][][] TABLE_150;

    private static final int[][][][][] TABLE_160;

    private static final int[][][][][] TABLE_180;

    private static final int[][][][][] TABLE_DEFAULT;

    private long curSteps;
    private long curStepsSecondary;
    private long curCalorie;
    private long lastEventStamp;
    private long idleTime;
    private long cadenceSum;
    private long runCadCount;
    private short curHeartRateSecondary;
    private boolean noAction;
    private long lastUpdateStamp;
    public double avgSpeed2;
    public long totalSteps;
    private double auxA;
    public long risingHeight;
    private int maxHistoryCount;
    public short cadence2;
    public long aveRunCadence;
    public long maxRunCadence;
    public long eventSpeed;
    private HistoryEntry[] historyItems;
    private long lastTimestamp;
    private Context appContext;
    private HistoryEntry[] distEntries;
    public long mode;
    private long lastSensorStamp;
    private double movingDistance;
    public long dataFlags;
    private int currentSpeedCode;
    private long curStepsOnline;
    public long currentTime;
    private String gpsSource;
    private long podTotalSteps;
    public long totalDuration;
    private String deviceName;
    private long curStepsOfflineAlt;
    private boolean gpsEnabled;
    private long curCalories;
    private boolean firstFix;
    private long lastElapsedRaw;
    public int[] zoneCounts = new int[7];
    private double[] coeffs = new double[14];
    private ArrayList<Sample> eventsI = new ArrayList<>();
    /**
     * historyStep and distInterval both start at 5, the largest value the smoothing passes accept.
     */
    private short historyStep = 5;
    private short histCountTime = 0;
    private Object lock = new Object();
    private short distInterval = 5;
    private short histCountDist = 0;
    private ArrayList<CompletionCallback> callbacks = new ArrayList<>();
    double coefA;
    double coefC;
    double coefD;
    double alphaH;
    double alphaI;
    double alphaL;

    /**
     * Fills calorieTable3d column 0 from typeA and column 1 from typeB. Row 0 reads the chosen
     * table at durType, row 1 at dayType. A slot is written only if its DISTANCE_TABLE value falls
     * in one of the five bands, so values below 61 leave their slot unchanged.
     */
    private static void fillStrideTable(int gender, int durType, int dayType, int typeA, int typeB, int scale, CalorieModel2 table) {
        double speedToleranceA;
        double speedToleranceB;
        int[][][][][] calorieValues;
        int[][][][][] calorieValues2;
        int[][][][][] calorieValues3;
        int idx;
        int v1, v2;
        int speedBandCount = 5;
        short[] speedValues3 = new short[5];
        short[] speedValues4 = new short[5];
        // Example: a STRIDE_INDEX_TABLE value of 40 gives 205 - 29.2 = 175.8, so after truncation
        // the band edges are 61, 87, 105, 158 and 175.
        speedToleranceA = 205.0d - (((double) STRIDE_INDEX_TABLE[typeA]) * 0.73d);
        speedValues3[0] = 61;
        speedValues3[1] = (short) ((int) (0.5d * speedToleranceA));
        speedValues3[2] = (short) ((int) (0.6d * speedToleranceA));
        speedValues3[3] = (short) ((int) (0.9d * speedToleranceA));
        speedValues3[4] = (short) ((int) (1.0d * speedToleranceA));
        speedToleranceB = 205.0d - (((double) STRIDE_INDEX_TABLE[typeB]) * 0.73d);
        speedValues4[0] = 61;
        speedValues4[1] = (short) ((int) (0.5d * speedToleranceB));
        speedValues4[2] = (short) ((int) (0.6d * speedToleranceB));
        speedValues4[3] = (short) ((int) (0.9d * speedToleranceB));
        speedValues4[4] = (short) ((int) (1.0d * speedToleranceB));
        // Band idx covers [edge idx-1, edge idx), and the last band has no upper edge. idx runs
        // from 1 to 5 and is also the fourth index into the calorie tables and the second into
        // ZONE_TABLE, so those dimensions need at least six entries.
        for (idx = 1; idx <= speedBandCount; idx++) {
            // 29 matches the last dimension of calorieTable3d, so DISTANCE_TABLE needs at least 29
            // values.
            for (int idy = 0; idy < 29; idy++) {
                boolean inRange = false;
                if (idx == speedBandCount) {
                    if (speedValues3[idx - 1] <= DISTANCE_TABLE[idy]) {
                        inRange = true;
                    }
                } else if (speedValues3[idx - 1] <= DISTANCE_TABLE[idy] && DISTANCE_TABLE[idy] < speedValues3[idx]) {
                    inRange = true;
                }
                if (inRange) {
                    // Any RUN_MODE_TABLE value other than 150, 160 or 180 falls back to
                    // TABLE_DEFAULT.
                    switch (RUN_MODE_TABLE[scale]) {
                        case 150:
                            calorieValues = TABLE_150;
                            v1 = calorieValues[gender][durType][typeA][idx][0];
                            v2 = calorieValues[gender][durType][typeA][idx][1];
                            calorieValues2 = calorieValues;
                            calorieValues3 = calorieValues;
                            break;
                        case 160:
                            calorieValues = TABLE_160;
                            v1 = calorieValues[gender][durType][typeA][idx][0];
                            v2 = calorieValues[gender][durType][typeA][idx][1];
                            calorieValues2 = calorieValues;
                            calorieValues3 = calorieValues;
                            break;
                        case 180:
                            calorieValues = TABLE_180;
                            v1 = calorieValues[gender][durType][typeA][idx][0];
                            v2 = calorieValues[gender][durType][typeA][idx][1];
                            calorieValues2 = calorieValues;
                            calorieValues3 = calorieValues;
                            break;
                        default:
                            calorieValues = TABLE_DEFAULT;
                            v1 = calorieValues[gender][durType][typeA][idx][0];
                            v2 = calorieValues[gender][durType][typeA][idx][1];
                            calorieValues2 = calorieValues;
                            calorieValues3 = calorieValues;
                            break;
                    }
                    table.calorieTable3d[0][0][idy] = linearInterp(DISTANCE_TABLE[idy], ZONE_TABLE[typeA][idx][0], ZONE_TABLE[typeA][idx][1], v1, v2);
                    table.calorieTable3d[1][0][idy] = linearInterp(DISTANCE_TABLE[idy], ZONE_TABLE[typeA][idx][0], ZONE_TABLE[typeA][idx][1], calorieValues2[gender][dayType][typeA][idx][0], calorieValues3[gender][dayType][typeA][idx][1]);
                }
            }
        }
        // Same pass for typeB, using its own band edges and writing column 1.
        for (idx = 1; idx <= speedBandCount; idx++) {
            for (int idy = 0; idy < 29; idy++) {
                boolean inRange = false;
                if (idx == speedBandCount) {
                    if (speedValues4[idx - 1] <= DISTANCE_TABLE[idy]) {
                        inRange = true;
                    }
                } else if (speedValues4[idx - 1] <= DISTANCE_TABLE[idy] && DISTANCE_TABLE[idy] < speedValues4[idx]) {
                    inRange = true;
                }
                if (inRange) {
                    switch (RUN_MODE_TABLE[scale]) {
                        case 150:
                            calorieValues = TABLE_150;
                            v1 = calorieValues[gender][durType][typeB][idx][0];
                            v2 = calorieValues[gender][durType][typeB][idx][1];
                            calorieValues2 = calorieValues;
                            calorieValues3 = calorieValues;
                            break;
                        case 160:
                            calorieValues = TABLE_160;
                            v1 = calorieValues[gender][durType][typeB][idx][0];
                            v2 = calorieValues[gender][durType][typeB][idx][1];
                            calorieValues2 = calorieValues;
                            calorieValues3 = calorieValues;
                            break;
                        case 180:
                            calorieValues = TABLE_180;
                            v1 = calorieValues[gender][durType][typeB][idx][0];
                            v2 = calorieValues[gender][durType][typeB][idx][1];
                            calorieValues2 = calorieValues;
                            calorieValues3 = calorieValues;
                            break;
                        default:
                            calorieValues = TABLE_DEFAULT;
                            v1 = calorieValues[gender][durType][typeB][idx][0];
                            v2 = calorieValues[gender][durType][typeB][idx][1];
                            calorieValues2 = calorieValues;
                            calorieValues3 = calorieValues;
                            break;
                    }
                    table.calorieTable3d[0][1][idy] = linearInterp(DISTANCE_TABLE[idy], ZONE_TABLE[typeB][idx][0], ZONE_TABLE[typeB][idx][1], v1, v2);
                    table.calorieTable3d[1][1][idy] = linearInterp(DISTANCE_TABLE[idy], ZONE_TABLE[typeB][idx][0], ZONE_TABLE[typeB][idx][1], calorieValues2[gender][dayType][typeB][idx][0], calorieValues3[gender][dayType][typeB][idx][1]);
                }
            }
        }
    }

    /**
     * Any gender other than "male", ignoring case, gets the female coefficients. When enabled is
     * set, the three arrays are also written to prefs before returning.
     */
    public static StrideTable readStrideProfile(AppSettings prefs, boolean enabled) {
        StrideTable strideTable = buildStrideTable(prefs.getGender().equalsIgnoreCase("male"), prefs.getHeight());
        if (enabled) {
            prefs.setStrideIntSamples(strideTable.intSamples);
            prefs.setStrideLongSamples(strideTable.longSamples);
            prefs.setStrideDoubleSamples(strideTable.doubleSamples);
        }
        return strideTable;
    }

    // Replaces each distance entry's speed with the average over its neighbours (wider window at low speed).
    private void smoothDistanceHistory() {
        // Entries beyond maxHistoryCount are never read, even if more were counted.
        int validCount = this.histCountDist >= this.maxHistoryCount ? this.maxHistoryCount : this.histCountDist;
        // Smoothing runs only while the interval is at most 5; larger intervals keep the raw
        // speeds.
        if (this.distInterval > (short) 5) {
            return;
        }
        // Smoothing works in place from left to right, so a window's maximum speed includes
        // neighbours already smoothed on earlier passes. Times are never changed, so the averages
        // themselves come only from raw times.
        for (int idx = 0; idx < validCount; idx++) {
            long avgPace;
            int radius = 0;
            HistoryEntry entry = this.distEntries[idx];
            if (entry.speed != -1) {
                // Speed -1, or speed 11000 and above, leaves the radius at 0. Below 7500 the
                // window spans five entries, below 11000 three.
                if (entry.speed < 7500) {
                    radius = 2;
                } else if (entry.speed < 11000) {
                    radius = 1;
                }
            }
            int subStart = idx - radius;
            while (subStart < 0) {
                subStart++;
            }
            int subEnd = idx + radius;
            // The window is clipped to the valid count and also pulled back past trailing null
            // entries.
            while (subEnd >= validCount || this.distEntries[subEnd] == null) {
                subEnd--;
            }
            long maxPace = 0;
            int subValidIdxStart = -1;
            int subValidIdxEnd = -1;
            double subTotalDuration = 0.0d;
            int subIdx = subStart;
            while (subIdx <= subEnd) {
                HistoryEntry subItem = this.distEntries[subIdx];
                if (subItem.time != -1) {
                    if (subValidIdxStart == -1) {
                        subValidIdxStart = subIdx;
                    }
                    if (subIdx > subValidIdxEnd) {
                        subValidIdxEnd = subIdx;
                    }
                    subTotalDuration += (double) subItem.time;
                    if (subItem.speed > maxPace && subItem.speed != -1) {
                        maxPace = subItem.speed;
                    }
                }
                subIdx++;
            }
            // The count runs from the first to the last entry with a time, so entries with time -1
            // in between still count but add no time.
            int subValidCount = (subValidIdxEnd - subValidIdxStart) + 1;
            if (subValidCount == 1 || !(subTotalDuration > 0.0d)
                    || (avgPace = (long) (this.distInterval * subValidCount * 3600 / subTotalDuration)) > maxPace) {
                avgPace = entry.speed;
            }
            entry.speed = avgPace;
        }
    }

    /**
     * enabled selects the male coefficients and tableDist is the height. Each of the 14 samples is
     * coefficient * height, truncated to int. Example: male with height 170 gives 0.468 * 170 =
     * 79.56 -> 79 for the first sample and 1.184 * 170 = 201.28 -> 201 for the last.
     */
    public static StrideTable buildStrideTable(boolean enabled, double tableDist) {
        boolean male = enabled;
        if (DEBUG.booleanValue()) {
            Logger.logFormat(TAG, ">>> ResetStrideLengthTable (male:%s, height:%f) >>>", male ? "T" : "F", tableDist);
        }
        StrideTable strideTable = new StrideTable();
        int[] intArr = new int[14];
        long[] longArr = new long[14];
        double[] dblArr = new double[14];
        double ratio;
        int idx;
        if (male) {
            ratio = 0.468d * tableDist;
            intArr[0] = (int) ratio;
            ratio = 0.474d * tableDist;
            intArr[1] = (int) ratio;
            ratio = 0.498d * tableDist;
            intArr[2] = (int) ratio;
            ratio = 0.523d * tableDist;
            intArr[3] = (int) ratio;
            ratio = 0.547d * tableDist;
            intArr[4] = (int) ratio;
            ratio = 0.572d * tableDist;
            intArr[5] = (int) ratio;
            ratio = 0.596d * tableDist;
            intArr[6] = (int) ratio;
            ratio = 0.621d * tableDist;
            intArr[7] = (int) ratio;
            ratio = 0.857d * tableDist;
            intArr[8] = (int) ratio;
            ratio = 0.953d * tableDist;
            intArr[9] = (int) ratio;
            ratio = 1.049d * tableDist;
            intArr[10] = (int) ratio;
            ratio = 1.094d * tableDist;
            intArr[11] = (int) ratio;
            ratio = 1.139d * tableDist;
            intArr[12] = (int) ratio;
            ratio = 1.184d * tableDist;
            intArr[13] = (int) ratio;
        } else {
            ratio = 0.466d * tableDist;
            intArr[0] = (int) ratio;
            ratio = 0.471d * tableDist;
            intArr[1] = (int) ratio;
            ratio = 0.486d * tableDist;
            intArr[2] = (int) ratio;
            ratio = 0.502d * tableDist;
            intArr[3] = (int) ratio;
            ratio = 0.517d * tableDist;
            intArr[4] = (int) ratio;
            ratio = 0.533d * tableDist;
            intArr[5] = (int) ratio;
            ratio = 0.549d * tableDist;
            intArr[6] = (int) ratio;
            ratio = 0.564d * tableDist;
            intArr[7] = (int) ratio;
            ratio = 0.801d * tableDist;
            intArr[8] = (int) ratio;
            ratio = 0.874d * tableDist;
            intArr[9] = (int) ratio;
            ratio = 0.947d * tableDist;
            intArr[10] = (int) ratio;
            ratio = 0.987d * tableDist;
            intArr[11] = (int) ratio;
            ratio = 1.026d * tableDist;
            intArr[12] = (int) ratio;
            ratio = 1.184d * tableDist;
            intArr[13] = (int) ratio;
        }
        // Samples are capped at 255, so a male height of 220 gives 260 for the last sample, stored
        // as 255. There is no lower bound. doubleSamples mirrors the capped ints, and every
        // longSamples entry is 50.
        for (idx = 0; idx < 14; idx++) {
            if (intArr[idx] >= 255) {
                intArr[idx] = 255;
            }
            dblArr[idx] = (double) intArr[idx];
            longArr[idx] = 50;
        }
        strideTable.intSamples = intArr;
        strideTable.longSamples = longArr;
        strideTable.doubleSamples = dblArr;
        return strideTable;
    }

    // Replaces each time entry's speed with the average over its neighbours (wider window at low speed).
    private void smoothPaceHistory() {
        int validCount = this.histCountTime >= this.maxHistoryCount ? this.maxHistoryCount : this.histCountTime;
        if (this.historyStep > (short) 5) {
            return;
        }
        // Same in-place, left-to-right order as the distance pass: earlier neighbours are already
        // smoothed when their speeds feed the maximum.
        for (int idx = 0; idx < validCount; idx++) {
            long maxPace;
            int radius = 0;
            HistoryEntry entry = this.historyItems[idx];
            if (entry.speed != -1) {
                if (entry.speed < 7500) {
                    radius = 2;
                } else if (entry.speed < 11000) {
                    radius = 1;
                }
            }
            int subStart = idx - radius;
            while (subStart < 0) {
                subStart++;
            }
            int subEnd = idx + radius;
            while (subEnd >= validCount || this.historyItems[subEnd] == null) {
                subEnd--;
            }
            double subTotalDist = 0.0d;
            int subValidIdxStart = -1;
            int subValidIdxEnd = -1;
            maxPace = 0;
            int subIdx = subStart;
            while (subIdx <= subEnd) {
                HistoryEntry subItem = this.historyItems[subIdx];
                if (subItem.distance != -1) {
                    if (subValidIdxStart == -1) {
                        subValidIdxStart = subIdx;
                    }
                    if (subIdx > subValidIdxEnd) {
                        subValidIdxEnd = subIdx;
                    }
                    subTotalDist += (double) subItem.distance;
                    if (subItem.speed > maxPace && subItem.speed != -1) {
                        maxPace = subItem.speed;
                    }
                }
                subIdx++;
            }
            int subValidCount = (subValidIdxEnd - subValidIdxStart) + 1;
            long avgPace;
            if (subValidCount == 1) {
                avgPace = entry.speed;
            } else {
                // Example: historyStep 5 and three entries with distance 1000 each give (3000 /
                // 100) * 3600 / 15 = 7200. A window whose distances add up to 0 yields 0, which
                // never exceeds the maximum, so the entry's speed becomes 0.
                avgPace = (long) (((subTotalDist / 100.0d) * 3600.0d) / ((double) (this.historyStep * subValidCount)));
                if (avgPace > maxPace) {
                    avgPace = entry.speed;
                }
            }
            entry.speed = avgPace;
        }
    }

    /**
     * Handles one sensor record. Returns its reported distance, record.mode / 100, or 0 when the
     * record carries no action.
     */
    private double onQBandUpdate(long deviceId, long deviceType, SensorRecord record) {
        this.dataFlags |= getDeviceTypeFlag(this.appContext, false);
        Date startTime = new Date(record.timestamp);
        // Previous values are copied aside before this record overwrites them. Mode 1 uses the pod
        // fields, any other mode the Q60 fields.
        this.curHeartRateSecondary = this.cadence2;
        if (this.mode == 1) {
            this.curStepsOfflineAlt = this.curStepsOnline;
            this.lastElapsedRaw = this.curCalories;
        } else {
            this.curStepsSecondary = this.curSteps;
            this.lastEventStamp = this.curCalorie;
        }
        if (DEBUG.booleanValue()) {
            Logger.log(TAG, "_QBandUpdated: ");
        }
        long curSteps = record.status;
        // Example: zoneValueAt 80 and status 10 give 80 * 10 / 100 = 8.0.
        double dPodDist = zoneValueAt((long) record.heading) * curSteps / 100.0d;
        // A no-action record still updates the step fields below. Only the speed, cadence and
        // sample work after the early return is skipped, and idleTime keeps the previous event
        // time.
        this.noAction = record.status == 0 && record.satellites == 0 && record.mode == 0;
        if (this.noAction && DEBUG.booleanValue()) {
            Logger.log(TAG, "QBAND -    event time:      " + startTime.getHours() + ":" + startTime.getMinutes() + ":" + startTime.getSeconds());
        }
        if (record.status != 0) {
            this.avgSpeed2 += dPodDist;
            // -1 marks a total that has not started, so the first nonzero count replaces it
            // instead of adding to it.
            if (this.totalSteps == -1) {
                this.totalSteps = curSteps;
            } else {
                long previousSteps = this.totalSteps;
                this.totalSteps = previousSteps + curSteps;
            }
        }
        Date targetTime = new Date(this.idleTime * 1000);
        if (DEBUG.booleanValue()) {
            Logger.log(TAG, "           last event time: " + targetTime.getHours() + ":" + targetTime.getMinutes() + ":" + targetTime.getSeconds());
        }
        if (this.mode == 1) {
            if (record.status != 0) {
                // The count is truncated to short, and a zero count is stored as -1.
                this.curStepsOnline = (short) record.status;
            } else {
                this.curStepsOnline = -1;
            }
            this.podTotalSteps = this.totalSteps;
            if (DEBUG.booleanValue()) {
                Logger.log(TAG, "           Pod cursteps: " + this.curStepsOnline);
            }
        } else {
            if (record.status != 0) {
                this.curSteps = (short) record.status;
            } else {
                this.curSteps = -1;
            }
            if (DEBUG.booleanValue()) {
                Logger.log(TAG, "           Q60 cursteps: " + this.curSteps);
            }
        }
        if (this.noAction) {
            if (DEBUG.booleanValue()) {
                Logger.log(TAG, "           ... no action --> SKIP");
            }
            return 0.0d;
        }
        double result2;
        double step = ((double) zoneValueAt((long) record.heading)) / 100.0d;
        // speed in m/hr
        double qBandSpeed = ((double) ((float) ((record.accuracy / 60.0d) * step))) * 3600.0d;
        double qBandTotalDist = ((double) record.mode) / ((double) 100.0f);
        this.idleTime = record.timestamp / 1000;
        this.lastSensorStamp = (long) qBandSpeed;
        // Speeds below 1000 are stored as 0.
        if (this.lastSensorStamp < 1000) {
            if (DEBUG.booleanValue()) {
                Logger.log(TAG, "           (dQDevSpeed < MIN_SPEED_M_HR) --> reset run speed");
            }
            this.lastSensorStamp = 0;
        }
        this.cadence2 = (short) ((int) record.accuracy);
        // Zero readings are left out of the average, and the average is truncated to short.
        if (this.cadence2 != (short) 0) {
            this.cadenceSum += (long) this.cadence2;
            this.runCadCount++;
            if (this.runCadCount != 0) {
                this.aveRunCadence = (long) ((short) ((int) (this.cadenceSum / this.runCadCount)));
            }
        }
        // The maximum is checked on every record, including zero readings.
        if (this.maxRunCadence < ((long) this.cadence2)) {
            this.maxRunCadence = (long) this.cadence2;
        }
        // Each acted-on record appends one sample to eventsI, holding the clamped speed, step
        // count, satellites and cadence.
        Sample event = new Sample();
        event.setId(record.timestamp / 1000);
        event.setTimestamp(this.lastSensorStamp);
        event.setCount(record.status);
        event.setElapsed(record.satellites);
        event.setStatus(this.cadence2);
        this.eventsI.add(event);
        if (DEBUG.booleanValue()) {
            Logger.log(TAG, "           !!! add QBAND data to _mQBandDbBufferList ... size:" + this.eventsI.size());
        }
        if (DEBUG.booleanValue()) {
            Logger.log(TAG, "           total duration:  " + (this.totalDuration / 3600) + ":" + ((this.totalDuration % 3600) / 60) + ":" + (this.totalDuration % 60));
            Logger.log(TAG, "           total steps:     " + this.totalSteps + " ... (cur. steps: " + record.status + ") ... by ACTION_RUN event");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("           X...cur. dist.:  ");
            stringBuilder.append(dPodDist);
            stringBuilder.append(" (m), def_len:");
            stringBuilder.append(step * 100.0d);
            stringBuilder.append(" (cm)");
            Logger.log(TAG, stringBuilder.toString());
            Logger.log(TAG, "           Q Device dist:   " + qBandTotalDist + " (m)");
            Logger.log(TAG, "           Q Device speed:  " + (qBandSpeed / 1000.0d) + " (km/hr)");
            stringBuilder = new StringBuilder();
            stringBuilder.append("           cur. run speed:  ");
            stringBuilder.append(((double) this.lastSensorStamp) / 1000.0d);
            stringBuilder.append(" (km/hr) ... ");
            result2 = qBandTotalDist;
            stringBuilder.append(deviceType);
            stringBuilder.append(" (sec)");
            Logger.log(TAG, stringBuilder.toString());
            Logger.log(TAG, "           Q Device org cad:" + record.accuracy + " (spm)");
            Logger.log(TAG, "           Q Device run cad:" + record.heading + " (spm)");
        } else {
            result2 = qBandTotalDist;
        }
        return result2;
    }

    /**
     * Spreads samples of one kind (type 1200 to 1220) into distEntries buckets by distance. Values
     * of -10000 are skipped and a null item stops the loop. The first bucket index at or past
     * maxHistoryCount ends the whole method, so later samples are never read. Other types are
     * ignored, and distEntries[n] must already hold an entry.
     */
    private void fillHistory(ArrayList<WorkoutSample> history, int type) {
        int n;
        int size = history.size();
        boolean isFirstDataZero = false;
        for (int i = 0; i < size; i++) {
            WorkoutSample item = history.get(i);
            if (item == null) {
                if (DEBUG.booleanValue()) {
                    Logger.log(TAG, "   @@@ ERROR item " + i + " is null");
                }
                break;
            }
            long value = item.getY();
            if (value != -10000) {
                long distance = item.getX();
                // Only a first sample at distance 0 shifts the bucketing. If the first item is
                // skipped as -10000, the flag stays false for the whole list.
                if (i == 0 && distance == 0) {
                    isFirstDataZero = true;
                }
                if (isFirstDataZero) {
                    // Example with distInterval 5: if the first distance is 0, distances 0, 5 and
                    // 7 go to buckets 0, 1 and 2. Otherwise 5, 7 and 10 go to buckets 0, 1 and 1.
                    // A distInterval of 0 throws ArithmeticException.
                    n = (int) (distance / ((long) this.distInterval));
                } else {
                    n = ((int) (distance / ((long) this.distInterval))) - 1;
                }
                if (distance % ((long) this.distInterval) != 0) {
                    n++;
                }
                if (n < 0) {
                    if (DEBUG.booleanValue()) {
                        Logger.log(TAG, "   @@@ ERROR n:" + n + " --> 0");
                    }
                    n = 0;
                }
                if (n >= this.maxHistoryCount) {
                    if (DEBUG.booleanValue()) {
                        Logger.log(TAG, "   @@@ ERROR HISTORY_D(" + n + ") YValue = " + value + ", XValue = " + distance + "(m) ... index > _mMaxHistoryDataCount:" + this.maxHistoryCount);
                    }
                    return;
                }
                switch (type) {
                    case 1200:
                        if (DEBUG.booleanValue()) {
                            Logger.log(TAG, "HISTORY_D(" + n + ") spd = " + value + "(m/hr), " + distance + "(m)");
                        }
                        this.distEntries[n].speed = value;
                        break;
                    case 1201:
                        if (DEBUG.booleanValue()) {
                            Logger.log(TAG, "HISTORY_D(" + n + ") pace = " + value + "(sec/km), " + distance + "(m)");
                        }
                        this.distEntries[n].pace = value;
                        break;
                    case 1202:
                        if (DEBUG.booleanValue()) {
                            Logger.log(TAG, "HISTORY_D(" + n + ") alt = " + value + "(m), " + distance + "(m)");
                        }
                        this.distEntries[n].altitude = value;
                        break;
                    case 1203:
                        if (DEBUG.booleanValue()) {
                            Logger.log(TAG, "HISTORY_D(" + n + ") hrm = " + value + "(bpm), " + distance + "(m)");
                        }
                        // Heart rate and steps are truncated to short.
                        this.distEntries[n].heartRate = (short) ((int) value);
                        break;
                    case 1207:
                        if (DEBUG.booleanValue()) {
                            Logger.log(TAG, "HISTORY_D(" + n + ") steps = " + value + "(steps), " + distance + "(m)");
                        }
                        this.distEntries[n].steps = (short) ((int) value);
                        break;
                    case 1208:
                        if (DEBUG.booleanValue()) {
                            Logger.log(TAG, "HISTORY_D(" + n + ") cal = " + (((double) value) / 1000.0d) + "(kcal), " + distance + "(m)");
                        }
                        this.distEntries[n].calories = value;
                        break;
                    case 1220:
                        if (DEBUG.booleanValue()) {
                            Logger.log(TAG, "HISTORY_D(" + n + ") time = " + value + "(sec), " + distance + "(m)");
                        }
                        this.distEntries[n].time = value;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Three parallel arrays of 14 samples each, filled by buildStrideTable.
     */
    public static class StrideTable {
        public int[] intSamples;
        public long[] longSamples;
        public double[] doubleSamples;
    }

    /**
     * calorieTable3d is indexed [row][column][DISTANCE_TABLE slot]. Row 0 comes from durType and
     * row 1 from dayType; column 0 is typeA and column 1 is typeB.
     */
    public static class CalorieModel2 {
        public double[][][] calorieTable3d = new double[2][2][29];
        public double[] calorieRow = new double[29];
    }

}
