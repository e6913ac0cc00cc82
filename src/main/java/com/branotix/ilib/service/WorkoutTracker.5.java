package com.branotix.ilib.service;

import android.content.Context;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.commands.Q6xHRMeasure;
import hrm.HrmMeasure;
import java.util.ArrayList;
import logging.Logger;
import app.training.CacheItem;
import app.training.HealthStore;
import training.HeartRateSample;
import app.training.WorkoutSummary;

public class WorkoutTracker {
	private static final String TAG;
	private static final Boolean DEBUG;
	private long baseValue;
	private double accumDist;
	private long lapStartSec;
	private long lastEventMs;
	private long lastCalorieTime;
	private double lastLat;
	private double lastLon;
	private int hrZoneB1;
	public long lapTime;
	private int hrZoneB2;
	private boolean hasAltitudeFlag;
	private int hrZoneB3;
	private double sumAltitude;
	private int minCadenceLimit;
	private int hrZoneB4;
	public long altitude;
	private double lastSpeedLimit;
	private int altitudeLimit;
	public long lapDistance;
	private double lastPaceValue;
	private HealthStore database;
	public short altitudeStep;
	public long maxSpeed;
	private short cadenceLevel;
	private long lastPowerStamp;
	private long idleTime;
	public long aveSpeed;
	public long aveMovingSpeed;
	private long startTime;
	private short aveHeartRate;
	private long bestLapAve;
	private double distanceRaw;
	public long avgPace;
	private String hrAddress;
	private String hrName;
	private short hrSampleCount;
	public long bestTime;
	private long lapBaseline;
	public long currentSpeed;
	private boolean modeChanged;
	private boolean cancelFlush;
	private long lastLocTime;
	private Context appContext;
	Settings settings;
	private double totalCalories;
	private String bandAddress;
	private String bandName;
	private float vo2Max;
	public long workoutId;
	private float stepLength;
	private double lastMarker;
	private long bestStartTime;
	private short cadence3;
	private boolean locationPending;
	private double accumulatedDistance;
	private long bestEndTime;
	public int sportType;
	private double currentDistance;
	private double sumSpeed;
	private double avgSpeedKmh;
	public long dataFlags;
	private double accumulatedSpeed;
	private String gpsAddress;
	public long totalDuration;
	private String gpsName;
	public long totalDistance;
	private boolean firstLocation;
	private long currentGpsSpeed;
	private short gpsStatus;
	private long lastStepTime;
	private ArrayList<SegmentTracker> laps = new ArrayList<>();
	private SensorData[] slots = new SensorData[5];
	private float[] distanceResults = new float[1];
	public int[] zoneDurations = new int[7];
	private ArrayList<StepRecord> stepRecords = new ArrayList<>();
	private double[] coefficients = new double[14];
	private ArrayList<WorkoutSummary> _mLocDbBufferList = new ArrayList<>();
	private ArrayList<HeartRateSample> _mHrmDbBufferList = new ArrayList<>();
	private ArrayList<ConnectionSnapshot> snapshots = new ArrayList<>();
	private ArrayList<Segment> bucketsR = new ArrayList<>();
	private ArrayList<Segment> bucketsS = new ArrayList<>();
	private ArrayList<Segment> bucketsT = new ArrayList<>();
	private ArrayList<Segment> rightSegments = new ArrayList<>();
	private ArrayList<Segment> bucketsW = new ArrayList<>();
	private ArrayList<Segment> backSegments = new ArrayList<>();
	private ArrayList<Segment> bucketsY = new ArrayList<>();
	private ArrayList<Segment> bottomSegments = new ArrayList<>();
	double auxA;
	double auxB;
	double coefC;
	double coefD;
	double coefE;
	double alphaJ;
	double alphaL;

	// A run of samples whose averages give a VO2max score
	class Segment	{
		public ArrayList<Sample> samples = new ArrayList<>();
		public long startTime = 0L;
		public long endTime2 = 0L;
		public float score = 0.0F;
		public float sumD = 0.0F;
		public float sumE = 0.0F;
		public int count = 0;

