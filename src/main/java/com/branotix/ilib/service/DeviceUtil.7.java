package com.branotix.ilib.service;

import fitness.CalorieCalculator;
import hrm.HrmRecord;
import logging.Logger;
import java.util.ArrayList;
import java.util.Date;

/**
 * Heart-rate zone tracking and heart-rate based calorie model computation.
 */
public class DeviceUtil {

    private static final String TAG;
    private static final Boolean DEBUG;
    // breakpoints of the calorie tables: age, heart rate, weight and height
    private static final int[] AGE_TABLE;
    /**
     * There are 29 points, matching the length of calorie rows and of the interpolated row.
     */
    private static final int[] HR_TABLE;
    private static final int[] WEIGHT_TABLE;
    private static final int[] HEIGHT_TABLE;
    private static final int[][][][][] ADJUST_TABLE_PRIMARY;
    private static final int[][][][][] ADJUST_TABLE_SECONDARY;
    // [gender][weight index][age index][heart-rate point]
    private static final int[][][][] CALORIE_TABLE;
    private int zone1Lo;
    private int zone1Hi;
    private int zone2Hi;
    private int zone3Hi;
    private int zone4Hi;
    private int zone5Hi;
    public short curHeartRate;
    private short prevHeartRate;
    private short maxHeartRate;
    private short aveHeartRate;
    public short curZone;
    private double totalCalories;
    public long sessionStartTime;
    private int sessionState;
    private long lastSyncTime;
    private String deviceName;
    private boolean isConnected;
    public long sessionId;
    private long lastEventTimeSec;
    private long virtualSpeed;
    private long heartRateSum;
    private int heartRateCount;
    private int sampleCount;
    /**
     * Seconds spent in zones 3 to 6.
     */
    public int totalAerobicSec;
    private boolean isPaused;
    private float userWeight;
    public int sportType;
    public boolean isActive;
    private double totalDistance;
    private double lastSpeed;
    public long dataFlags;
    private int stepCount;
    public long totalDuration;
    /**
     * Index 0 counts readings below zone1Lo, 1-5 the zones, and 6 those above zone5Hi.
     */
    private int[] zoneCount = new int[7];
    public int[] zoneSeconds = new int[7];
    private double[] recentValues = new double[14];
    private ArrayList<HrmRecord> hrmDbBufferList = new ArrayList<>();
    private short minSamples = 5;
    private ArrayList<HistoryEntry> historyEntries = new ArrayList<>();
    private ArrayList<Segment> segments = new ArrayList<>();
    double coeffA;
    double coeffB;
    double coeffC;
    double coeffD;
    double coeffE;

    /**
     * Interpolation corners [weight][age][point] and the interpolated row.
     */
    public static class CalorieModel2 {
        public double[][][] calorieTable3d = new double[2][2][29];
        public double[] calorieRow = new double[29];
    }

