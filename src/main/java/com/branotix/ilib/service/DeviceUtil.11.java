package com.branotix.ilib.service;

import android.location.Location;

import app.training.HealthStore;
import app.training.HeartRateSample;
import app.training.HistorySettings;
import app.training.WorkoutSummary2;
import logging.Logger;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the state of one workout: totals, averages, heart-rate zones and history entries restored
 * from a stored summary. It also filters incoming location fixes.
 */
public class DeviceUtil {
    private static final Boolean DEBUG = false;
    private static final String TAG = "DeviceUtil";

    public static long fwDistAccuracy;
    public static long fwDistance;

    public boolean isActive;
    private boolean isMale;
    private boolean forceAccept;
    private boolean dirty;

    private String btAddress;
    private String deviceName;
    private String note;

    public int sportType;
    public long createMode;
    public long totalCalories;
    public long totalDistance;
    public long totalSteps;

    public double strideDistance;
    public long avePace;
    public int aerobicZone345;

    public long workoutId;
    private HealthStore database;
    private HistoryEntry[] distEntries;
    private HistoryEntry[] historyItems;
    private int ageFactor;
    private float weight;
    private float height;
    private float vo2Max;
    private long vo2BeginTime;
    private long vo2EndTime;

    private short userMaxHeartRate;
    private short maxHeartRate;
    private short aveHeartRate;
    private short histCountTime = 0;
    private short histCountDist = 0;
    private short historyStep = 5;
    private Object lock = new Object();
    private short distInterval = 5;
    private short lastCode;

    private int maxHistoryCount;
    private int heartRateCount;
    private long heartRateSum;

    private long rawTimeBound;
    private long rawDistBound;

    public long maxSpeed;
    public long aveSpeed;
    public long minPace;
    public long minAltitude;
    public long maxAltitude;
    private long movingTime;
    private double movingDistance;
    public long aveMovingSpeed;
    public double aveStrideDist;

    public long totalDuration;
    public double actionDistance;
    public long actionTime;

    private long runCalories;
    public long aveRunCadence;
    public long maxRunCadence;
    private long cadenceSum;
    private long runCadCount;

    public long risingHeight;
    public long droppingHeight;
    private long offlineInitSteps;

    private long endTime;
    private long offlineCalories;
    private int bgnGpsWeather;

    private int lastLocationStatus;
    private long currentGpsSpeed;
    private double lastFixTime;
    private long lastFixSpeed;

    private double lastDistance;
    private double curDistance;
    private long lastSpeedStamp;
    private double restoredDistance;
    private double originalDistance;
    private long lastAltSpeedTime;
    private double gainZ;

    private long startTime;
    private long savedTime;
    public long elapsedTime;
    public double currentValue;
    private double totalValue;
    private double previousValue;

    private Segment[] segments = new Segment[5];
    private int[] zoneCounts = new int[7];
    public int[] zoneTimes = new int[7];
    private double[] coeffs = new double[14];
    private ArrayList<Segment> segmentList = new ArrayList<>();

    double sumX;
    double sumY;
    double sumXY;
    double sumXX;
    double meanX;
    double meanY;
    double slope;
    double intercept;

    // ==== inner classes ====
    public static class StrideTable {
        public long[] longSamples;
        public int[] intSamples;
        public double[] doubleSamples;
    }

    public static class CalorieModel {
        public short[] thresholds = new short[5];
        public short[] baseOffsets = new short[6];
        public short[] slopes = new short[6];

