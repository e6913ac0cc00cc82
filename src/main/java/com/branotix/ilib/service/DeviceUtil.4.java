package com.branotix.ilib.service;

import logging.Logger;
import java.util.ArrayList;

/**
 * Collects timed samples into the fixed-step historyItems array and feeds readings into segment
 * lists.
 */
public class DeviceUtil {
    private static final String TAG;
    private static final Boolean DEBUG;
    private static final int[][][][][] TABLE_150;

    private ArrayList<com.branotix.ilib.service.SegmentTracker> laps = new ArrayList<>();

    private boolean altitudeValid;
    private double lastSpeedLimit;
    private double lastPaceValue;
    private double curLon;
    double auxB;
    double coefC;
    double altitude2;
    double coefE;
    double alphaF;
    double alphaG;
    double alphaH;
    double alphaJ;
    double alphaK;
    private double movingDistance;
    private double statTotal;
    private double statAverage;
    private long movingTime;
    public long risingHeight;
    public long altitude;
    public short altitudeStep;
    private ArrayList<LocationStats> gpsPoints = new ArrayList<>();

    public short cadence2;
    private short cadenceLevel;
    private short displayState;
    private short curHeartRateSecondary;
    private long curCadenceSecondary;
    public long curSpeed;
    public long curPace;
    private long curSpeedAlt;
    private long curHeartRateAlt;
    private short curCadenceAlt;
    private HistorySample[] historyItems;
    private boolean hasHeartRate;
    public int[] zoneCounts2 = new int[7];
    private long curSteps;
    private long curStepsSecondary;
    private long curStepsOnline;
    private long curStepsOfflineAlt;
    public long mode;
    private long lastSampleTime;
    private int sampleIndex;
    private int maxHistoryCount;
    private String deviceName;
    private String bluetoothAddress;
    private boolean isActive;

    /**
     * Held around every write to historyItems and histCountTime in appendHistory.
     */
    private Object calorieLock=new Object();
    /**
     * Slot width in seconds. rawTimeBound grows by this much for each slot written.
     */
    private short historyStep =5;
    private short histCountTime=0;


    private Object lock = new Object();
    private boolean isWaitingFirstItem;
    /**
     * End time of the slot being filled. Raw items at or before it are buffered in hrHistory.
     */
    private long rawTimeBound;
    private ArrayList<HistorySample> hrHistory = new ArrayList<>();
    private ArrayList<HistorySample> pendingItems = new ArrayList<>();
	private ArrayList<Segment> bucketsR = new ArrayList<>(), bucketsS = new ArrayList<>(),
			bucketsT = new ArrayList<>();
	private ArrayList<Segment> bucketsU = new ArrayList<>(), rightSegments = new ArrayList<>(),
			bucketsW = new ArrayList<>();
	private ArrayList<Segment> backSegments = new ArrayList<>(), bucketsY = new ArrayList<>(),
			bottomSegments = new ArrayList<>();

