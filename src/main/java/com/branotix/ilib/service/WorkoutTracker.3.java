package com.branotix.ilib.service;

import android.content.Context;
import ble.BleUuids;
import com.branotix.bluetooth.le.profile.jpod.JPodProfile;
import app.fitness.AppSettings;
import java.util.ArrayList;
import logging.Logger;
import app.training.WorkoutSample;

public class WorkoutTracker {
    private static final String TAG = WorkoutTracker.class.getSimpleName();
    private static final Boolean DEBUG = false;

    public long cycleDistance;
    public long aveSpeed;
    public long totalSteps;
    public long avePace;
    public long aveMovingSpeed;
    public long aveRunCadence;
    public long maxAltitude;
    public short cadence;
    public short cadence2;
    public double avgSpeed2;
    public long avgPace;

    private short maxHeartRate;
    private short aveHeartRate;
    private short curHeartRateAlt;
    private long curSpeedAlt;
    private long curCadenceSecondary;
    /**
     * Indexed by speed level 0..18 through levelFactor.
     */
    private double[] history;

    private int ageFactor;

    private long hr55Percent;
    private float heightFactor;
    private boolean isMale;
    private int bgnGpsWeather;

    private boolean isRunning;
    private String deviceName;

    private double tempCalorie;
    private long slopeCalorie;
    private long slopeHeartRate;
    private double bmrPerSecond;
    private double bmr;

    /**
     * Time-based samples. The first histCountTime entries are valid, and -1 in a field marks a
     * missing value.
     */
    private HistoryEntry[] historyItems;
    private Object calorieLock = new Object();
    private long lastTimestamp;
    private short histCountTime = 0;

    /**
     * Distance-based samples. The first histCountDist entries are valid, with the same -1
     * convention.
     */
    private HistoryEntry[] distEntries;
    private Object lock = new Object();
    private short histCountDist = 0;

    public int sportType;
    double coefC;
    double coefE;
    double altitude2;
    double alphaH;
    double alphaI;

    CalorieModel calorieModel;
    private double[] coeffs = new double[14];

    private ArrayList<WorkoutSample> heartRateHistory(boolean verbose) {
        ArrayList<WorkoutSample> data = new ArrayList<WorkoutSample>();
        int lastValid = 1;
        // historyItems and histCountTime are read under calorieLock. The distance-based arrays use
        // lock.
        synchronized (calorieLock) {
            for (int i = 0; i < histCountTime; i++) {
                // A heart rate of 0 is treated as missing and written back as -1 into the shared
                // history entry. Later reads of the same entry therefore see it as missing too.
                if (historyItems[i].heartRate == 0) {
                    historyItems[i].heartRate = -1;
                }

                if (historyItems[i].heartRate != -1) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_T(" + i + ") hrm = " + (int) historyItems[i].heartRate + "(bpm), " + historyItems[i].seconds + "(sec)");
                    data.add(new WorkoutSample(historyItems[i].seconds, historyItems[i].heartRate));
                    lastValid = 0;
                } else if (lastValid == 0) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_T(" + i + ") hrm loss data, " + historyItems[i].seconds + "(sec)");
                    data.add(new WorkoutSample(historyItems[i].seconds, -10000L));
                    lastValid = 1;
                }
            }