        public double getCurCalorie(long time) {
            double calorie;
            int zone = 0;
            // This counts the thresholds already reached, so thresholds must be ascending. zone
            // ends in 0..5, and baseOffsets and slopes hold 6 entries, so index 5 is valid.
            while (zone < 5 && time >= thresholds[zone]) {
                zone++;
            }
            // nothing is logged once the value reaches the last threshold
            if (DEBUG && zone < 5) {
                if (zone == 0) {
                    Logger.log(TAG, "getCurCalorie() ... (" + time + "< 60)...< 60");
                } else if (zone == 1) {
                    Logger.log(TAG, "getCurCalorie() ... (" + time + "< " + thresholds[1] + ")...60-Z0");
                } else if (zone == 2) {
                    Logger.log(TAG, "getCurCalorie() ... (" + time + "< " + thresholds[2] + ")...Z1");
                } else if (zone == 3) {
                    Logger.log(TAG, "getCurCalorie() ... (" + time + "< " + thresholds[3] + ")...Z2-Z4");
                } else if (zone == 4) {
                    Logger.log(TAG, "getCurCalorie() ... (" + time + "< " + thresholds[4] + ")...Z5");
                } else {
                    Logger.log(TAG, "getCurCalorie() ... (" + time + ">= " + thresholds[4] + ")...> MHR");
                }
            }
            // slopes[zone] * time is computed in long. For example, base 120, slope 3 and time 40
            // give (120 + 120) / 100 = 2.4.
            calorie = (baseOffsets[zone] + slopes[zone] * time) / 100.0;
            if (DEBUG) {
                Logger.log(TAG, "           --> " + calorie + " (cal/sec)");
            }
            return calorie;
        }
    }

    public static class CalorieModel2 {
        public double[] calorieRow = new double[29];
        public double[][][] calorieTable3d = new double[2][2][29];
    }

    class Segment {
        public ArrayList<Sample> samples;
        public long startTime = 0;
        public long endTime2 = 0;
        public float score = 0;
        public float sumDistance = 0;
        public float sumAltitude = 0;
        public int heartRateSum = 0;

        Segment() {
            samples = new ArrayList<>();
        }

        float computeScore() {
            int n = samples.size();
            if (n > 0) {
                // Heart rate, altitude and distance are averaged over the samples. With no
                // samples, score keeps its last value (0 at first) and no division by zero
                // happens.
                double metric = computeVo2Max(false, heartRateSum / (float) n, userMaxHeartRate,
                        sumAltitude / n, sumDistance / n);
                score = (float) metric;
            }
            return score;
        }
    }

    class Sample {
        public long time = 0;
        public float distance = 0;
        public float altitude = 0;
        public int heartRate = 0;

        double computeMetric(boolean flag2) {
            double result = computeVo2Max(flag2, heartRate, userMaxHeartRate, altitude, distance);
            return result;
        }
    }