    /**
     * Updates current, max and average heart rate and adds the seconds since the previous event to
     * the matched zone. It returns the virtual distance over elapsedSec, which is separate from
     * the timestamp gap used for zone time.
     */
    private double updateHeartRate(long eventTime, long elapsedSec, HeartRateEvent event) {
        prevHeartRate = curHeartRate;
        short heartRate = (short) event.heartRate;
        curHeartRate = heartRate;
        if (maxHeartRate < heartRate) {
            maxHeartRate = heartRate;
        }
        // The average is integer division of the running sum. For example, 251 over 2 samples
        // gives 125.
        aveHeartRate = (short) ((heartRateSum += heartRate) / ++heartRateCount);
        long eventSec = event.timestamp / 1000L;
        long elapsed;
        // The first event has no predecessor and adds no zone time.
        if (lastEventTimeSec <= 0L) {
            elapsed = 0L;
        } else {
            elapsed = eventSec - lastEventTimeSec;
        }
        // Bounds must ascend; the first upper bound that holds wins and each upper bound is
        // inclusive. Zones 3 to 6, above zone2Hi, also count as aerobic time.
        if (heartRate < zone1Lo) {
            curZone = 0;
            zoneCount[0]++;
            zoneSeconds[0] += elapsed;
            if (DEBUG) {
                Logger.logFormat(TAG, "                  [<1]:%d (%d sec) ... < Zone1Lo:%d", zoneCount[0], zoneSeconds[0], zone1Lo);
            }
        } else if (heartRate <= zone1Hi) {
            curZone = 1;
            zoneCount[1]++;
            zoneSeconds[1] += elapsed;
            if (DEBUG) {
                Logger.logFormat(TAG, "                  [=1]:%d (%d sec) ... <= Zone1Hi:%d", zoneCount[1], zoneSeconds[1], zone1Hi);
            }
        } else if (heartRate <= zone2Hi) {
            curZone = 2;
            zoneCount[2]++;
            zoneSeconds[2] += elapsed;
            if (DEBUG) {
                Logger.logFormat(TAG, "                  [=2]:%d (%d sec) ... <= Zone2Hi:%d", zoneCount[2], zoneSeconds[2], zone2Hi);
            }
        } else if (heartRate <= zone3Hi) {
            curZone = 3;
            zoneCount[3]++;
            zoneSeconds[3] += elapsed;
            totalAerobicSec += elapsed;
            if (DEBUG) {
                Logger.logFormat(TAG, "                  [=3]:%d (%d sec) ... <= Zone3Hi:%d (AerobicZone345:%d)", zoneCount[3],
                        zoneSeconds[3], zone3Hi, totalAerobicSec);
            }
        } else if (heartRate <= zone4Hi) {
            curZone = 4;
            zoneCount[4]++;
            zoneSeconds[4] += elapsed;
            totalAerobicSec += elapsed;
            if (DEBUG) {
                Logger.logFormat(TAG, "                  [=4]:%d (%d sec) ... <= Zone4Hi:%d (AerobicZone345:%d)", zoneCount[4],
                        zoneSeconds[4], zone4Hi, totalAerobicSec);
            }
        } else if (heartRate <= zone5Hi) {
            curZone = 5;
            zoneCount[5]++;
            zoneSeconds[5] += elapsed;
            totalAerobicSec += elapsed;
            if (DEBUG) {
                Logger.logFormat(TAG, "                  [=5]:%d (%d sec) ... <= Zone5Hi:%d (AerobicZone345:%d)", zoneCount[5],
                        zoneSeconds[5], zone5Hi, totalAerobicSec);
            }
        } else {
            curZone = 6;
            zoneCount[6]++;
            zoneSeconds[6] += elapsed;
            totalAerobicSec += elapsed;
            if (DEBUG) {
                Logger.logFormat(TAG, "                  [>5]:%d (%d sec) ... > Zone5Hi:%d (AerobicZone345:%d)", zoneCount[6],
                        zoneSeconds[6], zone5Hi, totalAerobicSec);
            }
        }
        // distance covered at the virtual speed (m/h) during the elapsed seconds
        double distance = (virtualSpeed = getVirtualSpeed(sportType, curHeartRate, zone1Lo, zone1Hi, zone2Hi, zone3Hi, zone4Hi, zone5Hi))
                / 3600.0 * elapsedSec;
        Date eventDate = new Date(event.timestamp);
        Date lastEventDate = new Date(lastEventTimeSec * 1000L);
        if (DEBUG) {
            if ((dataFlags & 4L) != 0L) {
                Logger.log(TAG,
                        "HEARTRATE (HEM10) - event time: " + eventDate.getHours() + ":" + eventDate.getMinutes() + ":"
                        + eventDate.getSeconds());
            } else {
                Logger.log(TAG,
                        "HEARTRATE (QxxHR) - event time: " + eventDate.getHours() + ":" + eventDate.getMinutes() + ":"
                        + eventDate.getSeconds());
            }
            Logger.log(TAG,
                    "           last event time: " + lastEventDate.getHours() + ":" + lastEventDate.getMinutes() + ":"
                    + lastEventDate.getSeconds());
        }
        // This must follow the elapsed calculation and the debug print of the previous time, since
        // both read the old value.
        lastEventTimeSec = event.timestamp / 1000L;
        HrmRecord record = new HrmRecord();
        // Records hold whole seconds; milliseconds are dropped.
        record.setTimestamp(event.timestamp / 1000L);
        record.setHeartRate(curHeartRate);
        hrmDbBufferList.add(record);
        if (DEBUG) {
            Logger.log(TAG, "           !!! add HRM data to _mHrmDbBufferList ... size:" + hrmDbBufferList.size());
        }
        if (DEBUG) {
            Logger.log(TAG, "           total duration:  " + totalDuration / 3600L + ":" + totalDuration % 3600L / 60L + ":" + totalDuration % 60L);
            Logger.log(TAG, "           cur. heartrate:  " + curHeartRate + " (bpm)");
            Logger.log(TAG, "           max. heartrate:  " + maxHeartRate + " (bpm)");
            Logger.log(TAG, "           ave. heartrate:  " + aveHeartRate + " (bpm)");
            Logger.log(TAG, "           virtual speed:   " + virtualSpeed / 1000.0 + " (km/hr)");
            Logger.log(TAG, "           virtual dist.:   " + distance + " (m)");
            Logger.logFormat(TAG, "           ==> totalAerobicSec: %d (sec) ... (+%d sec)", totalAerobicSec,
                    curHeartRate > zone2Hi ? elapsed : 0L);
            long aerobicCount = zoneCount[3] + zoneCount[4] + zoneCount[5] + zoneCount[6];
            long totalCount = zoneCount[0] + zoneCount[1] + zoneCount[2] + aerobicCount;
            Logger.logFormat(TAG, "               aerobicCount:    %d ... (total: %d)", aerobicCount, totalCount);
            Logger.log(TAG, "           heart rate sum:  " + heartRateSum + " (= aveHR*countHR)");
        }
        return distance;
    }

