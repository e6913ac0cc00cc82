package com.branotix.ilib.service;

import android.content.Context;
import log.Logger;
import app.training.HealthStore;
import app.training.HeartRateSample;
import app.training.HistorySettings;
import training.Sample;
import app.training.WorkoutSample;
import app.training.WorkoutSummary;
import java.util.ArrayList;
import java.util.Date;

// Manages workout data: saves buffered heart rate, location and sport history
// to the database and clears the buffers.
public class DeviceUtil {
	private static final String TAG;
	private static final Boolean DEBUG;

	private HealthStore database;
	private double pendingDistance;
	private String deviceId;
	private String gpsSource;
	private Context appContext;
  private ArrayList<LocationStats> gpsPoints = new ArrayList<>();
  private ArrayList<SessionStats> sessionStatsList = new ArrayList<>();
  private boolean isRunning;
  private int bgnGpsWeather;
  private ArrayList<HeartRateSample> hrmBuffer = new ArrayList<>();

  private ArrayList<WorkoutSummary> locDbBuffer = new ArrayList<>();

	private float heightFactor;
	private long hrmElapsed;
	private double[] coeffs = new double[14];
	private long lastEventMs;
	private int heartRateCount;
	private long lapStartSec;
	private ArrayList<Sample> zoneBuffer = new ArrayList<>();
	// guards the time-based history buffer
	private Object calorieLock = new Object();
	private long rawTimeBound;
	private HistorySample[] historyItems;
	private int maxHistoryCount;
	private short historyStep = 5;
	private short distInterval = 5;
	private short histCountTime = 0;
	private short histCountDist = 0;
	private long rawDistBound;
	private double accumDist;
	// guards the distance-based history buffer
	private Object lock = new Object();
	private HistorySample[] distEntries;
	private long gpsSampleCount;
	private long lastUpdateMs;
	private double avgSpeed2;
	public long workoutId;
	private ArrayList<Segment> bucketsS = new ArrayList<>();
	public long sessionDuration;
	public long maxSpeed;
	public long maxAltitude;
	public long aveSpeed;
	public long aveMovingSpeed;
	public long avePace;
	public short altitudeStep;
	private short maxHeartRate;
	private short aveHeartRate;
	public short cadence;
	public long totalSteps;
	public double avgSpeedKmh;
  public long minPace;

	double firstTotal1;
	double firstTotal2;
	double firstTotal3;
	double firstLow;
	double firstHigh;
	double firstPrev;
	double secondTotal1;
	double secondTotal2;
	double secondTotal3;
	double secondLow;
	double secondHigh;
	double secondPrev;
	public static double lapLon;
	public static double lapLat;

	public DeviceUtil() {
    AppSettings.resetIds();
		/*
		 * Reset the running values
		 */
		lapLat = 0.0;
		// lapLat and lapLon are static, so creating any instance also resets them for every other
		// instance.
		lapLon = 0.0;
		firstTotal1 = 0.0;
		firstTotal2 = 0.0;
		firstTotal3 = 0.0;
		firstLow = -1.0;
		firstHigh = -1.0;
		firstPrev = -9999.0;
		secondTotal1 = 0.0;
		secondTotal2 = 0.0;
		secondTotal3 = 0.0;
		secondLow = -1.0;
		secondHigh = -1.0;
		secondPrev = -9999.0;
	}