    /**
     * Restores totals, averages and calorie values from a stored summary. When history settings
     * exist for workoutId, it also restores heart-rate zones and history entries.
     */
    public void restoreOldWorkoutInfo(WorkoutSummary2 info) {
        int beginGps;

        Logger.log(TAG, " ");
        Logger.log(TAG, ">>> RestoreOldWorkoutInfo() >>>");
        
        // (1) 取得舊有的運動資訊
        isActive = info.getActiveFlag() != 0;
        ageFactor = info.getAge();
        isMale = info.getSex() != 0;
        weight = info.getWeight();
        height = info.getHeight();
        
        short old_user_max_hr = info.getUserMaxHeartRate();
        
        if (DEBUG) {
            if (userMaxHeartRate != old_user_max_hr) {
                Logger.logf(TAG, "==> cur. max. HR (%d) != old max. HR (%d)", userMaxHeartRate, old_user_max_hr);
            }
        }
        
        totalDuration = info.getDuration();
        // Duration is added to getTime(), so both must share a unit; the debug log formats
        // duration as seconds.
        endTime = info.getTime() + totalDuration;
        
        double double0 = info.getDistance();
        // The value is truncated, not rounded, so 1234.9 becomes 1234. The truncated total also
        // seeds lastDistance and restoredDistance.
        long distance = (long) double0;
        totalDistance = distance;
        lastDistance = distance;
        // This value and the -1 markers below restart the distance, speed and altitude trackers
        // after a restore.
        curDistance = -1;
        lastSpeedStamp = 0;
        long distance2 = totalDistance;
        restoredDistance = distance2;
        double double1 = info.getOriginalDistance();
        originalDistance = double1;
        
        long activetime = info.getActiveTime();
        actionTime = activetime;
        double double2 = info.getActiveDistance();
        actionDistance = double2;
        lastAltSpeedTime = -1;
        gainZ = -1;
        
        double double3 = info.getCalories();
        // This rounds to the nearest whole thousand, so 12345 becomes 12000 and 12600 becomes
        // 13000. Anything below 1000 is lost on restore.
        long raw_calories = (long) (double3 / 1000.0 + 0.5);
        long long0 = raw_calories * 1000L;
        // createMode must be set before this method is called. Only mode 1 restores into
        // totalCalories, and any other mode restores into offlineCalories.
        if (createMode == 1L) {
            totalCalories = long0;
        } else {
            offlineCalories = long0;
        }
        
        double double4 = info.getRunCalories();
        long int1 = (long) (double4 / 1000.0 + 0.5);
        long long1 = int1 * 1000L;
        runCalories = long1;
        
        maxSpeed = info.getMaxSpeed();
        aveSpeed = info.getAvgSpeed();
        minAltitude = info.getMinAltitude();
        maxAltitude = info.getMaxAltitude();
        
        minPace = info.getMinPace();
        movingTime = info.getMovingTime();
        double double8 = info.getMovingDistance();
        movingDistance = double8;
        aveMovingSpeed = info.getAvgMovingSpeed();
        avePace = info.getAvgPace();
        maxHeartRate = info.getMaxHeartRate();
        aveHeartRate = info.getAvgHeartRate();
        beginGps = info.getWeather();
        setGpsWeatherValue(beginGps);
        double double10 = info.getStrideLength();
        aveStrideDist = double10;
        long totalSteps = info.getSteps();
        this.totalSteps = totalSteps;
        // -1 marks a missing stride length, and strideDistance then keeps its previous value.
        if (aveStrideDist != -1) {
            // The debug log gives stride in cm, so dividing by 100 yields metres. For example, 80
            // cm * 1000 steps / 100 = 800.
            strideDistance = (aveStrideDist * totalSteps) / 100.0;
        }
        
        long cadence_count = info.getCadenceCount();
        runCadCount = (int)cadence_count;
        long aveRunCadence = info.getAvgCadence();
        this.aveRunCadence = aveRunCadence;
        // This rebuilds the running sum from the stored average so that later cadence samples keep
        // averaging with the old ones. For example, 100 samples at 170 give 17000.
        cadenceSum = runCadCount * aveRunCadence;
        
        maxRunCadence = info.getMaxCadence();
        offlineInitSteps = info.getOfflineInitSteps();
        
        risingHeight = info.getRiseHeight();
        droppingHeight = info.getDropHeight();
        // This field is static, so every instance sees the last restored value. The metre value
        // logged below is scaled by 100, so 12.34 becomes 1234.
        fwDistance = (long) (info.getDeviceDistance() * 100.0);
        fwDistAccuracy = info.getDistanceAccuracy();
        vo2Max = info.getVo2Value();
        
        long vo2start = info.getVo2Begin();
        vo2BeginTime = vo2start;
        long vo2end = info.getVo2End();
        vo2EndTime = vo2end;
        
        if (DEBUG) {
            Logger.log(TAG, ">>> (1) reset by prev. workout info");
            int t = info.getType();
            if (t == 0) {
                Logger.log(TAG, "--> reset WORKOUT info fm DB (OUTDOOR_RUNNING_WALKING)");
            } else if (t == 1) {
                Logger.log(TAG, "--> reset WORKOUT info fm DB (INDOOR_RUNNING_WALKING)");
            } else if (t == 2) {
                Logger.log(TAG, "--> reset WORKOUT info fm DB (OUTDOOR_OTHERS)");
            } else if (t == 3) {
                Logger.log(TAG, "--> reset WORKOUT info fm DB (INDOOR_OTHERS)");
            } else if (t == 4) {
                Logger.log(TAG, "--> reset WORKOUT info fm DB (SPORT_OUTDOOR_CYCLING)");
            } else if (t == 5) {
                Logger.log(TAG, "--> reset WORKOUT info fm DB (SPORT_OUTDOOR_HIKING)");
            } else if (t == 6) {
                Logger.log(TAG, "--> reset WORKOUT info fm DB (SPORT_OUTDOOR_MOUNTAIN_BIKING)");
            } else if (t == 7) {
                Logger.log(TAG, "--> reset WORKOUT info fm DB (SPORT_OUTDOOR_SKATING)");
            } else if (t == 8) {
                Logger.log(TAG, "--> reset WORKOUT info fm DB (SPORT_INDOOR_GYM)");
            } else if (t == 9) {
                Logger.log(TAG, "--> reset WORKOUT info fm DB (SPORT_INDOOR_YOGA)");
            } else {
                Logger.log(TAG, "--> reset WORKOUT info fm DB (UNKNOW)");
            }
            
            long mode = info.getMode();
            if (mode == 1L) {
                Logger.log(TAG, "                  create mode:     ONLINE");
            } else if (mode == 2L) {
                Logger.log(TAG, "                  create mode:     OFFLINE");
            } else {
                Logger.log(TAG, "                  create mode:     UNKNOW");
            }
            
            Logger.log(TAG, "                  type desc.:      " + info.getTypeDescription());
            Logger.log(TAG, "                  complete flag:   " + info.getCompleteFlag());
            Logger.log(TAG, "                  device flag:     ???");
            Logger.log(TAG, "                  total duration:  " + info.getDuration() / 3600 + ":" + info.getDuration() % 3600 / 60 + ":" + info.getDuration() % 60);
            Logger.log(TAG, "                  total distance:  " + info.getDistance() + " (m)");
            Logger.log(TAG, "                  action time:     " + info.getActiveTime() / 3600 + ":" + info.getActiveTime() % 3600 / 60 + ":" + info.getActiveTime() % 60);
            Logger.log(TAG, "                  action distance: " + info.getActiveDistance() + " (m)");
            Logger.log(TAG, "                  moving time:     " + info.getMovingTime() / 3600 + ":" + info.getMovingTime() % 3600 / 60 + ":" + info.getMovingTime() % 60);
            Logger.log(TAG, "                  moving distance: " + info.getMovingDistance() + " (m)");
            Logger.log(TAG, "                  max. speed:      " + info.getMaxSpeed() / 1000.0 + " (km/hr)");
            Logger.log(TAG, "                  ave. speed:      " + info.getAvgSpeed() / 1000.0 + " (km/hr)");
            Logger.logf(TAG, "                  min. altitude:   %d (m) ... (4.0)", info.getMinAltitude());
            Logger.log(TAG, "                  max. altitude:   " + info.getMaxAltitude() + " (m)");
            Logger.log(TAG, "                  ave. movingspd:  " + info.getAvgMovingSpeed() / 1000.0 + " (km/hr)");
            Logger.log(TAG, "                  ave. pace:       " + info.getAvgPace() / 3600 + ":" + info.getAvgPace() % 3600 / 60 + ":" + info.getAvgPace() % 60);
            Logger.logf(TAG, "                  min. pace:       %d:%d:%d ... (4.0)", info.getMinPace() / 3600, info.getMinPace() % 3600 / 60, info.getMinPace() % 60);
            Logger.log(TAG, "                  ave. heartrate:  " + (int)info.getAvgHeartRate() + " (bpm)");
            Logger.log(TAG, "                  max. heartrate:  " + (int)info.getMaxHeartRate() + " (bpm)");
            Logger.logf(TAG, "                  bgn gps weather: %d", info.getWeather());
            Logger.log(TAG, "                  total steps:     " + info.getSteps());
            Logger.log(TAG, "                  run cad. count:  " + info.getCadenceCount());
            Logger.logf(TAG, "                  ave. run cadence:%d (spm) ... (4.0)", info.getAvgCadence());
            Logger.logf(TAG, "                  max. run cadence:%d (spm) ... (4.0)", info.getMaxCadence());
            Logger.log(TAG, "                  OffLn init steps:" + info.getOfflineInitSteps());
            Logger.log(TAG, "                  total calorie:   " + info.getCalories() / 1000.0 + " (kcal)");
            Logger.log(TAG, "                  running calorie: " + info.getRunCalories() / 1000.0 + " (kcal)");
            Logger.logf(TAG, "                  rising height:   %d (m) ... (4.0)", info.getRiseHeight());
            Logger.logf(TAG, "                  droping height:  %d (m) ... (4.0)", info.getDropHeight());
            Logger.log(TAG, "                  total fw dist:   " + info.getDeviceDistance() + " (m)");
            Logger.log(TAG, "                  fw dist accuracy:" + info.getDistanceAccuracy() / 100.0 + " %");
            Logger.logf(TAG, "                  ave stride dist: %f (cm) ... (4.0)", info.getStrideLength());
            Logger.logf(TAG, "                  user max. HR:    %d (bpm) ... FM DB", info.getUserMaxHeartRate());
            Date date1 = new Date(info.getVo2Begin() * 1000L);
            Date date2 = new Date(info.getVo2End() * 1000L);
            Logger.logf(TAG, "                  Vo2Max = %f (%d/%d/%d %d:%d:%d ~ %d:%d:%d)", info.getVo2Value(), date1.getYear() + 1900, date1.getMonth() + 1, date1.getDate(), date1.getHours(), date1.getMinutes(), date1.getSeconds(), date2.getHours(), date2.getMinutes(), date2.getSeconds());
            
            Logger.log(TAG, "<<< (1) reset by prev. workout info");
        }
        
        if (DEBUG) {
            Logger.log(TAG, " ");
            Logger.log(TAG, ">>> (2) reset by prev. graph history");
            Logger.log(TAG, "                  get info. fm DB --> " + workoutId);
        }
        // database must be set before this method is called. Without stored settings, the history
        // fields keep their current values and no history entries are built.
        HistorySettings settings = database.findSettings(workoutId);
        if (settings != null) {
            if (DEBUG) {
                Logger.log(TAG, "                  >>> using info. fm DB");
            }
            maxHistoryCount = settings.getMaxHistoryCount();
            histCountTime = settings.getHistCountTime();
            histCountDist = settings.getHistCountDist();
            historyStep = settings.getHistoryStep();
            distInterval = settings.getDistInterval();
            rawTimeBound = settings.getRawTimeBound();
            rawDistBound = settings.getRawDistBound();
            heartRateCount = settings.getHeartRateCount();
            // The heart-rate sum is rebuilt from the average in the same way. The cast to long
            // comes first so the product is taken in long, e.g. 150 * 3600 = 540000.
            heartRateSum = (long) aveHeartRate * heartRateCount;
            
            // Zones are computed against the current userMaxHeartRate, not the one stored with the
            // workout, so the two values may split the samples differently.
            ArrayList<HeartRateSample> zoneCounts1 = database.listHeartRateSamples(workoutId);
            ArrayList<Integer> zoneResult1 = DeviceUtil.countZones(zoneCounts1, userMaxHeartRate);
            int i = 0;
            int size1 = zoneResult1.size();
            // zoneCounts has 7 slots, so a result with more entries throws
            // ArrayIndexOutOfBoundsException.
            while (i < size1) {
                Integer ival = (Integer)zoneResult1.get(i);
                zoneCounts[i] = ival;
                i++;
            }

            ArrayList<Integer> zoneResult2 = DeviceUtil.sumZoneTimes(zoneCounts1, userMaxHeartRate);
            int k = 0;
            int size2 = zoneResult2.size();
            while (k < size2) {
                Integer ival = (Integer)zoneResult2.get(k);
                zoneTimes[k] = ival;
                // zones 3 and up count as aerobic time
                if (k >= 3) {
                    // The value is added onto aerobicZone345, which this method never clears.
                    aerobicZone345 = aerobicZone345 + zoneTimes[k];
                }
                k++;
            }
            
            if (DEBUG) {
                Logger.log(TAG, "                  >>> using info. fm DB");
                Logger.log(TAG, "                  max hist. count:  " + maxHistoryCount);
                Logger.log(TAG, "                  hist. count time: " + histCountTime);
                Logger.log(TAG, "                  hist. count dist: " + histCountDist);
                Logger.log(TAG, "                  interval time:    " + historyStep);
                Logger.log(TAG, "                  interval dist:    " + distInterval);
                Logger.log(TAG, "                  rawlst T bound:   " + rawTimeBound);
                Logger.log(TAG, "                  rawlst D bound:   " + rawDistBound);
                Logger.log(TAG, "                  heart rate count: " + heartRateCount);
                Logger.log(TAG, "                  heart rate sum:   " + this.heartRateSum + " (= aveHR*countHR)");
                Logger.log(TAG, "                  -");
                Logger.logf(TAG, "                  HRAerobicZone345: %d (sec)", aerobicZone345);
                Logger.log(TAG, "                  <<< using info. fm DB");
            }
            
            // The bound is inclusive, so histCountTime + 1 entries are built and historyItems
            // needs at least that many slots. With the default step of 5, the limits run 5, 10, 15
            // and so on.
            for (int n = 0; n <= histCountTime; n++) {
                HistoryEntry historyitem = (HistoryEntry)new HistoryEntry();
                historyitem.timeLimit = (n + 1) * this.historyStep;
                this.historyItems[n] = historyitem;
            }
            
            // The distance entries work the same way: histCountDist + 1 entries with limits
            // distInterval apart. distEntries needs that many slots.
            for (int n = 0; n <= histCountDist; n++) {
                HistoryEntry historyitem = (HistoryEntry)new HistoryEntry();
                historyitem.distLimit = (n + 1) * distInterval;
                this.distEntries[n] = historyitem;
            }
            // This runs only after both entry arrays have been filled in above.
            loadHistoryFromDb();
        } else {
            if (DEBUG) {
                Logger.log(TAG, "                  >>> no data using default info.");
                Logger.log(TAG, "                  max hist. count: " + maxHistoryCount);
                Logger.log(TAG, "                  hist. count time:" + histCountTime);
                Logger.log(TAG, "                  hist. count dist:" + histCountDist);
                Logger.log(TAG, "                  interval time:   " + historyStep);
                Logger.log(TAG, "                  interval dist:   " + distInterval);
                Logger.log(TAG, "                  rawlst T bound:  " + rawTimeBound);
                Logger.log(TAG, "                  rawlst D bound:  " + rawDistBound);
                Logger.log(TAG, "                  heart rate count:" + heartRateCount);
                Logger.log(TAG, "                  heart rate sum:   " + this.heartRateSum + " (= aveHR*countHR)");
                Logger.log(TAG, "                  -");
                Logger.logf(TAG, "                  HRAerobicZone345: %d (sec)", aerobicZone345);
                Logger.log(TAG, "                  <<< no data using default info.");
            }
        }
        
        Logger.log(TAG, "<<< (2) reset by prev. graph history");
        
        Logger.log(TAG, "<<< RestoreOldWorkoutInfo() <<<");
        Logger.log(TAG, " ");
        return;
    }

