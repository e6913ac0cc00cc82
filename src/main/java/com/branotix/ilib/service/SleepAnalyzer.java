/*
 * Turns a night of device samples (start and duration in seconds; movement, step or button-press
 * type) into labelled sleep segments, a fall-asleep time and a sleep-efficiency percentage.
 * analyzeSleep drives it: it drops alarm-like step bursts, finds when wearing began and trims the
 * caller's three lists in place, then runs updateAutoDetectWindows before detectSleepBounds, which
 * reads the static window sizes that call sets. Gaps from getGapRanges become candidate sleep;
 * findQualifyingStart picks the fall-asleep point, hasEnoughWeight labels gap stretches stage 2 or
 * 3, and containsWakeEvent cuts awake periods out of light ones. Final passes reshape, merge and
 * tile the segments.
 */
package com.branotix.ilib.service;

import logging.Logger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * All members are static and the class keeps no per-call state except the two auto-detect window
 * sizes, so every analysis reads the window values left by the most recent updateAutoDetectWindows
 * call.
 */
public class SleepAnalyzer {

	/**
	 * Plain start/end pair in seconds; getGapRanges fills it with quiet spans between samples and
	 * getSampleRangesBetween with sample spans, and callers may edit the fields in place, as
	 * analyzeSleep does when clipping the first gap.
	 */
	public static class TimeRange {

		public long start;
		public long end;
		
		/**
		 * -1 for both ends marks a range that has not been set.
		 */
		public TimeRange() {
			start = -1;
			end = -1;
		}
		
