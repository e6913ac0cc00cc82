package com.branotix.ilib.service;

import android.content.Context;
import fitness.UserProfile;
import log.Logger;
import app.training.HealthStore;
import app.training.HeartRateSample;
import app.training.WorkoutSample;
import app.training.WorkoutSummary2;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the running totals of one workout. saveWorkout copies them into the stored summary record
 * for workoutId.
 */
public class DeviceUtil
{
	private static final String TAG;
	private static final Boolean DEBUG;
	/**
	 * Shared by every instance, not per workout. It is kept in hundredths of a meter: saving
	 * divides by 100, so 123456 is stored as 1234.56 m.
	 */
	public static long fwDistance;
	/**
	 * Stored as-is on save. Only the debug logs divide it by 100 to show a percent.
	 */
	public static long fwDistAccuracy;

	private Context appContext;
	private HealthStore database;
	public long workoutId;
	private String deviceName;
	public int sportType;
	public long mode;
	private long initialCalorie;
	public boolean isActive;
	private int ageFactor;
	private boolean isMale;
	private float weight;
	private float height;
	private short userMaxHeartRate;
	public long dataFlags;
	public long totalDuration;		// sec
	public long actionTime;			// sec
	public double actionDistance;	// meters
	public long totalDistance;
	public long totalCalorie;
	private long runCalorie;
	private long movingTime;
	private double movingDistance;
	public long maxSpeed;
	public long aveSpeed;
	public long minAltitude;
	public long maxAltitude;
	public long aveMovingSpeed;
	public long minPace;
	public long avePace;
	private short aveHeartRate;
	private short maxHeartRate;
	private int bgnGpsWeather;
	public long totalSteps;
	public long totalJumps;
	public long aveRunCadence;
	public long maxRunCadence;
	public long hardDegree;
	private long runCadCount;
	public double aveStrideDist;
	private long segSteps;
	private long cycleStart;
	public long risingHeight;
	public long droppingHeight;
	public long curLapCount;
	public long curLapDistance;
	public long curLapPace;
	public long curLapSpeed;
	public int aerobicZone345;
	private float vo2Max;
	private long bestStartTime;
	private long bestEndTime;
	private double distanceBase;
	private double accumDist;
	private double lastLat;
	private double lastAlt;
	private double avgSpeedKmh;
	private double aveSpeedRaw;
	private long lastTimestamp;
	double alphaI;
	private ElapsedTimer[] slots = new ElapsedTimer[5];
	private int[] zoneCounts = new int[7];
	public int[] zoneCounts2 = new int[7];
	private double[] coeffs = new double[14];
	private ArrayList<ConnectionSnapshot> pendingItems = new ArrayList<>();
	private ArrayList<DataEntry> dataEntries = new ArrayList<>();

