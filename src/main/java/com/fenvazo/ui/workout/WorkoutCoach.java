/*
 * Turns tracker updates into spoken and on-screen coaching for one day of a training plan. The
 * constructor loads the plan record, queues a title phrase and builds a list of TrainingSegment
 * steps (time, distance or repetition), each with heart-rate limits and optional progress zones.
 * Each onSensorUpdate call speaks any due pending phrase and then runs updateCoach. updateCoach
 * moves the current segment through INIT, START_TRAINING, START_COOLDOWN and DONE, announces
 * limits, zone progress and heart-rate changes, and returns a CoachUpdate with a progress percent
 * and flags. The queued title plays through the TTS listener once setTts and then
 * setTtsActive(true) have been called.
 */
package com.fenvazo.ui.workout;

import android.content.Context;
import android.widget.Toast;

import app.fitness.AppSettings;
import logging.Logger;
import app.picker.SyncPreferences;
import app.training.DataManager;
import app.training.TrainingPlan;
import app.util.AppUtils2;

import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.fenvazo.ui.TTSService;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Gives spoken coaching for a structured workout from tracker updates.
 */
public class WorkoutCoach {
    private static String TAG = "h";
    private final Context context;
    /**
     * Speech output. It is null before setTts and after onPause, and every speak call in this
     * class is skipped while it is null.
     */
    private TTSService tts;
    /**
     * Used by the constructor to pick today's DayData from the loaded plan.
     */
    private TrainingListBuilder planner;
    private TrainingPlan workout = null;
    private TrainingPlan.DayData workoutData = null;
    /**
     * Next utterance id. Every phrase spoken from updateCoach takes the current value and
     * increments it, so ids stay unique across the queued title and the live coaching.
     */
    private int speechSeq = 0;
    /**
     * Action found by findLap with type 2. The cooldown paths read its trainingDegree, so a null
     * here fails once a segment reaches cooldown.
     */
    private TrainingPlan.TrainingAction lapSummary;
    /**
     * Zero point of the workout timeline. buildSegments sets it to 0, and segment begins,
     * workoutEnd and the percent math are all measured from it.
     */
    private long startTime = 0;
    private Timer alertTimer;
    private Timer phaseTimer;
    /**
     * Position of the current segment in segments. It only grows, in the time and distance branch
     * of updateCoach.
     */
    private int segmentIndex = 0;
    /**
     * Chooses which of the two finish phrases is spoken when the workout ends.
     */
    private boolean fastMode = false;
    /**
     * Gates the chaining of speechQueue in the listener; it is set by setTtsActive.
     */
    private boolean ttsActive = false;
    private boolean suspended = false;
    /**
     * Stored level from AppUtils2. It is passed to minPercentOf to turn plan limits into segment
     * limits, and it decides whether an announced upper limit is reduced by one.
     */
    private int baseNumber = -1;
    /**
     * Copied from AppSettings.isMetric(). When true, distance zones are in meters and announced in
     * the first unit string; otherwise they are in miles.
     */
    private boolean useTimeBased;
    /**
     * Last heart-rate reading, or -1 when there is none; a value of zero or less here also cancels
     * the timers at the end of updateCoach.
     */
    private int heartRate = -1;
    /**
     * Number of updateCoach calls between repeated heart-rate reminders, because the hrCounter
     * values it is compared with grow by one per call. It is read from
     * SyncPreferences.intervalSeconds.
     */
    private int alertInterval = 60;

    /**
     * Drives the sequential playback of speechQueue: each finished utterance removes the matching
     * head entry and starts the next one.
     */
    private TTSService.TtsListener ttsListener = new TTSService.TtsListener() {
        @Override
        public void onUtteranceFinished(String utteranceId, boolean error) {
            // Utterance ids are the integer speechIds used here. A non-numeric id throws
            // NumberFormatException.
            int speechId = Integer.valueOf(utteranceId);
            if (ttsActive) {
                if (speechQueue.size() > 0) {
                    // Only the head entry is matched, so callbacks for phrases spoken with
                    // speakWithFlush from updateCoach leave the queue untouched.
                    if (speechQueue.get(0).speechId == speechId) {
                        speechQueue.remove(0);
                        if (speechQueue.size() > 0) {
                            speak(speechQueue.get(0));
                        }
                    }
                } else {
                    // With nothing left to play, the listener is passed to toggleListener, the
                    // same call setTtsActive(false) makes.
                    if (tts != null) {
                        tts.toggleListener(ttsListener);
                    }
                }
            }
        }

        @Override
        public void onReady(boolean readyState) {
        }
    };

    /**
     * Phrases played one after another via the listener; an entry stays at the head until its
     * finish callback arrives.
     */
    private ArrayList<PendingSpeech> speechQueue = new ArrayList<>();
    /**
     * Timed phrases polled by onSensorUpdate in list order by dueTime.
     */
    private ArrayList<PendingSpeech> pendingQueue = new ArrayList<>();
    /**
     * Workout steps in plan order; segmentIndex points into this list.
     */
    private ArrayList<TrainingSegment> segments = new ArrayList<>();

    /**
     * Must come before setTtsActive(true), because that is where the listener is registered on
     * this service.
     */
    public void setTts(TTSService service) {
        tts = service;
    }
    
    /**
     * Drops the service, so coaching continues silently until setTts is called again.
     */
    public void onPause() {
        tts = null;
    }

    /**
     * Result of one updateCoach call. displayIndex becomes 65535 once cooldown starts or the
     * workout completes; started and advanced flag the update in which a segment began or ended.
     */
    public class CoachUpdate {
        int percent = 0;
        int displayIndex = 0;
        boolean started = false;
        boolean advanced = false;
        boolean completed = false;
    }

    /**
     * The record is loaded by id from DataManager's cache. The segments and the queued title are
     * built before the alert interval is read, and updateCoach needs at least one segment, because
     * it reads segments.get(segmentIndex) without a check.
     */
    public WorkoutCoach(Context context, long recordId, boolean fastMode) {
        this.context = context;
        planner = new TrainingListBuilder(context, -1);
        AppSettings prefs = AppSettings.getInstance(context);

        baseNumber = AppUtils2.getStoredLevel(context);

        speechSeq = 0;
        useTimeBased = prefs.isMetric();
        this.fastMode = fastMode;

        DataManager dm = new DataManager(context);
        workout = dm.getCachedRecord(recordId);
        workoutData = planner.getTodayEntry(workout);
        speechSeq = buildSegments(speechSeq, workoutData);

        SyncPreferences alertSettings = SyncPreferences.from(context);
        alertInterval = alertSettings.intervalSeconds;
    }