		public TimeRange(long start, long end) {
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * One device record: timestamp and duration are seconds, type is one of the four codes below,
	 * and ignored decides whether copyActiveSamples keeps it. analyzeSleep holds these objects by
	 * reference in several lists, so editing a timestamp through one list changes it in all of
	 * them.
	 */
	public static class SleepSample {

		/**
		 * These int codes are compared with the long type field by widening; containsWakeEvent
		 * treats the two press codes as an immediate wake signal, and the alarm filter in
		 * analyzeSleep looks only at the step code.
		 */
		public static int TYPE_MOVEMENT = 0x0;
		public static int TYPE_STEP = 0x1;
		public static int TYPE_SHORT_PRESS = 0x2;
		public static int TYPE_LONG_PRESS = 0x3;

		public long timestamp;
		/**
		 * Seconds of activity; summed as weight by hasEnoughWeight and isSustainedWeight, and
		 * added to timestamp to find where a sample ends, which is where a gap starts.
		 */
		public long duration;
		public long type;
		/**
		 * True means copyActiveSamples leaves the sample out; analyzeSleep still uses ignored
		 * samples in its detected list and when weighing gaps for stage 2 or 3.
		 */
		public boolean ignored;

		/**
		 * The default is an unset timestamp with ignored set to true, so a default-built sample
		 * never survives copyActiveSamples.
		 */
		public SleepSample() {
			timestamp = -1;
			duration = 0;
			type = TYPE_MOVEMENT;
			ignored = true;
		}

		public SleepSample(long time, long duration, long type, boolean ignored) {
			this.timestamp = time;
			this.duration = duration;
			this.type = type;
			this.ignored = ignored;
		}
	}

	/**
	 * Thresholds read by analyzeSleep, nearly all in seconds. analyzeSleep builds a fresh default
	 * instance on every call, so the values set in the constructor are the ones that apply.
	 */
	public static class SleepConfig {
		/**
		 * Compared with the summed duration of movement-type samples in the detected range, so 5
		 * means five seconds of movement duration.
		 */
		public long MIN_MOVEMENT_COUNT;
		/**
		 * Seven hours, 25200 s; a jump of at least this much between consecutive sample start
		 * times ends the analysis with a no-wear result unless the wear check passed.
		 */
		public long MAX_GAP_SECONDS;

		/**
		 * Minimum quiet span, 600 s, for getGapRanges to report a gap in the gap searches of steps
		 * 5 and 8.
		 */
		public long NON_VIBRATE_DURATION;
		/**
		 * findQualifyingStart accepts a gap as the fall-asleep point only if it lasts at least 600
		 * s and fewer than EXTEND_STEP_WEIGHT (3) events start within EXTEND_MIN_TIME (900 s) of
		 * the gap start.
		 */
		public long FALL_ASLEEP_DECIDE_MIN_TIME;
		public long FALL_ASLEEP_EXTEND_MIN_TIME;
		public long FALL_ASLEEP_EXTEND_STEP_WEIGHT;
		/**
		 * A gap shorter than this 1200-s window is labelled as a whole; a longer one is scanned
		 * with a 1200-s box moved in 60-s steps. A box holding at least DEEP_TIME_MIN_CRITERIA_SEC
		 * (5) seconds of sample duration is labelled stage 3, otherwise stage 2.
		 */
		public long DEEP_TIME_WINDOW;
		public long DEEP_TIME_MIN_CRITERIA_SEC;
		/**
		 * Light segments at least 240 s long are searched with 240-s windows that count as awake
		 * once they hold 8 events or any button press.
		 */
		public long AWAKEN_CRITERIA_MIN_TIME;
		public long AWAKEN_CRITERIA_MIN_STEP_EVENT;
		
		/**
		 * Settings for the adjustment pass: a light predecessor of at most 1200 s, or an awake
		 * one, lets a following segment of at least 600 s hand 600 s to light sleep; stage 2/3
		 * boundaries get a 300-s light segment when the relevant sides each last at least 600 s.
		 */
		public long S2_INSERT_BEFORE_CRITERIA_TIME;
		public long S2_INSERT_BEFORE_MIN_TIME;
		public long S2_INSERT_BETWEEN_MIN_TIME;
		public long S2_INSERT_BETWEEN_DEEP_MIN_TIME;
		public long S2_INSERT_BETWEEN_REM_MIN_TIME;

		public SleepConfig() {

			this.MIN_MOVEMENT_COUNT = 5;
			this.MAX_GAP_SECONDS = 3600 * 7;

			this.NON_VIBRATE_DURATION = 60 * 10;
			this.FALL_ASLEEP_DECIDE_MIN_TIME = 60 * 10;
			this.FALL_ASLEEP_EXTEND_MIN_TIME = 60 * 15;
			this.FALL_ASLEEP_EXTEND_STEP_WEIGHT = 3;
			this.DEEP_TIME_WINDOW = 60 * 20;
			this.DEEP_TIME_MIN_CRITERIA_SEC = 5;
			this.AWAKEN_CRITERIA_MIN_TIME = 60 * 4;
			this.AWAKEN_CRITERIA_MIN_STEP_EVENT = 8;
			
			this.S2_INSERT_BEFORE_CRITERIA_TIME = 60 * 20;
			this.S2_INSERT_BEFORE_MIN_TIME = 60 * 10;
			this.S2_INSERT_BETWEEN_MIN_TIME = 300;
			this.S2_INSERT_BETWEEN_DEEP_MIN_TIME = 10 * 60;
			this.S2_INSERT_BETWEEN_REM_MIN_TIME = 10 * 60;
		}

		/**
		 * Lists the thresholds one per line; MIN_MOVEMENT_COUNT and MAX_GAP_SECONDS are not
		 * included.
		 */
		@Override
		public String toString() {

			String text = "";
			text = "NON_VIBRATE_DURATION = " + NON_VIBRATE_DURATION + "\n";
			text += "FALL_ASLEEP_DECIDE_MIN_TIME = "
					+ FALL_ASLEEP_DECIDE_MIN_TIME + "\n";
			text += "FALL_ASLEEP_EXTEND_MIN_TIME = " + FALL_ASLEEP_EXTEND_MIN_TIME
					+ "\n";
			text += "FALL_ASLEEP_EXTEND_STEP_WEIGHT = "
					+ FALL_ASLEEP_EXTEND_STEP_WEIGHT + "\n";
			text += "DEEP_TIME_WINDOW = " + DEEP_TIME_WINDOW + "\n";
			text += "DEEP_TIME_MIN_CRITERIA_SEC = " + DEEP_TIME_MIN_CRITERIA_SEC
					+ "\n";
			text += "AWAKEN_CRITERIA_MIN_TIME = " + AWAKEN_CRITERIA_MIN_TIME
					+ "\n";
			text += "AWAKEN_CRITERIA_MIN_STEP_EVENT = "
					+ AWAKEN_CRITERIA_MIN_STEP_EVENT + "\n";

			text += "S2_INSERT_BEFORE_CRITERIA_TIME = "
					+ S2_INSERT_BEFORE_CRITERIA_TIME + "\n";

			text += "S2_INSERT_BEFORE_MIN_TIME = " + S2_INSERT_BEFORE_MIN_TIME
					+ "\n";
			text += "S2_INSERT_BETWEEN_MIN_TIME = " + S2_INSERT_BETWEEN_MIN_TIME
					+ "\n";
			text += "S2_INSERT_BETWEEN_DEEP_MIN_TIME = "
					+ S2_INSERT_BETWEEN_DEEP_MIN_TIME + "\n";
			text += "S2_INSERT_BETWEEN_REM_MIN_TIME = "
					+ S2_INSERT_BETWEEN_REM_MIN_TIME + "\n\n";

			return text;
		}
	}

	/**
	 * A labelled interval in seconds; stage uses the codes spelled out by stageName, from -1 to 4.
	 */
	public static class SleepSegment {
		public long start;
		public long end;
		public int stage;

		public SleepSegment(long start, long end, int stage) {
			this.start = start;
			this.end = end;
			this.stage = stage;
		}

		/**
		 * End minus start; the final merge in analyzeSleep drops segments for which this is zero
		 * or negative.
		 */
		long duration() {
			return end - start;
		}

		/**
		 * Sorts in place by ascending start. Collections.sort is stable, so segments with equal
		 * starts keep their insertion order; the comparator only returns the sign of the start
		 * difference.
		 */
		public static void sortSegments(List<SleepSegment> segments) {

			Collections.sort(segments, new Comparator<SleepSegment>() {
				@Override
				public int compare(SleepSegment s1, SleepSegment s2) {

					long v_start_p1 = s1.start;
					long v_start_p2 = s2.start;

					double v_dst = v_start_p1 - v_start_p2;
					if (v_dst < 0)
						return -1;
					else if (v_dst == 0)
						return 0;
					else
						return 1;
				}

			});
		}

		/**
		 * Maps stage codes to labels for logging; any code outside -1..4 becomes UNKNOWN.
		 */
		public static String stageName(int stage) {

			switch (stage) {
			case -1:
				return "NO_SLEEP";
			case 0:
				return "AWAKEN";
			case 1:
				return "LIGHT";
			case 2:
				return "DEEP";
			case 3:
				return "REM";
			case 4:
				return "NO_WEAR";
			default:
				return "UNKNOWN";
			}
		}
	}

	/**
	 * Output of analyzeSleep. wakeTime stays -1 on every early return and otherwise receives the
	 * fall-asleep time picked in step 7; sleepEfficiency is a percentage and stays 0 when an early
	 * return skips its computation.
	 */
	public static class SleepResult {
		/**
		 * Replaced at the end of analyzeSleep by the merged list, so callers get a different list
		 * object than the one built during analysis.
		 */
		public ArrayList<SleepSegment> segments;
		public long wakeTime;
		public double sleepEfficiency;

		public SleepResult() {
			segments = new ArrayList<SleepSegment>();
			wakeTime = -1;
		}
	}

	// Called after a wake segment has been inserted; does nothing.
	public static void postProcess(SleepResult r) {

	}

	// ***** auto wake/sleep detection time-windows *****
	static int MIN_SEGMENT_GAP = 60;

	/**
	 * Upper limit, in seconds, on the start-detection window; START_MIN_WEIGHT is the summed
	 * sample duration that window must hold for the start to keep sliding.
	 */
	static int MAX_WINDOW_SEC = 480;
	static int START_MIN_WEIGHT = 160;

	/**
	 * Same pair for the end-detection window: at most 300 s, needing 100 s of summed duration.
	 */
	static int MAX_TIME_WINDOW = 300;
	static int END_MIN_WEIGHT = 100;
	/**
	 * Two hours; a sample span at or below this makes detectSleepBounds skip the sliding search
	 * and return the whole span.
	 */
	static int MIN_SLEEP_DURATION = 60 * 60 * 2;

	/**
	 * Written by updateAutoDetectWindows and read by detectSleepBounds; being static, the values
	 * persist between calls and are shared by every caller, so a list with fewer than two samples
	 * leaves the previous analysis's sizes in place.
	 */
	private static int autoDetectStartWindow = MAX_WINDOW_SEC;
	private static int autoDetectEndWindow = MAX_TIME_WINDOW;


	/**
	 * Tag passed with every log line from this class.
	 */
	private static final String TAG = "f0";

	/**
	 * Scales both windows to 60 s per whole hour of recording, from the first sample's start to
	 * the last sample's end. A span of 3 h 40 min truncates to 3 h and gives 180 s for both; 5 h
	 * gives 300 s for the start window, below its 480 cap, and 300 s for the end window, at its
	 * cap; 10 h gives 480 and 300.
	 */
	public static void updateAutoDetectWindows(ArrayList<SleepSample> samples) {

		if (samples == null)
			return;

		if (samples.size() < 2)
			return;

		// The long span is cast to int before dividing, and the division truncates, so 7199 s
		// counts as one hour.
		int hours = (int) (samples.get(samples.size() - 1).timestamp
				+ samples.get(samples.size() - 1).duration - samples.get(0).timestamp);
		hours /= 3600;
		// One hour or less, including an empty or negative span, falls back to the 60-s minimum.
		if (hours <= 1)
			autoDetectStartWindow = 60;
		else
			autoDetectStartWindow = (hours < (MAX_WINDOW_SEC / 60)) ? 60
					* hours : MAX_WINDOW_SEC;

		if (hours <= 1)
			autoDetectEndWindow = 60;
		else
			autoDetectEndWindow = (hours < (MAX_TIME_WINDOW / 60)) ? 60
					* hours : MAX_TIME_WINDOW;

		Logger.logFormat(TAG, "mAutoDetectStartTimeWindow -> %d (H:%d)",
				autoDetectStartWindow, hours);
		Logger.logFormat(TAG, "mAutoDetectEndTimeWindow -> %d (H:%d)",
				autoDetectEndWindow, hours);

	}

	/**
	 * Collects every sample whose start lies in [from, to], both ends inclusive, regardless of
	 * where the sample ends; callers only use the size, so this acts as a count of samples
	 * starting in the window. Returns an empty list for null or empty input.
	 */
	public static ArrayList<TimeRange> getSampleRangesBetween(
			ArrayList<SleepSample> samples, long from, long to) {

		ArrayList<TimeRange> ranges = new ArrayList<TimeRange>();
		if (samples != null && samples.size() > 0)
			for (int i = 0; i < samples.size(); i++) {
				SleepSample sample = samples.get(i);
				if (sample.timestamp >= from && sample.timestamp <= to)
					ranges.add(new TimeRange(sample.timestamp, sample.timestamp
							+ sample.duration));
			}

		return ranges;
	}

	/**
	 * Returns {start, end} in seconds for the part of the recording treated as sleep, or null for
	 * a null or empty list. Expects samples sorted by timestamp because isSustainedWeight stops at
	 * the first sample past its window. Reads the static windows, so updateAutoDetectWindows has
	 * to run on the same list first.
	 */
	public static long[] detectSleepBounds(ArrayList<SleepSample> samples) {

		long[] time = new long[2];
		if (samples == null || samples.size() < 1)
			return null;

		long timeStart = samples.get(0).timestamp;
		long timeEnd = samples.get(samples.size() - 1).timestamp
				+ samples.get(samples.size() - 1).duration;
		long detectStart = 0;
		long detectEnd = 0;

		long totalDuration = timeEnd - timeStart;
		// For a span of at most 7200 s the sliding search is skipped and the full span, up to the
		// last sample's end, is returned.
		if (totalDuration <= MIN_SLEEP_DURATION) {
			Logger.log(TAG, "Sleep Duration too short -> " + totalDuration);
			time[0] = timeStart;
			time[1] = timeEnd;

			return time;
		}

		// slide the start window [t, t + autoDetectStartWindow] forward
		// while it still holds enough movement weight
		long windowStart = timeStart;
		long windowEnd = timeStart + autoDetectStartWindow;
		// Move the start forward one second at a time while [windowStart, windowStart + window] still
		// holds at least START_MIN_WEIGHT seconds of sample duration. detectStart becomes the
		// first second whose window falls short. Each test scans the whole list, so the cost grows
		// with span length times sample count.
		while (isSustainedWeight(samples, windowStart, windowEnd,
				START_MIN_WEIGHT)) {
			windowStart++;
			windowEnd++;
		}
		detectStart = windowStart;

		// slide the end window [t - autoDetectEndWindow, t] backward from the
		// last sample while it still holds enough movement weight
		windowEnd = samples.get(samples.size() - 1).timestamp;
		windowStart = windowEnd - autoDetectEndWindow;
		// The end search is anchored on the last sample's start rather than its end. Each step
		// moves the window one second earlier while it still holds END_MIN_WEIGHT (100) seconds of
		// duration; detectEnd is the first end second where that test fails. Like the start loop,
		// every test rescans the list.
		while (isSustainedWeight(samples, windowStart, windowEnd,
				END_MIN_WEIGHT)) {
			windowStart--;
			windowEnd--;
		}
		detectEnd = windowEnd;

		Logger.log(TAG, "Detect Start = " + detectStart + "->"
				+ formatTime(detectStart));
		Logger.log(TAG, "Detect End = " + detectEnd + "->"
				+ formatTime(detectEnd));

		time[0] = detectStart;
		time[1] = detectEnd;
		// If the two searches meet or cross, the detected bounds are discarded: detectStart 20000
		// with detectEnd 15000 gives {first sample start, last sample end} instead.
		if (time[0] >= time[1]) {
			Logger.log(TAG, "Error: time[0] ->" + time[0] + " >= time[1] -> "
					+ time[1]);
			time[0] = timeStart;
			time[1] = timeEnd;
		}
		return time;
	}

	// Find the first gap inside [from, to] that is long enough and not followed by too many events
	private static long findQualifyingStart(ArrayList<TimeRange> ranges,
			ArrayList<SleepSample> moveSamples, long from, long to,
			long minGap, long extendMin, long extendWeight) {

		// Returns -1 for a null or empty gap list, the same value that means no qualifying gap, so
		// callers only test for -1.
		if (ranges == null || ranges.size() <= 0)
			return -1;

		for (int i = 0; i < ranges.size(); i++) {

			TimeRange range = ranges.get(i);

			// Only gaps lying completely inside [from, to] are considered; one that straddles
			// either bound is skipped rather than clipped.
			if (range.start < from)
				continue;
			if (range.end > to)
				continue;

			// The first gap in list order that passes wins. Example with the default config: a gap
			// from 3600 to 4500 (900 s, at least 600) qualifies if fewer than 3 events start in
			// [3600, 4500]; with events at 3700, 4000 and 4400 it is rejected and the next gap is
			// tried.
			if ((range.end - range.start) >= minGap
					&& getSampleRangesBetween(moveSamples, range.start,
							range.start + extendMin).size() < extendWeight) {
				return range.start;
			}
		}

		return -1;
	}

	/**
	 * Sums the durations of samples whose start lies in [timeStart, timeEnd] and returns true as
	 * soon as the sum reaches minWeight. Order does not matter because the whole list is scanned.
	 * A minWeight of 0 or less still needs at least one sample in the window, since the test only
	 * runs after a sample is added.
	 */
	private static boolean hasEnoughWeight(ArrayList<SleepSample> samples,
			long timeStart, long timeEnd, long minWeight) {

		long sumDuration = 0;
		if (samples != null && samples.size() > 0) {

			for (int i = 0; i < samples.size(); i++) {

				SleepSample sample = samples.get(i);

				if (sample.timestamp >= timeStart
						&& sample.timestamp <= timeEnd) {
					sumDuration += sample.duration;

					if (sumDuration >= minWeight)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sums durations like hasEnoughWeight but expects samples sorted by start and gives up early:
	 * on the first sample starting after timeEnd, and when the window begins before the first
	 * sample of a list with two or more entries. The weight must therefore be reached from samples
	 * met before any stop.
	 */
	private static boolean isSustainedWeight(ArrayList<SleepSample> samples,
			long timeStart, long timeEnd, long minWeight) {

		long sumDuration = 0;
		if (samples != null && samples.size() > 0) {

			for (int i = 0; i < samples.size(); i++) {

				SleepSample sample = samples.get(i);

				// out of the range
				if (sample.timestamp > timeEnd)
					return false;
				// The last-sample test runs before that sample is weighed; since a sample starting
				// after timeEnd has already stopped the scan above, the last sample passes only
				// when it starts exactly at timeEnd, as in the first window of the end search.
				if (i >= samples.size() - 1) {
					if (!(sample.timestamp >= timeEnd))
						return false;
				} else if (i == 0) {
					if (timeStart < sample.timestamp)
						return false;
				}

				if (sample.timestamp >= timeStart
						&& sample.timestamp <= timeEnd) {
					sumDuration += sample.duration;

					if (sumDuration >= minWeight)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reports the quiet span between each sample's end (timestamp plus duration) and the next
	 * sample's start when it lasts at least minGap seconds, in sample order. Example: a sample at
	 * 1000 lasting 5 s followed by one at 1700 gives [1005, 1700], 695 s, kept for minGap 600.
	 * Overlapping samples give a negative length and are never reported for a non-negative minGap.
	 */
	public static ArrayList<TimeRange> getGapRanges(
			ArrayList<SleepSample> samples, long minGap) {

		ArrayList<TimeRange> gapRanges = new ArrayList<TimeRange>();
		if (samples != null && samples.size() > 0)
			for (int i = 1; i < samples.size(); i++) {

				SleepSample prevSample = samples.get(i - 1);
				long gapRangeStart = prevSample.timestamp
						+ prevSample.duration;
				long gapRangeEnd = samples.get(i).timestamp;

				if (gapRangeEnd - gapRangeStart >= minGap) {
					gapRanges.add(new TimeRange(gapRangeStart, gapRangeEnd));
				}
			}

		return gapRanges;
	}

	// Check Having Any wake samples (this may wake the person)
	private static boolean containsWakeEvent(ArrayList<SleepSample> samples,
			long timeStart, long timeEnd, long minCount) {

		if (samples != null && samples.size() > 0) {

			// Counts samples starting in [timeStart, timeEnd]; the window counts as awake as soon
			// as the count reaches minCount or any sample in it is a short or long press.
			// analyzeSleep passes 60 for its 60-s windows, so there a press is what triggers
			// unless 60 events start within one minute, while its 240-s windows need 8 events.
			long count = 0;
			for (int i = 0; i < samples.size(); i++) {

				SleepSample sample = samples.get(i);

				if (sample.timestamp >= timeStart
						&& sample.timestamp <= timeEnd) {
					count += 1;

					// contains enough events
					if (count >= minCount)
						return true;

					if (sample.type == SleepSample.TYPE_SHORT_PRESS
							|| sample.type == SleepSample.TYPE_LONG_PRESS) {

						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns new SleepSample objects for the non-ignored entries only, so later edits to the
	 * copies do not reach the input list; null or empty input gives an empty list.
	 */
	public static ArrayList<SleepSample> copyActiveSamples(
			ArrayList<SleepSample> samples) {

		ArrayList<SleepSample> activeSamples = new ArrayList<SleepSample>();

		if (samples != null && samples.size() > 0)
			for (int i = 0; i < samples.size(); i++) {

				SleepSample sample = samples.get(i);
				if (!sample.ignored)
					activeSamples.add(new SleepSample(sample.timestamp,
							sample.duration, sample.type, sample.ignored));
			}

		return activeSamples;
	}

	/**
	 * Converts seconds since the epoch to text in the JVM's default time zone; a new formatter is
	 * built on each call.
	 */
	public static String formatTime(long unixTime) {
		Date date = new Date(unixTime * 1000L);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}


    /**
     * Requires the three lists to be non-null and samples sorted by start time. It mutates its
     * inputs: when the entry or leave time moves, samples, sampleEvents and sampleHrs are filtered
     * in place and the first and last samples get new timestamps. Early exits return either a
     * single (-1, -1, 4) no-wear segment or, when no bounds are found, an empty result.
     */
    public static SleepResult analyzeSleep(ArrayList<SleepSample> samples, ArrayList<SleepSample> sampleEvents, ArrayList<SortableRecord> sampleHrs) {

        // *****
        // remove the step samples when doing alarm
        // *****
        final int MAX_SPACE_BETWEEN_STEPS   = 4;        // seconds
        // A burst is a run of step samples each starting within 4 s of the previous step in the
        // run; only bursts of at least 6 steps are tested as alarms.
        final int MIN_STEPS_IN_ALARM        = 6;        // steps

        // Alarm filtering and wear trimming need more than two samples; with two or fewer, the
        // else branch below swaps in an empty local sampleHrs, so the wear check cannot pass.
        if( samples.size() > 2 ) {  // got motion events

            final double ALARM_FREQUENCY_MIN_THREASHOLD = 0.5;  // steps per second
            final double ALARM_FREQUENCY_MAX_THREASHOLD = 1.6;  // steps per second

            int sampleCount = samples.size();
            ArrayList<SleepSample> candidateSamples = new ArrayList<SleepSample>();

            // Phase1: drop a step burst as alarm when it has >= 6 steps, lasts <= (count + 5) sec.
            // and its step rate is between the thresholds
            int i = 0;
            // Builds candidateSamples from samples in order; dropped alarm bursts are removed only
            // from candidateSamples, while samples itself keeps them.
            while( i < sampleCount ) {

                SleepSample sample = samples.get(i);
                // The labelled block lets an alarm burst break out before the add at its end, so
                // none of the burst's steps becomes a candidate.
                checkAlarm: {
                    if( sample.type == SleepSample.TYPE_STEP ) {

                        Date date = new Date(sample.timestamp * 1000L);
                        Logger.logFormat(TAG, "SLP_ALARM:     check ... (%d) - %d/%d/%d %d:%d:%d ... TYPE_STEP (%d)", i, (date.getYear() + 1900), (date.getMonth() + 1),
                                 date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds(), 1);

                        long alarmStartTime = sample.timestamp;
                        long alarmEndTime = alarmStartTime;
                        int alarmStepCount = 1;

                        // checking step samples
                        int index = (i + 1);
                        // Extends the burst while the next sample is a step starting within 4 s of
                        // the last accepted step; any other type or a longer pause ends it,
                        // leaving index one past the burst.
                        while( index < sampleCount ) {

                            sample = samples.get(index);
                            if( (sample.type == SleepSample.TYPE_STEP) && ((sample.timestamp - alarmEndTime) <= MAX_SPACE_BETWEEN_STEPS) ) {
                                alarmStepCount++;

                                date = new Date(sample.timestamp * 1000L);
                                Logger.logFormat(TAG, "SLP_ALARM:     check ... (%d) - %d/%d/%d %d:%d:%d ... TYPE_STEP (%d)", index, (date.getYear() + 1900), (date.getMonth() + 1),
                                         date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds(), alarmStepCount);
                                index++;
                                alarmEndTime = sample.timestamp;
                            }
                            else {
                                date = new Date(sample.timestamp * 1000L);
                                Logger.logFormat(TAG, "SLP_ALARM:     check ... (%d) - %d/%d/%d %d:%d:%d ... %s ==> BREAK;", index, (date.getYear() + 1900), (date.getMonth() + 1),
                                         date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds(),
                                         (sample.type == SleepSample.TYPE_MOVEMENT) ? "TYPE_MOVEMENT" : ((sample.type == SleepSample.TYPE_STEP) ? "TYPE_STEP" :
                                          ((sample.type == SleepSample.TYPE_SHORT_PRESS) ? "TYPE_SHORT_PRESS_BUTTON" : ((sample.type == SleepSample.TYPE_LONG_PRESS) ?
                                            "TYPE_LONG_PRESS_BUTTON" : "UNKNOW_TYPE"))));

                                break;
                            }
                        }

                        long alarmPeriodSec;
                        // The burst needs at least 6 steps and must span at most count + 5 seconds
                        // from first to last step start. Example: 7 steps 2 s apart span 12 s,
                        // within 12, giving 7/12 ≈ 0.58 steps per second, inside 0.5..1.6, so all
                        // 7 are dropped; 8 steps 2 s apart span 14 s, over 13, and are kept.
                        if( alarmStepCount >= MIN_STEPS_IN_ALARM && (alarmPeriodSec = alarmEndTime - alarmStartTime) <= alarmStepCount + 5 ) {

                            // valid for alarm step rate
                            double alarmFrequency = (double) alarmStepCount / alarmPeriodSec;
                            // The division is in floating point: if every step shares one
                            // timestamp the period is 0 and the frequency infinite, above the
                            // upper bound, so the burst is kept.
                            if( (ALARM_FREQUENCY_MIN_THREASHOLD <= alarmFrequency) && (alarmFrequency <= ALARM_FREQUENCY_MAX_THREASHOLD) ) {

                                Logger.logFormat(TAG, "SLP_ALARM:     maybe is ALARM (count:%d, duration:%d sec.)(freq:%f) --> DROP: [%d] ~ [%d]", alarmStepCount, alarmPeriodSec, alarmFrequency, i, (index - 1));
                                // Setting i to the burst's last index makes the increment at the
                                // bottom resume just after the burst.
                                i = index - 1;

                                break checkAlarm;
                            }

                            Logger.logFormat(TAG, "SLP_ALARM:     not ALARM (count:%d, duration:%d sec.)(freq:%f) --> SKIP", alarmStepCount, alarmPeriodSec, alarmFrequency);
                        }
                        else {
                            Logger.logFormat(TAG, "SLP_ALARM:     not ALARM (count:%d, duration:%d sec.) --> SKIP", alarmStepCount, (alarmEndTime - alarmStartTime));
                        }

                        // keep the step sample itself
                        sample = samples.get(i);
                    }

                    // show sample information
                    Date date = new Date(sample.timestamp * 1000L); // data is in seconds
                    Logger.logFormat(TAG, "SLP_ALARM:     (%d) - %d/%d/%d %d:%d:%d ... %s", i, (date.getYear() + 1900), (date.getMonth() + 1),
                             date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds(),
                             (sample.type == SleepSample.TYPE_MOVEMENT) ? "TYPE_MOVEMENT" : ((sample.type == SleepSample.TYPE_STEP) ? "TYPE_STEP" :
                              ((sample.type == SleepSample.TYPE_SHORT_PRESS) ? "TYPE_SHORT_PRESS_BUTTON" : ((sample.type == SleepSample.TYPE_LONG_PRESS) ?
                                "TYPE_LONG_PRESS_BUTTON" : "UNKNOW_TYPE"))));

                    // Reached for non-step samples and for kept bursts; sample was reloaded from
                    // index i because the burst scan overwrote it. Only the first step of a kept
                    // burst is added here; its other steps are re-examined one by one on later
                    // iterations, each as the start of a shorter burst.
                    candidateSamples.add(sample);
                }
                i = (i + 1);
            }

            // Phase2: check QBand status with the samples kept by Phase1.
            sampleCount = candidateSamples.size();
            // Every sample belonged to an alarm burst, so the result is a single no-wear segment.
            if( sampleCount == 0 ) {
                SleepResult noWearResult = new SleepResult();
                noWearResult.segments.add(new SleepSegment(-1, -1, 4));

                return noWearResult;
            }

            SleepSample timeEntered = candidateSamples.get(0);
            int lastIndex = sampleCount - 1;
            SleepSample timeWaken = candidateSamples.get(lastIndex);

            double MIN_MOVEMENT_PER_HR = 0.5;

            // Hours between the first and last candidate start. Fewer than 0.5 candidates per hour
            // means no-wear: 3 candidates over 10 h give 0.3. When all candidates share one
            // timestamp the span is 0 and the check is skipped.
            double hours = (timeWaken.timestamp - timeEntered.timestamp) / 3600.0;
            if( hours > 0.0 ) {

                double movementPerHour = sampleCount / hours;
                if( movementPerHour < MIN_MOVEMENT_PER_HR ) {

                    Logger.logFormat(TAG, "movement's frequency:%f < MIN_MOVEMENT_PER_HR:%f ==> NO_WEAR", movementPerHour, MIN_MOVEMENT_PER_HR);
                    SleepResult noWearResult = new SleepResult();
                    noWearResult.segments.add(new SleepSegment(-1, -1, 4));

                    return noWearResult;
                }
            }

            // Searches for the first cluster of activity: from a starting candidate, durations of
            // candidates within the next 600 s are summed, and a total of at least 5 s makes that
            // starting candidate the wear start. Otherwise the search restarts at the first later
            // candidate at least 60 s after the failed start. Index 0 is never a starting
            // candidate because the loop begins at 1.
            long wakeEnd = 0;
            int actionStartIndex = -1;
            long actionWeightVal = 0;
            int nextIndex = 1;

            for( i = 1; i < sampleCount; i++ ) {

                SleepSample sample = candidateSamples.get(i);
                if( actionStartIndex == -1 ) {

                    // skip the samples within the next 60 sec.
                    long skipEnd = sample.timestamp + 60;
                    // nextIndex only moves forward; it is pushed past candidates starting less
                    // than 60 s after the cluster's first candidate, so a failed cluster restarts
                    // at least a minute later.
                    while( nextIndex < sampleCount ) {

                        SleepSample nextSample = candidateSamples.get(nextIndex);
                        if( nextSample.timestamp < skipEnd ) {
                            nextIndex++;
                            continue;
                        }

                        Date date = new Date(nextSample.timestamp * 1000L);
                        Logger.logFormat(TAG, "+++ %d/%d/%d %d:%d:%d ... (nextIdx:%d)(bgnIdx:%d)(actionWeightVal=%d)", (date.getYear() + 1900), (date.getMonth() + 1), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds(), nextIndex, actionStartIndex, actionWeightVal);

                        break;
                    }

                    wakeEnd = sample.timestamp + 600; // consider a 10-min window as a weight
                    actionStartIndex = i;
                }

                // The last candidate is never weighed, so a cluster reaching the final candidate
                // is judged there without it.
                if( (sample.timestamp < wakeEnd) && (i != lastIndex) ) {

                    actionWeightVal += sample.duration;

                    Date date = new Date(sample.timestamp * 1000L);
                    Logger.logFormat(TAG, "   (%d) %s --> %d/%d/%d %d:%d:%d ... (+ %d, actionWeightVal = %d)", i,
                             ((sample.type == SleepSample.TYPE_MOVEMENT) ? "TYPE_MOVEMENT" : ((sample.type == SleepSample.TYPE_STEP) ?
                            "TYPE_STEP" : ((sample.type == SleepSample.TYPE_LONG_PRESS) ? "TYPE_LONG_PRESS_BUTTON" : "TYPE_SHORT_PRESS_BUTTON"))),
                             (date.getYear() + 1900), (date.getMonth() + 1), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds(),
                             sample.duration, actionWeightVal);
                }
                else {

                    // Example: candidates lasting 2 s, 2 s and 3 s within 600 s of the start sum
                    // to 7, at least 5, so the cluster start becomes the wear time.
                    if( actionWeightVal >= 5 ) {

                        SleepSample wearSample = candidateSamples.get(actionStartIndex);

                        Date date2 = new Date(wearSample.timestamp * 1000L);
                        Logger.logFormat(TAG, "==> find WEAR QBand --> %d/%d/%d %d:%d:%d ... (i:%d)(bgnIdx:%d)(actionWeightVal:%d > %d)", (date2.getYear() + 1900),
                                 (date2.getMonth() + 1), date2.getDate(), date2.getHours(), date2.getMinutes(), date2.getSeconds(), i, actionStartIndex,
                                 actionWeightVal, 5);

                        break;
                    }

                    // No further cluster can be opened, so the loop ends with actionStartIndex
                    // still on the last cluster tried, even though its weight fell short of 5.
                    if( (i == lastIndex) || (nextIndex >= lastIndex) ) {
                        Logger.logFormat(TAG, "==> finial (total count:%d) --> (i:%d)(nextIdx:%d)(actionWeightVal=%d)", sampleCount, i, nextIndex, actionWeightVal);

                        break;
                    }

                    // next
                    i = (nextIndex - 1);

                    // With i set to nextIndex - 1 just above, the loop increment lands on
                    // nextIndex, and clearing these two fields opens a fresh cluster there.
                    actionStartIndex = -1;
                    actionWeightVal = 0;
                }
            }

            // move ENTER_SLEEP_TIME to the WEAR QBand time if there is a long period before it
            SleepSample sampleZero = candidateSamples.get(Math.max(actionStartIndex, 0));
            // Math.max covers a single candidate, where the search loop never runs and
            // actionStartIndex stays -1. timeEntered is the same object as the first candidate,
            // which is also in samples, so moving it changes that sample in the caller's list;
            // originalEnterTime keeps the old value for a possible restore.
            long originalEnterTime = timeEntered.timestamp;
            boolean hasEnterDelta = false;
            // The entry moves only when the wear start lies more than 300 s after the first
            // candidate.
            if( (sampleZero.timestamp - originalEnterTime) > 300 ) {

                timeEntered.timestamp = sampleZero.timestamp;

                Date date3 = new Date(timeEntered.timestamp * 1000L);
                Logger.logFormat(TAG, "change >>> ENTER_SLEEP_TIME to %d/%d/%d %d:%d:%d", (date3.getYear() + 1900), (date3.getMonth() + 1), date3.getDate(),
                         date3.getHours(), date3.getMinutes(), date3.getSeconds());

                hasEnterDelta = true;
            }

            // move LEAVE_SLEEP_TIME back if the last sample is far from the one before it
            sampleZero = candidateSamples.get(Math.max(sampleCount - 2, 0));
            boolean hasLeaveDelta = false;
            // The leave time moves back to the second-to-last candidate when the last candidate
            // stands more than 300 s apart from it; with one candidate both reads hit index 0 and
            // nothing moves.
            if( (timeWaken.timestamp - sampleZero.timestamp) > 300 ) {

                timeWaken.timestamp = sampleZero.timestamp;

                Date date3 = new Date(timeWaken.timestamp * 1000L);
                Logger.logFormat(TAG, "change <<< LEAVE_SLEEP_TIME to %d/%d/%d %d:%d:%d", (date3.getYear() + 1900), (date3.getMonth() + 1), date3.getDate(),
                         date3.getHours(), date3.getMinutes(), date3.getSeconds());

                hasLeaveDelta = true;
            }

            if( hasEnterDelta || hasLeaveDelta ) {

                // If the trimmed span is 300 s or less, only the entry is restored; a moved leave
                // time stays moved.
                if( (timeWaken.timestamp - timeEntered.timestamp) <= 300 ) {
                    Logger.logFormat(TAG, "### Sleep Duration too short (< %d sec.) --> no found WEAR time ###", 300L);

                    timeEntered.timestamp = originalEnterTime;

                    Date date3 = new Date(timeEntered.timestamp * 1000L);
                    Logger.logFormat(TAG, "    --> modify >>> ENTER_SLEEP_TIME to %d/%d/%d %d:%d:%d", (date3.getYear() + 1900), (date3.getMonth() + 1), date3.getDate(),
                             date3.getHours(), date3.getMinutes(), date3.getSeconds());
                }

                long startT = timeEntered.timestamp;
                long endT = timeWaken.timestamp;

                // Each list is copied, cleared and refilled with the entries inside [startT,
                // endT], so the caller's list objects keep their identity but lose the entries
                // outside. Alarm steps still in samples are kept when they fall inside the span.
                ArrayList<SleepSample> tmp = new ArrayList<SleepSample>();
                tmp.addAll(samples);

                samples.clear();
                int _count = tmp.size();
                for( int a = 0; a < _count; a++ ) {

                    SleepSample modifiedSample = tmp.get(a);
                    if( (modifiedSample.timestamp >= startT) && (modifiedSample.timestamp <= endT) )
                        samples.add(modifiedSample);
                }

                ArrayList<SleepSample> tmp2 = new ArrayList<SleepSample>();
                tmp2.addAll(sampleEvents);

                sampleEvents.clear();
                _count = tmp2.size();
                for( int a = 0; a < _count; a++ ) {

                    SleepSample modifiedSample = tmp2.get(a);
                    if( (modifiedSample.timestamp >= startT) && (modifiedSample.timestamp <= endT) )
                        sampleEvents.add(modifiedSample);
                }

                ArrayList<SortableRecord> tmpSortableRecords = new ArrayList<SortableRecord>();
                tmpSortableRecords.addAll(sampleHrs);

                sampleHrs.clear();
                _count = tmpSortableRecords.size();
                for( int a = 0; a < _count; a++ ) {

                    SortableRecord modifiedSortableRecord = tmpSortableRecords.get(a);
                    if( (modifiedSortableRecord.time >= startT) && (modifiedSortableRecord.time <= endT) )
                        sampleHrs.add(modifiedSortableRecord);
                }
            }

            Date date3;
            int _count = samples.size();
            // After filtering, the first sample is pulled 300 s earlier and the last pushed 300 s
            // later, each only if the matching end was moved, giving a margin around the trimmed
            // span; these are the caller's sample objects.
            SleepSample modifiedSample = samples.get(0);
            if( hasEnterDelta )
                modifiedSample.timestamp -= 300;

            date3 = new Date(modifiedSample.timestamp * 1000L);
            Logger.logFormat(TAG, "[BGN_SLEEP] >>> ENTER_SLEEP_TIME to %d/%d/%d %d:%d:%d", (date3.getYear() + 1900), (date3.getMonth() + 1), date3.getDate(),
                     date3.getHours(), date3.getMinutes(), date3.getSeconds());

            modifiedSample = samples.get(_count - 1);
            if( hasLeaveDelta )
                modifiedSample.timestamp += 300;

            date3 = new Date(modifiedSample.timestamp * 1000L);
            Logger.logFormat(TAG, "[END_SLEEP] <<< LEAVE_SLEEP_TIME to %d/%d/%d %d:%d:%d", (date3.getYear() + 1900), (date3.getMonth() + 1), date3.getDate(),
                     date3.getHours(), date3.getMinutes(), date3.getSeconds());
        }
        else {
            // Rebinding the parameter leaves the caller's list untouched; only this method sees an
            // empty list, so the wear check below cannot pass.
            sampleHrs = new ArrayList<SortableRecord>();

            Logger.log(TAG, "no motion event --> ignore HRM info ==> !!! SLEEP_STATE.NO_WEAR !!!");
        }

        // *****
        // check QBand WEAR: at least 30 HRM records inside the sample range
        // *****

        boolean isWearQBand = false;
        // Wear is assumed when at least 30 sampleHrs entries fall between the first and last
        // sample starts. An empty samples list makes get(0) throw, and the catch leaves
        // isWearQBand false. A true result lets later steps continue past the low-movement and
        // long-gap exits.
        try {

            long timeEnd = 0;
            long timeStart = 0;

            timeStart = samples.get(0).timestamp;
            timeEnd = samples.get(samples.size() - 1).timestamp;

            long duration = 0;
            for( int j = 0; j < sampleHrs.size(); j++ ) {

                if( (sampleHrs.get( j ).time >= timeStart) && (sampleHrs.get( j ).time <= timeEnd) ) {
                    duration++;

                    if( duration >= 30 ) {
                        isWearQBand = true;
                        break;
                    }
                }
            }
        }
        catch( Exception ex ) {
        }

        // *****
        // Analyze sleep
        // *****

        // step 1: find the sleep range
        updateAutoDetectWindows(samples);

        long[] times = detectSleepBounds(samples);
        // null only when samples is empty; the result then has no segments and wakeTime -1.
        if( null == times ) {
            return new SleepResult();
        }

        // move times[0] back to the sample just before it
        long prevSampleTime = samples.get(0).timestamp;
        // Moves the detected start back to the start of the sample just before the first one at or
        // after it, or to the first sample itself if that one already qualifies. Example: samples
        // at 100, 250 and 400 with times[0] = 300 give 250. If no sample reaches times[0] it is
        // left as is.
        for( int k = 0; k < samples.size(); k++ ) {
            long t = samples.get(k).timestamp;
            if( t >= times[0] ) {
                times[0] = prevSampleTime;
                break;
            }
            prevSampleTime = t;
        }

        // step 2: filter out samples that occur outside of the sleep range
        ArrayList<SleepSample> detectedSamples = new ArrayList<SleepSample>();
        // Both filters below keep entries whose start lies in [times[0], times[1]] inclusive; the
        // objects are shared with the input lists, not copied.
        ArrayList<SleepSample> detectedSampleEvents = new ArrayList<SleepSample>();

        // detected samples.
        for( int k = 0; k < samples.size(); k++ ) {

            SleepSample sample = samples.get(k);
            if( sample.timestamp >= times[0] && sample.timestamp <= times[1] )
                detectedSamples.add(sample);
        }

        // detected sample events.
        for( int k = 0; k < sampleEvents.size(); k++ ) {

            SleepSample sample = sampleEvents.get(k);
            if( sample.timestamp >= times[0] && sample.timestamp <= times[1] )
                detectedSampleEvents.add(sample);
        }

        // step3: decide whether or not there's enough samples to continue
        SleepConfig config = new SleepConfig();

        // vlength adds up only movement-type durations; step and press samples do not count toward
        // MIN_MOVEMENT_COUNT.
        long vlength = 0;
        for( int a = 0; a < detectedSamples.size(); a++ ) {

            SleepSample c = detectedSamples.get(a);
            if( SleepSample.TYPE_MOVEMENT == c.type ) {
                vlength = vlength + c.duration;
            }
        }

        if( vlength < config.MIN_MOVEMENT_COUNT ) {

            if( !isWearQBand ) {
                SleepResult noSleep = new SleepResult();
                noSleep.segments.add(new SleepSegment(-1, -1, 4));

                return noSleep;
            }
        }

        // step 4: check if there's too large of a gap in the samples
        long gapStart = 0;

        // Measures start-to-start distance between consecutive detected samples, so a long sample
        // does not shorten the gap. Any such distance of 25200 s or more ends the analysis as
        // no-wear unless wear was confirmed.
        for( int ii = 1; ii < detectedSamples.size(); ++ii ) {

            // find the gaps
            SleepSample prev = detectedSamples.get(ii - 1);
            if( gapStart == 0 )
                gapStart = prev.timestamp;

            SleepSample current = detectedSamples.get(ii);
            long gapLength = current.timestamp - prev.timestamp;
            if( gapLength >= config.MAX_GAP_SECONDS ) {
                if( !isWearQBand ) {

                    // too large of a gap in samples
                    SleepResult noSleep = new SleepResult();
                    noSleep.segments.add(new SleepSegment(-1, -1, 4));

                    return noSleep;
                }
            }
        }

        SleepResult r = new SleepResult();

        // step 5: compute the gaps
        ArrayList<TimeRange> gaps = getGapRanges(detectedSamples, config.NON_VIBRATE_DURATION);

        // no gaps: the whole range is awake
        if( gaps.size() <= 0 ) {
            // The single awake segment runs from the first sample's start to the last sample's
            // end, and wakeTime stays -1.
            SleepSample first = detectedSamples.get(0);
            SleepSample last = detectedSamples.get(detectedSamples.size()-1);
            r.segments.add( new SleepSegment(first.timestamp, last.timestamp + last.duration, 0) );
            return r;
        }

        for( int ii = 0; ii < gaps.size(); ++ii ) {
            TimeRange gap = gaps.get(ii);
        }

        // step 7: figure out when the person fell asleep (best guess)

        long detectWakeTime   = detectedSamples.get( 0 ).timestamp;
        long detectedEndTime  = detectedSamples.get( detectedSamples.size() - 1 ).timestamp;
        long detectedEndTime2 = detectedSamples.get( detectedSamples.size() - 1 ).duration + detectedEndTime;
        // The fall-asleep search covers the whole detected range up to the last sample's end,
        // using the event list to test how busy the time after each gap is.
        long detectedSleepTime = findQualifyingStart( gaps, detectedSampleEvents, detectWakeTime, detectedEndTime2,
            config.FALL_ASLEEP_DECIDE_MIN_TIME,
            config.FALL_ASLEEP_EXTEND_MIN_TIME,
            config.FALL_ASLEEP_EXTEND_STEP_WEIGHT );

        // With no qualifying gap the first gap's start is used as is. A qualifying time is pushed
        // to at least 60 s after the first sample: first sample at 1000 and a gap start at 1030
        // give 1060.
        if( detectedSleepTime == -1 )
            detectedSleepTime = gaps.get(0).start;
        else {
            long firstTime = detectedSamples.get(0).timestamp;
            if( detectedSleepTime - firstTime < MIN_SEGMENT_GAP )
                detectedSleepTime = MIN_SEGMENT_GAP + firstTime;
        }

        // wakeTime receives the fall-asleep time chosen above; no later step changes it.
        r.wakeTime = detectedSleepTime;

        // This first awake segment is kept by reference so step 8 can shorten its end.
        SleepSegment segment = new SleepSegment(detectedSamples.get(0).timestamp,
            detectedSleepTime, 0);
        r.segments.add(segment);

        // step 8: detect insomnia
        ArrayList<SleepSample> copySamples = copyActiveSamples(detectedSamples);
        copyActiveSamples(detectedSampleEvents);

        // Same gap search on non-ignored samples only; leaving ignored samples out can join gaps
        // they split into one longer gap.
        ArrayList<TimeRange> newGaps = getGapRanges(copySamples, config.NON_VIBRATE_DURATION);

        // an earlier fall-asleep time found on the active samples trims the first segment
        long timeTrim;
        // The active-sample gaps only matter if they give a positive fall-asleep time earlier than
        // step 7's; the awake segment is then shortened to it. In every other case timeTrim is
        // step 7's time.
        if( null != newGaps && newGaps.size() > 0
                && (timeTrim = findQualifyingStart(newGaps, detectedSampleEvents,
                                                   detectWakeTime, detectedEndTime2,
                                                   config.FALL_ASLEEP_DECIDE_MIN_TIME,
                                                   config.FALL_ASLEEP_EXTEND_MIN_TIME,
                                                   config.FALL_ASLEEP_EXTEND_STEP_WEIGHT )) != -1
                && timeTrim > 0 && timeTrim < detectedSleepTime ) {
            segment.end = timeTrim;
        }
        else {
            timeTrim = detectedSleepTime;
        }

        boolean useDetectedSamples;
        // When active gaps exist the stage pass works on copySamples; otherwise it falls back to
        // all detected samples and their gaps.
        if( null != newGaps && newGaps.size() > 0 ) {
            useDetectedSamples = false;
        }
        else {
            newGaps = getGapRanges(detectedSamples, config.NON_VIBRATE_DURATION);
            if( null == newGaps || newGaps.size() <= 0 ) {

                SleepSample first = detectedSamples.get(0);
                SleepSample last = detectedSamples.get(detectedSamples.size() - 1);
                r.segments.add( new SleepSegment(first.timestamp, last.timestamp + last.duration, 0) );
                return r;
            }
            useDetectedSamples = true;
        }

        // The integer mean gap length becomes the new threshold, so only gaps at least as long as
        // the average survive. Example: gaps of 700, 900 and 2000 s average 1200 s, leaving only
        // the 2000-s gap.
        long totalDuration = 0;
        for( int k = 0; k < newGaps.size(); k++ ) {
            TimeRange g = newGaps.get(k);
            totalDuration += (g.end - g.start);
        }

        long newAvgGap = totalDuration / newGaps.size();

        // step 9: Generate Sleep Stages
        newGaps.clear();
        newGaps = getGapRanges(useDetectedSamples ? detectedSamples : copySamples, newAvgGap);

        if( null == newGaps || newGaps.size() <= 0 ) {

            SleepSample first = detectedSamples.get(0);
            SleepSample last = detectedSamples.get(detectedSamples.size() - 1);
            r.segments.add( new SleepSegment(first.timestamp, last.timestamp + last.duration, 0) );
            return r;
        }

        for( int xx = 0; xx < newGaps.size(); ++xx ) {
            TimeRange gap = newGaps.get(xx);
        }
        if( newGaps.size() > 0 ) {

            // clip the first gap if necessary to trim times before the person
            // is asleep
            TimeRange firstGap = newGaps.get(0);
            // A timeTrim inside the first long gap moves that gap's start to it. A timeTrim before
            // the gap adds a light segment covering the time from falling asleep to the first long
            // gap. A timeTrim equal to the gap start, or past its end, changes nothing here.
            if( timeTrim > firstGap.start && timeTrim <= firstGap.end ) {
                firstGap.start = timeTrim;
            }
            else if( timeTrim < firstGap.start ) {

                // there are some samples before this
                SleepSegment lightSegment = new SleepSegment(timeTrim, firstGap.start, 1);
                r.segments.add(lightSegment);
            }
        }

        // Classify the deep and REM sleep states and create sleep stages
        for( int j = 0; j < newGaps.size(); ++j ) {

            TimeRange gap = newGaps.get(j);

            long gapDuration = gap.end - gap.start;
            // Short gaps are labelled whole. The required duration scales with length at 5 s per
            // 1200 s, truncated and at least 1: a 900-s gap needs 3 s, a 1000-s gap 4 s. Enough
            // sample duration inside gives stage 3, otherwise stage 2.
            if( gapDuration < config.DEEP_TIME_WINDOW ) {

                double average = ((double) config.DEEP_TIME_MIN_CRITERIA_SEC / (double) config.DEEP_TIME_WINDOW);
                long deepTimeCriteriaDuration = (long) (average * (double) gapDuration);

                if( deepTimeCriteriaDuration < 1 ) {
                    deepTimeCriteriaDuration = 1;
                }

                // Weight is measured on all detected samples, including ignored ones, even when
                // the gaps came from copySamples.
                boolean containsDeepCutoff = hasEnoughWeight(detectedSamples, gap.start, gap.end, deepTimeCriteriaDuration);
                SleepSegment stageSegment;
                if( containsDeepCutoff )
                    stageSegment = new SleepSegment(gap.start, gap.end, 3);
                else
                    stageSegment = new SleepSegment(gap.start, gap.end, 2);
                r.segments.add(stageSegment);
            }
            else {
                long startTime = -1;
                int sleepModeCase = -1;

                // slide a DEEP_TIME_WINDOW box through the gap in 60 sec. steps
                long windowStart = gap.start;
                long boundaryTime = gap.start + config.DEEP_TIME_WINDOW;

                // Each pass tests the box [windowStart, windowStart + 1200]. sleepModeCase holds
                // the label of the current run; when a box's label differs, the run is closed at
                // that box's start and a new one begins there. Example: a 3000-s gap gets 31
                // boxes, whose starts run from gap.start to gap.start + 1800.
                do {
                    boolean isDetectQuantityOverOrEqualCriteria = hasEnoughWeight(detectedSamples, windowStart, boundaryTime, config.DEEP_TIME_MIN_CRITERIA_SEC);
                    if( isDetectQuantityOverOrEqualCriteria ) {

                        if( sleepModeCase == -1 ) {
                            sleepModeCase = 3;
                            startTime = windowStart;
                        }
                        else if( sleepModeCase == 2 ) {

                            SleepSegment stageSegment = new SleepSegment(startTime, windowStart, 2);
                            r.segments.add(stageSegment);

                            startTime = windowStart;
                            sleepModeCase = 3;
                        }
                    }
                    else {
                        if( sleepModeCase == -1 ) {
                            sleepModeCase = 2;
                            startTime = windowStart;
                        }
                        else if( sleepModeCase == 3 ) {

                            SleepSegment stageSegment = new SleepSegment(startTime, windowStart, 3);
                            r.segments.add(stageSegment);

                            startTime = windowStart;
                            sleepModeCase = 2;
                        }
                    }

                    windowStart += 60;
                    boundaryTime += 60;
                }
                while( boundaryTime <= gap.end );

                // last check + add sleep stage into r.segments
                if( startTime < gap.end ) {

                    // The open run is closed at the gap's end, so the label of the last run also
                    // covers the part of the gap that no box start reached.
                    if( sleepModeCase == 2 ) {

                        SleepSegment segmentA = new SleepSegment( startTime, gap.end, 2 );
                        r.segments.add( segmentA );
                    }
                    else if( sleepModeCase == 3 ) {

                        SleepSegment segmentB = new SleepSegment( startTime, gap.end, 3 );
                        r.segments.add( segmentB );
                    }
                }
            }

            // fill the gaps between segments with LIGHT
            if( j + 1 <= (newGaps.size() - 1) ) {

                // Between one long gap and the next, the time after the most recently added
                // segment is labelled light.
                SleepSegment last = r.segments.get(r.segments.size() - 1);

                TimeRange next = newGaps.get(j + 1);
                if( last.end < next.start ) {

                    // there's a gap here, label it with light sleep
                    SleepSegment lightSegment = new SleepSegment(last.end, next.start, 1);
                    r.segments.add(lightSegment);
                }
            }
        }

        // add one final light sleep segment if there's a gap between the last
        // segment and the end of the sleep data
        SleepSegment last = r.segments.get(r.segments.size() - 1);
        SleepSample t = detectedSamples.get(detectedSamples.size() - 1);
        if( last.end < t.timestamp + t.duration ) {
            SleepSegment lightSegment = new SleepSegment(last.end, t.duration + t.timestamp, 1);
            r.segments.add(lightSegment);
        }

        // step 10: Sleep terminal state detection: interruptions (wake)
        // find wake events in the light sleep blocks
        for( int k = 0; k < r.segments.size(); ++k ) {

            SleepSegment central = r.segments.get(k);
            if( central.stage == 1 ) {

                long findStart = central.start;
                // Light segments of at least 240 s are scanned with 240-s windows stepped by 60 s,
                // needing 8 events or a press; shorter ones use 60-s windows with a count of 60,
                // so there a press, or 60 events in a minute, is what triggers.
                if( central.end - findStart >= config.AWAKEN_CRITERIA_MIN_TIME ) {

                    long findEnd = findStart + config.AWAKEN_CRITERIA_MIN_TIME;
                    do {

                        if( containsWakeEvent(detectedSampleEvents, findStart,
                                findEnd, config.AWAKEN_CRITERIA_MIN_STEP_EVENT) ) {

                            // found wake start, break the segment here
                            // and test the fall asleep logic again to get a new sleep time
                            long newSleepTime = findQualifyingStart(gaps, detectedSampleEvents,
                                findStart, central.end,
                                config.FALL_ASLEEP_DECIDE_MIN_TIME,
                                config.FALL_ASLEEP_EXTEND_MIN_TIME,
                                config.FALL_ASLEEP_EXTEND_STEP_WEIGHT );
                            // On a hit the light segment is cut at the window start. The awake
                            // part runs to a new fall-asleep time found in the original gaps
                            // between the window start and the old end, or just to the window end
                            // when none qualifies; the rest becomes light. Example: light
                            // 6000-9000 with a hit at 7000-7240 and no qualifying gap gives light
                            // 6000-7000, awake 7000-7240, light 7240-9000.
                            long oldEnd = central.end;
                            central.end = findStart;

                            if( newSleepTime == -1 ) {
                                SleepSegment s = new SleepSegment(findStart, findEnd, 0);
                                // Inserting at k + 1 and k + 2 keeps the new pieces directly after
                                // the shortened segment, in time order.
                                r.segments.add(k + 1, s);

                                SleepSegment lightSegment = new SleepSegment(findEnd, oldEnd, 1);
                                r.segments.add(k + 2, lightSegment);
                            }
                            else {
                                SleepSegment s = new SleepSegment(findStart, newSleepTime, 0);
                                r.segments.add(k + 1, s);

                                // insert light sleep from the found sleep time
                                SleepSegment lightSegment = new SleepSegment(newSleepTime, oldEnd, 1);
                                r.segments.add(k + 2, lightSegment);
                            }

                            postProcess(r);

                            // search through all segments over again
                            k = -1;
                            // After the loop increment k is 0; breaking out of the do-while drops
                            // the remaining windows of this segment.
                            break;
                        }

                        findStart += 60;
                        findEnd += 60;
                    }
                    while( findEnd <= central.end );
                }
                else {

                    // findEnd is checked against the segment end before the first test, so a light
                    // segment shorter than 60 s is never tested. Example: a 200-s segment gets
                    // windows at offsets 0, 60 and 120.
                    long findEnd = findStart + 60;
                    do {

                        if( findEnd > central.end )
                            break;

                        if( containsWakeEvent(detectedSampleEvents, findStart,
                                findEnd, 60L) ) {

                            // found wake start, break the segment here
                            // and test the fall asleep logic again to get a new sleep time
                            long newSleepTime = findQualifyingStart(gaps, detectedSampleEvents,
                                findStart, central.end,
                                config.FALL_ASLEEP_DECIDE_MIN_TIME,
                                config.FALL_ASLEEP_EXTEND_MIN_TIME,
                                config.FALL_ASLEEP_EXTEND_STEP_WEIGHT );
                            long oldEnd = central.end;
                            central.end = findStart;

                            if( newSleepTime == -1 ) {
                                SleepSegment s = new SleepSegment(findStart, findEnd, 0);
                                r.segments.add(k + 1, s);

                                SleepSegment lightSegment = new SleepSegment(findEnd, oldEnd, 1);
                                r.segments.add(k + 2, lightSegment);
                            }
                            else {
                                SleepSegment s = new SleepSegment(findStart, newSleepTime, 0);
                                r.segments.add(k + 1, s);

                                // insert light sleep from the found sleep time
                                SleepSegment lightSegment = new SleepSegment(newSleepTime, oldEnd, 1);
                                r.segments.add(k + 2, lightSegment);
                            }

                            postProcess(r);

                            // search through all segments over again
                            k = -1;
                            break;
                        }

                        findStart += 60;
                        findEnd += 60;
                    }
                    while( findEnd <= central.end );
                }
            }
        }

        // *********************************************************** //
        // Sleep stage adjustment                                      //
        // *********************************************************** //
        // Check S2 quality and labels
        if( config.S2_INSERT_BEFORE_CRITERIA_TIME > 0 ) {

            // For each long gap, segments lying wholly inside it, other than the very first
            // segment, are compared with their predecessor and may gain light sleep at that
            // boundary. An insertion at index i pushes c to i + 1, so the next iteration revisits
            // c with the new light segment as its predecessor.
            for( int k = 0; k < newGaps.size(); ++k ) {

                TimeRange newGap = newGaps.get(k);

                int lastMatchIndex = 0;
                for( int i = 0; i < r.segments.size(); ++i ) {

                    SleepSegment c = r.segments.get(i);

                    // check the sleep block inside newGap
                    if( c.start >= newGap.start && c.end <= newGap.end && i != 0 ) {

                        SleepSegment prevSegment = r.segments.get(i - 1);

                        long prevEnd = prevSegment.end;
                        long segmentDuration = prevEnd - prevSegment.start;

                        // Case of a light predecessor of at most 1200 s, or any awake one, when
                        // the current segment lasts at least 600 s: after awake, a 600-s light
                        // segment is inserted from the awake end and the current segment starts
                        // 600 s later; after light, when the current segment is also light, 600 s
                        // moves from it to the predecessor.
                        if( ((prevSegment.stage == 1) && (segmentDuration <= config.S2_INSERT_BEFORE_CRITERIA_TIME)) ||
                            (prevSegment.stage == 0) ) {

                            if( c.end - c.start >= config.S2_INSERT_BEFORE_MIN_TIME ) {

                                if( prevSegment.stage == 0 ) {

                                    // insert light sleep between wake and current
                                    SleepSegment s2 = new SleepSegment(prevEnd, prevEnd + config.S2_INSERT_BEFORE_MIN_TIME, 1);
                                    r.segments.add(i, s2);

                                    // change the current segment to match
                                    c.start += config.S2_INSERT_BEFORE_MIN_TIME;
                                }
                                else if( c.stage == 1 ) {

                                    prevSegment.end = prevEnd + config.S2_INSERT_BEFORE_MIN_TIME;
                                    c.start = c.start + config.S2_INSERT_BEFORE_MIN_TIME;
                                }
                            }
                        }
                        else if( ((prevSegment.stage == 2) && (c.stage == 3)) || ((prevSegment.stage == 3) && (c.stage == 2)) ) {

                            // deepSegmentSec takes the length of whichever side is stage 2 and
                            // remSegmentSec the stage-3 side; in this branch each is set exactly
                            // once.
                            long deepSegmentSec = -1;
                            long remSegmentSec = -1;

                            if( prevSegment.stage == 2 )
                                deepSegmentSec = segmentDuration;
                            else if( prevSegment.stage == 3 )
                                remSegmentSec = segmentDuration;

                            if( c.stage == 2 )
                                deepSegmentSec = (c.end - c.start);
                            else if( c.stage == 3 )
                                remSegmentSec = (c.end - c.start);

                            // Both sides at least 600 s: each gives 150 s, half of 300, to a new
                            // light segment. Example: stage 2 ending at 5000 and stage 3 starting
                            // at 5000 become stage 2 to 4850, light 4850-5150 and stage 3 from
                            // 5150.
                            if( (deepSegmentSec >= config.S2_INSERT_BETWEEN_DEEP_MIN_TIME) &&
                                (remSegmentSec >= config.S2_INSERT_BETWEEN_REM_MIN_TIME) ) {

                                // both long enough: take light sleep from both sides
                                long bWeightSec = (config.S2_INSERT_BETWEEN_MIN_TIME / 2);
                                prevSegment.end = prevEnd - bWeightSec;
                                c.start = bWeightSec + c.start;

                                SleepSegment s2 = new SleepSegment(prevSegment.end, c.start, 1);
                                r.segments.add(i, s2);
                            }
                            else if( (prevSegment.stage == 2 && deepSegmentSec >= config.S2_INSERT_BETWEEN_DEEP_MIN_TIME) ||
                                     (prevSegment.stage == 3 && remSegmentSec >= config.S2_INSERT_BETWEEN_REM_MIN_TIME) ) {

                                // take light sleep from the end of the previous segment
                                prevSegment.end = prevEnd - config.S2_INSERT_BETWEEN_MIN_TIME;

                                // Only the predecessor is long enough: it loses 300 s at its end,
                                // filled by light up to the current start.
                                SleepSegment s2 = new SleepSegment(prevSegment.end, c.start, 1);
                                r.segments.add(i, s2);
                            }
                            else if( (c.stage == 2 && deepSegmentSec >= config.S2_INSERT_BETWEEN_DEEP_MIN_TIME) ||
                                     (c.stage == 3 && remSegmentSec >= config.S2_INSERT_BETWEEN_REM_MIN_TIME) ) {

                                // take light sleep from the start of the current segment
                                c.start += config.S2_INSERT_BETWEEN_MIN_TIME;

                                // Only the current segment is long enough: it starts 300 s later
                                // and the freed time becomes light.
                                SleepSegment s2 = new SleepSegment(prevEnd, c.start, 1);
                                r.segments.add(i, s2);
                            }
                        }
                        // Records the index of the latest segment found inside this gap; it stays
                        // 0 when none was found.
                        lastMatchIndex = i;
                    }
                }

                // make a short light segment after deep/REM at least 5 minutes long
                if( lastMatchIndex <= (r.segments.size() - 2) ) {

                    // If the last in-gap segment is stage 2 or 3 and is followed by light of at
                    // most 300 s, their shared boundary moves earlier to stretch the light to 300
                    // s, provided the stage segment is at least as long as the shift. Example: 120
                    // s of light needs 180 more, so a 900-s stage segment ending at 8000 now ends
                    // at 7820 and the light starts there.
                    SleepSegment c = r.segments.get(lastMatchIndex);
                    SleepSegment n = r.segments.get(lastMatchIndex + 1);
                    if( (((c.stage == 2) || (c.stage == 3)) && (n.stage == 1)) ) {

                        long lightDuration = (n.end - n.start);
                        long stageDuration = (c.end - c.start);
                        if( lightDuration <= 5 * 60 ) {

                            lightDuration = ((5 * 60) - lightDuration);
                            if( stageDuration >= lightDuration )
                                n.start = c.end = c.end - lightDuration;
                        }
                    }
                }
            }
        }


        // A light tail of at most 600 s right after an awake segment is absorbed into the awake
        // one.
        if( r.segments.size() >= 2 ) {

            // a short light segment at the end after a wake segment becomes wake
            SleepSegment s0 = r.segments.get(r.segments.size() - 1);
            SleepSegment s1 = r.segments.get(r.segments.size() - 2);
            if( (s0.stage == 1) && (s1.stage == 0) ) {

                if( (s0.end - s0.start) <= (10 * 60) ) {

                    s1.end = s0.end;
                    r.segments.remove(r.segments.size() - 1);
                }
            }
        }

        // remove all entries with start == end
        int index = r.segments.size();
        // Removing an entry resets a to -1, so after the increment the scan starts again at 0;
        // index tracks the shrinking size.
        for( int a = 0; a < index; a++ ) {
            SleepSegment s = r.segments.get(a);
            if( s.end == s.start ) {
                r.segments.remove(a);
                a = -1;

                index--;
            }
        }

        // Now merge with segment ahead if same stage value
        index = r.segments.size();
        // Touching neighbours with the same stage are joined by stretching the later one back and
        // removing the earlier; the scan restarts from 1 after each join.
        for( int a = 1; a < index; a++ ) {

            SleepSegment s0 = r.segments.get(a - 1);
            SleepSegment s1 = r.segments.get(a);

            if( (s0.end == s1.start) && (s0.stage == s1.stage) ) {

                s1.start = s0.start;
                r.segments.remove((a - 1));

                a = 0;
                index = (index - 1);
            }
        }

        // Only stages 2 and 3 count as sleep time. The span is the last segment's end minus the
        // first segment's start in list order, before sorting. Example: 5 h of stage 2/3 over an
        // 8-h span gives 62.5. The division is in floating point, so a zero span yields infinity
        // or NaN rather than an exception.
        long sleep_time = 0;
        for( int a = 0; a < r.segments.size(); ++a ) {

            SleepSegment s = r.segments.get(a);
            if( s.stage == 2 || s.stage == 3 ) {

                sleep_time = (sleep_time + (s.end - s.start));
            }
        }
        r.sleepEfficiency = (double) sleep_time / (r.segments.get(r.segments.size() - 1).end - r.segments.get(0).start) * 100.0;

        // *****
		// add margin on segment - the start & end time of segments must be continuous
		// *****
        int segmentCount = r.segments.size();
        // After sorting by start, each segment's end is set to the next one's start so the
        // segments cover the night with no holes or overlaps; the last segment keeps its own end.
        // segmentCount is reused by the final merge.
        if( segmentCount > 1 ) {

            SleepSegment.sortSegments(r.segments);
            SleepSegment prevSegment = r.segments.get(0);
            for( int a = 1; a < segmentCount; a++ ) {

                SleepSegment nowSegment = r.segments.get(a);
                prevSegment.end = nowSegment.start;
                prevSegment = nowSegment;
            }
        }

        // *****
        // remove duplicated segments in continuous type.
        // *****

        ArrayList<SleepSegment> filterSegList = new ArrayList<SleepSegment>();
        // Segments with zero or negative length are skipped; a kept segment absorbs every
        // following segment of the same stage, taking the last one's end. Example: light 0-100,
        // light 100-300 and deep 300-900 become light 0-300 and deep 300-900.
        for( int a = 0; a < segmentCount; a++ ) {

            SleepSegment currSeg = r.segments.get(a);
            if( (currSeg.duration() > 0) ) {

                while( ((a + 1) < segmentCount) ) {

                    SleepSegment nxtSeg = r.segments.get(a + 1);

                    if( currSeg.stage == nxtSeg.stage ) {
                        currSeg.end = nxtSeg.end;
                        a++;
                    }
                    else
                        break;
                }

                filterSegList.add(currSeg);
            }
        }

        // *****
        // show merged log.
        // *****

        if( segmentCount != filterSegList.size() ) {

            // The before and after lists are logged only when the merge changed the segment count.
            Logger.log(TAG, "[SLP_JORDE]: --- MERGE ---");

            for( int a = 0; a < segmentCount; a++ ) {

                SleepSegment p = r.segments.get(a);
                Date startDate = new Date(p.start * 1000L);
                long year1 = startDate.getYear() + 1900;
                long m1 = startDate.getMonth() + 1;
                long d1 = startDate.getDate();
                Date endDate = new Date(p.end * 1000L);
                long year2 = endDate.getYear() + 1900;
                int m2 = endDate.getMonth() + 1;
                int d2 = endDate.getDate();

                String stageName = SleepSegment.stageName(p.stage);
                Logger.logFormat(TAG, "[SLP_JORDE]: %d/%d/%d %d:%d:%d ~ %d/%d/%d %d:%d:%d - ( %d(sec), %s)", year1, m1, d1,
                            startDate.getHours(), startDate.getMinutes(), startDate.getSeconds(), year2, m2, d2,
                            endDate.getHours(), endDate.getMinutes(), endDate.getSeconds(),
                            p.duration(), stageName);
            }

            Logger.log(TAG, "[SLP_JORDE]: ---");
            for( int a = 0; a < filterSegList.size(); a++ ) {

                SleepSegment p = filterSegList.get(a);
                Date startDate = new Date(p.start * 1000L);
                long year1 = startDate.getYear() + 1900;
                long m1 = startDate.getMonth() + 1;
                long d1 = startDate.getDate();
                Date endDate = new Date(p.end * 1000L);
                long year2 = endDate.getYear() + 1900;
                int m2 = endDate.getMonth() + 1;
                int d2 = endDate.getDate();

                String stageName = SleepSegment.stageName(p.stage);
                Logger.logFormat(TAG, "[SLP_JORDE]: %d/%d/%d %d:%d:%d ~ %d/%d/%d %d:%d:%d - ( %d(sec), %s)", year1, m1, d1,
                            startDate.getHours(), startDate.getMinutes(), startDate.getSeconds(), year2, m2, d2,
                            endDate.getHours(), endDate.getMinutes(), endDate.getSeconds(),
                            p.duration(), stageName);
            }

            Logger.log(TAG, "[SLP_JORDE]: --- END FIX: BUG#77494 ---");
        }

        // The merged list replaces the working list in the result.
        r.segments = filterSegList;

        return r;
    }
}