		Segment()	{
			samples = new ArrayList<>();
		}
		
		float saveAll()	{
			int ii = samples.size();
			
			if(ii > 0)	{
				// Scores are built from per-sample averages, e.g. count 12 over 4 samples passes
				// 3.0; with no samples the previous score is returned unchanged, 0.0 for a new
				// Segment.
				score = (float)computeVo2Max(false, (float)count/(float)ii, cadence3, (float)sumE/(float)ii, (float)sumD/(float)ii);
			}			
			return score;
		}
	}

	/**
	 * Mode 1 records the start, mode 2 pauses and marks a heart-rate gap, and mode 3 picks the
	 * best VO2max window, registers devices, flushes all buffers and saves the workout.
	 */
	public void setMode(int mode, long time, boolean isLastMode)	{
		long vo2_true = 0;
		long vo2_virtual = 0;
		long vo2_dropout = 0;
		int ii = 0;
		Segment seg;
	
		if(mode == 1)	{
			
			startTime = time;
			bestLapAve = 0;
			
			cancelFlush = false;

		}
		else if(mode == 2)	{
			
			// A pause with no recorded start takes the pause time as the start, so the elapsed
			// time later added in resetSession is zero rather than the full clock value.
			if(startTime == 0)	{
				// START Time is not set !!!
				startTime = time;
			}
			
			// cancelFlush is set before processSample runs, so that call already sees it as true.
			cancelFlush = true;
			processSample(time);
			
			lapBaseline = 0;
			
			// Mark a heart-rate timeout in the HRM buffer
			HeartRateSample s = new HeartRateSample();
			s.setTime(time);
			// A value of -1 in the heart-rate buffer marks the pause, so the stored series shows a
			// gap instead of joining samples across it.
			s.setValue(-1);
			_mHrmDbBufferList.add(s);
			
			if (DEBUG) { Logger.log(TAG, "                  !!! add TIMEOUT to _mHrmDbBufferList ... size:" + _mHrmDbBufferList.size()); }
			
			currentSpeed = 0;
		}
		else if(mode == 3)	{
			seg = pickBestSegment(bucketsT);
			if(seg != null)	{
				// The comparison is strict, so on a tie the segment checked earlier keeps the best
				// window, and vo2Max is only ever raised here, never lowered.
				if(seg.score > vo2Max)	{
					vo2Max = seg.score;
					bestStartTime = seg.startTime;
					// endTime2 is added to the start, so it acts as an offset from startTime
					// rather than a clock time, e.g. start 1000 plus 300 gives end 1300.
					bestEndTime = bestStartTime + seg.endTime2;
				}
			}

			seg = pickBestSegment(bucketsS);
			if(seg != null)	{
				if(seg.score > vo2Max)	{
					vo2Max = seg.score;
					bestStartTime = seg.startTime;
					bestEndTime = bestStartTime + seg.endTime2;
				}
			}
			
			seg = pickBestSegment(bucketsR);
			if(seg != null)	{
				if(seg.score > vo2Max)	{
					vo2Max = seg.score;
					bestStartTime = seg.startTime;
					bestEndTime = bestStartTime + seg.endTime2;
				}
			}
			
			seg = pickBestSegment(bucketsW);
			if(seg != null) {
				if(seg.score > vo2Max)	{
					vo2Max = seg.score;
					bestStartTime = seg.startTime;
					bestEndTime = bestStartTime + seg.endTime2;
				}
			}
			
			seg = pickBestSegment(rightSegments);
			if(seg != null) {
				if(seg.score > vo2Max)	{
					vo2Max = seg.score;
					bestStartTime = seg.startTime;
					bestEndTime = bestStartTime + seg.endTime2;
				}
			}
			
			seg = pickBestSegment(bucketsW);
			if(seg != null) {
				if(seg.score > vo2Max)	{
					vo2Max = seg.score;
					bestStartTime = seg.startTime;
					bestEndTime = bestStartTime + seg.endTime2;
				}
			}
			
			seg = pickBestSegment(bottomSegments);
			if(seg != null)	{
				if(seg.score > vo2Max)	{
					vo2Max = seg.score;
					bestStartTime = seg.startTime;
					bestEndTime = bestStartTime + seg.endTime2;
				}
			}
			
			seg = pickBestSegment(bucketsY);
			if(seg != null) {
				if(seg.score > vo2Max)	{
					vo2Max = seg.score;
					bestStartTime = seg.startTime;
					bestEndTime = bestStartTime + seg.endTime2;
				}
			}
			
			seg = pickBestSegment(backSegments);
			if(seg != null)	{
				if(seg.score > vo2Max)	{
					vo2Max = seg.score;
					bestStartTime = seg.startTime;
					bestEndTime = bestStartTime + seg.endTime2;
				}
			}
			
			// The average is capped at the maximum so the stored average speed never exceeds the
			// stored maximum.
			if(aveSpeed > maxSpeed) {
				aveSpeed = maxSpeed;
			}
			
			updateAvePace();
			
			vo2_true = hardDegree(sportType, totalDuration, avgPace, aveMovingSpeed);	

			vo2_virtual = getVirtualSpeed(sportType, aveHeartRate, hrZoneB1, hrZoneB2, hrZoneB3, minCadenceLimit, hrZoneB4, altitudeLimit);
			vo2_virtual = hardDegree(sportType, totalDuration, avgPace, vo2_virtual);	
			
			
			// bestTime keeps the larger of the measured and the heart-rate-derived result, both
			// passed through hardDegree with the same duration and pace.
			if(vo2_true < vo2_virtual)
				vo2_dropout = vo2_virtual;
			else
				vo2_dropout = vo2_true;
			
			bestTime = vo2_dropout;
			
			if (isStatusOk()) {
				
				CacheItem xreg = new CacheItem();

				// Bit 2 of dataFlags selects device type 2 for the location record; otherwise type
				// 8192 is stored.
				if((dataFlags & 2L) != 0) {
					xreg.setSize(2L);
				}
				else
					xreg.setSize(8192L);

				xreg.setName(gpsAddress);	// Assign BTAddress of GPS device 
				xreg.setPath(gpsName);		// Assign NAME of GPS device
				
				boolean success = database.setPreference(workoutId, xreg);
				
				if (DEBUG) {
					if(success)
						Logger.log(TAG, "    GPS device:  BT Address: " + gpsAddress + ", Dev Name: " + gpsName + ", Dev Type: " + xreg.getSize() + " ... ok");
					else
						Logger.log(TAG, "    GPS device:  BT Address: " + gpsAddress + ", Dev Name: " + gpsName + ", Dev Type: " + xreg.getSize() + " ... !!! DB ERROR !!!");
				}
			}
			
			// Bit 4 is set only by onHrm10HeartRate, so the heart-rate strap is registered only if
			// it delivered at least one valid reading.
			if((dataFlags & 4L) != 0) {
				
				CacheItem xreg = new CacheItem();

				xreg.setSize(4L);
				xreg.setName(hrAddress);	// Assign BTAddress of HRM10 device 
				xreg.setPath(hrName);		// Assign NAME of HRM10 device
				
				boolean success = database.setPreference(workoutId, xreg);
				
				if (DEBUG) {
					if(success)
						Logger.log(TAG, "    HRM10 device:  BT Address: " + hrAddress + ", Dev Name: " + hrName + ", Dev Type: " + 4L + " ... ok");
					else
						Logger.log(TAG, "    HRM10 device:  BT Address: " + hrAddress + ", Dev Name: " + hrName + ", Dev Type: " + 4L + " ... !!! DB ERROR !!!");
				}
			}
			
			if (hasMotionFlags() ) {
				
				CacheItem xreg = new CacheItem();
				
				// The band's type is looked up again here rather than taken from dataFlags, and
				// the debug log below branches on that value.
				long m_mDeviceTypeFlag = getDeviceTypeFlag(appContext, false);

				xreg.setSize(m_mDeviceTypeFlag);
				xreg.setName(bandAddress);	// Assign BTAddress of the band/watch device 
				xreg.setPath(bandName);		// Assign NAME of the band/watch device
				
				boolean success = database.setPreference(workoutId, xreg);
				
				if (DEBUG) {
					if (m_mDeviceTypeFlag == 1L) {	
						if(success)
							Logger.log(TAG, "    Q6x Q-Band device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_QBAND ... ok");
						else
							Logger.log(TAG, "    Q6x Q-Band device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_QBAND ... !!! DB ERROR !!!");
					}
					else if (m_mDeviceTypeFlag == 32L) {						
						if(success)
							Logger.log(TAG, "    Q6xHR Q-Band (with HR) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_QBANDHR ... ok");
						else
							Logger.log(TAG, "    Q6xHR Q-Band (with HR) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_QBANDHR ... !!! DB ERROR !!!");
					}
					
					else if (m_mDeviceTypeFlag == 16L) {						
						if(success)
							Logger.log(TAG, "    Q7x device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_QWATCH ... ok");
						else
							Logger.log(TAG, "    Q7x device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_QWATCH ... !!! DB ERROR !!!");
					}
					
					else if (m_mDeviceTypeFlag == 64L) {
						if(success)
							Logger.log(TAG, "    Q7xHR Q-Watch (with HR) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_QWATCHHR ... ok");
						else
							Logger.log(TAG, "    Q7xHR Q-Watch (with HR) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_QWATCHHR ... !!! DB ERROR !!!");
					}
					
					else if (m_mDeviceTypeFlag == 128L) {
						if(success)
							Logger.log(TAG, "    Q69 Q-Band (with HR) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_Q69MODEL ... ok");
						else
							Logger.log(TAG, "    Q69 Q-Band (with HR) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: v ... !!! DB ERROR !!!");
					}
					
					else if (m_mDeviceTypeFlag == 256L) {
						if(success)
							Logger.log(TAG, "    Q80 Q-Band (with HR) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_Q80MODEL ... ok");
						else
							Logger.log(TAG, "    Q80 Q-Band (with HR) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: v ... !!! DB ERROR !!!");
					}
					
					else if (m_mDeviceTypeFlag == 512L) {						
						if(success)
							Logger.log(TAG, "    Q82 Q-Watch (with HR) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_Q82MODEL ... ok");
						else
							Logger.log(TAG, "    Q82 Q-Watch (with HR) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_Q82MODEL ... !!! DB ERROR !!!");
					}
					
					else if (m_mDeviceTypeFlag == 2048L) {					
						if(success)
							Logger.log(TAG, "    Q82G Q-Watch (with HR&GPS) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_Q82GMODEL ... ok");
						else
							Logger.log(TAG, "    Q82G Q-Watch (with HR&GPS) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_Q82GMODEL ... !!! DB ERROR !!!");
					}
					
					else if (m_mDeviceTypeFlag == 1024L) {
						if(success)
							Logger.log(TAG, "    Q90 Q-Watch (with HR) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_Q90MODEL ... ok");
						else
							Logger.log(TAG, "    Q90 Q-Watch (with HR) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_Q90MODEL ... !!! DB ERROR !!!");
					}
					
					else if (m_mDeviceTypeFlag == 4096L) {
						if(success)
							Logger.log(TAG, "    Q90G Q-Watch (with HR&GPS) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_Q90GMODEL ... ok");
						else
							Logger.log(TAG, "    Q90G Q-Watch (with HR&GPS) device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: DEV_Q90GMODEL ... !!! DB ERROR !!!");
					}
					else {
						if(success)
							Logger.log(TAG, "    ??? UNKNOW ??? device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: ??? ... ok");
						else
							Logger.log(TAG, "    ??? UNKNOW ??? device: BT Address: " + bandAddress + ", Dev Name: " + bandName + ", Dev Type: ??? ... !!! DB ERROR !!!");
					}
				}
			}
			
		
			// List the devices registered for this workout in debug builds
			if(DEBUG) {
				Logger.log(TAG, ">>> DEV_TYPE >>>");

				ArrayList<CacheItem> regList = database.listNotesForDay(workoutId);
				
				int regListSize = regList.size();
				for (int j=0; j < regListSize; j++) {
					DeviceTypeNames.print(regList.get(j).getSize());
				}

				Logger.log(TAG, "<<< DEV_TYPE <<<");
			}
			
			// The heart-rate buffer is written before the location buffer, and the location buffer
			// is flushed even when no final record was queued.
			saveHrmBufferToDb();
			
			// Save the LAST LOC data
			if(isStatusOk())	{
				// A value of -1.0 in either field means no location value yet, so the final
				// location record is only queued once both have been set.
				if((lastSpeedLimit != -1.0) && (lastPaceValue != -1.0))	{	
	 				WorkoutSummary locData = new WorkoutSummary();
		
	 				// The finish time is stored as this record's start time.
	 				locData.setStartTime(time);
	 				locData.setAverageSpeed(lastSpeedLimit);
	 				locData.setMaxSpeed(lastPaceValue);
	 				locData.setTotalDistance(altitude);
	 				locData.setEndTime(currentGpsSpeed);
					
	 				locData.setDuration(totalDistance);
	 				locData.setElevationGain(totalDuration);
					
	 				locData.setCalories(altitudeStep);
	 				locData.setLapCount(lastPowerStamp);
					
					_mLocDbBufferList.add(locData);
					
					if (DEBUG) { Logger.log(TAG, "           !!! add last LOC data to _mLocDbBufferList ... size:" + _mLocDbBufferList.size()); }
					
				} // if((lastSpeedLimit != -1.0) && (lastPaceValue != -1.0)) 
			}
			saveLocBufferToDb(); // FORCE LOC_BUFFER ==> DB flush
			
			// Only the last entry in laps is reset and flushed here.
			ii = laps.size();
			if(ii > 1)	{
				
				if(DEBUG) {
					for (int i=0; i<ii; i++) {
						SegmentTracker temp = laps.get(i);
						temp.reset();
					}
				}
				
				SegmentTracker lastLAP = laps.get(ii-1); 
				
				if(DEBUG) Logger.logFormat(TAG, "OSKAR: ==> OBJ[%d] SAVE LAP DETECT INFO to DB (count:%d)(last object)", ii, ii-1);
				
				// Save the last LAP
				lastLAP.reset();
				lastLAP.flush(database, workoutId);
			}
			else if(ii == 1)	{
				SegmentTracker lastLAP = laps.get(0);
				
				if(DEBUG) Logger.log(TAG, "OSKAR: ==> OBJ[0] SAVE LAP DETECT INFO to DB (count:1)");
				
				// Save the last LAP
				lastLAP.reset();
				lastLAP.flush(database, workoutId);
			}
			
			clearZoneBuffer();
			
			appendHistory(null, 0L);
			recordHistory(null, 0L);
			saveHistoryDataToDb();
			
			// A marker of -1.0 means no open span; an open one is closed by adding the distance
			// covered since it was set, e.g. 5.2 minus 3.0 adds 2.2, and is then reset so a later
			// call cannot add it twice.
			if(lastMarker != -1.0)	{
				double distance = distanceRaw - lastMarker;
				this.accumulatedDistance = this.accumulatedDistance + distance;
				lastMarker = -1.0;
			}
			
			// Same pattern as the distance marker above, closing an open span into
			// accumulatedSpeed and resetting the sentinel to -1.0.
			if(avgSpeedKmh != -1.0) {
				double speed = currentDistance - avgSpeedKmh;
				this.accumulatedSpeed = this.accumulatedSpeed + speed;
				avgSpeedKmh = -1.0;
			}			
			
			// The step table is revised before saveWorkout so the saved workout reflects the final
			// step data.
			reviseStepTable();
			saveWorkout(isLastMode);
		}	
	}