    public TrainingPlan getWorkout() {
        return workout;
    }

    public TrainingPlan.DayData getWorkoutData() {
        return workoutData;
    }

    public void suspend() {
        suspended = true;
    }

    /**
     * Turning on registers the listener and starts the queue head. Turning off stops current
     * speech only when something is queued.
     */
    public void setTtsActive(boolean active) {
        if (active) {
            ttsActive = true;
            if (tts != null) {
                tts.addListener(ttsListener);
            }
            if (speechQueue.size() > 0) {
                // The head is not removed here, so switching off and on again restarts the same
                // phrase.
                speak(speechQueue.get(0));
            }
        } else {
            ttsActive = false;
            if (tts != null && speechQueue.size() > 0) {
                tts.stopSpeech();
            }
            if (tts != null) {
                tts.toggleListener(ttsListener);
            }
        }
    }

    public void resume() {
        suspended = false;
    }

    /**
     * Only cancels the timers; segment state and queues are kept.
     */
    public void stop() {
        cancelTimers();
    }

    /**
     * The pending phrase is spoken with plain speak, not speakWithFlush, and before the coaching
     * logic runs for the same tracker time.
     */
    public CoachUpdate onSensorUpdate(WorkoutTracker st) {
        long now = st.currentTime;
        PendingSpeech pending = pollPendingSpeech(now);
        if (pending != null && tts != null) {
            tts.speak(pending.text, 1.0f, pending.speechId);
        }

        return updateCoach(st);
    }

