package com.branotix.ilib.service;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.commands.Q60Measure;
import logging.Logger;
import java.util.ArrayList;
import java.util.Date;
import util.DateUtils;

public class WorkoutTracker {

	private static final String TAG;
	private static final Boolean DEBUG;

	private long deltaStart;
	public long curLapPace;
	private long lastKcalStamp;
	private long lastHrStamp;
	private long lastPaceStamp;
	private long lastCadenceStamp;
	private double kcalTotal;
	private String deviceLabel;
	private boolean isAutoDetectProgress;
	private String btAddress;
	private String deviceName2;
	private float paceFactor;
	private double lastMarker;
	private double currentDistance;
	private double metsLevel;
	private double avgSpeedKmh;
	private double lastUpdateValue;
	private double curFwTotal;
	private ElapsedTimer[] slots = new ElapsedTimer[5];
	private ArrayList<LapProgress> progressList = new ArrayList<>();
	private long[] bucketTotals = new long[14];
	double averagePace;
	double pendingDistance;

	public void onMeasure(Q60Measure measure, BleDevice device) {
		if (btAddress == null) {
			btAddress = device.getAddress();
			deviceName2 = device.getName();
			if (DEBUG) {
				Logger.debug(TAG, "ONLINE --> QBAND/QWATCH device: BT Address: "
						+ btAddress + ", Dev Name: " + deviceName2);
			}
		}
		SensorRecord sensorRecord = (SensorRecord) this.slots[4];
		if (sensorRecord == null) {
			sensorRecord = new SensorRecord();
		}
		boolean startFg = (sensorRecord.timestamp == 0);
		long curTs = sensorRecord.timestamp = measure.getTimestamp();
		double duration = curTs - lastKcalStamp;
		Date curDate = new Date(sensorRecord.timestamp);

		int curSteps = (int) measure.getSteps(false);
		int bpm = measure.getHeartRate();
		if (startFg) {
			sensorRecord.speed = -1;
			sensorRecord.heading = bpm;
			sensorRecord.status = curSteps;

		} else {
			if (sensorRecord.heading == -1.0F) {
				sensorRecord.heading = bpm;

			} else {
				// Average the new value with the previous one
				sensorRecord.heading = (sensorRecord.heading + bpm) / 2.0F;
			}
			sensorRecord.status += curSteps;
		}
		// accuracy keeps the unclamped average, while heading is overwritten with the reported
		// pace further down.
		long paceTime = (long) (sensorRecord.accuracy = sensorRecord.heading);

		// New event after a gap: start pace and cadence over
		if (lastKcalStamp == -1 || duration >= 2350.0) {

			// Timestamps are in milliseconds, so a gap is 2.35 s or more. -1 means there was no
			// earlier sample.
			lastPaceStamp = 0;
			lastCadenceStamp = 0;
		}

		// Keep the pace within +/-15% of the previous pace
		long roundPace = (this.lastPaceStamp * 3 / 20);
		// roundPace is 3/20 of the last pace in integer math, so a last pace of 100 allows
		// 85..115. After a reset it is 0, so the first pace is capped at 32. Only the upper limit
		// is bounded to 32..255.
		long highLimit = this.lastPaceStamp + roundPace;
		long lowLimit = this.lastPaceStamp - roundPace;

		if (highLimit < 32) {

			highLimit = 32;

		} else if (highLimit > 255) {

			highLimit = 255;
		}
		if (paceTime > highLimit) {

			paceTime = highLimit;

		} else if (paceTime < lowLimit) {

			paceTime = lowLimit;
		}
		this.lastPaceStamp = paceTime;

		// Report the pace only after enough accumulated steps
		if (this.lastCadenceStamp > 8) {

			// lastCadenceStamp holds accumulated steps, and this sample's steps are not counted
			// yet.
			sensorRecord.heading = paceTime;

		} else {

			sensorRecord.heading = 0;
		}
		long stepCount = curSteps;
		this.lastCadenceStamp += stepCount;


		int addedDistance;
		if (isStatusOk()) {	// Using pre-defined stride table mapping

			if (DEBUG) Logger.debug(TAG, "!!! ONLINE --> ONLINE --> FM: stride table !!! ... DISTANCE = (step count)*(stride length)");
			float heading = sensorRecord.heading;
			addedDistance = (int) ((heading == 0.0F ? zoneValueAt(0L) : zoneValueAt((long) heading)) * stepCount);	// In cm
			sensorRecord.distance += addedDistance;

		} else {	// Using current total distance minus previous total distance

			long curTotalDis = (long)(100*measure.getTotalDistance());	// m --> cm
			if (DEBUG) {
				Logger.debug(TAG, "!!! ONLINE --> FM: Q-DEV !!! ... DISTANCE = (cur. total distance)-(prev. total distance)");
				Logger.debugf(TAG, "                                 [Q60Measure].getTotalDistance() = %f (m)", measure.getTotalDistance());
			}
			// -1 means there is no baseline, so the first sample adds 0 cm.
			if (deltaStart == -1) {

				Logger.debug(TAG, "                      init dist:  "+ curTotalDis +"(cm) ... Q-DEV (today)");
				deltaStart = curTotalDis;
			}
			// The device total only grows within a day. A drop on a new day counts the whole new
			// total. A drop on the same day adds nothing but still takes the new baseline below.
			if (curTotalDis >= deltaStart) {

				addedDistance=(int)(curTotalDis-deltaStart);	// In cm
				if (startFg) {

					sensorRecord.distance = addedDistance;

				} else {

					sensorRecord.distance += addedDistance;
				}

			} else if (DateUtils.isDifferentDay(sensorRecord.timestamp/1000, this.lastKcalStamp/1000)) {	// Device total restarted on a new day

				addedDistance = (int)curTotalDis;	// In cm
				sensorRecord.distance = addedDistance;
				Logger.debug(TAG, "                      @@@ cur:"+ curTotalDis +" < prev:"+ deltaStart +" ... DIFF DAY @@@");

			} else {

				Logger.debug(TAG, "                      @@@ cur:"+ curTotalDis +" < prev:"+ deltaStart +" ... DEV RESET ? @@@");
				addedDistance = 0;
			}
			deltaStart = curTotalDis;
		}
		if (DEBUG) {
			Logger.debug(TAG, (startFg ? "                      new dist:   " : "                      +dist:      ")
					+ sensorRecord.distance + "(cm)");
			if (!isStatusOk()) {
				Logger.debug(TAG, "                      total dist: " + deltaStart + "(cm) ... Q-DEV (today)");
			}
		}

		this.slots[4] = sensorRecord;

		double newFwTotal = measure.getTotalDistance();
		double duDisM;
		if (this.lastUpdateValue != -1.0) {
			if (newFwTotal >= this.lastUpdateValue) {
				duDisM = newFwTotal - this.lastUpdateValue;	// (m)
				this.curFwTotal += duDisM;
				Logger.debugf(TAG, "MARU:         total dis:  %f --> %f (m) ==> Wk_dist:%f ... +%f", this.lastUpdateValue, newFwTotal, this.curFwTotal, duDisM);

			} else {
				// A drop in the device total is taken as a restart from zero, so the whole new
				// value is added.
				this.curFwTotal += newFwTotal;
				Logger.debugf(TAG, "MARU:         total dis:  %f --> %f (m) ==> Wk_dist:%f ... +%f", this.lastUpdateValue, newFwTotal, this.curFwTotal, newFwTotal);
			}
		}
		this.lastUpdateValue = newFwTotal;
		this.currentDistance = newFwTotal;	// Simply set number


		long nowPace = (long) sensorRecord.accuracy;
		// The zone comes from the unclamped average, not the clamped pace.
		int zoneIndex = zoneIndexOf(nowPace);

		if (isStatusOk() && isAutoDetectProgress && this.lastMarker != -1.0) {

			if (this.lastHrStamp > 0 && (curSteps > 0 || nowPace > 0)) {

				int listSize = progressList.size();
				boolean continuedFg = false;
				if (listSize != 0) {
					LapProgress lastProgress = progressList.get(listSize -1);
					int lastZoneIdx = lastProgress.sampleCount;
					// sampleCount holds the zone index. An entry continues only if it ended at the
					// previous sample and is in the same zone.
					continuedFg=(lastProgress.endTime == this.lastHrStamp && lastZoneIdx == zoneIndex);
				}
				LapProgress theProgress;
				if (continuedFg) {	// Same zone as the last entry: extend it

					// The entry is removed and re-added below, so it stays last.
					theProgress = progressList.remove(listSize -1);

					long prevZoneTime = theProgress.endTime;

					theProgress.lastTime += stepCount;
					theProgress.distance += addedDistance / 100.0;	// cm -> m

					theProgress.endTime = sensorRecord.timestamp;

				} else {	// Divide to another one

					theProgress = new LapProgress();
					theProgress.startTime = lastHrStamp;
					theProgress.endTime = sensorRecord.timestamp;
					theProgress.sampleCount = zoneIndex;
					theProgress.lastTime = stepCount;
					theProgress.distance = addedDistance / 100.0;	// cm -> m
				}
				progressList.add(theProgress);

				// bucketTotals has 14 slots, so zoneIndexOf must return 0..13.
				bucketTotals[zoneIndex] += stepCount;
			}
			if (this.avgSpeedKmh == -1.0) {

				// -1 means unset. The first device total is stored once.
				this.avgSpeedKmh = newFwTotal;
			}
		}
		// This time is the gap reference for the next call and the start of any new lap entry.
		this.lastKcalStamp = this.lastHrStamp = sensorRecord.timestamp;
	}
}