	/**
	 * Copies every total into the record for workoutId and writes it back. completeFlag is stored
	 * as 1 or 0. The save result never reaches the caller.
	 */
	private void saveWorkout(boolean completeFlag)
	{
		// This must run before listNotes below. Heart-rate zones are summed from the stored rows,
		// so samples still in the buffer would be left out of the zone times.
		saveHrmBufferToDb(); 	// 先儲存剩餘的hrm資料
		// This assumes a record already exists for workoutId. A null result would throw at
		// setMode.
		WorkoutSummary2 workout = database.findRecord(workoutId);		// 取workout object的資料

		workout.setMode(mode);			// 紀錄mode (1: online / 2: offline)
		workout.setType(sportType);		// write sport type
		UserProfile profile = UserProfile.fromContext(appContext);
		// The description is copied only for online workouts whose sport type SportTypeUtil
		// recognises. Otherwise the record keeps whatever description it already had.
		if(mode == 1L && SportTypeUtil.isSportType(sportType) ) workout.setTypeDescription(profile.getTypeDescription());

		workout.setCompleteFlag(completeFlag ? 1L : 0L);	// 紀錄是否為完整的紀錄

		workout.setUnit(isActive ? 1 : 0);
		workout.setAge(ageFactor);
		workout.setSex(isMale ? 1 : 0);
		workout.setWeight(weight);
		workout.setHeight(height);
		workout.setUserMaxHeartRate(userMaxHeartRate);

		workout.setDuration(totalDuration);

		workout.setDistance(totalDistance);							// meters
		// Distance covered since distanceBase is added on top of accumDist. For example, a base of
		// 500 and a total of 1200 add 700 m.
		double dualDist = totalDistance - distanceBase; // unit: m

		workout.setOriginalDistance(accumDist + dualDist); // meters
		workout.setActiveTime(actionTime);
		workout.setActiveDistance(actionDistance);	// meters
		// The result stays 0 when mode is not 1 and initialCalorie is -1.
		long realCalorie = 0;												// kilocal
		if (mode == 1L) {
			// totalCalorie is in thousandths of a kcal and is rounded half up. 12345 becomes 12
			// and 12500 becomes 13.
			realCalorie = (long) (totalCalorie / 1000.0 + 0.5);
		} else if (initialCalorie != -1L) {	// Q60
			// Offline totals are summed from the stored samples of this workout rather than taken
			// from totalCalorie.
			ArrayList<WorkoutSample> q60Samples = database.listForPeriod(workoutId, 1108);
			if (q60Samples != null && q60Samples.size() > 0) {
				if (DEBUG) Logger.log(TAG, "    --> read SPORT data (calorie/time) fm DB ("+q60Samples.size()+")");
				for (int i = 0, n = q60Samples.size(); i < n; i++) {
					WorkoutSample sample = q60Samples.get(i);
					// Summing stops at the first null element, so samples after it are never
					// counted.
					if (sample == null) break;
					long calo = sample.getY();
					// Samples holding -10000 are skipped and add nothing to the total.
					if (calo != -10000L)
						realCalorie += calo;
				}
			}
			if (DEBUG) Logger.log(TAG, "--> query total. cal fm DB: "+ ((double)realCalorie / 1000D) +" (kcal)");
			// This division truncates, unlike the rounding in the online branch: 12999 becomes 12,
			// not 13.
			realCalorie /= 1000L;
		}
		// Calories are stored in thousandths but always as a whole-kcal multiple. 12 kcal is
		// stored as 12000.
		workout.setCalories(1000L * realCalorie);
		// Rounded half up to whole kcal before scaling back. 2600 is stored as 3000 and 2400 as
		// 2000.
		workout.setRunCalories((long) (runCalorie / 1000.0 + 0.5) * 1000L);

		workout.setMaxSpeed(maxSpeed);
		workout.setAvgSpeed(aveSpeed);
		workout.setMinAltitude(minAltitude); 		// meter
		workout.setMaxAltitude(maxAltitude); 		// meter
		workout.setMinPace(minPace);
		workout.setMovingTime(movingTime);				// sec
		workout.setMovingDistance(movingDistance);
		workout.setAvgMovingSpeed(aveMovingSpeed);
		workout.setAvgPace(avePace);
		workout.setMaxHeartRate(maxHeartRate);
		workout.setAvgHeartRate(aveHeartRate);
		workout.setWeather(bgnGpsWeather);

		workout.setStrideLength((float) aveStrideDist);	// unit: cm
		if (mode == 2L) {
			// Offline step counts replace the public totalSteps field itself. The debug log below
			// and any later reader see this difference, not the earlier value.
			totalSteps = segSteps - cycleStart;
		}
		workout.setSteps(totalSteps);
		workout.setCadenceCount(runCadCount);
		workout.setAvgCadence(aveRunCadence);
		workout.setMaxCadence(maxRunCadence);
		workout.setHeading(cycleStart);

		workout.setRiseHeight(risingHeight);		// meters
		workout.setDropHeight(droppingHeight);	// meters

		// --------------------------------------------------------
		// FW distance
		workout.setDeviceDistance(fwDistance / 100.0);
		// Unlike the device distance above, accuracy is written unscaled.
		workout.setDistanceAccuracy(fwDistAccuracy);
		// --------------------------------------------------------
		ArrayList<HeartRateSample> hrmItems = database.listNotes(workoutId);
		// Zone times come from the heart-rate rows already in the database for this workout,
		// measured against userMaxHeartRate.
		ArrayList<Integer> finalZones = sumZoneTimes(hrmItems, userMaxHeartRate);
		workout.setZoneCounts(finalZones);

		// --------------------------------------------------------
		// VO2max related values ...
		workout.setVo2Value(vo2Max);
		workout.setVo2Begin(bestStartTime);
		workout.setVo2End(bestEndTime);

		// Logging only. Nothing in this block changes what gets saved, apart from the totalSteps
		// value already set above.
		if(DEBUG){
			// Record times are in seconds and Date wants milliseconds. Date's getters count years
			// from 1900 and months from 0, hence the +1900 and +1.
			Date tempTime = new Date(workout.getTime() * 1000L);
			long date = tempTime.getYear()+1900;
			long who = tempTime.getMonth()+1;
			long when = tempTime.getDate();
			Logger.log(TAG, "---");
			Logger.log(TAG, "WORKOUT TIME: " + date + "/" + who + "/" + when + " " + tempTime.getHours() + ":"+tempTime.getMinutes()+":"+tempTime.getSeconds());
			switch (workout.getType()) {
				case 0: Logger.log(TAG, "SPORT_OUTDOOR_RUNNING_WALKING:"); break;
				case 2: Logger.log(TAG, "SPORT_OUTDOOR_OTHERS:"); break;
				case 4: Logger.log(TAG, "SPORT_OUTDOOR_CYCLING:"); break;
				case 5: Logger.log(TAG, "SPORT_OUTDOOR_HIKING:"); break;
				case 6: Logger.log(TAG, "SPORT_OUTDOOR_MOUNTAIN_BIKING:"); break;
				case 7: Logger.log(TAG, "SPORT_OUTDOOR_SKATING:"); break;
				case 1: Logger.log(TAG, "SPORT_INDOOR_RUNNING_WALKING:"); break;
				case 3: Logger.log(TAG, "SPORT_INDOOR_OTHERS:"); break;
				case 8: Logger.log(TAG, "SPORT_INDOOR_GYM:"); break;
				case 9: Logger.log(TAG, "SPORT_INDOOR_YOGA:"); break;
				default: Logger.log(TAG, "SPORT_UNKNOW:"); break;
			}
			if (mode == 1L) Logger.log(TAG, "                  create mode:     ONLINE");
			else if (mode == 2L) Logger.log(TAG, "                  create mode:     OFFLINE");
			else Logger.log(TAG, "                  create mode:     UNKNOW");
			Logger.log(TAG, "                  type desc.:      " + workout.getTypeDescription());
			Logger.log(TAG, "                  complete flag:   " + (completeFlag ? 1L : 0L));
			Logger.log(TAG, "                  device flag:     " + dataFlags);
			if (mode == 1L) {
				// Durations print as h:m:s without zero padding. 3725 seconds prints as 1:2:5.
				Logger.log(TAG, "                  total time:      " + (totalDuration/3600) +":"+ ((totalDuration%3600)/60) +":"+ (totalDuration%60));
				Logger.log(TAG, "                  x action time:   " + (actionTime/3600) +":"+ ((actionTime%3600)/60) +":"+ (actionTime%60));
				Logger.log(TAG, "                  total distance:  " + totalDistance + " (m)");
				Logger.log(TAG, "                  x action dis.:   " + actionDistance + " (m)");
			} else {
				Logger.log(TAG, "                  x total time:    " + (totalDuration/3600) +":"+ ((totalDuration%3600)/60) +":"+ (totalDuration%60));
				Logger.log(TAG, "                  action time:     " + (actionTime/3600) +":"+ ((actionTime%3600)/60) +":"+ (actionTime%60));
				Logger.log(TAG, "                  total distance:  " + totalDistance + " (m)");
				Logger.log(TAG, "                  x action dis.:   " + actionDistance + " (m)");
			}
			Logger.log(TAG, "                  moving time:     " + (movingTime/3600) +":"+ ((movingTime%3600)/60) +":"+ (movingTime%60));
			Logger.log(TAG, "                  moving distance: " + movingDistance + " (m)");

			// speed
			Logger.log(TAG, "                  max. speed:      " + (maxSpeed / 1000.0) + " (km/hr)");			// km/hr * 1000
			Logger.log(TAG, "                  ave. speed:      " + (aveSpeed / 1000.0) + " (km/hr)");			// km/hr * 1000
			Logger.logf(TAG, "                  min. altitude:   %d (m) ... (4.0)", minAltitude); 	// meters
			Logger.log(TAG, "                  max. altitude:   " + maxAltitude + " (m)");		// meters
			Logger.log(TAG, "                  ave. movingspd:  " + (aveMovingSpeed / 1000.0) +  " (km/hr)");		// km/hr * 1000
			// pace
			Logger.log(TAG, "                  ave. movingpace: " + (avePace/3600) +":"+ ((avePace%3600)/60) +":"+ (avePace%60));	// sec
			Logger.logf(TAG, "                  min. pace:       %d:%d:%d ... (4.0)", minPace/3600, ((minPace%3600)/60), (minPace%60));	// sec
			Logger.log(TAG, "                  ave. heartrate:  " + aveHeartRate + " (bpm)");
			Logger.log(TAG, "                  max. heartrate:  " + maxHeartRate + " (bpm)");
			Logger.logf(TAG, "                  bgn gps weather: %d", bgnGpsWeather);

			// steps
			Logger.log(TAG, "                  total steps:     " + totalSteps);
			Logger.log(TAG, "                  total jumps:     " + totalJumps);
			Logger.log(TAG, "                  run cad. count:  " + runCadCount);
			Logger.logf(TAG, "                  ave. run cadence:%d (spm) ... (4.0)", aveRunCadence);
			Logger.logf(TAG, "                  max. run cadence:%d (spm) ... (4.0)", maxRunCadence);

			Logger.log(TAG, "                  hard degree:     "+ hardDegree);

			Logger.log(TAG, "                  total calorie:   "+ realCalorie + ((mode == 1L)?" (kcal)(HRM,GPS,POD)" : " (kcal)(Q60)"));
			Logger.log(TAG, "                  running calorie: "+ (runCalorie / 1000.0) + " (kcal)");

			//----------------------------------------
			// FW distance
			Logger.logf(TAG, "                  rising height:   %d (m) ... (4.0)", risingHeight);		// meters
			Logger.logf(TAG, "                  droping height:  %d (m) ... (4.0)", droppingHeight);	// meters
			Logger.log(TAG, "                  total fw dist:   " + (fwDistance / 100.0) + " (m)");
			Logger.log(TAG, "                  fw dist accuracy:" + (fwDistAccuracy / 100.0) + " %");
			//----------------------------------------
			Logger.logf(TAG, "                  cur lap count:   %d ... (4.0)", curLapCount);
			Logger.logf(TAG, "                  cur lap distance:%d (m) ... (4.0)", curLapDistance);
			Logger.logf(TAG, "                  cur lap pace:    %d:%d:%d ... (4.0)", curLapPace/3600, (curLapPace%3600)/60, curLapPace%60);
			Logger.logf(TAG, "                  cur lap speed:   %f (km/hr) ... (4.0)", curLapSpeed / 1000.0);
			//----------------------------------------
			Logger.logf(TAG, "                  aerobic zone345: %d (sec) ... (4.0)", aerobicZone345);
			// zones 3..6, and all zones 0..6
			long zone345 = zoneCounts[3] + zoneCounts[4] + zoneCounts[5] + zoneCounts[6];
			long allZones = zoneCounts[0] + zoneCounts[1] + zoneCounts[2] + zone345;
			Logger.logf(TAG, "                  aerobicCount:    %d ... (total: %d)", zone345, allZones );
			Logger.logf(TAG, "                  ave stride dist: %f (cm) ... (4.0)", aveStrideDist);
			Logger.logf(TAG, "                  user max. HR:    %d (bpm)", userMaxHeartRate);
			// --------------------------------------------------------
			Date bgn = new Date(bestStartTime * 1000L);
			Date end = new Date(bestEndTime * 1000L);
			Logger.logf(TAG, "                  Vo2Max = %f (%d/%d/%d %d:%d:%d ~ %d:%d:%d)",
					vo2Max, (bgn.getYear()+1900), (bgn.getMonth()+1), bgn.getDate(),
					bgn.getHours(), bgn.getMinutes(), bgn.getSeconds(), end.getHours(), end.getMinutes(), end.getSeconds());
			// --------------------------------------------------------
			Logger.logf(TAG, "                  hrmList count:   %d (_mUserMaxHeartRate: %d)", hrmItems.size(), userMaxHeartRate);
			for (int i=0, n=finalZones.size(); i<n; i++) {
				int tmpVal = ((Integer)finalZones.get(i)).intValue();
				Logger.logf(TAG, "                  Zone%d time:     %d (sec)", i, tmpVal);
			}
		}
		// The outcome is only used for logging. A failed save is not retried or reported.
		boolean saved = database.saveDatedEntry(workoutId, workout, -70368744177666L);
		if (DEBUG) {
			if (saved) {
				Logger.log(TAG, ">>> verify workout fm DB ... ok");
			} else {
				Logger.log(TAG, ">>> verify workout fm DB ... !!! DB ERROR !!!");
			}
			// The record is read back after saving, so the log shows the stored values next to the
			// ones that were written.
			WorkoutSummary2 workout2 = database.findRecord(workoutId);
			int tmpType = workout2.getType();
			switch (tmpType) {
				case 0: Logger.log(TAG, "--> read WORKOUT info to DB (SPORT_OUTDOOR_RUNNING_WALKING:"+tmpType+")"); break;
				case 2: Logger.log(TAG, "--> read WORKOUT info to DB (SPORT_OUTDOOR_OTHERS:"+tmpType+")"); break;
				case 4: Logger.log(TAG, "--> read WORKOUT info to DB (SPORT_OUTDOOR_CYCLING:"+tmpType+")"); break;
				case 5: Logger.log(TAG, "--> read WORKOUT info to DB (SPORT_OUTDOOR_HIKING:"+tmpType+")"); break;
				case 6: Logger.log(TAG, "--> read WORKOUT info to DB (SPORT_OUTDOOR_MOUNTAIN_BIKING:"+tmpType+")"); break;
				case 7: Logger.log(TAG, "--> read WORKOUT info to DB (SPORT_OUTDOOR_SKATING:"+tmpType+")"); break;
				case 1: Logger.log(TAG, "--> read WORKOUT info to DB (SPORT_INDOOR_RUNNING_WALKING:"+tmpType+")"); break;
				case 3: Logger.log(TAG, "--> read WORKOUT info to DB (SPORT_INDOOR_OTHERS:"+tmpType+")"); break;
				case 8: Logger.log(TAG, "--> read WORKOUT info to DB (SPORT_INDOOR_GYM:"+tmpType+")"); break;
				case 9: Logger.log(TAG, "--> read WORKOUT info to DB (SPORT_INDOOR_YOGA:"+tmpType+")"); break;
				default: Logger.log(TAG, "--> read WORKOUT info to DB (SPORT_UNKNOW:"+tmpType+")"); break;
			}
			if (workout2.getMode() == 1L) Logger.log(TAG, "                  create mode:     ONLINE");
			else if (workout2.getMode() == 2L) Logger.log(TAG, "                  create mode:     OFFLINE");
			else Logger.log(TAG, "                  create mode:     UNKNOW");
			Logger.log(TAG, "                  type desc.:      "+ workout2.getTypeDescription());
			Logger.log(TAG, "                  complete flag:   "+ workout2.getCompleteFlag());
			Logger.log(TAG, "                  device flag:     ... skip");
			Logger.log(TAG, "                  total duration:  "+ (workout2.getDuration()/3600) +":"+ ((workout2.getDuration()%3600)/60) +":"+ (workout2.getDuration()%60) );
			Logger.log(TAG, "                  total distance:  "+ workout2.getDistance() + " (m)");
			Logger.log(TAG, "                  action time:     "+ (workout2.getActiveTime()/3600) +":"+ ((workout2.getActiveTime()%3600)/60) +":"+ (workout2.getActiveTime()%60) );
			Logger.log(TAG, "                  action distance: "+ workout2.getActiveDistance() + " (m)");
			Logger.log(TAG, "                  moving time:     "+ (workout2.getMovingTime()/3600) +":"+ ((workout2.getMovingTime()%3600)/60) +":"+ (workout2.getMovingTime()%60) );
			Logger.log(TAG, "                  moving distance: "+ workout2.getMovingDistance() + " (m)");
			Logger.log(TAG, "                  max. speed:      "+ workout2.getMaxSpeed() / 1000.0 + " (km/hr)");
			Logger.log(TAG, "                  ave. speed:      "+ workout2.getAvgSpeed() / 1000.0 + " (km/hr)");
			Logger.logf(TAG, "                  min. altitude:   %d (m) ... (4.0)",workout2.getMinAltitude());
			Logger.log(TAG, "                  max. altitude:   "+ workout2.getMaxAltitude() + " (m)");
			Logger.log(TAG, "                  ave. movingspd:  "+ workout2.getAvgMovingSpeed() / 1000.0 + " (km/hr)");
			Logger.log(TAG, "                  ave. movingpace: "+ (workout2.getAvgPace()/3600) +":"+ ((workout2.getAvgPace()%3600)/60) +":"+ (workout2.getAvgPace()%60) );
			Logger.logf(TAG, "                  min. pace:       %d:%d:%d ... (4.0)", (workout2.getMinPace()/3600), ((workout2.getMinPace()%3600)/60), (workout2.getMinPace()%60));
			Logger.log(TAG, "                  ave. heartrate:  "+ workout2.getAvgHeartRate() + " (bpm)");
			Logger.log(TAG, "                  max. heartrate:  "+ workout2.getMaxHeartRate() + " (bpm)");
			Logger.logf(TAG, "                  bgn gps weather: %d", workout2.getWeather());
			Logger.log(TAG, "                  total steps:     "+ workout2.getSteps() );
			Logger.log(TAG, "                  run cad. count:  "+ workout2.getCadenceCount());
			Logger.logf(TAG, "                  ave. run cadence:%d (spm) ... (4.0)", workout2.getAvgCadence());
			Logger.logf(TAG, "                  max. run cadence:%d (spm) ... (4.0)", workout2.getMaxCadence());
			Logger.log(TAG, "                  total calorie:   "+ workout2.getCalories() / 1000.0 + " (kcal)");
			Logger.log(TAG, "                  running calorie: "+ workout2.getRunCalories() / 1000.0 + " (kcal)");
			//----------------------------------------
			// FW distance
			Logger.logf(TAG, "                  rising height:   %d (m) ... (4.0)", workout2.getRiseHeight());	// meters
			Logger.logf(TAG, "                  droping height:  %d (m) ... (4.0)", workout2.getDropHeight());	// meters
			Logger.log(TAG, "                  total fw dist:   "+ workout2.getDeviceDistance() + " (m)");
			Logger.log(TAG, "                  fw dist accuracy:"+ (workout2.getDistanceAccuracy() / 100.0) + " %");
			//----------------------------------------
			Logger.logf(TAG, "                  ave stride dist: %f (cm) ... (4.0)", workout2.getStrideLength());
			Date bgn2 = new Date(workout2.getVo2Begin() * 1000L);
			Date end2 = new Date(workout2.getVo2End() * 1000L);
			Logger.logf(TAG, "                  Vo2Max = %f (%d/%d/%d %d:%d:%d ~ %d:%d:%d)",
					workout2.getVo2Value(), (bgn2.getYear()+1900), (bgn2.getMonth()+1), bgn2.getDate(),
					bgn2.getHours(), bgn2.getMinutes(), bgn2.getSeconds(), end2.getHours(), end2.getMinutes(), end2.getSeconds());
			//----------------------------------------
			ArrayList<Integer> zones = workout2.getZoneCounts();
			for (int i=0, n=zones.size(); i<n; i++) {
				int tmpVal = ((Integer)zones.get(i)).intValue();
				Logger.logf(TAG, "                  Zone%d time:     %d (sec)", i, tmpVal);
			}
			Logger.log(TAG, "<<< verify workout fm DB");
			Logger.log(TAG, " ");
		}
	}
}