            // A result of exactly one point is dropped whenever the first stored entry is at
            // second 0, even if that point came from a later entry. An empty history never reaches
            // historyItems[0], because the size check fails first.
            if ((data.size() == 1) && (historyItems[0].seconds == 0)) {
                data.clear();
            }
            return data;
        }
    }

    private ArrayList<WorkoutSample> calorieHistory(boolean verbose) {
        long totalCalorie = 0;
        int lastValid = 1;
        ArrayList<WorkoutSample> data = new ArrayList<WorkoutSample>();
        synchronized (calorieLock) {
            for (int i = 0; i < histCountTime; i++) {
                if (historyItems[i].calorie != -1) {
                    // Calorie values are stored in thousandths of a kilocalorie. Example: 2500 is
                    // logged as 2.5 kcal.
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_T(" + i + ") calorie = " + (double) historyItems[i].calorie / (double) 1000 + "(kcal), " + historyItems[i].seconds + "(sec)");
                    totalCalorie += historyItems[i].calorie;
                    data.add(new WorkoutSample(historyItems[i].seconds, historyItems[i].calorie));
                    lastValid = 0;
                } else if (lastValid == 0) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_T(" + i + ") calorie loss data, " + historyItems[i].seconds + "(sec)");
                    data.add(new WorkoutSample(historyItems[i].seconds, -10000L));
                    lastValid = 1;
                }
            }

            if ((data.size() == 1) && (historyItems[0].seconds == 0)) {
                data.clear();
            }
        }
        if (DEBUG) Logger.log(TAG, "--> total calorie is: " + (double) totalCalorie / (double) 1000 + "(kcal)");
        return data;
    }

    private ArrayList<WorkoutSample> distanceHistory(boolean verbose) {
        long totalDist = 0;
        int lastValid = 1;
        ArrayList<WorkoutSample> data = new ArrayList<WorkoutSample>();
        synchronized (calorieLock) {
            for (int i = 0; i < histCountTime; i++) {
                if (historyItems[i].distance != -1) {
                    // Distance values are stored in centimeters. The total is divided by 100 for
                    // meters.
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_T(" + i + ") dis = " + historyItems[i].distance + "(cm), " + historyItems[i].seconds + "(sec)");
                    totalDist += historyItems[i].distance;
                    data.add(new WorkoutSample(historyItems[i].seconds, historyItems[i].distance));
                    lastValid = 0;
                } else if (lastValid == 0) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_T(" + i + ") dis = loss data, " + historyItems[i].seconds + "(sec)");
                    data.add(new WorkoutSample(historyItems[i].seconds, -10000L));
                    lastValid = 1;
                }
            }

            if ((data.size() == 1) && (historyItems[0].seconds == 0)) {
                data.clear();
            }
        }
        if (DEBUG) Logger.log(TAG, "--> total distance is: " + (double) totalDist / (double) 100 + "(m)");
        return data;
    }

    private ArrayList<WorkoutSample> speedHistory(boolean verbose) {
        int lastValid = 1;

        ArrayList<WorkoutSample> data = new ArrayList<WorkoutSample>();
        synchronized (calorieLock) {
            for (int i = 0; i < histCountTime; i++) {
                if (historyItems[i].speed != -1) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_T(" + i + ") spd  = " + historyItems[i].speed + "(m/hr), " + historyItems[i].seconds + "(sec)");
                    data.add(new WorkoutSample(historyItems[i].seconds, historyItems[i].speed));
                    lastValid = 0;
                } else if (lastValid == 0) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_T(" + i + ") spd  = loss data, " + historyItems[i].seconds + "(sec)");
                    data.add(new WorkoutSample(historyItems[i].seconds, -10000L));
                    lastValid = 1;
                }
            }

            if ((data.size() == 1) && (historyItems[0].seconds == 0)) {
                data.clear();
            }
            return data;
        }
    }

    private ArrayList<WorkoutSample> paceHistory(boolean verbose) {
        int lastValid = 1;

        ArrayList<WorkoutSample> data = new ArrayList<WorkoutSample>();
        synchronized (calorieLock) {
            for (int i = 0; i < histCountTime; i++) {
                if (historyItems[i].pace != -1) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_T(" + i + ") pace = " + historyItems[i].pace + "(sec/km), " + historyItems[i].seconds + "(sec)");
                    data.add(new WorkoutSample(historyItems[i].seconds, historyItems[i].pace));
                    lastValid = 0;
                } else if (lastValid == 0) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_T(" + i + ") pace = loss data, " + historyItems[i].seconds + "(sec)");
                    data.add(new WorkoutSample(historyItems[i].seconds, -10000L));
                    lastValid = 1;
                }
            }

            if ((data.size() == 1) && (historyItems[0].seconds == 0)) {
                data.clear();
            }
            return data;
        }
    }

    private ArrayList<WorkoutSample> stepHistory(boolean verbose) {
        long totalStep = 0;
        int lastValid = 1;

        ArrayList<WorkoutSample> data = new ArrayList<WorkoutSample>();
        synchronized (calorieLock) {
            for (int i = 0; i < histCountTime; i++) {
                if (historyItems[i].steps != -1) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_T(" + i + ") steps = " + (int) historyItems[i].steps + "(steps), " + historyItems[i].seconds + "(sec)");
                    totalStep += (long) historyItems[i].steps;
                    data.add(new WorkoutSample(historyItems[i].seconds, historyItems[i].steps));
                    lastValid = 0;

                } else if (lastValid == 0) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_T(" + i + ") steps loss data, " + historyItems[i].seconds + "(sec)");
                    data.add(new WorkoutSample(historyItems[i].seconds, -10000L));
                    lastValid = 1;
                }
            }

            if ((data.size() == 1) && (historyItems[0].seconds == 0)) {
                data.clear();
            }
        }

        if (DEBUG) Logger.log(TAG, "--> total steps is: " + totalStep + "(steps)");

        return data;
    }

    private ArrayList<WorkoutSample> deviceStepHistory(boolean verbose) {
        int lastValid = 1;
        ArrayList<WorkoutSample> data = new ArrayList<WorkoutSample>();

        synchronized (lock) {
            for (int i = 0; i < histCountDist; i++) {
                if (distEntries[i].steps != -1) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_D(" + i + ") steps = " + (int) distEntries[i].steps + "(steps), " + distEntries[i].meters + "(m)");
                    // Distance-based histories use meters as the x value, where the time-based
                    // ones use seconds. They are guarded by lock rather than calorieLock.
                    data.add(new WorkoutSample(distEntries[i].meters, distEntries[i].steps));
                    lastValid = 0;
                } else if (lastValid == 0) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_D(" + i + ") steps loss data, " + distEntries[i].meters + "(m)");
                    data.add(new WorkoutSample(distEntries[i].meters, -10000L));
                    lastValid = 1;
                }
            }

            // One point is dropped when the first distance entry sits at 0 m, mirroring the
            // time-based rule.
            if ((data.size() == 1) && (distEntries[0].meters == 0)) {
                data.clear();
            }
            return data;
        }
    }

    private ArrayList<WorkoutSample> timeHistory(boolean verbose) {
        long total = 0;
        int lastValid = 1;
        ArrayList<WorkoutSample> data = new ArrayList<WorkoutSample>();
        synchronized (lock) {
            for (int i = 0; i < histCountDist; i++) {
                if (distEntries[i].time != -1) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_D(" + i + ") time = " + distEntries[i].time + "(sec), " + distEntries[i].meters + "(m)");
                    total += distEntries[i].time;
                    data.add(new WorkoutSample(distEntries[i].meters, distEntries[i].time));
                    lastValid = 0;
                } else if (lastValid == 0) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_D(" + i + ") time = loss data, " + distEntries[i].meters + "(m)");
                    data.add(new WorkoutSample(distEntries[i].meters, -10000L));
                    lastValid = 1;
                }
            }

            if ((data.size() == 1) && (distEntries[0].meters == 0)) {
                data.clear();
            }
        }
        if (DEBUG) Logger.log(TAG, "--> total time is: " + total + "(sec)");
        return data;
    }

    private ArrayList<WorkoutSample> deviceHeartRateHistory(boolean verbose) {
        ArrayList<WorkoutSample> data = new ArrayList<WorkoutSample>();
        int lastValid = 1;

        synchronized (lock) {
            for (int i = 0; i < histCountDist; i++) {
                // Same as the time-based history: 0 bpm is rewritten to -1 in the stored distance
                // entry and counts as missing from then on.
                if (distEntries[i].heartRate == 0) {
                    distEntries[i].heartRate = -1;
                }

                if (distEntries[i].heartRate != -1) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_D(" + i + ") hrm  = " + (int) distEntries[i].heartRate + "(bpm), " + distEntries[i].meters + "(m)");
                    data.add(new WorkoutSample(distEntries[i].meters, distEntries[i].heartRate));
                    lastValid = 0;
                } else if (lastValid == 0) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_D(" + i + ") hrm  = loss data, " + distEntries[i].meters + "(m)");
                    data.add(new WorkoutSample(distEntries[i].meters, -10000L));
                    lastValid = 1;
                }
            }

            if ((data.size() == 1) && (distEntries[0].meters == 0)) {
                data.clear();
            }

            return data;
        }
    }

    private ArrayList<WorkoutSample> deviceSpeedHistory(boolean verbose) {
        int lastValid = 1;

        ArrayList<WorkoutSample> data = new ArrayList<WorkoutSample>();
        synchronized (lock) {
            for (int i = 0; i < histCountDist; i++) {
                if (distEntries[i].speed != -1) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_D(" + i + ") spd  = " + distEntries[i].speed + "(m/hr), " + distEntries[i].meters + "(m)");
                    data.add(new WorkoutSample(distEntries[i].meters, distEntries[i].speed));
                    lastValid = 0;
                } else if (lastValid == 0) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_D(" + i + ") spd  = loss data, " + distEntries[i].meters + "(m)");
                    data.add(new WorkoutSample(distEntries[i].meters, -10000L));
                    lastValid = 1;
                }
            }

            if ((data.size() == 1) && (distEntries[0].meters == 0)) {
                data.clear();
            }
        }
        return data;
    }

    private ArrayList<WorkoutSample> devicePaceHistory(boolean verbose) {
        int lastValid = 1;

        ArrayList<WorkoutSample> data = new ArrayList<WorkoutSample>();
        synchronized (lock) {
            for (int i = 0; i < histCountDist; i++) {
                if (distEntries[i].pace != -1) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_D(" + i + ") pace = " + distEntries[i].pace + "(sec/km), " + distEntries[i].meters + "(m)");
                    data.add(new WorkoutSample(distEntries[i].meters, distEntries[i].pace));
                    lastValid = 0;
                } else if (lastValid == 0) {
                    if (verbose && DEBUG) Logger.log(TAG, "HISTORY_D(" + i + ") pace = loss data, " + distEntries[i].meters + "(m)");
                    data.add(new WorkoutSample(distEntries[i].meters, -10000L));
                    lastValid = 1;
                }
            }
            if ((data.size() == 1) && (distEntries[0].meters == 0)) {
                data.clear();
            }
        }
        return data;
    }

    private double modelCalorie(short prevHeartRate) {
        if (calorieModel != null) {
            return calorieModel.getCurCalorie2(prevHeartRate);
        }

        // Returns 0 calories when no model has been set.
        return 0;
    }

    public static CalorieModel defaultCalorieModel(boolean isMale) {
        float weight;
        float height;
        if (isMale) {
            weight = 60.0F;
            height = 170.0F;
        } else {
            weight = 50.0F;
            height = 160.0F;
        }
        // With no user profile, age 30 and a fixed weight and height per sex are assumed.
        return createCalorieModel(computeMaxHeartRate(30, isMale), isMale, weight, height, 30, true);
    }

    private double calorieBySpeed(int prevSecTime, long curSpeed) { // Unit: calories
        double curCalories;

        if (SportType.isBasicKind(sportType) || (sportType == 2)) {
            // Speed arrives in m/hr. Example: 9000 becomes 9.0 km/h.
            double speedKmh = (double) curSpeed / 1000;
            curCalories = computeSpeed(prevSecTime, speedKmh);
            if (DEBUG) Logger.log(TAG, "GetCalorieSPD: " + curCalories + " (cal) ... (spd:" + speedKmh + ")(RUN)");
        } else {
            // Sports outside the running kinds ignore speed and get the resting rate per second.
            curCalories = bmrPerSecond;
            if (DEBUG) Logger.log(TAG, "GetCalorieSPD: " + curCalories + " (cal)(" + bmr + "xBMR)(OTHER)");
        }

        return curCalories;
    }

    private double levelFactor(long gpsSpeedLevel) {
        if (gpsSpeedLevel < 0) {
            gpsSpeedLevel = 0;
        } else if (gpsSpeedLevel > 18) {
            gpsSpeedLevel = 18;
        }
        // The level is clamped to 0..18, so history must hold at least 19 entries. Out-of-range
        // levels reuse the end values.
        return history[(int) gpsSpeedLevel];
    }

    private long calorieByHeartRate(short prevHeartRate) { // Unit: calories
        // Calories called here are per second.
        double c = bmrPerSecond;

        // Below hr55Percent the resting rate bmrPerSecond is used as is, whatever the heart rate.
        if (prevHeartRate >= hr55Percent) {
            if (isMale) {
                // The bracket gives kJ per minute. Multiplying by 1000 and dividing by 4.184 gives
                // calories per minute, and dividing by 60 gives calories per second. Example:
                // heart rate 150, heightFactor 70, ageFactor 30 gives 59.505 kJ/min, about 237
                // cal/s.
                c = (-55.0969 + 0.6309 * prevHeartRate + 0.1988 * heightFactor + 0.2017 * ageFactor) * 1000 / 4.184 / 60;
                // The heart-rate estimate never goes below the resting rate.
                if (c < bmrPerSecond) {
                    c = bmrPerSecond;
                }
                if (DEBUG) Logger.log(TAG, "_GetCalorieByHR_OLD: " + c + " (cal) ... (" + prevHeartRate + ">= 55%MHR)");
            } else {
                c = (-20.4022 + 0.4472 * prevHeartRate - 0.1263 * heightFactor + 0.074 * ageFactor) * 1000 / 4.184 / 60;
                if (c < bmrPerSecond) {
                    c = bmrPerSecond;
                }
                if (DEBUG) Logger.log(TAG, "_GetCalorieByHR_OLD: " + c + " (cal) ... (" + prevHeartRate + ">= 55%MHR)");
            }
        } else {
            if (DEBUG) Logger.log(TAG, "_GetCalorieByHR_OLD: " + c + " (cal) ... (" + prevHeartRate + "< 55%MHR)(" + bmr + "xBMR)");
        }

        // Truncation to long drops the fractional calories of each second.
        return (long) c;
    }

    public static int minPercentOf(int percent, int max) {
        for (int target = 1; target < 255; target++) {
            // Returns the smallest value from 1 to 254 that is at least percent of max. Example:
            // 55% of 190 gives 105, since 104 is only 54.7%. When nothing qualifies, 255 is
            // returned. A max of 0 makes the division infinite, so 1 is returned.
            if ((double) (target * 100) / max >= percent) {
                return target;
            }
        }

        return 255;
    }

    public static boolean isFirmwareAtLeast1608_18(AppSettings appSettings) {
        AppSettings.FirmwareInfo firmwareInfo;
        String                   version;
        int                      compare;

        firmwareInfo = appSettings.getFirmwareInfo();
        version = firmwareInfo.version;
        // True for the listed version and every version compareVersions ranks above it. Firmware
        // info is expected to be present.
        compare = JPodProfile.compareVersions(version, "1.0.1608.18Q");
        return compare >= 0;
    }

    public static boolean isFirmwareAtLeast1608_25(AppSettings appSettings) {
        AppSettings.FirmwareInfo firmwareInfo;
        String                   version;
        int                      compare;

        firmwareInfo = appSettings.getFirmwareInfo();
        version = firmwareInfo.version;
        compare = JPodProfile.compareVersions(version, "1.0.1608.25P");
        return compare >= 0;
    }

    public static boolean isSpecialDevice(Context context) {
        AppSettings             appSettings    = AppSettings.getInstance(context);
        AppSettings.DeviceInfo  deviceInfo     = appSettings.getDeviceInfo();
        AppSettings.FirmwareInfo firmwareInfo = appSettings.getFirmwareInfo();
        if (deviceInfo == null || firmwareInfo == null) {
            return false;
        }
        // Matches one exact firmware string, not a range. Missing device or firmware info counts
        // as not special.
        return BleUuids.VENDOR_SERVICE_ALIAS2.equals(deviceInfo.uuid) && firmwareInfo.version.equals("1.0.1501.07P");
    }

    public static long getDeviceTypeFlag(Context context, boolean isRun) {
        AppSettings appSettings = AppSettings.getInstance(context);
        AppSettings.DeviceInfo deviceInfo = appSettings.getDeviceInfo();
        AppSettings.FirmwareInfo firmwareInfo = appSettings.getFirmwareInfo();

        // No device or firmware info yields flag 0, the same as an unrecognised uuid.
        if ((deviceInfo == null) || (firmwareInfo == null)) {
            return 0;
        }

        // Groups are tested in order and the first match decides. Each group maps to a distinct
        // single-bit value.
        if (BleUuids.VENDOR_SERVICE_ALIAS2.equals(deviceInfo.uuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X62.equals(deviceInfo.uuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X66.equals(deviceInfo.uuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X68.equals(deviceInfo.uuid)) {
            return 1L;
        }

        if (BleUuids.VENDOR_CHARACTERISTIC_0X1062.equals(deviceInfo.uuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X1066.equals(deviceInfo.uuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X1068.equals(deviceInfo.uuid)) {
            return 32L;
        }

        if (BleUuids.VENDOR_CHARACTERISTIC_0X1069.equals(deviceInfo.uuid)) {
            return 128L;
        }

        if (BleUuids.VENDOR_CHARACTERISTIC_0X70.equals(deviceInfo.uuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X72.equals(deviceInfo.uuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X77.equals(deviceInfo.uuid)) {
            return 16L;
        }

        if (BleUuids.VENDOR_CHARACTERISTIC_0X1070.equals(deviceInfo.uuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X1072.equals(deviceInfo.uuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X1077.equals(deviceInfo.uuid)
                || BleUuids.VENDOR_CHARACTERISTIC_0X1177.equals(deviceInfo.uuid)) {
            return 64L;
        }

        if (BleUuids.VENDOR_CHARACTERISTIC_0X1080.equals(deviceInfo.uuid)) {
            return 256L;
        }

        if (BleUuids.VENDOR_CHARACTERISTIC_0X1082.equals(deviceInfo.uuid)) {
            return 512L;
        }

        if (BleUuids.VENDOR_CHARACTERISTIC_0X3082.equals(deviceInfo.uuid)) {
            return 2048L;
        }

        if (BleUuids.VENDOR_CHARACTERISTIC_0X1090.equals(deviceInfo.uuid)) {
            return 1024L;
        }

        if (BleUuids.VENDOR_CHARACTERISTIC_0X3090.equals(deviceInfo.uuid)) {
            return 4096L;
        }

        return 0;
    }

    public static long hardDegree(int sportType, long totalTime, long totalSteps, long avgSpeed2) { // Unit Time(sec)
        long degree = 0;
        double stepPerMinute;
        if (SportType.isBasicKind(sportType) || (sportType == 2)) {
            // Floating-point division, so a totalTime of 0 gives no exception. With steps it gives
            // infinity and degree 4. With no steps it gives NaN, and only the speed thresholds can
            // set a degree.
            stepPerMinute = (totalSteps * 60.0) / totalTime;
            // avgSpeed2 is in m/hr, as the log's division by 1000 to km/hr shows. Either condition
            // is enough, and the highest matching degree wins because the checks run from the top
            // down.
            if ((avgSpeed2 > 10000) || (stepPerMinute > 20)) {
                degree = 4;
            } else if ((avgSpeed2 > 8000) || (stepPerMinute > 10)) {
                degree = 3;
            } else if ((avgSpeed2 > 5000) || (stepPerMinute > 5)) {
                degree = 2;
            } else if ((avgSpeed2 > 3000) || (stepPerMinute > 2)) {
                degree = 1;
            }
        } else {
            stepPerMinute = (totalSteps * 60.0) / totalTime;
            // Other sports need much higher speeds for the same degree, but the step-rate limits
            // are unchanged.
            if ((avgSpeed2 > 25000) || (stepPerMinute > 20)) {
                degree = 4;
            } else if ((avgSpeed2 > 20000) || (stepPerMinute > 10)) {
                degree = 3;
            } else if ((avgSpeed2 > 15000) || (stepPerMinute > 5)) {
                degree = 2;
            } else if ((avgSpeed2 > 10000) || (stepPerMinute > 2)) {
                degree = 1;
            }
        }
        if (DEBUG) {
            Logger.log(TAG, "GetHardDegree() ... jumps/min:   " + stepPerMinute + " ... total jumps: " + totalSteps + ", total time: " + totalTime);
            Logger.log(TAG, "                    moving spd.: " + (double) avgSpeed2 / 1000 + " (km/hr)");
            Logger.log(TAG, "                    hard degree: " + degree);
        }
        return degree;
    }
}
