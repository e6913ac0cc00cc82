package com.branotix.ilib.service;

import android.content.Context;
import java.util.ArrayList;
import tracking.LapRecord;
import tracking.PointRecord;
import com.branotix.ilib.service.SegmentTracker;
import tracking.SplitRecord;

public class DeviceUtil {

    /**
     * Inner (non-static) class, so each Segment is tied to one DeviceUtil and reads its
     * computeVo2Max and fitnessLevel. A Segment cannot be created without an enclosing instance.
     */
    class Segment {
        public ArrayList<Sample> samples = new ArrayList<>();
        public long startTime = 0L;
        public long endTime2 = 0L;
        public float score = 0.0F;
        public float sumD = 0.0F;
        public float sumE = 0.0F;
        /**
         * Divided by the sample count in saveAll, so it averages per sample even though it is not
         * the sample list's size.
         */
        public int count = 0;

        Segment() {
            samples = new ArrayList<>();
        }

        // Averages the collected values over the samples and stores the computed score
        float saveAll() {
            int size = samples.size();
            // An empty segment skips the calculation, which avoids dividing by zero. The method
            // then returns the score already stored: 0 on a fresh segment, or the last computed
            // value.
            if (size > 0) {
                // fitnessLevel is read when saveAll is called, not when the segment was filled.
                // Changing it between calls changes the next score for the same samples.
                DeviceUtil outer = DeviceUtil.this;
                // Widening count to float before dividing keeps the fraction. With count 7 and 2
                // samples the mean is 3.5, where int division would give 3.
                float total = this.count;
                float n = size;
                // The score is overwritten, not accumulated, so calling saveAll twice on unchanged
                // data gives the same result. With 4 samples, sumE 10 and sumD 6, the means passed
                // are 2.5 and 1.5.
                score = (float) outer.computeVo2Max(false, total / n, outer.fitnessLevel, sumE / n, sumD / n);
            }
            // Returned on both paths, so callers always receive the stored score, including when
            // there are no samples.
            return score;
        }
    }
    private static final String TAG;
    private static final Boolean DEBUG;
    public static double speedThreshold;
    public static double paceThreshold;
    public static double[] speedLevels;
    public static double[] paceLevels;
    public static long[] timeLevels;
    public static long[] distanceLevels;
    public static double[] cadenceLevels;
    public static double[] strideLevels;
    public static long defaultInterval;
    public static long minInterval;
    public static long maxInterval;
    public static long sampleInterval;
    public static long gpsInterval;
    public static long hrInterval;
    public static long saveInterval;
    public static long pauseTimeout;
    public static long stopTimeout;
    public static long idleTimeout;
    public static long flushTimeout;
    private static final int[] ageBounds;
    private static final int[] weightBounds;
    private static final int[] heightBounds;
    private static final int[] levelBounds;
    private static final int[][][] gradeTable;
    private static final int[][][][][] scoreTable;
    private static final int[][][][][] rankTable;
    private static final int[][][][][] ratingTable;
    private static final int[][][][][] levelTable;
    private static final int[][][][] bonusTable;
    private static final int[] stepBounds;
    private static final int[] rateBounds;
    private double totalAscent;
    private long lastGpsTime;
    private long lapStartTime;
    private long segmentStartTime;
    private long sessionStartTime;
    private double lastLatitude;
    private long lapEndTime;
    private double baseAltitude;
    private long sessionEndTime;
    private long lastStepTime;
    private long lapSteps;
    private double minAltitude;
    private long pausedTime;
    private long lastHrTime;
    private long lapDistance;
    private double maxAltitudeValue;
    public long totalSteps;
    private long lastSaveTime;
    private long lapDuration;
    private double lastAltitude;
    public long totalDuration;
    private double lastLongitude;
    private long lapCalories;
    private double[] altitudeWindow;
    public long totalDistance;
    private double lastAccuracy;
    private long lapHeartRateSum;
    private int altitudeWindowIndex;
    public long maxSpeed;
    private long lapHeartRateCount;
    private int altitudeWindowCount;
    private boolean isPaused;
    private boolean hasLocation;
    private long lapMaxHeartRate;
    private int hrZone1Count;
    private double gpsDistance;
    private long lapMinHeartRate;
    private int hrZone2Count;
    public long maxPace;
    private double gpsSpeed;
    private long lapAscent;
    private int hrZone3Count;
    public long avgSpeed;
    private double gpsBearing;
    private long lapDescent;
    private int hrZone4Count;
    public long avgPace;
    private double stepDistance;
    private long lapMaxSpeed;
    private SegmentTracker segmentTracker;
    public short heartRate;
    private double strideLength;
    private long lapMaxPace;
    public long risingHeight;
    private double weightKg;
    private short lapIndex;
    public long droppingHeight;
    private long lastDistanceTime;
    private long splitStartTime;
    private double distanceAccumulator;
    public long currentAltitude;
    private short heightCm;
    private long splitEndTime;
    private double paceAccumulator;
    public long bestTime;
    private short restingHeartRate;
    private long splitDistance;
    private double speedAccumulator;
    public long bestStartTime;
    private long pauseStartTime;
    public double vo2Max;
    private double cadenceAccumulator;
    public long bestEndTime;
    private short maxHeartRateLimit;
    private boolean isAutoPause;
    private int speedSampleCount;
    public long minPace;
    private long resumeTime;
    private boolean isAutoLap;
    private int paceSampleCount;
    private short cadence;
    private long lastCadenceTime;
    private long splitDuration;
    private int cadenceSampleCount;
    private short currentSpeedCode;
    private long lastSpeedTime;
    public long curCalories;
    private int heartRateSampleCount;
    public short altitudeStep;
    private double lastSpeed;
    public double caloriesBurned;
    private int prevSpeedCode;
    private double lastPace;
    private long lastCalorieTime;
    public double aveStrideDist;
    private long lastPaceTime;
    private double calorieRate;
    public long aveRunCadence;
    private double lastHeartRateValue;
    public long maxRunCadence;
    private int trackPointCount;
    public long maxAltitude;
    private long lastAltitudeTime;
    public long aveMovingSpeed;
    private boolean isTrackSaved;
    public short aveHeartRate;
    private String deviceId;
    private boolean hasHeartRate;
    public long workoutId;
    private String deviceName;
    private boolean hasAltitude;
    public long movingTime;
    private short workoutType;
    private long lastFlushTime;
    public long aveSpeed;
    private long lastUpdateTime;
    public long mode;
    private boolean isWaitingFirstItem;
    private boolean gpsEnabled;
    public double totalCalories;
    private long firstItemTime;
    public int[] heartRateZones;
    private ConnectionSnapshot[] distEntries;
    private long lastItemTime;
    public long[] zoneDurations;
    private long lastTickTime;
    private int tickCount;
    private boolean isActive;
    private long lastHistoryTime;
    private Context appContext;
    CalorieModel calorieModel;
    private int userAge;
    public int maxHeartRateValue;
    private double distanceOffset;
    private double startLatitude;
    private boolean isMale;
    private String btAddress;
    private double timeOffset;
    private ConnectionSnapshot[] historyItems;
    private double startLongitude;
    private float userWeight;
    private String firmwareVersion;
    private long lastHistoryDistance;
    private float distanceScale;
    public long startTimeMillis;
    private float userHeight;
    private boolean gpsLogged;
    private double historyDistance;
    private long lastDistanceMark;
    public long endTimeMillis;
    private short fitnessLevel;
    private boolean gpsSave;
    private double historyDuration;
    private long lastTimeMark;
    public int status;
    private int stepGoal;
    private long gpsStartTime;
    private double historyCalories;
    public boolean isRunning;
    private int distanceGoal;
    private double gpsTotalDistance;
    private double historySpeed;
    public long elapsedTime;
    private int calorieGoal;
    private long gpsEndTime;
    private double historyPace;
    public long activeTime;
    private String unitSystem;
    private long gpsPointCount;
    private double historyCadence;
    public long restTime;
    private String timeZoneId;
    private long gpsLostTime;
    private double historyHeartRate;
    private long lastMoveTime;
    private boolean locationPending;
    private long gpsFixTime;
    public long currentSteps;
    private boolean altitudeValid;
    private long gpsSignalTime;
    private long historyStartTime;
    public long currentDistance;
    private long lastLocationTime;
    private long gpsSaveTime;
    private long historyEndTime;
    public long currentCalories;
    private short currentPace;
    private long gpsLastSaveTime;
    private double historyAltitude;
    /**
     * These collections are created together with the object, so they start empty rather than
     * null.
     */
    private ArrayList<HeartRateSample> hrmBuffer = new ArrayList<>();
    /**
     * Holds five slots. Each element stays null until it is assigned.
     */
    private ElapsedTimer[] slots = new ElapsedTimer[5];
    private float[] smoothedValue = new float[1];
    private int[] dailyTotals = new int[7];
    public int[] dailyGoals = new int[7];
    private ArrayList<SessionStats> sessionStats = new ArrayList<>();
    private ArrayList<LocationStats> locationStats = new ArrayList<>();
    private long[] accumStepDistTbl = new long[14];
    private long[] accumStepCountTbl = new long[14];
    private double[] accumCalorieTbl = new double[14];
    private long[] bucketTotals = new long[14];
    private SmoothingFilter speedFilter = new SmoothingFilter(2.7F);
    private RunningAverage altitudeAverage = new RunningAverage(0.0);
    private ArrayList<LapRecord> laps = new ArrayList<>();
    private ArrayList<SplitRecord> splits = new ArrayList<>();
    private ArrayList<PointRecord> gpsPoints = new ArrayList<>();
    private Object lock = new Object();
    /**
     * The buffer limit and counter are shorts, so a counter stepped past 32767 would wrap to a
     * negative value.
     */
    private short distBufferLimit = 5;
    private ArrayList<ConnectionSnapshot> distBuffer = new ArrayList<>();
    private short distBufferCount = 0;
    private Object historyLock = new Object();
    private short historyBufferLimit = 5;
    private ArrayList<ConnectionSnapshot> hrHistory = new ArrayList<>();
    private short historyBufferCount = 0;
    /**
     * Every list below holds Segment objects bound to this DeviceUtil. A score from saveAll
     * therefore uses this instance's fitnessLevel.
     */
    private ArrayList<Segment> runSegments = new ArrayList<>();
    private ArrayList<Segment> walkSegments = new ArrayList<>();
    private ArrayList<Segment> restSegments = new ArrayList<>();
    private ArrayList<Segment> climbSegments = new ArrayList<>();
    private ArrayList<Segment> descentSegments = new ArrayList<>();
    private ArrayList<Segment> fastSegments = new ArrayList<>();
    private ArrayList<Segment> slowSegments = new ArrayList<>();
    private ArrayList<Segment> steadySegments = new ArrayList<>();
    private ArrayList<Segment> intervalSegments = new ArrayList<>();
    double sumX;
    double sumY;
    double sumXY;
    double sumXX;
    double sumYY;
    double meanX;
    double meanY;
    double varianceX;
    double varianceY;
    double covariance;
    double slope;
    double intercept;
}