	/**
	 * Flushes the buffered heart-rate and location samples and clears the zone buffer without
	 * ending the workout.
	 */
	public void saveAll() {
		saveHrmBufferToDb();
		saveLocBufferToDb();
		clearZoneBuffer();
	}

	/**
	 * Puts a placeholder sample with speed and heading of -1.0 into slot 4, replacing whatever
	 * sample was there.
	 */
	public SensorRecord resetQBandData(long time) {
		if(DEBUG) {
			Logger.log(TAG, "ForceQBandDataReset()");
		}

		// creates a new SensorRecord object
		SensorRecord sample = new SensorRecord();
		
		sample.time = time;
		sample.speed = -1.0F;
		sample.heading = -1.0F;
		sample.status = 0;
		sample.satellites = 0;
		sample.mode = 0;

		// attaches the empty sample to the motion slot
		slots[4] = sample;
		return sample;		
	}
	
	public void onQBandHeartRate(Q6xHRMeasure msg, BleDevice source) {
		int hr = msg.getHeartRate();
		
		// Zero or negative readings are dropped before any flag or device name is recorded, so an
		// invalid reading never registers the band.
		if (hr <= 0) {
			if(DEBUG) {
				Logger.log(TAG,"ONLINE - HeartRateMessage (QBAND) ... invalid heart rate: " + hr + " --> DROP");
			}
			return;
		}
		
		// The band's type flag is OR'd in, so flags from several sources accumulate for the
		// workout.
		dataFlags |= getDeviceTypeFlag(appContext, false);
		
		// Only the first heart-rate source is remembered; later sources do not replace its address
		// or name.
		if (hrAddress == null) {
			hrAddress = source.getAddress();
			hrName = source.getName();
			if(DEBUG) {
				Logger.log(TAG,"DEVICE TYPE is Q6xHR/Q8x QBand+HR, Q7xHR/Q8x/Q9x QWatch+HR" + " ... " + hrName + " (addr:" + hrAddress + ")");
			}
		}
		
		ServiceTask s = new ServiceTask();
		
		s.time = msg.getTimestamp();
		s.heartRate = msg.getHeartRate();
		
		if(DEBUG) {
			Logger.log(TAG,"ONLINE - HeartRateMessage (QBAND) ... heart rate: " + s.heartRate + " (bpm)");
		}
		
		// Slot 0 holds only the latest heart-rate reading, and each new reading overwrites it.
		slots[0] = s;
	}
	