	private void clearRawLists() {
    gpsPoints.clear();
    sessionStatsList.clear();
	}
	/**
	 * 保存 HRM 数据缓冲区（_mHrmDbBufferList）到数据库
	 */ 
	private void saveHrmBufferToDb() {
		int cnt_i = hrmBuffer.size();
		if(cnt_i > 0) {
			boolean ret_b = false;
			// Heart rate samples are written only while a workout is running; otherwise they are
			// dropped.
			if(isRunning)	{
				ret_b = database.saveNotes(workoutId, hrmBuffer);
				if(DEBUG) {
					if(ret_b) {
						Logger.debug(TAG, "!!! save HRM data (_mHrmDbBufferList) to DB (" + cnt_i + ") ... ok");
					} else {
						Logger.debug(TAG, "!!! save HRM data (_mHrmDbBufferList) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
					}
				}
			}
			// The buffer is emptied whether the save was skipped, succeeded or failed, so samples
			// from a failed write are lost rather than kept for a later attempt.
			hrmBuffer.clear();
		}
	}
	/**
	 * 保存历史记录设定值与歷程資料到数据库
	 */ 
	private void saveHistoryDataToDb() {
		// The start time is used only for the debug log and for the elapsed seconds printed at the
		// end.
		long lo_ms = System.currentTimeMillis();
		Date ldec_d = new Date(lo_ms);
		if(DEBUG) Logger.debug(TAG, ">>> _SaveHistoryDataToDB ... " + ldec_d.getHours() + ":" + ldec_d.getMinutes() + ":" + ldec_d.getSeconds());						  
		boolean ret_b;
		int cnt_i;
		//========================================== 先記錄歷程設定值 ============================
		HistorySettings historySettings = new HistorySettings();
		historySettings.setMaxHistoryCount(this.maxHistoryCount);
		historySettings.setHistCountTime(this.histCountTime);
		historySettings.setHistCountDist(this.histCountDist);
		historySettings.setIntervalTime(this.historyStep);
		historySettings.setIntervalDist(this.distInterval);
		historySettings.setRawTimeBound(this.rawTimeBound);
		historySettings.setRawDistBound(this.rawDistBound);
		historySettings.setHeartRateCount(this.heartRateCount);
		// The result only affects logging; a failed settings write does not stop the history data
		// below from being saved.
		ret_b = database.saveHistorySettings(workoutId, historySettings);
		if(DEBUG) {
			if(ret_b) {
				Logger.debug(TAG, ">>> reset by prev. history ... ok");
			} else {
				Logger.debug(TAG, ">>> reset by prev. history ... !!! DB ERROR !!!");
			}
			Logger.debug(TAG, "    save info. to DB --> " + workoutId);
			Logger.debug(TAG, "    max hist. count: " + this.maxHistoryCount);
			Logger.debug(TAG, "    hist. count time:" + this.histCountTime);
			Logger.debug(TAG, "    hist. count dist:" + this.histCountDist);
			Logger.debug(TAG, "    interval time:   " + this.historyStep);
			Logger.debug(TAG, "    interval dist:   " + this.distInterval);
			Logger.debug(TAG, "    rawlst T bound:  " + this.rawTimeBound);
			Logger.debug(TAG, "    rawlst D bound:  " + this.rawDistBound);
			Logger.debug(TAG, "    heart rate count:" + this.heartRateCount);
			Logger.debug(TAG, "<<< reset by prev. history");
		}
		//========================================== 以下歷程資料 ===============================		
		database.clearSportData(workoutId);
		// The clear call above runs before any list is written, so every write below follows it
		// for this workoutId.
		ArrayList<WorkoutSample> tmpList;
		tmpList = getHrmByTimeList(false);
		cnt_i = tmpList.size();
		// Empty lists are skipped here and in each block below; only the zone list at the end is
		// written without a size check.
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1103, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (hrm/time) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (hrm/time) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}
		tmpList = getAltByTimeList(false);
		cnt_i = tmpList.size();
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1102, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (alt/time) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (alt/time) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}
		tmpList = getStepsByTimeList(true);
		cnt_i = tmpList.size();
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1107, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (steps/time) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (steps/time) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}
		tmpList = getCalorieByTimeList(false);
		cnt_i = tmpList.size();
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1108, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (calorie/time) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (calorie/time) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}
		// The time history is smoothed under its own lock before the speed and pace lists are
		// read, so only those two see smoothed entries. The heart rate, altitude, steps and
		// calorie lists above are read before smoothing. Moving this call changes which lists get
		// smoothed values.
		synchronized(calorieLock) { smoothPaceHistory(); }
		tmpList = getSpeedByTimeList(false);
		cnt_i = tmpList.size();
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1100, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (spd/time) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (spd/time) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}
		tmpList = getPaceByTimeList(false);
		cnt_i = tmpList.size();
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1101, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (pace/time) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (pace/time) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}
		tmpList = getDistByTimeList(false);
		cnt_i = tmpList.size();
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1120, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (dis/time) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (dis/time) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}
		//================================= 清除已保存的歷程資料緩衝區 ============================
		synchronized(calorieLock) {
			// Cleared only after every time-based list has been read and saved. Only slots below
			// histCountTime are nulled, and the array stays allocated for the next batch.
			for(int ii=0; ii<this.histCountTime; ii++) historyItems[ii] = null;
			this.histCountTime = 0;
		}
		//=============================================================================		
		tmpList = getHrmByDistList(false);
		cnt_i = tmpList.size();
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1203, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (hrm/dist) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (hrm/dist) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}
		tmpList = getAltByDistList(false);
		cnt_i = tmpList.size();
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1202, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (alt/dist) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (alt/dist) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}
		tmpList = getStepsByDistList(true);
		cnt_i = tmpList.size();
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1207, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (steps/dist) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (steps/dist) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}		
		tmpList = getCalorieByDistList(false);
		cnt_i = tmpList.size();
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1208, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (calorie/dist) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (calorie/dist) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}			
		// Same ordering for the distance history: only the speed, pace and time-by-distance lists
		// are read after smoothing.
		synchronized(lock) { smoothDistanceHistory(); }
		tmpList = getSpeedByDistList(false);		
		cnt_i = tmpList.size();
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1200, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (spd/dist) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (spd/dist) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}
		tmpList = getPaceByDistList(false);
		cnt_i = tmpList.size();
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1201, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (pace/dist) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (pace/dist) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}		
		tmpList = getTimeByDistList(false);
		cnt_i = tmpList.size();
		if(cnt_i > 0) {
			ret_b = database.saveSportData(workoutId, 1220, tmpList);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (time/dist) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (time/dist) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}												
		//================================= 清除已保存的歷程資料緩衝區 ============================
		synchronized(lock) {
			// Cleared only after every distance-based list has been saved, under the same lock
			// used for smoothing. Only slots below histCountDist are nulled, and the array is
			// reused.
			for(int ii=0; ii<this.histCountDist; ii++) distEntries[ii] = null;
			this.histCountDist = 0;
		}
		//=============================================================================
		//============================== 設定 Heart Level到資料庫 ================================		
		if(hasEventFlag()) {
			tmpList = buildZonePercents();
			ret_b = database.saveSportData(workoutId, 0, tmpList);		
			if(DEBUG) {
				cnt_i = tmpList.size();
				if(ret_b) {
					Logger.debug(TAG, "    --> save SPORT data (HR zone list) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "    --> save SPORT data (HR zone list) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
		}
		long l2_ms = System.currentTimeMillis();
		Date ldec2_d = new Date(l2_ms);
		if(DEBUG) {
			Logger.debug(TAG, "<<< _SaveHistoryDataToDB ... " + ldec2_d.getHours() + ":" + ldec2_d.getMinutes() + ":" + ldec2_d.getSeconds()
					+ " (" + ((l2_ms - lo_ms) / 1000.0) + " sec.)");
		}
	}
	
	private void saveLocBufferToDb() {
		int cnt_i = locDbBuffer.size();
		if(cnt_i > 0) {
			// Unlike the heart rate buffer, location data is written whether or not a workout is
			// running.
			boolean ret_b = database.saveLocData(workoutId, locDbBuffer);
			if(DEBUG) {
				if(ret_b) {
					Logger.debug(TAG, "!!! save LOC data (_mLocDbBufferList) to DB (" + cnt_i + ") ... ok");
				} else {
					Logger.debug(TAG, "!!! save LOC data (_mLocDbBufferList) to DB (" + cnt_i + ") ... !!! DB ERROR !!!");
				}
			}
			// Cleared even when the write fails, so those points are not retried here.
			locDbBuffer.clear();
		}
	}
	
	private void clearZoneBuffer() {
	  if(zoneBuffer.size() > 0) zoneBuffer.clear();
	}
}