    private CoachUpdate updateCoach(WorkoutTracker st) {
        // altitudeStep is read as the heart-rate sample; any value of zero or below is mapped to
        // -1, which every comparison below treats as no reading.
        Logger.d(TAG, "_checkOnlineCoach ---------------------------------------------> ");
        CoachUpdate update = new CoachUpdate();
        long hr = st.altitudeStep;

        if (hr <= 0) {
            hr = -1;
        }
        heartRate = (int) hr;
        long totalDuration = totalSegmentDuration();
        // End of all timed segments. For example, durations 300 and 1200 with startTime 0 give
        // workoutEnd 1500. Segments with duration -1 are left out.
        long workoutEnd = startTime + totalDuration + 0;

        TrainingSegment seg = segments.get(segmentIndex);
        // Once a running distance segment reaches its distanceLimit, its duration is fixed to the
        // elapsed time. The elapsed >= duration check further down then ends it in this same call,
        // and workoutEnd is recomputed from this segment alone.
        if (seg.limitType == 1L) {
            if (seg.phaseStatus == TrainingSegment.PhaseStatus.PHASE_STATUS_START_TRAINING) {
                if (st.totalDistance >= seg.distanceLimit) {
                    seg.duration = st.currentTime - seg.begin;
                    workoutEnd = startTime + seg.duration + 0;
                }
            }
        }
        long now = st.currentTime;

        if (now >= startTime) {
            update.displayIndex = seg.displayIndex;
        } else {
            update.displayIndex = 0;
        }

        // INIT waits until startTime, then speaks the segment's targets once, marks it started and
        // sets its begin.
        if (seg.phaseStatus == TrainingSegment.PhaseStatus.PHASE_STATUS_INIT) {
            if (now >= startTime) {
                boolean alertTriggered = false;
                String text = "";

                if (seg.limitType == 0L) {
                    // With only the lower limit set, minutes and seconds are announced only when
                    // the duration is not a whole minute. With only the upper limit set, whole
                    // minutes are announced.
                    if (seg.lowerLimit == -1 || seg.upperLimit == -1) {
                        if (seg.lowerLimit != -1) {
                            if (seg.duration % 60 != 0L) {
                                text = String.format(context.getString(2131559658),
                                        seg.lowerLimit, seg.duration / 60L, seg.duration % 60L);
                            } else {
                                text = String.format(context.getString(2131559657),
                                        seg.lowerLimit, seg.duration / 60L);
                            }
                        } else if (seg.upperLimit != -1) {
                            text = String.format(context.getString(2131559660),
                                    seg.upperLimit, seg.duration / 60L);
                        }
                    } else {
                        // With both limits set, the upper value is announced one lower unless it
                        // equals baseNumber. For example, upper 150 with baseNumber 190 is spoken
                        // as 149. The template depends on speedUp and on the duration form (hours
                        // and minutes from 3600 on, minutes and seconds, or whole minutes).
                        if (seg.duration >= 3600L) {
                            text = String.format(
                                    seg.speedUp
                                            ? context.getString(2131559665)
                                            : context.getString(2131559662),
                                    seg.lowerLimit, seg.upperLimit - (seg.upperLimit == baseNumber ? 0 : 1),
                                    seg.duration / 3600L, seg.duration % 3600L / 60L);
                        } else if (seg.duration % 60L != 0L) {
                            text = String.format(
                                    seg.speedUp
                                            ? context.getString(2131559666)
                                            : context.getString(2131559663),
                                    seg.lowerLimit, seg.upperLimit - (seg.upperLimit == baseNumber ? 0 : 1),
                                    seg.duration / 60L, seg.duration % 60L);
                        } else {
                            text = String.format(
                                    seg.speedUp
                                            ? context.getString(2131559664)
                                            : context.getString(2131559661),
                                    seg.lowerLimit, seg.upperLimit - (seg.upperLimit == baseNumber ? 0 : 1),
                                    seg.duration / 60L);
                        }
                    }
                    // Set even when no text was built, so a time segment always goes through
                    // speakWithFlush in this step.
                    alertTriggered = true;
                } else if (seg.limitType == 1L) {
                    text = String.format(context.getString(2131559641),
                            seg.lowerLimit, seg.upperLimit - (seg.upperLimit == baseNumber ? 0 : 1),
                            TrainingListBuilder.formatDistance(context, seg.distanceLimit));
                    alertTriggered = true;
                } else if (seg.limitType == 3L || seg.limitType == 2L) {
                    // Repetition segments announce only their upper limit.
                    text = String.format(context.getString(2131559656),
                            seg.upperLimit);
                    alertTriggered = true;
                }

                // The last argument of speakWithFlush is false here and true for the cooldown and
                // finish phrases.
                if (alertTriggered && tts != null) {
                    tts.speakWithFlush(text, 1.0f, speechSeq++, false);
                }

                seg.setPhaseStatus(TrainingSegment.PhaseStatus.PHASE_STATUS_START_TRAINING);
                update.started = true;

                // begin is startTime plus the durations of all earlier segments. For example,
                // earlier durations 300 and 600 give begin 900 when startTime is 0.
                long offset = 0;
                for (int i = 0; i < segmentIndex; i++) {
                    TrainingSegment s = segments.get(i);
                    if (s != null && s.duration != -1) {
                        offset += s.duration;
                    }
                }
                seg.begin = startTime + offset;
            }
        } else if (seg.phaseStatus == TrainingSegment.PhaseStatus.PHASE_STATUS_START_TRAINING) {
            long segStart = seg.begin;
            long elapsed = now - segStart;
            long segEnd = segStart + seg.duration;

            // Repetition segments end by time. Inside their window, one rep is counted when heart
            // rate drops below the lower limit after having been above the upper limit.
            if (seg.limitType == 3L || seg.limitType == 2L) {
                // The time limit has passed: speak the cooldown phrase and move to START_COOLDOWN,
                // which the block after this branch handles in this same call.
                if (elapsed >= seg.duration) {
                    int level = lapSummary.trainingDegree;
                    String text = context.getString(2131559644);
                    if (tts != null) {
                        tts.speakWithFlush(text, 1.0f, speechSeq++, true);
                    }
                    seg.setPhaseStatus(TrainingSegment.PhaseStatus.PHASE_STATUS_START_COOLDOWN);
                    update.advanced = true;
                } else if (now >= segStart && now < segEnd) {
                    String text;

                    // Heart rate below the lower limit.
                    if (hr != -1L && hr < seg.lowerLimit) {
                        if (seg.hrStatus == TrainingSegment.HeartRateStatus.HR_STATUS_ABOVE_UPPER_LIMIT) {
                            // repsLeft starts at -1 and is set to repCount on the first counted
                            // drop. For example, repCount 3 gives 2, 1 and then 0, and at 0
                            // cooldown starts instead of another rep being announced. Type 2
                            // segments never count down and end only by time.
                            if (seg.limitType == 3L && seg.repCount > 0) {
                                if (seg.repsLeft == -1) {
                                    seg.repsLeft = seg.repCount;
                                }
                                seg.repsLeft--;
                            }
                            // The segment's time limit is replaced by the time actually spent, so
                            // later updates use the real length for workoutEnd.
                            if (seg.limitType == 3L && seg.repsLeft <= 0) {
                                startCooldown(seg);
                                update.advanced = true;
                                // The segment's duration becomes the time elapsed since its begin,
                                // and later updates add it into workoutEnd.
                                seg.duration = st.currentTime - seg.begin;
                            } else {
                                // Counts the rep and announces heart rate with the rep number. The
                                // hysteresis counter is then reset for the new low phase.
                                seg.repsDone++;
                                text = String.format(context.getString(2131559652), hr, seg.repsDone);
                                if (tts != null) {
                                    tts.speakWithFlush(text, 1.0f, speechSeq++, false);
                                }
                                seg.setHrStatus(TrainingSegment.HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT);
                                cancelTimers();
                                notifyHrAlert(true);
                                seg.hrCounter = 0;
                            }
                        } else if (seg.hrStatus == TrainingSegment.HeartRateStatus.HR_STATUS_INIT) {
                            cancelTimers();
                            notifyHrAlert(true);
                            seg.setHrStatus(TrainingSegment.HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT);
                        } else if (seg.hrStatus == TrainingSegment.HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT) {
                            // Repeat reminders start after the first three updates in this state.
                            // For example, with alertInterval 60 they fire when hrCounter is 63,
                            // 123 and so on.
                            int count = seg.hrCounter - 3;
                            if (count > 0 && count % alertInterval == 0) {
                                text = String.format(context.getString(2131559649), hr);
                                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                                if (tts != null) {
                                    tts.speakWithFlush(text, 1.0f, speechSeq++, false);
                                }
                            }
                        }
                        // The counter is raised from below zero to zero before it is incremented,
                        // so it counts updates spent in the current state.
                        if (seg.hrCounter < 0) seg.hrCounter = 0;
                        seg.hrCounter++;
                    } else if (hr != -1L && hr >= seg.upperLimit) {
                        // Rising above the upper limit from INIT or from below is announced once
                        // and resets the counter. Later updates above only repeat the reminder on
                        // the interval.
                        if (seg.hrStatus == TrainingSegment.HeartRateStatus.HR_STATUS_INIT ||
                                seg.hrStatus == TrainingSegment.HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT) {
                            text = String.format(context.getString(2131559648), hr);
                            if (tts != null) {
                                tts.speakWithFlush(text, 1.0f, speechSeq++, false);
                            }
                            seg.setHrStatus(TrainingSegment.HeartRateStatus.HR_STATUS_ABOVE_UPPER_LIMIT);
                            cancelTimers();
                            notifyHrAlert(false);
                            seg.hrCounter = 0;
                        } else if (seg.hrStatus == TrainingSegment.HeartRateStatus.HR_STATUS_ABOVE_UPPER_LIMIT) {
                            int count = seg.hrCounter - 3;
                            if (count > 0 && count % alertInterval == 0) {
                                text = String.format(context.getString(2131559648), hr);
                                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                                if (tts != null) {
                                    tts.speakWithFlush(text, 1.0f, speechSeq++, false);
                                }
                            }
                        }
                        if (seg.hrCounter < 0) seg.hrCounter = 0;
                        seg.hrCounter++;
                    } else if (seg.hrStatus == TrainingSegment.HeartRateStatus.HR_STATUS_ABOVE_UPPER_LIMIT) {
                        if (hr != -1L && hr > seg.lowerLimit) {
                            int count = seg.hrCounter - 3;
                            if (count > 0 && count % alertInterval == 0) {
                                text = String.format(context.getString(2131559648), hr);
                                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                                if (tts != null) {
                                    tts.speakWithFlush(text, 1.0f, speechSeq++, false);
                                }
                            }
                            if (seg.hrCounter < 0) seg.hrCounter = 0;
                            seg.hrCounter++;
                        }
                    } else if (seg.hrStatus == TrainingSegment.HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT
                            && hr != -1 && hr < seg.upperLimit) {
                        // Between the limits after being below, the below reminder keeps repeating
                        // on the same schedule.
                        int count = seg.hrCounter - 3;
                        if (count > 0 && count % alertInterval == 0) {
                            text = String.format(context.getString(2131559649), hr);
                            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                            if (tts != null) {
                                tts.speakWithFlush(text, 1.0f, speechSeq++, false);
                            }
                        }
                        if (seg.hrCounter < 0) seg.hrCounter = 0;
                        seg.hrCounter++;
                    }
                }
            } else if (seg.limitType == 0L || seg.limitType == 1L) {
                // A finished time or distance segment moves on to the next one, which starts
                // through INIT on the following update. The last segment goes into cooldown
                // instead.
                if (elapsed >= seg.duration) {
                    if (segmentIndex + 1 < segments.size()) {
                        segmentIndex++;
                        // This resets the finished segment, not the newly selected one.
                        seg.setPhaseStatus(TrainingSegment.PhaseStatus.PHASE_STATUS_INIT);
                    } else {
                        startCooldown(seg);
                        update.advanced = true;
                    }
                } else if (now >= segStart && now < segEnd) {
                    if (seg.limitType == 0L) {
                        if (seg.zones != null) {
                            // announce the first time zone that has been reached
                            for (int z = 0; z < seg.zones.length; z++) {
                                if (seg.zones[z][1] < 1) {
                                    long zoneTime = seg.zones[z][0];
                                    // The value announced is whole minutes left in the segment.
                                    // For example, duration 1200 with a zone at 300 gives 900,
                                    // spoken as 15, once begin + 300 is reached. The last zone
                                    // uses the final wording instead of the separator.
                                    long remaining = seg.duration - zoneTime;
                                    if (st.currentTime >= zoneTime + seg.begin) {
                                        String text = String.format(context.getString(2131559669),
                                                remaining / 60L,
                                                z < seg.zones.length - 1 ? getSeparator() : context.getString(2131559643));
                                        if (tts != null) {
                                            tts.speakWithFlush(text, 1.0f, speechSeq++, false);
                                        }
                                        seg.zones[z][1] = 1;
                                        // Only one zone is announced per update, so several zones
                                        // reached at once are spoken on successive updates.
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (seg.limitType == 1L && seg.zones != null) {
                        // announce the first distance zone that has been reached
                        for (int z = 0; z < seg.zones.length; z++) {
                            if (seg.zones[z][1] < 1) {
                                if (useTimeBased) {
                                    long zoneDistance = seg.zones[z][0];
                                    long remaining = seg.distanceLimit - zoneDistance;
                                    // Zones are compared against the tracker's total distance, not
                                    // the distance covered since this segment began.
                                    if (st.totalDistance >= zoneDistance) {
                                        // Remaining distance is spoken with one decimal. For
                                        // example, a 5000 m limit at the 1000 m zone gives "4.0".
                                        String strValue = String.format("%.1f", remaining / 1000.0);
                                        String unit = context.getString(2131559707);
                                        String text = String.format(context.getString(2131559668),
                                                strValue, unit, z < seg.zones.length - 1 ? getSeparator() : context.getString(2131559643));
                                        if (tts != null) {
                                            tts.speakWithFlush(text, 1.0f, speechSeq++, false);
                                        }
                                        seg.zones[z][1] = 1;
                                        break;
                                    }
                                } else {
                                    // In miles, both the limit and the current distance are
                                    // converted from meters through kmToMiles before the
                                    // comparison with the whole-mile zone.
                                    long zoneMiles = seg.zones[z][0];
                                    double totalMiles = AppUtils2.kmToMiles(seg.distanceLimit / 1000.0);
                                    double zoneValue = zoneMiles;
                                    double remaining = totalMiles - zoneValue;
                                    if (AppUtils2.kmToMiles(st.totalDistance / 1000.0) >= zoneValue) {
                                        String strValue = String.format("%.1f", remaining);
                                        String unit = context.getString(2131559711);
                                        String text = String.format(context.getString(2131559668),
                                                strValue, unit, z < seg.zones.length - 1 ? getSeparator() : context.getString(2131559643));
                                        if (tts != null) {
                                            tts.speakWithFlush(text, 1.0f, speechSeq++, false);
                                        }
                                        seg.zones[z][1] = 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Below the lower limit (and only when a lower limit exists). No alert is
                    // given until hrCounter has reached 3, so short dips stay silent.
                    if (hr != -1L && hr < seg.lowerLimit && seg.lowerLimit != -1L) {
                        // Leaving IN_RANGE is announced once with a toast. Any other status
                        // repeats the reminder when (hrCounter - 3) is a multiple of
                        // alertInterval, which includes the update where the counter first reaches
                        // 3.
                        if (seg.hrCounter >= 3) {
                            if (seg.hrStatus == TrainingSegment.HeartRateStatus.HR_STATUS_IN_RANGE) {
                                String message = String.format(context.getString(2131559649), hr);
                                if (tts != null) {
                                    tts.speakWithFlush(message, 1.0f, speechSeq++, false);
                                }
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                seg.setHrStatus(TrainingSegment.HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT);
                                seg.alerted = true;
                            } else if ((seg.hrCounter - 3) % alertInterval == 0) {
                                String message = String.format(context.getString(2131559649), hr);
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                if (tts != null) {
                                    tts.speakWithFlush(message, 1.0f, speechSeq++, false);
                                }
                            }
                            notifyHrAlert(true);
                            seg.hrCounter++;
                        } else {
                            if (seg.hrCounter < 0) seg.hrCounter = 0;
                            seg.hrCounter++;
                        }
                    } else if (hr != -1L && ((hr >= seg.lowerLimit && hr < seg.upperLimit)
                            || (hr >= seg.lowerLimit && seg.upperLimit == -1L))) {
                        // In range, the counter counts down instead of up, and the return is
                        // announced only once it reaches zero or below. For example, coming from
                        // above with hrCounter 10, it is clamped to 3 and then lowered to 2, 1 and
                        // 0, and the fourth in-range update speaks and sets IN_RANGE.
                        if (seg.hrCounter <= 0) {
                            if (seg.hrStatus == TrainingSegment.HeartRateStatus.HR_STATUS_INIT
                                    || seg.hrStatus == TrainingSegment.HeartRateStatus.HR_STATUS_BELOW_LOWER_LIMIT
                                    || seg.hrStatus == TrainingSegment.HeartRateStatus.HR_STATUS_ABOVE_UPPER_LIMIT) {
                                String message = String.format(context.getString(2131559659), hr);
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                if (tts != null) {
                                    tts.speakWithFlush(message, 1.0f, speechSeq++, false);
                                }
                                seg.setHrStatus(TrainingSegment.HeartRateStatus.HR_STATUS_IN_RANGE);
                            }
                            cancelTimers();
                            // Later in-range updates repeat the message when |hrCounter - 3| is a
                            // multiple of alertInterval. For example, with an interval of 60 this
                            // happens at hrCounter -57, -117 and so on.
                            if (Math.abs(seg.hrCounter - 3) % alertInterval == 0) {
                                String message = String.format(context.getString(2131559659), hr);
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                if (tts != null) {
                                    tts.speakWithFlush(message, 1.0f, speechSeq++, false);
                                }
                            }
                        } else if (seg.hrCounter > 3) {
                            seg.hrCounter = 3;
                        }
                        // Runs on every in-range update, so staying in range drives the counter
                        // further negative.
                        seg.hrCounter--;
                    } else if (hr != -1L && hr >= seg.upperLimit) {
                        // Above the upper limit, the same three-update delay and interval rule
                        // apply as below the lower limit; a negative in-range count is reset
                        // first.
                        if (seg.hrCounter >= 3) {
                            if (seg.hrStatus == TrainingSegment.HeartRateStatus.HR_STATUS_IN_RANGE) {
                                String message = String.format(context.getString(2131559648), hr);
                                if (tts != null) {
                                    tts.speakWithFlush(message, 1.0f, speechSeq++, false);
                                }
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                seg.setHrStatus(TrainingSegment.HeartRateStatus.HR_STATUS_ABOVE_UPPER_LIMIT);
                                seg.alerted = true;
                            } else if ((seg.hrCounter - 3) % alertInterval == 0) {
                                String message = String.format(context.getString(2131559648), hr);
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                if (tts != null) {
                                    tts.speakWithFlush(message, 1.0f, speechSeq++, false);
                                }
                            }
                            notifyHrAlert(false);
                        } else if (seg.hrCounter < 0) {
                            seg.hrCounter = 0;
                        }
                        seg.hrCounter++;
                    }
                }
            }
        }

        // Cooldown is reached either from START_TRAINING in this call or from earlier updates. It
        // ends with the finish phrase once workoutEnd has passed, for distance, time and
        // repetition segments; other limit types stay in cooldown.
        if (seg.phaseStatus == TrainingSegment.PhaseStatus.PHASE_STATUS_START_COOLDOWN) {
            cancelTimers();
            update.displayIndex = 65535;
            if (seg.limitType != 0L && seg.limitType != 3L && seg.limitType != 2L) {
                if (seg.limitType == 1L && now >= workoutEnd) {
                    String text = fastMode
                            ? context.getString(2131559618)
                            : context.getString(2131559647);
                    if (tts != null) {
                        tts.speakWithFlush(text, 1.0f, speechSeq++, true);
                    }
                    seg.setPhaseStatus(TrainingSegment.PhaseStatus.PHASE_STATUS_DONE);
                }
            } else if (now >= workoutEnd) {
                String text = fastMode
                        ? context.getString(2131559618)
                        : context.getString(2131559647);
                if (tts != null) {
                    tts.speakWithFlush(text, 1.0f, speechSeq++, true);
                }
                seg.setPhaseStatus(TrainingSegment.PhaseStatus.PHASE_STATUS_DONE);
            }
        }

        int percent;
        // Time and type-2 progress is the share of the timeline elapsed, capped at 100. For
        // example, workoutEnd - startTime of 1200 with 300 elapsed gives 25.
        if (seg.limitType == 0L || seg.limitType == 2L) {
            long segmentDuration = workoutEnd - startTime - 0;

            percent = 0;
            int elapsed = (int) (now - startTime);
            if (elapsed > 0) {
                if (elapsed <= segmentDuration) {
                    percent = (int) ((double) elapsed / segmentDuration * 100.0);
                } else {
                    percent = 100;
                }
            }

            if (now >= workoutEnd || seg.phaseStatus == TrainingSegment.PhaseStatus.PHASE_STATUS_DONE) {
                update.completed = true;
            }
        } else if (seg.limitType == 1L) {
            if (seg.phaseStatus != TrainingSegment.PhaseStatus.PHASE_STATUS_DONE) {
                // Distance progress uses the tracker's total distance. For example, 2500 of 5000
                // gives 50, and the value is not capped until DONE sets 100.
                percent = (int) ((double) st.totalDistance / seg.distanceLimit * 100.0);
            } else {
                percent = 100;
                update.completed = true;
            }
        } else if (seg.limitType == 3L) {
            percent = 0;
            if (seg.repCount > 0) {
                int added;
                if (now >= startTime) {
                    added = 1;
                } else {
                    added = 0;
                }
                // Rep progress adds one step once the start has passed, and two extra steps in the
                // denominator. For example, repCount 4 and repsDone 1 after the start give 2 / 6,
                // so 33.
                double percentValue = (seg.repsDone + added) / (seg.repCount + 2.0);
                percent = (int) (percentValue * 100.0);

                if (percent >= 100) {
                    update.completed = true;
                }
            }

            if (seg.phaseStatus == TrainingSegment.PhaseStatus.PHASE_STATUS_DONE) {
                update.completed = true;
            }
        } else if (now < workoutEnd) {
            percent = 0;
        } else {
            percent = 100;
            update.completed = true;
        }

        Logger.d(TAG, "End --------------------------------------------- ");
        // Timers are cleared when progress is complete or there is no heart-rate reading.
        if (percent >= 100 || heartRate <= 0) {
            cancelTimers();
        }

        if (update.completed) {
            update.displayIndex = 65535;
        }

        update.percent = percent;
        return update;
    }

    /**
     * Adds the durations of all segments, skipping those with duration -1; an empty list gives 0.
     */
    private long totalSegmentDuration() {
        long sum = 0;
        for (int i = 0; i < segments.size(); i++) {
            TrainingSegment s = segments.get(i);
            if (s.duration != -1) {
                sum += s.duration;
            }
        }
        return sum;
    }

    private void notifyHrAlert(boolean belowThreshold) {
    }

    /**
     * Joining word used after a zone message that is not the last one in its segment.
     */
    private String getSeparator() {
        return context.getString(2131559642);
    }

    /**
     * Only switches the segment to START_COOLDOWN. It reads lapSummary, so it needs a non-null
     * lapSummary, and unlike the elapsed-time path in updateCoach it speaks nothing.
     */
    private void startCooldown(TrainingSegment seg) {
        int level = lapSummary.trainingDegree;
        String text = context.getString(2131559644);
        seg.setPhaseStatus(TrainingSegment.PhaseStatus.PHASE_STATUS_START_COOLDOWN);
    }

    /**
     * Cancels and nulls each timer that is set. A second call with both null does nothing.
     */
    private void cancelTimers() {
        if (phaseTimer != null) {
            phaseTimer.cancel();
            phaseTimer = null;
        }
        if (alertTimer != null) {
            alertTimer.cancel();
            alertTimer = null;
        }
    }

    private void addSegment(TrainingSegment segment) {
        segments.add(segment);
    }

    /**
     * Queued phrases have dueTime 0 and are played through speechQueue, not pendingQueue.
     */
    private void addSpeech(int speechId, String text) {
        PendingSpeech pending = new PendingSpeech(speechId, text, 0L);
        speechQueue.add(pending);
    }

    /**
     * Plain speak, so the phrase follows whatever is already playing. Its finish callback advances
     * speechQueue.
     */
    private void speak(PendingSpeech speech) {
        if (tts == null) return;
        tts.speak(speech.text, 1.0f, speech.speechId);
    }

    /**
     * Returns the first action with the given type. If none matches, the loop leaves the last
     * action in lap, so the result is the last action, or null only when there are no actions.
     */
    private TrainingPlan.TrainingAction findLap(TrainingPlan.DayData dayData, int phaseType) {
        TrainingPlan.TrainingAction lap = null;
        for (int i = 0; i < dayData.actions.size(); i++) {
            lap = dayData.actions.get(i);
            if (lap.actionType == phaseType) {
                break;
            }
        }
        return lap;
    }

    /**
     * Removes and returns the first entry in list order whose dueTime has passed, one per call, or
     * null if none is due.
     */
    private PendingSpeech pollPendingSpeech(long now) {
        for (int i = 0; i < pendingQueue.size(); i++) {
            PendingSpeech speech = pendingQueue.get(i);
            if (now >= speech.dueTime) {
                return pendingQueue.remove(i);
            }
        }
        return null;
    }

    /**
     * Takes the next free utterance id and returns it advanced past the one title phrase it
     * queues, which is the text of the first detail item of ITEM_TYPE. The branch on workout type
     * decides which actions become segments. Afterwards, display indices are assigned for the UI.
     */
    private int buildSegments(int speechSeq, TrainingPlan.DayData needData) {
        TrainingListBuilder builder = new TrainingListBuilder(context, -1);
        ArrayList<TrainingListBuilder.ListItem> title = builder.buildDetailItems(needData);

        for (int i = 0; i < title.size(); i++) {
            if (title.get(i).type == TrainingListBuilder.ITEM_TYPE) {
                addSpeech(speechSeq, title.get(i).text);
                speechSeq++;
                break;
            }
        }

        findLap(needData, 1);
        // The type-2 action is kept for the cooldown paths in updateCoach.
        lapSummary = findLap(needData, 2);

        startTime = 0;
        TrainingPlan.TrainingAction previous = null;
        // For types 11 and 4, each type-3 action with value 2 becomes a distance segment
        // (limitType 1), or otherwise with value 0 a time segment (limitType 0). Actions with
        // neither are skipped; -9999 marks an unset value.
        if (needData.getWorkoutType() == 11 || needData.getWorkoutType() == 4) {
            boolean speedUp = true;
            for (int i = 0; i < needData.actions.size(); i++) {
                TrainingPlan.TrainingAction action = needData.actions.get(i);
                if (action.actionType == 3) {
                    if (action.getValue(2) != -9999L) {
                        TrainingSegment seg = new TrainingSegment();
                        seg.limitType = 1L;
                        seg.duration = action.getValue(0);
                        seg.distanceLimit = action.getValue(2);
                        seg.groupCount = action.loopCount;
                        seg.groupIndex = action.loopIndex;
                        if (action.getLowerLimit() != -9999L) {
                            // Plan limits pass through minPercentOf with baseNumber before they
                            // are compared with heart-rate readings.
                            seg.lowerLimit = WorkoutTracker.minPercentOf((int) action.getLowerLimit(), baseNumber);
                        }
                        if (action.getUpperLimit() != -9999L) {
                            seg.upperLimit = WorkoutTracker.minPercentOf((int) action.getUpperLimit(), baseNumber);
                        }
                        // Zones are built only for plans of at most three actions, so longer plans
                        // get no progress announcements.
                        if (needData.actions.size() <= 3) {
                            if (useTimeBased) {
                                // One zone every 1000 m before the end, and the end itself is not
                                // a zone. For example, 5000 m gives 5 - 1 + 0 = 4 zones at 1000,
                                // 2000, 3000 and 4000, and 4500 m gives 4 - 1 + 1 = 4 zones.
                                int zoneCount = (int) (seg.distanceLimit / TrainingSegment.timeStepMs) - 1
                                        + (seg.distanceLimit % TrainingSegment.timeStepMs == 0L ? 0 : 1);
                                seg.zones = new int[zoneCount][2];
                                for (int z = 0; z < zoneCount; z++) {
                                    seg.zones[z][0] = TrainingSegment.timeStepMs * (z + 1);
                                    seg.zones[z][1] = 0;
                                }
                            } else {
                                // In miles, the count works the same way with whole-mile steps,
                                // and a fractional remainder adds one zone.
                                double distanceMi = AppUtils2.kmToMiles(seg.distanceLimit / 1000.0);
                                int zoneCount = (int) (distanceMi / TrainingSegment.distanceStep) - 1
                                        + (distanceMi % TrainingSegment.distanceStep == 0.0 ? 0 : 1);
                                seg.zones = new int[zoneCount][2];
                                for (int z = 0; z < zoneCount; z++) {
                                    seg.zones[z][0] = TrainingSegment.distanceStep * (z + 1);
                                    seg.zones[z][1] = 0;
                                }
                            }
                        }
                        addSegment(seg);
                    } else if (action.getValue(0) != -9999L) {
                        TrainingSegment seg = new TrainingSegment();
                        // speedUp is true when this step's lower limit is above the previous
                        // type-3 action's. It starts true for the first step and picks the
                        // announcement template in updateCoach.
                        if (previous != null) {
                            speedUp = action.getLowerLimit() > previous.getLowerLimit();
                        }
                        seg.limitType = 0L;
                        seg.duration = action.getValue(0);
                        seg.speedUp = speedUp;
                        seg.groupCount = action.loopCount;
                        seg.groupIndex = action.loopIndex;
                        if (action.getLowerLimit() != -9999L) {
                            seg.lowerLimit = WorkoutTracker.minPercentOf((int) action.getLowerLimit(), baseNumber);
                        }
                        if (action.getUpperLimit() != -9999L) {
                            seg.upperLimit = WorkoutTracker.minPercentOf((int) action.getUpperLimit(), baseNumber);
                        }
                        if (needData.actions.size() <= 3) {
                            // For example, duration 1200 with timeStep 300 gives 4 - 1 + 0 = 3
                            // zones at 300, 600 and 900, and duration 1000 gives 3 - 1 + 1 = 3.
                            int zoneCount = (int) (seg.duration / TrainingSegment.timeStep) - 1
                                    + (seg.duration % TrainingSegment.timeStep == 0L ? 0 : 1);
                            seg.zones = new int[zoneCount][2];
                            for (int z = 0; z < zoneCount; z++) {
                                seg.zones[z][0] = TrainingSegment.timeStep * (z + 1);
                                seg.zones[z][1] = 0;
                            }
                        }
                        addSegment(seg);
                    }
                    // In this branch only type-3 actions update previous.
                    previous = action;
                }
            }
        } else if (needData.getWorkoutType() == 6 || needData.getWorkoutType() == 12) {
            boolean speedUp = true;
            for (int i = 0; i < needData.actions.size(); i++) {
                TrainingPlan.TrainingAction action = needData.actions.get(i);
                if (action.actionType == 3) {
                    if (previous != null) {
                        speedUp = action.getLowerLimit() > previous.getLowerLimit();
                    }
                    TrainingSegment seg = new TrainingSegment();
                    seg.limitType = 0L;
                    seg.speedUp = speedUp;
                    seg.duration = action.getValue(0);
                    seg.groupCount = action.loopCount;
                    seg.groupIndex = action.loopIndex;
                    if (action.getLowerLimit() != -9999L) {
                        seg.lowerLimit = WorkoutTracker.minPercentOf((int) action.getLowerLimit(), baseNumber);
                    }
                    if (action.getUpperLimit() != -9999L) {
                        seg.upperLimit = WorkoutTracker.minPercentOf((int) action.getUpperLimit(), baseNumber);
                    }
                    addSegment(seg);
                }
                previous = action;
            }
        } else {
            // For all other types, type-3 actions become time segments (with zones for short
            // plans) and type-4 actions become repetition segments.
            boolean speedUp = true;
            for (int i = 0; i < needData.actions.size(); i++) {
                TrainingPlan.TrainingAction action = needData.actions.get(i);
                int actionType = action.actionType;
                if (actionType == 3) {
                    if (previous != null) {
                        speedUp = action.getLowerLimit() > previous.getLowerLimit();
                    }
                    TrainingSegment seg = new TrainingSegment();
                    seg.limitType = 0L;
                    seg.speedUp = speedUp;
                    seg.duration = action.getValue(0);
                    seg.groupCount = action.loopCount;
                    seg.groupIndex = action.loopIndex;
                    if (action.getLowerLimit() != -9999L) {
                        seg.lowerLimit = WorkoutTracker.minPercentOf((int) action.getLowerLimit(), baseNumber);
                    }
                    if (action.getUpperLimit() != -9999L) {
                        seg.upperLimit = WorkoutTracker.minPercentOf((int) action.getUpperLimit(), baseNumber);
                    }
                    if (needData.actions.size() <= 3) {
                        int zoneCount = (int) (seg.duration / TrainingSegment.timeStep) - 1
                                + (seg.duration % TrainingSegment.timeStep == 0L ? 0 : 1);
                        seg.zones = new int[zoneCount][2];
                        for (int z = 0; z < zoneCount; z++) {
                            seg.zones[z][0] = TrainingSegment.timeStep * (z + 1);
                            seg.zones[z][1] = 0;
                        }
                    }
                    addSegment(seg);
                } else if (actionType == 4) {
                    // Repetition segments keep the plan's duration, because updateCoach ends them
                    // once that time has elapsed.
                    TrainingSegment seg = new TrainingSegment();
                    seg.duration = action.getValue(0);
                    seg.groupCount = action.loopCount;
                    seg.groupIndex = action.loopIndex;
                    if (action.getLowerLimit() != -9999L) {
                        seg.lowerLimit = WorkoutTracker.minPercentOf((int) action.getLowerLimit(), baseNumber);
                    }
                    if (action.getUpperLimit() != -9999L) {
                        seg.upperLimit = WorkoutTracker.minPercentOf((int) action.getUpperLimit(), baseNumber);
                    }
                    // repetition segments with a rep count use type 3, otherwise type 2
                    seg.limitType = (seg.repCount = (int) action.getValue(1)) > 0 ? 3L : 2L;
                    addSegment(seg);
                }
                previous = action;
            }
        }

        // Segments in a repeated group share indices. A segment with groupCount > 1 and groupIndex
        // 0 starts a group whose length is itself plus the following segments with groupIndex 0.
        // The indices for one pass are repeated groupCount times.
        int uiIdx = 1;
        for (int i = 0; i < segments.size(); i++) {
            TrainingSegment seg = segments.get(i);
            if (seg.groupCount > 1 && seg.groupIndex == 0) {
                int groupLen = 1;
                for (int j = i + 1; j < segments.size(); j++) {
                    TrainingSegment nextSeg = segments.get(j);
                    if (nextSeg.groupIndex != 0) break;
                    groupLen++;
                }
                int[] uiIndices = new int[seg.groupCount * groupLen];
                int offset = 0;
                for (int g = 0; g < seg.groupCount; g++) {
                    for (int j = 0; j < groupLen; j++) {
                        // For example, groupCount 2, groupLen 2 and uiIdx 1 give 1, 2, 1, 2 for
                        // the next four segments. uiIdx then becomes 4, and i skips past all four.
                        uiIndices[offset] = uiIdx + j;
                        offset++;
                    }
                }
                int assign = 0;
                for (int j = i; j < segments.size(); j++) {
                    TrainingSegment groupSeg = segments.get(j);
                    // Assignment stops after groupCount * groupLen segments or at the end of the
                    // list, whichever comes first.
                    groupSeg.displayIndex = uiIndices[assign];
                    assign++;
                    if (assign >= offset) break;
                }
                uiIdx += groupLen + 1;
                i += seg.groupCount * groupLen - 1;
            } else {
                // Ungrouped segments get consecutive indices.
                seg.displayIndex = uiIdx;
                uiIdx++;
            }
        }

        return speechSeq;
    }

    /**
     * Minutes and seconds without zero padding. For example, 125 gives "2:5".
     */
    static String formatTime(long time) {
        return String.format("%d:%d", time / 60L, time % 60L);
    }

    /**
     * One workout step with its limits and its live coaching state. updateCoach mutates it in
     * place as the step runs.
     */
    public static class TrainingSegment {
        /**
         * Time-zone spacing, in the same units as duration.
         */
        public static int timeStep = 300;
        public long duration = 0;
        public long distanceLimit = 0;
        public long lowerLimit = -1;
        public long upperLimit = -1;
        /**
         * Set by buildSegments to 0 for time, 1 for distance, 2 for repetition without a rep count
         * and 3 for repetition with one; -1 until then.
         */
        public long limitType = -1;
        /**
         * Set when the segment leaves INIT; -1 before that.
         */
        public long begin = -1;
        public HeartRateStatus hrStatus = HeartRateStatus.HR_STATUS_INIT;
        public PhaseStatus phaseStatus = PhaseStatus.PHASE_STATUS_INIT;
        /**
         * Reps still to go, used only for type 3; -1 until the first counted rep.
         */
        public int repsLeft = -1;

        public void setHrStatus(HeartRateStatus status) {
            hrStatus = status;
        }

        public void setPhaseStatus(PhaseStatus status) {
            phaseStatus = status;
        }

        public int repCount = 0;
        public int repsDone = 0;
        /**
         * Counter for heart-rate hysteresis and reminders, changed once per update. Out-of-range
         * updates raise it, in-range updates for time and distance segments lower it.
         */
        public int hrCounter = 0;
        /**
         * Each row is {offset, announced}: an offset in duration units, meters or miles, with
         * announced set to 1 once spoken.
         */
        public int[][] zones = null;
        public boolean speedUp = true;
        /**
         * Copied from the action's loop fields and used only for display-index grouping.
         */
        public int groupCount = -1;
        public int groupIndex = -1;
        /**
         * Index shown in the UI; groups reuse indices across repeats.
         */
        public int displayIndex = 0;
        public boolean alerted = false;

        /**
         * Distance-zone spacing in meters when useTimeBased is true.
         */
        public static int timeStepMs = 1000;
        /**
         * Distance-zone spacing in miles otherwise.
         */
        public static int distanceStep = 1;

        /**
         * Phases run in declaration order, except that a finished time or distance segment is
         * reset to INIT when the next one is selected.
         */
        public enum PhaseStatus {
            PHASE_STATUS_INIT,
            PHASE_STATUS_START_TRAINING,
            PHASE_STATUS_START_COOLDOWN,
            PHASE_STATUS_DONE
        }

        /**
         * Where heart rate was last reported relative to the limits; INIT means no report yet.
         */
        public enum HeartRateStatus {
            HR_STATUS_INIT,
            HR_STATUS_BELOW_LOWER_LIMIT,
            HR_STATUS_IN_RANGE,
            HR_STATUS_ABOVE_UPPER_LIMIT
        }

        public TrainingSegment() {
            displayIndex = 0;
            hrCounter = 0;
        }

        @Override
        public String toString() {
            String ret = String.format("begin: " + WorkoutCoach.formatTime(begin)
                    + "\nduration : " + WorkoutCoach.formatTime(duration)
                    + "\nlimit_type : " + limitType);
            ret += String.format("\nupper_limit : " + upperLimit
                    + "\nlower_limit : " + lowerLimit
                    + "\nspeedUp : " + speedUp
                    + "\ngroupCount : " + groupCount
                    + "\ngroupIdx : " + groupIndex
                    + "\nuiDisplayIdx : " + displayIndex);
            return ret;
        }
    }

    /**
     * A phrase with an utterance id and the tracker time from which it may be spoken.
     */
    public static class PendingSpeech {
        public int speechId;
        public String text;
        public long dueTime;
        /**
         * Set to -1 by the constructor and not read in this class.
         */
        public long spokenAt;
        public long limit;

        public PendingSpeech(int id, String text, long dueTime) {
            this.speechId = id;
            this.text = text;
            this.dueTime = dueTime;
            this.spokenAt = -1;
            this.limit = -1;
        }
    }
}