    public static CalorieModel computeTargets(double hintHr, boolean isMale, float weightKg, float heightCm, int ageYears, boolean allowFallback) {
        CalorieModel model = new CalorieModel();
        CalorieCalculator.getBasalCaloriesPerSec(isMale, weightKg, heightCm, ageYears);

        // Inputs are clamped to the table range: age 10-80, weight 20-130 kg, height 130-210 cm.
        // Table lookups rely on these bounds.
        int clampedAge = ageYears < 10 ? 10 : (ageYears > 80 ? 80 : ageYears);
        float clampedWeight = weightKg < 20.0f ? 20.0f : (weightKg > 130.0f ? 130.0f : weightKg);
        float clampedHeight = heightCm < 130.0f ? 130.0f : (heightCm > 210.0f ? 210.0f : heightCm);

        // keep the hinted maximum heart rate within 20 bpm of the age estimate
        double maxHr;
        // With no hint, maxHr is 205 - 0.73*age, for example 175.8 at age 40. A hint is held to
        // that value ±20, so a hint of 200 becomes 195.8.
        if (hintHr <= 0.0) {
            maxHr = 205.0 - clampedAge * 0.73;
        } else {
            double estimatedHr = 205.0 - clampedAge * 0.73;
            double limitedHr = estimatedHr - 20.0;
            if (!(hintHr < limitedHr)) {
                limitedHr = hintHr;
            }
            maxHr = estimatedHr + 20.0;
            if (!(limitedHr > maxHr)) {
                maxHr = limitedHr;
            }
        }
        // The first boundary is fixed at 61 bpm. The others are 50, 60, 90 and 100 % of maxHr,
        // truncated. For example, maxHr 175.8 gives 87, 105, 158, 175.
        model.hrZone[0] = 61;
        model.hrZone[1] = (short) (0.5 * maxHr);
        model.hrZone[2] = (short) (0.6 * maxHr);
        model.hrZone[3] = (short) (0.9 * maxHr);
        model.hrZone[4] = (short) (1.0 * maxHr);

        double calPerMin = CalorieCalculator.getBasalCaloriesPerSec(isMale, clampedWeight, clampedHeight, clampedAge) * 60.0;

        int heightIdxHi;
        // The loop stops at the first breakpoint above the height, and the decrement leaves the
        // last one at or below it. An exact match or the last breakpoint gives a single index;
        // otherwise the two indices bracket the height.
        for (heightIdxHi = 0; heightIdxHi < 5 && !(clampedHeight < HEIGHT_TABLE[heightIdxHi]); heightIdxHi++) {
        }
        int heightIdxLo;
        if (--heightIdxHi < 0) {
            heightIdxHi = 0;
            heightIdxLo = 0;
        } else if (HEIGHT_TABLE[heightIdxHi] == clampedHeight || heightIdxHi == 4) {
            heightIdxLo = heightIdxHi;
        } else {
            heightIdxLo = heightIdxHi;
            heightIdxHi++;
        }

        int weightIdxLo;
        for (weightIdxLo = 0; weightIdxLo < 8 && !(clampedWeight < WEIGHT_TABLE[weightIdxLo]); weightIdxLo++) {
        }
        int weightIdxHi;
        if (--weightIdxLo < 0) {
            weightIdxLo = 0;
            weightIdxHi = 0;
        } else if (WEIGHT_TABLE[weightIdxLo] == clampedWeight || weightIdxLo == 7) {
            weightIdxHi = weightIdxLo;
        } else {
            weightIdxHi = weightIdxLo + 1;
        }

        int ageIdxLo;
        // Age uses the same bracketing as weight, written with >=.
        for (ageIdxLo = 0; ageIdxLo < 5 && clampedAge >= AGE_TABLE[ageIdxLo]; ageIdxLo++) {
        }
        int ageIdxHi;
        if (--ageIdxLo < 0) {
            ageIdxLo = 0;
            ageIdxHi = 0;
        } else if (AGE_TABLE[ageIdxLo] == clampedAge || ageIdxLo == 4) {
            ageIdxHi = ageIdxLo;
        } else {
            ageIdxHi = ageIdxLo + 1;
        }

        if (DEBUG) {
            Logger.log(TAG, " ");
            Logger.log(TAG, "   male: " + isMale);
            Logger.log(TAG, "   height:       nH1(" + heightIdxLo + "), nH2(" + heightIdxHi + ")");
        }

        // Male rows are index 1, female rows index 0.
        int gender = isMale ? 1 : 0;
        CalorieModel2 ageHeightModel1 = new CalorieModel2();
        for (int i = 0; i < 29; i++) {
            ageHeightModel1.calorieTable3d[0][0][i] = CALORIE_TABLE[gender][weightIdxLo][ageIdxLo][i];
            ageHeightModel1.calorieTable3d[0][1][i] = CALORIE_TABLE[gender][weightIdxLo][ageIdxHi][i];
            ageHeightModel1.calorieTable3d[1][0][i] = CALORIE_TABLE[gender][weightIdxHi][ageIdxLo][i];
            ageHeightModel1.calorieTable3d[1][1][i] = CALORIE_TABLE[gender][weightIdxHi][ageIdxHi][i];
        }

        // Both models start from the same weight/age corners. They differ only in the height index
        // passed to fillStrideTable, so the second exists only when height needs two breakpoints.
        CalorieModel2 ageHeightModel2 = null;
        if (heightIdxLo != heightIdxHi) {
            ageHeightModel2 = new CalorieModel2();
            for (int i = 0; i < 29; i++) {
                ageHeightModel2.calorieTable3d[0][0][i] = CALORIE_TABLE[gender][weightIdxLo][ageIdxLo][i];
                ageHeightModel2.calorieTable3d[0][1][i] = CALORIE_TABLE[gender][weightIdxLo][ageIdxHi][i];
                ageHeightModel2.calorieTable3d[1][0][i] = CALORIE_TABLE[gender][weightIdxHi][ageIdxLo][i];
                ageHeightModel2.calorieTable3d[1][1][i] = CALORIE_TABLE[gender][weightIdxHi][ageIdxHi][i];
            }
        }

        // the base table needs no height adjustment at 170 cm
        if (HEIGHT_TABLE[heightIdxLo] != 170) {
            fillStrideTable(gender, weightIdxLo, weightIdxHi, ageIdxLo, ageIdxHi, heightIdxLo, ageHeightModel1);
        }
        if (HEIGHT_TABLE[heightIdxHi] != 170 && ageHeightModel2 != null) {
            fillStrideTable(gender, weightIdxLo, weightIdxHi, ageIdxLo, ageIdxHi, heightIdxHi, ageHeightModel2);
        }

        double[] interpolated = new double[29];
        if (DEBUG) {
            Logger.log(TAG, "   *** arrHeight[nH1]: " + HEIGHT_TABLE[heightIdxLo] + " ***");
        }
        double weight = clampedWeight;
        interpolateRecords(ageIdxLo, ageIdxHi, weightIdxLo, weightIdxHi, clampedAge, weight, ageHeightModel1);
        if (heightIdxLo == heightIdxHi) {
            for (int i = 0; i < 29; i++) interpolated[i] = ageHeightModel1.calorieRow[i];
        } else {
            if (DEBUG) {
                Logger.log(TAG, "   *** arrHeight[nH2]: " + HEIGHT_TABLE[heightIdxHi] + " ***");
            }
            interpolateRecords(ageIdxLo, ageIdxHi, weightIdxLo, weightIdxHi, clampedAge, weight, ageHeightModel2);
            // The fraction of the way from the lower to the upper height breakpoint; a height
            // halfway between gives 0.5.
            double ratio = (clampedHeight - HEIGHT_TABLE[heightIdxLo]) / (HEIGHT_TABLE[heightIdxHi] - HEIGHT_TABLE[heightIdxLo]);
            for (int i = 0; i < 29; i++) {
                double delta = ageHeightModel2.calorieRow[i] - ageHeightModel1.calorieRow[i];
                interpolated[i] = ageHeightModel1.calorieRow[i] + (delta * ratio);
            }
        }

        if (DEBUG) {
            Logger.log(TAG, "*** RESULT TBL ***");
            Logger.log(TAG, "   --> arrDataApp_W" + (int) clampedWeight + "A" + clampedAge + "[]:");
            for (int k = 0; k < 29; k++) {
                Logger.log(TAG, "[" + HR_TABLE[k] + "] " + interpolated[k]);
            }
        }

        // The cast to long truncates calPerMin*4.184 before the division. For example, 1200 gives
        // 5020.8, then 5020, then 5.020*398.34 = 1999. With slope 0, zone 0 is flat.
        model.offset[0] = (short) (((long) (calPerMin * 4.184) / 1000.0D) * 398.34D);
        model.slope[0] = 0;

        for (int i = 1; i <= 5; i++) {
            int loIdx;
            for (loIdx = 0; loIdx < 29 && model.hrZone[i - 1] > HR_TABLE[loIdx]; loIdx++) {
            }

            // The lower bound lies above every table point, so the offset is taken from
            // calcCalories just below the bound, times 100. The slope keeps its current value, and
            // the zero check below is skipped.
            if (loIdx >= 29) {
                double calories = model.calcCalories(model.hrZone[i - 1] - 1);
                model.offset[i] = (short) (calories * 100.0);
                continue;
            }

            int hiIdx;
            // hrZone has no upper bound for zone 5. With loIdx == hiIdx it takes the flat branch:
            // the average of its first point and point 28, with slope 0.
            if (i != 5) {
                if (model.hrZone[i] <= HR_TABLE[loIdx]) {
                    if (loIdx == 0) {
                        hiIdx = loIdx + 1;
                    } else {
                        hiIdx = loIdx;
                        loIdx--;
                    }
                } else {
                    for (hiIdx = loIdx; hiIdx < 29 && model.hrZone[i] >= HR_TABLE[hiIdx]; hiIdx++) {
                    }
                }
            } else {
                hiIdx = loIdx;
            }

            double hrSlope;
            if (loIdx < hiIdx) {
                hiIdx--;
                double rawSlope;
                // With more than two intervals, the end points are dropped and the slope uses the
                // inner pair.
                if (hiIdx - loIdx > 2) {
                    rawSlope = (interpolated[hiIdx - 1] - interpolated[loIdx + 1]) / (HR_TABLE[hiIdx - 1] - HR_TABLE[loIdx + 1]) * 0.26413592;
                } else {
                    rawSlope = (interpolated[hiIdx] - interpolated[loIdx]) / (HR_TABLE[hiIdx] - HR_TABLE[loIdx]) * 0.26413592;
                }

                // The slope is raised by 0.02. The offset puts the line through the middle point
                // plus 0.1, scaled by 398.34: offset/398.34 = value(mid) - HR(mid)*slope + 0.1.
                double slope = rawSlope + 0.02;
                int mid = (loIdx + hiIdx) / 2;
                double midValue = interpolated[mid] / 15.0 * 4.184;
                long scaled = (long) ((midValue - HR_TABLE[mid] * slope + 0.1) * 398.34);
                short offsetValue = (short) scaled;
                // A long-to-short cast wraps, so a mismatch means overflow. For example, 40000
                // becomes -25536, so the offset is pinned to 32767. The refit slope keeps the line
                // through the midpoint value.
                if (scaled != offsetValue) {
                    // offset does not fit in a short: saturate it and refit the slope
                    int limit = scaled > 0L ? 32767 : -32768;
                    double limitedSlope = (interpolated[mid] / 15.0 * 4.184 - limit / 398.34 - 0.1) / HR_TABLE[mid];
                    model.offset[i] = (short) limit;
                    // The slope is truncated toward zero at three decimals, for example 0.12345
                    // becomes 0.123.
                    hrSlope = (long) (limitedSlope * 1000.0) / 1000.0;
                } else {
                    model.offset[i] = offsetValue;
                    hrSlope = (long) (slope * 1000.0) / 1000.0;
                    if (DEBUG) {
                        Logger.log(TAG, "   arrDataApp[" + loIdx + "]-arrDataApp[" + hiIdx + "]: " + interpolated[loIdx] + "-" + interpolated[hiIdx] + " (i:" + i + ", HR:" + HR_TABLE[loIdx] + "-" + HR_TABLE[hiIdx] + ")");
                    }
                }
            } else if (loIdx > hiIdx) {
                model.offset[i] = 0;
                if (DEBUG) {
                    Logger.log(TAG, "   arrDataApp[" + loIdx + "]-arrDataApp[" + hiIdx + "]: *** ERROR-4 ***");
                }
                hrSlope = 0.0;
            } else if (loIdx == 29) {
                int prev = i - 1;
                double kcal = (model.offset[prev] + model.slope[prev] * model.hrZone[4]) * 60 / 100 / 1000.0;
                double scaledKcal = kcal * 4.184;
                long scaled = (long) (scaledKcal * 398.34);
                short offsetValue = (short) scaled;
                if (scaled != offsetValue) {
                    int limit = scaled > 0L ? 32767 : -32768;
                    double limitedSlope = (scaledKcal - limit / 398.34) / model.hrZone[4];
                    model.offset[i] = (short) limit;
                    hrSlope = (long) (limitedSlope * 1000.0) / 1000.0;
                } else {
                    model.offset[i] = offsetValue;
                    if (DEBUG) {
                        Logger.log(TAG, "   arrDataApp[-]: " + kcal * 15.0 + " (i:" + i + ")");
                    }
                    hrSlope = 0.0;
                }
            } else {
                double average = (interpolated[loIdx] + interpolated[28]) / 2.0 / 15.0 * 4.184;
                long scaled = (long) (average * 398.34);
                short offsetValue = (short) scaled;
                if (scaled != offsetValue) {
                    int mid = (28 + loIdx) / 2;
                    int limit = scaled > 0L ? 32767 : -32768;
                    double limitedSlope = (average - limit / 398.34 - 0.1) / HR_TABLE[mid];
                    model.offset[i] = (short) limit;
                    hrSlope = (long) (limitedSlope * 1000.0) / 1000.0;
                } else {
                    model.offset[i] = offsetValue;
                    if (DEBUG) {
                        Logger.log(TAG, "   arrDataApp[" + loIdx + "]-arrDataApp[28]: " + interpolated[loIdx] + "-" + interpolated[28] + " (i:" + i + ", HR:" + HR_TABLE[loIdx] + "-" + HR_TABLE[28] + ")");
                    }
                    hrSlope = 0.0;
                }
            }

            // Slopes are stored scaled by 398.34 and truncated, for example 0.123 becomes 48.
            model.slope[i] = (short) (hrSlope * 398.34);
            // A zone left with neither offset nor slope falls back to basal cal/sec times 100. For
            // example, 1200 cal/min gives 2000.
            if (model.offset[i] == 0 && model.slope[i] == 0) {
                model.offset[i] = (short) ((calPerMin / 60.0) * 100.0);
            }
        }

        if (DEBUG) {
            for (int i = 0; i <= 5; i++) {
                Logger.log(TAG, "(" + i + ") " + model.offset[i] + " + " + model.slope[i] + "xHR");
            }
        }

        // The model is dropped when basal burn is under 4 cal/sec, or when any checked heart rate
        // yields less than half the basal cal/sec.
        double calPerSecond = calPerMin / 60.0;
        double minPerSample = calPerSecond / 2.0;
        boolean drop = false;
        if (calPerSecond < 4.0D) {
            drop = true;
        }

        // drop the model if the calorie rate around the zone boundaries falls too low
        if (!drop) {
            for (int i = 0; i < 5; i++) {
                if (i == 0) {
                    long hrSample = model.hrZone[i] - 20;
                    double calories = model.calcCalories(hrSample);
                    Logger.logFormat(TAG, "[%d] --> CAL:%f(cal/sec) ... HR:%d", i, calories, hrSample);
                    if (calories < minPerSample) {
                        drop = true;
                    }
                }

                // Each heart rate in zone 1 whose rate falls below the rate just under the zone
                // moves hrZone[0] up to it. If the dip is at the last bpm, the start reverts and
                // zone 1 reuses zone 0's line. belowZoneCalories is taken once, before the start
                // moves.
                if (i == 1) {
                    double belowZoneCalories = model.calcCalories(model.hrZone[0] - 1);
                    long firstHr = model.hrZone[0];
                    long lastHr = model.hrZone[1] - 1;
                    for (long sample = firstHr; sample <= lastHr; sample++) {
                        double calories = model.calcCalories(sample);
                        Logger.logFormat(TAG, "[%d] --> CAL:%f(cal/sec) ... HR:%d", i, calories, sample);
                        if (calories < belowZoneCalories) {
                            model.hrZone[0] = (short) sample;
                            if (sample == lastHr) {
                                model.hrZone[0] = (short) firstHr;
                                model.offset[1] = model.offset[0];
                                model.slope[1] = model.slope[0];
                            }
                            double adjusted = model.calcCalories(sample);
                            Logger.logFormat(TAG, "    ==> CAL:%f(cal/sec) ... HR:%d", adjusted, sample);
                            if (adjusted < minPerSample) {
                                drop = true;
                            }
                        }
                    }
                } else {
                    // Zone 0 also reaches this branch, so it is checked at hrZone[0]-20 and again
                    // at 2 bpm below, at and 2 bpm above its start. Zones 2 to 4 get only the
                    // three checks around their start.
                    long hrBelow = model.hrZone[i] - 2;
                    double possible = model.calcCalories(hrBelow);
                    Logger.logFormat(TAG, "[%d] --> CAL:%f(cal/sec) ... HR:%d", i, possible, hrBelow);
                    if (possible < minPerSample) {
                        drop = true;
                    }

                    long hrAt = model.hrZone[i];
                    possible = model.calcCalories(hrAt);
                    Logger.logFormat(TAG, "[%d] --> CAL:%f(cal/sec) ... HR:%d", i, possible, hrAt);
                    if (possible < minPerSample) {
                        drop = true;
                    }

                    long hrAbove = model.hrZone[i] + 2;
                    possible = model.calcCalories(hrAbove);
                    Logger.logFormat(TAG, "[%d] --> CAL:%f(cal/sec) ... HR:%d", i, possible, hrAbove);
                    if (possible < minPerSample) {
                        drop = true;
                    }
                }
            }
        }

        // The fallback tries maxHr+1, maxHr-1, +2, -2 and so on up to ±10, with fallback off, so
        // recursion is one level deep and there are at most 20 extra calls. The first model kept
        // wins. Each hint is clamped again to the estimate ±20, so near that limit several tries
        // give the same maxHr.
        if (drop) {
            model = null;
            if (allowFallback) {
                Logger.log(TAG, " ");
                Logger.log(TAG, "SEARCH NEXT >>>");
                int offset = 1;
                while (true) {
                    if (offset > 10) {
                        break;
                    }
                    model = computeTargets(maxHr + (double) offset, isMale, clampedWeight, clampedHeight, clampedAge, false);
                    if (model != null) {
                        break;
                    }
                    model = computeTargets(maxHr - (double) offset, isMale, clampedWeight, clampedHeight, clampedAge, false);
                    if (model != null) {
                        break;
                    }
                    offset++;
                }
                Logger.log(TAG, "SEARCH NEXT <<<");
            }
            if (model == null) {
                Logger.log(TAG, "--> DROP !!");
                Logger.log(TAG, " ");
            }
        }

        return model;
    }

    /**
     * True if any bit of mask 0x1FE4 (8164) is set, that is bit 2 or bits 5-12. Bit 2 is also the
     * HEM10 selector in the heart-rate log.
     */
    private boolean hasEventFlag() {
        return (dataFlags & 4L) != 0L || (dataFlags & 32L) != 0L || (dataFlags & 64L) != 0L || (dataFlags & 128L) != 0L || (dataFlags & 256L) != 0L || (dataFlags & 512L) != 0L || (dataFlags & 2048L) != 0L || (dataFlags & 1024L) != 0L || (dataFlags & 4096L) != 0L;
    }

}