	public void onHrm10HeartRate(HrmMeasure msg, BleDevice source) {

		int hr = msg.getHeartRate();

		if (hr <= 0) {
			if(DEBUG) {
				Logger.log(TAG,"ONLINE - HeartRateMessage (HRM10) ... invalid heart rate: " + hr + " --> DROP");
			}
			return;
		}
		
		// Bit 4 marks that the heart-rate strap supplied data, and is checked in mode 3 to
		// register the device.
		dataFlags |= 4L;
		
		if (hrAddress == null) {
			hrAddress = source.getAddress();
			hrName = source.getName();
		}
		
		ServiceTask s = new ServiceTask();
		
		s.time = msg.getTimestamp();
		s.heartRate = msg.getHeartRate();
		
		if(DEBUG) {
			Logger.log(TAG,"ONLINE - HeartRateMessage (HRM10) ... heart rate: " + s.heartRate + " (bpm)");
		}
		
		slots[0] = s;
	}

	// Clears the per-session counters and adds the time since the last start to the total duration
	public void resetSession(long time) {
		lapBaseline = 0;
		baseValue = 0;
		accumDist = 0.0;
		lapStartSec = 0;
		idleTime = 0;
		bestLapAve = 0;

		// With no start recorded nothing is added; otherwise the span is added, e.g. start 1000
		// and time 1600 adds 600, and time becomes the new start.
		long elapsed = startTime == 0 ? 0 : time - startTime;
		totalDuration += elapsed;
		startTime = time;

		modeChanged = true;
		hrSampleCount = 0;
		firstLocation = true;
		gpsStatus = 0;
		lastEventMs = 0;
		// -1.0 marks that no previous position is known yet.
		lastLat = -1.0;
		lastLon = -1.0;
		bestLapAve = 0;
		locationPending = true;
		cadenceLevel = 0;
	}
}