    /**
     * Feeds one sample into the fixed-step history. Raw samples are buffered in hrHistory until
     * one reaches rawTimeBound, and the buffer is then merged into one historyItems slot. A null
     * entry only flushes what is buffered.
     */
    private void appendHistory(HistorySample entry, long timestamp) {
        HistorySample pendingItem = entry;
        compressTimeHistory();
        // entries before the current time bound are only buffered, everything else flushes the raw list
        boolean flushRaw = !(entry != null && entry.duration < this.rawTimeBound);

        // There are three cases. Past the bound with items buffered, a tail item is interpolated
        // and the entry stays pending. Past the bound with nothing buffered, it stays pending for
        // the fill loop. At or before the bound, it is buffered raw. An entry exactly on the bound
        // is buffered and, since flushRaw is true, closes the slot at once.
        if (entry != null) {
            if (entry.duration > this.rawTimeBound) {
                if (!this.hrHistory.isEmpty()) {
                    HistorySample refItem = this.hrHistory.get(this.hrHistory.size() - 1);

                    //current interpolation percent
                    double curInterPercent = ((double) (this.rawTimeBound - refItem.duration) / (double) (entry.duration - refItem.duration));

                    HistorySample tailRawItem = new HistorySample();
                    short interActivityLevel;
                    long interAvgPace;
                    long interAvgSpd;
                    short interCadenceCount;
                    long interHR;

                    // A missing value is -1 (-9999 for heart rate). Interpolate only when both
                    // ends have a value; otherwise take the entry's value, falling back to
                    // refItem's, which may itself be missing.
                    if (refItem.cadence != -1 && entry.cadence != -1) {
                        interCadenceCount = (short) (refItem.cadence + (short) ((double) (entry.cadence - refItem.cadence) * curInterPercent));
                    } else {
                        if (entry.cadence != -1) {
                            interCadenceCount = entry.cadence;
                        } else {
                            interCadenceCount = refItem.cadence;
                        }
                    }

                    if (refItem.heartRate != -9999 && entry.heartRate != -9999) {
                        interHR = refItem.heartRate + (long) ((double) (entry.heartRate - refItem.heartRate) * curInterPercent);
                    } else {
                        if (entry.heartRate != -9999) {
                            interHR = entry.heartRate;
                        } else {
                            interHR = refItem.heartRate;
                        }
                    }

                    if (refItem.activityLevel != -1 && entry.activityLevel != -1) {
                        interActivityLevel = (short) (refItem.activityLevel + (short) ((double) (entry.activityLevel - refItem.activityLevel) * curInterPercent));
                    } else {
                        if (entry.activityLevel != -1) {
                            interActivityLevel = entry.activityLevel;
                        } else {
                            interActivityLevel = refItem.activityLevel;
                        }
                    }

                    if (refItem.speed != -1 && entry.speed != -1) {
                        interAvgSpd = refItem.speed + (long) ((double) (entry.speed - refItem.speed) * curInterPercent);
                    } else {
                        if (entry.speed != -1) {
                            interAvgSpd = entry.speed;
                        } else {
                            interAvgSpd = refItem.speed;
                        }
                    }


                    if (refItem.pace != -1 && entry.pace != -1) {
                        interAvgPace = refItem.pace + (long) ((double) (entry.pace - refItem.pace) * curInterPercent);
                    } else {
                        if (entry.pace != -1) {
                            interAvgPace = entry.pace;
                        } else {
                            interAvgPace = refItem.pace;
                        }
                    }


                    tailRawItem.cadence = interCadenceCount;
                    tailRawItem.heartRate = interHR;
                    tailRawItem.activityLevel = interActivityLevel;


                    // Sum fields are left missing in the interpolated tail so the merge below adds
                    // nothing for it. The entry itself stays pending and brings its own sums into
                    // the next slot.
                    tailRawItem.steps = -1;


                    tailRawItem.countSum = -1;
                    tailRawItem.speed = interAvgSpd;
                    tailRawItem.pace = interAvgPace;
                    tailRawItem.amountSum = -1;

                    // The tail sits exactly on the bound, so the slot being closed ends at
                    // rawTimeBound and its cumulativeValue is interpolated to that time.
                    tailRawItem.duration = this.rawTimeBound;
                    tailRawItem.cumulativeValue = refItem.cumulativeValue + (long) ((double) (entry.cumulativeValue - refItem.cumulativeValue)
                            * curInterPercent);

                    this.hrHistory.add(tailRawItem);
                    if (DEBUG) {
                        Logger.debug(TAG, "--> (1) (tailRawItem.mDuration:" + tailRawItem.duration / 3600 + ":" + (tailRawItem.duration % 3600) / 60 + ":" + tailRawItem.duration % 60 + " == _mRawLstTimeBound:" + this.rawTimeBound / 3600 + ":" + (this.rawTimeBound % 3600) / 60 + ":" + this.rawTimeBound % 60 + ")");
                        if (this.hasMotionFlags()) {
                            Logger.debug(TAG, "        add to RAW LST_T(" + this.hrHistory.size() + ") " + tailRawItem.steps + " (steps) ... " + refItem.steps + " ~ " + entry.steps);
                        }
                    }
                }
            } else {
                this.hrHistory.add(entry);
                if (DEBUG) {
                    Logger.debug(TAG, "--> (0) (newItem.mDuration:" + entry.duration / 3600 + ":" + (entry.duration % 3600) / 60 + ":" + entry.duration % 60 + " <= _mRawLstTimeBound:" + this.rawTimeBound / 3600 + ":" + (this.rawTimeBound % 3600) / 60 + ":" + this.rawTimeBound % 60 + ")");
                    if (this.hasMotionFlags()) {
                        Logger.debug(TAG, "        add to RAW LST_T(" + this.hrHistory.size() + ") " + entry.steps + " (steps)");
                    }
                }
                pendingItem = null;
            }
        }

        if (flushRaw) {
            if (this.hrHistory.isEmpty()) {
                if (pendingItem != null) {
                    // progress only makes the header debug line print once per fill run.
                    int progress = 1;
                    // Bits of timestamp select which current values fill the slots. Bit 0 picks
                    // curCadenceAlt over altitudeStep, bit 1 picks curHeartRateAlt over altitude,
                    // and bit 3 picks the secondary activity and step values. Bit 1 or bit 3 also
                    // switch pace and speed to the alternate fields.
                    boolean isAltFlag = (timestamp & 1) != 0;
                    boolean hrAssigned = (timestamp & 2) != 0;
                    boolean scanFlag = (timestamp & 8) != 0;
                    // fill the time slots up to the pending item with the current values
                    while (pendingItem.duration > this.rawTimeBound) {
                        HistorySample newHistoryItem = new HistorySample();
                        newHistoryItem.cadence = isAltFlag ? this.curCadenceAlt : this.altitudeStep;
                        newHistoryItem.heartRate = hrAssigned ? this.curHeartRateAlt : this.altitude;
                        newHistoryItem.activityLevel = scanFlag ? this.curHeartRateSecondary : this.cadence2;

                        if (this.mode == 1) {
                            newHistoryItem.steps = (short) (scanFlag ? this.curStepsOfflineAlt : this.curStepsOnline);
                        } else {
                            newHistoryItem.steps = (short) (scanFlag ? this.curStepsSecondary : this.curSteps);
                        }

                        newHistoryItem.countSum = -1;
                        boolean hasAlt = (hrAssigned || scanFlag);
                        newHistoryItem.pace = hasAlt ? this.curCadenceSecondary : this.curPace;
                        long chosenSpeed = hasAlt ? this.curSpeedAlt : this.curSpeed;
                        newHistoryItem.speed = chosenSpeed;
                        newHistoryItem.amountSum = -1;
                        newHistoryItem.duration = this.rawTimeBound;


                        // Carries the last slot's cumulativeValue forward unchanged, or 0 when no
                        // slot exists yet.
                        newHistoryItem.cumulativeValue = (this.histCountTime == 0) ? 0 : this.historyItems[this.histCountTime - 1].cumulativeValue;

                        if (DEBUG) {
                            if (progress != 0) {
                                progress = 0;
                                Logger.debug(TAG, "1.ADD NEW_T: >>> (bUpdateLocation)||(bUpdateSteps):" + (hrAssigned || scanFlag) + "...true:PREV_SPD, false:CUR_SPD");
                            }
                            Logger.debug(TAG, "HISTORY_T[" + this.histCountTime + "] " + newHistoryItem.speed + "(m/hr) ... " + newHistoryItem.duration + "(sec)");
                        }

                        synchronized (this.calorieLock) {
                            int nID = this.histCountTime - 1;
                            // Pick the slot. If the last slot is at or past this item's duration,
                            // the item is merged into that slot. Otherwise it goes to the next
                            // free slot, which is slot 0 while histCountTime is 0. Once the index
                            // reaches maxHistoryCount nothing is stored and rawTimeBound does not
                            // advance.
                            if (nID < this.maxHistoryCount && (nID < 0 || this.historyItems[nID] == null || this.historyItems[nID].duration < newHistoryItem.duration)) {
                                nID = this.histCountTime;
                            }
                            if (nID < this.maxHistoryCount) {
                                if (this.historyItems[nID] == null) {
                                    this.historyItems[nID] = new HistorySample();
                                }

                                // Merging into an existing slot works per field. Present values
                                // are averaged pairwise, a missing new value takes the slot's
                                // value, and step, count and amount fields are added up.
                                if (this.historyItems[nID].cadence != -1 && newHistoryItem.cadence != -1) {
                                    newHistoryItem.cadence = (short) ((newHistoryItem.cadence + this.historyItems[nID].cadence) / 2);
                                } else {
                                    if (this.historyItems[nID].cadence != -1) {
                                        newHistoryItem.cadence = this.historyItems[nID].cadence;
                                    }
                                }
                                if (this.historyItems[nID].heartRate != -9999 && newHistoryItem.heartRate != -9999) {
                                    newHistoryItem.heartRate = (newHistoryItem.heartRate + this.historyItems[nID].heartRate) / 2;
                                } else {
                                    if (this.historyItems[nID].heartRate != -9999) {
                                        newHistoryItem.heartRate = this.historyItems[nID].heartRate;
                                    }
                                }
                                if (this.historyItems[nID].activityLevel != -1 && newHistoryItem.activityLevel != -1) {
                                    newHistoryItem.activityLevel = (short) ((newHistoryItem.activityLevel + this.historyItems[nID].activityLevel) / 2);
                                } else {
                                    if (this.historyItems[nID].activityLevel != -1) {
                                        newHistoryItem.activityLevel = this.historyItems[nID].activityLevel;
                                    }
                                }


                                if (this.historyItems[nID].steps != -1) {
                                    newHistoryItem.steps += this.historyItems[nID].steps;	//collecting sum
                                }
                                if (this.historyItems[nID].countSum != -1) {
                                    newHistoryItem.countSum += this.historyItems[nID].countSum;	//collecting sum
                                }

                                if (this.historyItems[nID].speed != -1 && newHistoryItem.speed != -1) {
                                    newHistoryItem.speed = (newHistoryItem.speed + this.historyItems[nID].speed) / 2;
                                } else {
                                    if (this.historyItems[nID].speed != -1) {
                                        newHistoryItem.speed = this.historyItems[nID].speed;
                                    }
                                }
                                if (this.historyItems[nID].pace != -1 && newHistoryItem.pace != -1) {
                                    newHistoryItem.pace = (newHistoryItem.pace + this.historyItems[nID].pace) / 2;
                                } else {
                                    if (this.historyItems[nID].pace != -1) {
                                        newHistoryItem.pace = this.historyItems[nID].pace;
                                    }
                                }
                                if (this.historyItems[nID].amountSum != -1) {
                                    newHistoryItem.amountSum += this.historyItems[nID].amountSum;	//collecting sum
                                }

                                // Smooth the speed against the previous slot. The reference is the
                                // mean of the previous slot's speed and the pending item's speed,
                                // and chosenSpeed is kept only when it lies within 20% of that
                                // mean. E.g. 9000 and 11000 give 10000 with a 2000 band, so 11500
                                // stays and 13000 becomes 10000. The result replaces the merged
                                // speed computed above.
                                if (nID > 0) {
                                    long preSpd = this.historyItems[nID - 1].speed;
                                    long lastSpd = pendingItem.speed;
                                    if (preSpd != -1 && lastSpd != -1) {
                                        double spdRate = 0.2;
                                        long avgSPD = (preSpd + lastSpd) / 2;
                                        long spdDiff = 0;
                                        if (chosenSpeed >= avgSPD) {
                                            spdDiff = chosenSpeed - avgSPD;
                                        } else {
                                            spdDiff = avgSPD - chosenSpeed;
                                        }
                                        if (spdDiff < (long) (avgSPD * spdRate)) {
                                            avgSPD = chosenSpeed;
                                        }
                                        newHistoryItem.speed = avgSPD;
                                    }

                                    // This log is not guarded by DEBUG, so it prints whenever
                                    // smoothing changed the speed.
                                    if (chosenSpeed != newHistoryItem.speed) {
                                        Logger.debug(TAG, "!!! --> HISTORY_T[" + nID + "] = " + chosenSpeed + " --> " + newHistoryItem.speed + "(m/hr) ... " + newHistoryItem.duration + "(sec)");
                                    }
                                }
                                // Pace is recomputed from the final speed as 3,600,000 / speed.
                                // With speed in m/hr as the logs label it, 10000 gives 360, i.e.
                                // seconds per km. A speed of 0 or -1 yields -1, so there is no
                                // division by zero.
                                newHistoryItem.pace = (newHistoryItem.speed == 0 || newHistoryItem.speed == -1) ? -1 : (60 * 60000 / newHistoryItem.speed);
                                this.historyItems[nID] = newHistoryItem;
                                this.histCountTime = (short) (nID + 1);
                                this.rawTimeBound = this.rawTimeBound + this.historyStep;
                            }
                        }
                        if (DEBUG) {
                            if (pendingItem.duration <= this.rawTimeBound) {
                                Logger.debug(TAG, "HISTORY_T[" + (this.histCountTime - 1) + "] " + newHistoryItem.steps + "(count) ... " + newHistoryItem.duration + "(sec)");
                            }
                        }

                        compressTimeHistory();
                    }
                }
            } else {
                // merge all buffered raw items into one history slot
                int lastIndex = this.hrHistory.size() - 1;
                short cadenceCount = 0;
                long cadenceSum = 0;
                short heartRateCount = 0;
                long heartRateSum = 0;
                short activityCount = 0;
                long activitySum = 0;
                short stepCount = 0;
                long stepSum = 0;
                short countSumCount = 0;
                long countSumTotal = 0;
                short spdCount = 0;
                long speedSum = 0;
                short paceCount = 0;
                long paceSum = 0;
                short amountCount = 0;
                long amountTotal = 0;
                HistorySample lastItem = null;

                // Items are taken from the front, so lastItem ends as the newest and supplies the
                // slot's duration and cumulativeValue. curIndex is the removed item's original
                // position.
                while (!this.hrHistory.isEmpty()) {
                    lastItem = this.hrHistory.remove(0);
                    int curIndex = lastIndex - this.hrHistory.size();

                    if (lastItem.cadence != -1) {
                        cadenceSum += lastItem.cadence;
                        cadenceCount++;
                    }
                    if (lastItem.heartRate != -9999) {
                        heartRateSum += lastItem.heartRate;
                        heartRateCount++;
                    }
                    if (lastItem.activityLevel != -1) {
                        activitySum += lastItem.activityLevel;
                        activityCount++;
                    }

                    if (lastItem.steps != -1) {
                        stepSum += lastItem.steps;
                        stepCount++;
                        if (DEBUG) {
                            Logger.debug(TAG, "   (" + curIndex + ") " + stepSum + " = " + (stepSum - lastItem.steps) + " + " + lastItem.steps + " ... count: " + stepCount);
                        }
                    }
                    if (lastItem.countSum != -1) {
                        countSumTotal += lastItem.countSum;
                        countSumCount++;
                    }
                    if (lastItem.speed != -1) {
                        speedSum += lastItem.speed;
                        spdCount++;
                        if (DEBUG) {
                            Logger.debug(TAG, "   (" + curIndex + ") " + speedSum + " = " + (speedSum - lastItem.speed) + " + " + lastItem.speed + " ... count: " + spdCount);
                        }
                    }
                    if (lastItem.pace != -1) {
                        paceSum += lastItem.pace;
                        paceCount++;
                    }
                    if (lastItem.amountSum != -1) {
                        amountTotal += lastItem.amountSum;
                        amountCount++;
                    }

                }
                HistorySample composite = new HistorySample();
                // Averages cover only the present values, while sum fields stay totals. A field
                // with no present value stays missing (-1, or -9999 for heart rate). E.g. speeds
                // 9000, -1 and 11000 average to 10000 over a count of 2.
                composite.cadence = (short) ((cadenceCount == 0) ? -1 : cadenceSum / cadenceCount);
                composite.heartRate = ((heartRateCount == 0) ? -9999L : heartRateSum / heartRateCount);
                composite.activityLevel = (short) ((activityCount == 0) ? -1 : activitySum / activityCount);
                composite.steps = (short) ((stepCount == 0) ? -1 : stepSum);
                composite.countSum = ((countSumCount == 0) ? -1 : countSumTotal);
                composite.speed = ((spdCount == 0) ? -1 : speedSum / spdCount);
                composite.pace = ((paceCount == 0) ? -1 : paceSum / paceCount);

                // This replaces the pace averaged on the line above, so the stored pace always
                // follows the averaged speed. E.g. speeds 8000 and 12000 average to 10000 and give
                // pace 360; a speed of 0 or -1 gives -1.
                composite.pace = (composite.speed == 0 || composite.speed == -1) ? -1 : (60 * 60000 / composite.speed);
                composite.amountSum = (amountCount == 0) ? -1 : amountTotal;

                composite.duration = lastItem.duration;
                composite.cumulativeValue = lastItem.cumulativeValue;

                if (DEBUG) {
                    Logger.debug(TAG, "   2.ADD NEW_T: >>> SPD_COUNT:" + spdCount);
                    if (this.hasMotionFlags()) {
                        Logger.debug(TAG, "   HISTORY_T[" + this.histCountTime + "] " + composite.steps + " (steps)");
                    }
                }

                synchronized (this.calorieLock) {
                    int nID2 = this.histCountTime - 1;
                    // Same slot choice as in the fill loop: reuse the last slot when it already
                    // covers this duration, else take the next one.
                    if (nID2 < this.maxHistoryCount && (nID2 < 0 || this.historyItems[nID2] == null || this.historyItems[nID2].duration < composite.duration)) {
                        nID2 = this.histCountTime;
                    }
                    if (nID2 < this.maxHistoryCount) {
                        if (DEBUG) {
                            Logger.debug(TAG, "   (nID < _mMaxHistoryDataCount) --> nID: " + nID2 + " ... (1)");
                        }
                        if (this.historyItems[nID2] == null) {
                            this.historyItems[nID2] = new HistorySample();
                            if (DEBUG) {
                                Logger.debug(TAG, "   _mHistoryGraphArrT[" + nID2 + "] = null");
                            }
                        }

                        if (this.historyItems[nID2].cadence != -1 && composite.cadence != -1) {
                            composite.cadence = (short) ((composite.cadence + this.historyItems[nID2].cadence) / 2);
                        } else {
                            if (this.historyItems[nID2].cadence != -1) {
                                composite.cadence = this.historyItems[nID2].cadence;
                            }
                        }
                        if (this.historyItems[nID2].heartRate != -9999 && composite.heartRate != -9999) {
                            composite.heartRate = (composite.heartRate + this.historyItems[nID2].heartRate) / 2;
                        } else {
                            if (this.historyItems[nID2].heartRate != -9999) {
                                composite.heartRate = this.historyItems[nID2].heartRate;
                            }
                        }
                        if (this.historyItems[nID2].activityLevel != -1 && composite.activityLevel != -1) {
                            composite.activityLevel = (short) ((composite.activityLevel + this.historyItems[nID2].activityLevel) / 2);
                        } else {
                            if (this.historyItems[nID2].activityLevel != -1) {
                                composite.activityLevel = this.historyItems[nID2].activityLevel;
                            }
                        }

                        if (this.historyItems[nID2].steps != -1) {
                            composite.steps += this.historyItems[nID2].steps;	//collecting sum
                        }
                        if (this.historyItems[nID2].countSum != -1) {
                            composite.countSum += this.historyItems[nID2].countSum;	//collecting sum
                        }

                        if (this.historyItems[nID2].speed != -1 && composite.speed != -1) {
                            composite.speed = (composite.speed + this.historyItems[nID2].speed) / 2;
                        } else {
                            if (this.historyItems[nID2].speed != -1) {
                                composite.speed = this.historyItems[nID2].speed;
                            }
                        }
                        if (this.historyItems[nID2].pace != -1 && composite.pace != -1) {
                            composite.pace = (composite.pace + this.historyItems[nID2].pace) / 2;
                        } else {
                            if (this.historyItems[nID2].pace != -1) {
                                composite.pace = this.historyItems[nID2].pace;
                            }
                        }
                        if (this.historyItems[nID2].amountSum != -1) {
                            composite.amountSum += this.historyItems[nID2].amountSum;	//collecting sum
                        }

                        this.historyItems[nID2] = composite;
                        this.histCountTime = (short) (nID2 + 1);
                        this.rawTimeBound = this.rawTimeBound + this.historyStep;
                    }
                }
            }
        }

        // The entry that crossed the bound is fed in again after the bound has moved on. The
        // recursion stops once rawTimeBound has reached the entry's duration, because the entry is
        // then buffered and pendingItem becomes null.
        if (pendingItem != null) {
            appendHistory(pendingItem, timestamp);
        }
    }
	/**
	 * Sends one timed reading to the nine segment lists after converting time and the cadence
	 * value.
	 */
	private void dispatchSamples(long timeMs, float speed, float cadenceRpm, int heartRate) {
		// Integer division truncates, so 1999 ms gives 1 s. The value passed as pace is cadenceRpm
		// times 60, e.g. 1.5 gives 90.
		long seconds = timeMs / 1000;
		float pace = cadenceRpm * 60f;
		// Every reading goes to all nine lists: three per sample kind, each list with its own
		// parameter, smallest first.
		addDistSample(bucketsT, 0.03, seconds, speed, pace, heartRate);
		addDistSample(bucketsS, 0.05, seconds, speed, pace, heartRate);
		addDistSample(bucketsR, 0.07, seconds, speed, pace, heartRate);
		addGradeSample(bucketsW, 8, seconds, speed, pace, heartRate);
		addGradeSample(rightSegments, 12, seconds, speed, pace, heartRate);
		addGradeSample(bucketsU, 16, seconds, speed, pace, heartRate);
		addTimeSample(bottomSegments, 2, seconds, speed, pace, heartRate);
		addTimeSample(bucketsY, 4, seconds, speed, pace, heartRate);
		addTimeSample(backSegments, 6, seconds, speed, pace, heartRate);
	}
}