    public void setGpsWeatherValue(int old) {
        if (DEBUG) {
            Logger.logf(TAG, "SetGpsWeatherValue() ... old:%d --> new:%d", this.bgnGpsWeather, old);
        }
        bgnGpsWeather = old;
    }

    public boolean acceptLocation(int status, Location location) {

        // A fix without altitude gets status 3, which falls under "other" and is rejected whatever
        // status was passed in.
        if (!location.hasAltitude()) {
            status = 3;
        }

        boolean flag;
        boolean statusOk;
        // Status 0 is a clean fix and always passes this stage.
        if (status != 0) {
            if (status != 5) {
                if (status != 9) {
                    if (status != 10) {
                        statusOk = false;
                        if (DEBUG) {
                            Logger.log(TAG, "    --> ERROR_OTHER: false");
                        }
                    } else {
                        // Soft errors 5, 9 and 10 pass only when the previous call also ended in
                        // one of them, or when forceAccept is set. The first soft error after a
                        // clean fix is dropped.
                        if (lastLocationStatus == 5 || lastLocationStatus == 9 || lastLocationStatus == 10 || forceAccept == true) {
                            statusOk = true;
                        } else {
                            statusOk = false;
                        }
                        if (DEBUG) {
                            Logger.log(TAG, "    --> ERROR_DIST_MIN: " + statusOk);
                        }
                    }
                } else {
                    if (lastLocationStatus == 5 || lastLocationStatus == 9 || lastLocationStatus == 10 || forceAccept == true) {
                        statusOk = true;
                    } else {
                        statusOk = false;
                    }
                    if (DEBUG) {
                        Logger.log(TAG, "    --> ERROR_POS_SAME: " + statusOk);
                    }
                }
            } else {
                if (lastLocationStatus == 5 || lastLocationStatus == 9 || lastLocationStatus == 10 || forceAccept == true) {
                    statusOk = true;
                } else {
                    statusOk = false;
                }
                if (DEBUG) {
                    Logger.log(TAG, "    --> ERROR_SPEED_MIN: " + statusOk);
                }
            }
        } else {
            statusOk = true;
            if (DEBUG) {
                Logger.log(TAG, "    --> ERROR_SUCCESS");
            }
        }

        // This is updated after the checks above, so those checks read the status of the previous
        // call. A rejected status is still recorded here.
        lastLocationStatus = status;
        // a fix reported with a soft error is only used while the GPS speed is not zero
        if (statusOk) {
            if (status == 0) {
                flag = true;
            } else if (status != 5 && status != 9 && status != 10) {
                flag = false;
            } else if (currentGpsSpeed != -1 && currentGpsSpeed == 0) {
                flag = false;
            } else {
                flag = true;
            }
        } else {
            flag = false;
        }

        if (flag) {
            double time = location.getTime() / 1000.0;
            float speed = location.getSpeed();

            // acceleration since the last accepted fix
            double delta = 51;
            // A fix with the same timestamp as the last accepted one keeps delta at 51. That is
            // above both the running limit of 2 and the other limit of 50, so such a fix is always
            // rejected.
            if (time != lastFixTime) {
                // Speed is in metres per second and time in seconds, so delta is in m/s². For
                // example, 2 to 4 m/s over 1 s gives 2 and passes for running, while 2 to 5 m/s
                // gives 3 and fails. Slowing down gives a negative delta, which always passes.
                // lastFixTime starts at 0, so the first fix divides by the whole epoch time and
                // passes.
                delta = (speed - lastFixSpeed) / (time - lastFixTime);
            }

            location.hasBearing();
            location.getBearing();

            // Running types allow at most 2 m/s² of speed change per second between fixes, and
            // other sports allow 50.
            if (SportTypes.isRunType(sportType)) {
              flag = delta <= 2;
              if (DEBUG) {
                if (flag) {
                  Logger.log(TAG, "    --> ACCEPT (" + delta + " <= 2) ... RUN");
                } else {
                  Logger.log(TAG, "    --> IGNORE (" + delta + " > 2) ... RUN");
                }
              }
            } else {
                // This branch logs on every call, not only when DEBUG is set.
                boolean ok = delta <= 50;
                if (ok) {
                    Logger.log(TAG, "    --> ACCEPT (" + delta + " <= 5g) ... OTHER");
                } else {
                    Logger.log(TAG, "    --> IGNORE (" + delta + " > 5g) ... OTHER");
                }
                flag = ok;
            }

            if (flag) {
                // These are stored only for accepted fixes, so the next delta is measured against
                // the last accepted fix. The cast drops the fraction, so 3.9 becomes 3.
                this.lastFixSpeed = (long) speed;
                lastFixTime = time;
            }

        } else {
            boolean res;
            String tag;
            if (SportTypes.isRunType(sportType)) {
                if (flag) {
                    tag = TAG;
                    res = flag;
                    Logger.log(tag, "    --> ACCEPT (" + res + " to DB) ... RUN");
                } else {
                    tag = TAG;
                    res = flag;
                    Logger.log(tag, "    --> IGNORE (" + res + " to DB) ... RUN");
                }
            } else {
                if (flag) {
                    tag = TAG;
                    res = flag;
                    Logger.log(tag, "    --> ACCEPT (" + res + " to DB) ... OTHER");
                } else {
                    tag = TAG;
                    res = flag;
                    Logger.log(tag, "    --> IGNORE (" + res + " to DB) ... OTHER");
                }
            }
        }

        return flag;
    }

    public void setBtDevice(String name, String address) {
        // Only the first call sets the device, and later calls are ignored while btAddress is
        // non-null. Name and address are always set together.
        if (btAddress == null) {
            deviceName = name;
            btAddress = address;
            if (DEBUG) {
                Logger.log(TAG, "OFFLINE --> QBAND/QWATCH device: BT Address: " + btAddress + ", Dev Name: " + deviceName);
            }
        }
    }
}
