package com.branotix.ilib.service;

import android.location.Location;

import app.training.Group;
import app.training.HealthStore;

import java.util.ArrayList;

/**
 * Splits a stream of samples into Group segments. A segment's distance field holds differences of
 * the inDistance values passed in.
 */
class SegmentTracker
{
    private ArrayList<Group> segments;

    public long id;

    public long segmentId;
    public long startTime;
    public long endTime;

    private LocationFix current;
    private LocationFix previous;

    private long      sampleCount;
    private double    sumLat;
    private double    sumLng;
    private double    headingRef;

    public boolean    stopped;
    private int       segmentCount;
    private long      thresholdMeters;

    public  long      index;
    public  long      distance;
    public  long      paceSecs;
    public  long      speedKmh;

    private LocationFix lastAnchor;
    private double      minScore;
    private Group       openSegment;
    private boolean     awaitingExit;
    private LocationFix anchorPoint;    
    private Group       pendingSegment;

    public  boolean     slow;

    /**
     * Shared by all trackers. Each new tracker takes the next value until resetIds.
     */
    private static long nextId = 0;

    SegmentTracker()
    {
        this.segments        = new ArrayList<Group>();
        this.id              = nextId;

        this.segmentId       = -1;
        this.startTime       = 0;
        this.endTime         = 0;
        this.current         = null;
        this.previous        = null;
        this.sampleCount     = 0;
        this.sumLat          = 0.0;
        this.sumLng          = 0.0;
        // 9999 means no reference heading. Normalised bearings lie in 0..360 and can never equal
        // it.
        this.headingRef      = 9999.0;
        this.stopped         = false;
        // Starts at -1 so the first segment gets number 0. segmentCount >= 0 then means at least
        // one segment has been created.
        this.segmentCount    = -1;
        // Widened to 20 once segments exist and never narrowed again.
        this.thresholdMeters = 15;

        this.index           = 0;
        this.distance        = 0;
        this.paceSecs        = -1;
        this.speedKmh        = -1;

        this.lastAnchor      = null;
        this.minScore        = 0.0;
        this.openSegment     = null;
        this.awaitingExit    = false;
        this.anchorPoint     = null;        
        this.pendingSegment  = null;

        nextId++;
    }

    /*******************************************************************************
     *
     *  addSample() - add a new sample to the segment
     *
     *  long       inTime - stamp stored in the anchor point and the segment bounds
     *  double     inLatitude - sample latitude
     *  double     inLongitude - sample longitude
     *  float      inHeading - sample heading
     *  long       inDistance - running value stored in the anchor point; its
     *                        differences add up to the segment distance
     *
     *******************************************************************************/

    Group addSample(long inTime, double inLatitude, double inLongitude, float inHeading, long inDistance)
    {
        // startNewSegment must run first, since current is dereferenced right away. Returns the
        // segment this sample changed, or null.
        long    distanceSpan;
        Group   grp = null;
        double  distanceToCurrent = 0.0;

        // reset "slow" flags on every new update
        this.slow = false;

        // calculate distance from current point
        distanceToCurrent = this.current.distanceTo(inLatitude, inLongitude);

        // calculate elapsed span between anchor and last sample
        distanceSpan = inDistance - this.current.distance;

        // add current point to cumulative sums for new anchor
        if (this.previous == null)
        {
            // previous is only null before this tracker's very first sample, since nothing here
            // clears it. That one sample weighs 1.
            this.sampleCount++;

            this.sumLat += inLatitude;
            this.sumLng += inLongitude;
        }
        else
        {
            double distanceToPrevious = this.previous.distanceTo(inLatitude, inLongitude);
            // weight each sample by the distance from the previous one
            long location_weight = (long) distanceToPrevious;

            // The weight is the distance truncated to whole metres. For example, 7.8 m weighs 7,
            // and a sample under 1 m away adds nothing to the average.
            this.sampleCount += location_weight;

            this.sumLat += (location_weight * inLatitude);
            this.sumLng += (location_weight * inLongitude);
        }

        // remember previous point to compute append weight on next sample
        this.previous = new LocationFix();
        // Updated on every sample, in both branches, so the next weight always measures from the
        // latest sample.
        this.previous.update(inTime, inLatitude, inLongitude, inDistance);

        // if user stopped...
        if (this.stopped)
        {
            // if user hasn't moved further than its threshold...
            if (distanceToCurrent <= this.thresholdMeters)
            {
                boolean      movedLaterally = false;
                double       lastHeading = this.headingRef;

                // heading from the current point toward the average
                // of all the points since stopped
                if (this.sampleCount != 0)
                {
                    // Android fills the bearing in results[2] only when the array has at least
                    // three entries.
                    float[] results = new float[3];
                    Location.distanceBetween(this.current.latitude, this.current.longitude,
                                             (this.sumLat / this.sampleCount), (this.sumLng / this.sampleCount), results);

                    // Bearings can be negative and are normalised to 0..360 next. If every sample
                    // since the anchor weighed 0, sampleCount is 0 and the old heading is kept.
                    double newHeading = results[2];

                    // normalize to 0..360
                    while (newHeading < 0.0)   newHeading += 360.0;
                    while (newHeading >= 360.0)  newHeading -= 360.0;

                    this.headingRef = newHeading;
                }

                // a turn of 90 degrees or more against the previous heading is a lateral motion
                if (lastHeading != 9999.0)
                {
                    double headingChange;

                    // The difference is wrapped at 360. Headings 350 and 10 give 20, which
                    // does not count as lateral.
                    if (this.headingRef >= lastHeading)
                    {
                        headingChange = this.headingRef - lastHeading;
                    }
                    else
                    {
                        headingChange = lastHeading - this.headingRef;
                    }

                    if (headingChange > 180.0)
                    {
                        headingChange = 360.0 - headingChange;
                    }

                    if (headingChange >= 90.0)
                    {
                        movedLaterally = true;
                    }
                }               

                // The segment's distance is the inDistance span since the current point, not the
                // metres to it.
                long  adjusted_distance = distanceSpan;
                long  anchorDistance = this.current.distance;

                // a lateral motion extends the last segment, otherwise a new segment starts
                if (movedLaterally)
                {
                    int  segmentSize = this.segments.size();

                    // if no prior segments exist
                    if (this.segments.size() == 0)
                    {
                        this.segmentCount++;

                        // create the initial segment
                        grp    = new Group();
                        grp.workoutId = this.segmentId;
                        grp.lapIndex = this.segmentCount;
                        grp.lapDistance = adjusted_distance;
                        grp.lapStartTime = this.current.timestamp;
                        grp.lapStopTime = inTime;

                        this.segments.add(grp);
                    }
                    else
                    {
                        grp = this.segments.get(segmentSize - 1);
                        grp.lapDistance += adjusted_distance;
                        grp.lapStopTime = inTime;

                        // A segment was added earlier, so lastAnchor is set. The next span then
                        // measures from that older anchor.
                        anchorDistance = this.lastAnchor.distance;
                    }
                }
                else
                {
                    this.segmentCount++;

                    grp = new Group();
                    grp.workoutId = this.segmentId;
                    grp.lapIndex = this.segmentCount;
                    grp.lapDistance = adjusted_distance;
                    grp.lapStartTime = this.current.timestamp;
                    grp.lapStopTime = inTime;

                    this.segments.add(grp);
                }

                // always update index, distance, speedKmh, paceSecs values for new point
                long  currentSpan = (grp.lapStopTime - grp.lapStartTime);

                // The index is one more than the segment number, so segment 0 shows as 1.
                this.index   = (this.segmentCount + 1);
                this.distance = grp.lapDistance;

                // Distance 5000 over a span of 18000 gives 1000, the cut-off below. A zero span
                // makes the division infinite or NaN, and the cast turns that into Long.MAX_VALUE
                // or 0.
                this.speedKmh = (long)(((double) grp.lapDistance / (double) currentSpan) * 3600.0);

                if (this.speedKmh < 1000) // less than 1.0 km/h?
                {
                    this.paceSecs = -1;     // avoid garbage for < 0-seconds pace
                }
                else
                {
                    // A span of 18000 over distance 5000 gives 3600.
                    this.paceSecs = (long)(((double) currentSpan / (double) grp.lapDistance) * 1000.0);
                }

                // the current point becomes the anchor of the open segment
                this.lastAnchor  = this.current;
                // Later samples only replace the segment bounds if they come closer to the anchor
                // than this.
                this.minScore    = distanceToCurrent;
                this.openSegment = grp;
                // lastAnchor is the same object as current, so this also changes
                // lastAnchor.distance.
                this.current.distance = anchorDistance;

                if (distanceToCurrent <= 4.0) // close to the anchor point?
                {
                    this.slow = true;
                }
                else
                {
                    this.slow = false;
                }

                // move the new point two thirds of the way toward the sample on the first segment
                if (this.segmentCount == 0)
                {
                    // (2*sample + current)/3. For example, current 10 and sample 13 give 12.
                    double weightLatitude  = (inLatitude * 2.0) + this.current.latitude;
                    double weightLongitude = (inLongitude * 2.0) + this.current.longitude;

                    inLatitude  = weightLatitude / 3.0;
                    inLongitude = weightLongitude / 3.0;
                }
                else
                {
                    // Later segments pin the new point to the old current position, discarding the
                    // sample's position.
                    inLatitude  = this.current.latitude;
                    inLongitude = this.current.longitude;
                }

                // user moved beyond its minimum?
                this.stopped = false;

                // set new current point
                this.current = new LocationFix();
                // lastAnchor keeps the old point. current now takes this sample's inDistance as its
                // distance.
                this.current.update(inTime, inLatitude, inLongitude, inDistance);

                // set new anchor and exit point
                this.anchorPoint = this.current;

                // defuse pending confirmation in current segment
                this.pendingSegment = null;

                // if user has made a lateral motion, no reference heading
                if (movedLaterally)
                {
                    // Clearing the reference means the next stop cannot register a lateral turn
                    // right away.
                    this.headingRef = 9999.0;
                }

                // reset sample counters on new anchor
                this.sampleCount = 0;
                // The weighted average restarts from the new anchor.
                this.sumLat = 0.0;
                this.sumLng = 0.0;
            }
        }
        else
        {
            // if an open segment exists
            if (this.openSegment != null)
            {
                // calculate the distance between the most recent "anchor" point and the new point
                double distanceToAnchor = this.lastAnchor.distanceTo(inLatitude, inLongitude);

                // calculate the elapsed span
                distanceSpan = inDistance - this.lastAnchor.distance;

                // within the threshold and closer than the shortest distance so far
                if ((distanceToAnchor <= this.thresholdMeters) && (distanceToAnchor < this.minScore))
                {
                    // update shortest distance
                    this.minScore = distanceToAnchor;

                    // update start and end of the open segment
                    grp = this.openSegment;
                    // Replaced, not added. The span always runs from lastAnchor.distance.
                    grp.lapDistance = distanceSpan;
                    grp.lapStartTime = this.lastAnchor.timestamp;
                    grp.lapStopTime = inTime;

                    // always update distance, speedKmh, paceSecs values for new point
                    long  currentSpan = (grp.lapStopTime - grp.lapStartTime);

                    this.distance = distanceSpan;
                    this.speedKmh = (long)(((double) distanceSpan / (double) currentSpan) * 3600.0);

                    if (this.speedKmh < 1000) // less than 1.0 km/h?
                    {
                        this.paceSecs = -1;     // avoid garbage for < 0-seconds pace
                    }
                    else
                    {
                        this.paceSecs = (long)(((double) currentSpan / (double) distanceSpan) * 1000.0);
                    }

                    if (distanceToAnchor <= 4.0) // close to the anchor point?
                    {
                        this.slow = true;
                    }
                    else
                    {
                        this.slow = false;
                    }

                    // move the new point two thirds of the way toward the sample on the first segment
                    if (this.segmentCount == 0)
                    {
                        double weightLatitude  = (inLatitude * 2.0) + this.lastAnchor.latitude;
                        double weightLongitude = (inLongitude * 2.0) + this.lastAnchor.longitude;

                        this.current = new LocationFix();
                        this.current.update(inTime, weightLatitude / 3.0, weightLongitude / 3.0, inDistance);
                    }
                    else
                    {
                        // As in the stopped branch, segments after the first keep the anchor's
                        // position.
                        this.current = new LocationFix();
                        this.current.update(inTime, this.lastAnchor.latitude, this.lastAnchor.longitude, inDistance);
                    }

                    // set new exit point
                    this.anchorPoint = this.current;

                    // defuse pending confirmation, no exit required to proceed
                    this.pendingSegment = null;
                }
                else // close the open segment and wait for confirmation
                {
                    // Hands the segment over for exit confirmation. minScore resets, so a later
                    // segment starts its own minimum.
                    this.slow = true;

                    grp = this.openSegment;

                    // reset confirmation state
                    this.awaitingExit = false;

                    // arm pending pointer to last segment created
                    this.pendingSegment = grp;

                    // clear current open segment and shortest distance
                    this.openSegment = null;
                    this.minScore = 0.0;
                }
            }

            // user has moved at least 35 from the current point?
            if (distanceToCurrent >= 35.0)
            {
                // once segments exist, widen the threshold
                if (this.segmentCount >= 0)
                {
                    // segmentCount >= 0 means a segment already exists. The wider threshold then
                    // applies for the rest of this tracker's life.
                    this.thresholdMeters = 20;
                }

                this.stopped = true;

                // Moving 35 or more cancels any pending exit confirmation.
                this.awaitingExit = false;
                this.anchorPoint = null;
                this.pendingSegment = null;
            }
            // has confirmation started to move away?
            else if ((this.anchorPoint != null) && (this.pendingSegment != null))
            {
                // get distance from current point to possible exit point
                double distanceToExitPoint = this.anchorPoint.distanceTo(inLatitude, inLongitude);

                // checkExit arms on a sample 12 or more from the exit point and confirms on a
                // later one within 8. A sample 4 to 8 away with nothing armed changes nothing.
                if (checkExit(inTime, inLatitude, inLongitude, inHeading, inDistance))
                {
                    this.slow = true;
                    grp = this.pendingSegment;
                }
                else if (distanceToExitPoint <= 4.0) // close to the exit point?
                {
                    grp = this.pendingSegment;

                    // calculate elapsed span between anchor and last sample
                    distanceSpan = (inDistance - this.lastAnchor.distance);

                    // Replaced here, whereas a confirmed exit adds to the distance instead.
                    grp.lapDistance = distanceSpan;
                    grp.lapStopTime = inTime;

                    // reflect new timespan for segment
                    long  currentSpan = (grp.lapStopTime - grp.lapStartTime);

                    this.distance = distanceSpan;
                    this.speedKmh = (long)(((double) distanceSpan / (double) currentSpan) * 3600.0);

                    if (this.speedKmh < 1000) // less than 1.0 km/h?
                    {
                        this.paceSecs = -1;     // avoid garbage for < 0-seconds pace
                    }
                    else
                    {
                        this.paceSecs = (long)(((double) currentSpan / (double) distanceSpan) * 1000.0);
                    }

                    // Marked slow even without a speed change, so callers can tell the sample
                    // stayed near the exit point.
                    this.slow = true;

                    // reset exit point value for next update
                    this.anchorPoint.distance = inDistance;
                }
            }
        }

        // Null when the sample touched no segment.
        return (grp);
    }

    /*******************************************************************************
     *
     *  flush() - persist collected segments, then clear them
     *
     *******************************************************************************/

    void flush(HealthStore storage, long sessionId)
    {
        // persist all segments for session
        if (this.segments.size() > 0)
        {
            // The list is cleared only after saveGroups returns. segmentCount is not reset, so
            // numbering continues across flushes.
            storage.saveGroups(sessionId, this.segments);

            // discard all segments for session
            this.segments.clear();
        }
    }

    /*******************************************************************************
     *
     *  reset() - currently does nothing
     *
     *******************************************************************************/

    void reset()
    {

    }

    /*******************************************************************************
     *
     *  private methods
     *
     *******************************************************************************/

    // determine whether or not potential confirmation is complete
    boolean checkExit(long inTime, double inLatitude, double inLongitude, float inHeading, long inDistance)
    {
        boolean confirmed = false;
        // The caller only gets here with anchorPoint and pendingSegment both set.
        double  distanceToExitPoint = this.anchorPoint.distanceTo(inLatitude, inLongitude);

        // calculate elapsed span between exit point and last sample
        long  distanceSpan = (inDistance - this.anchorPoint.distance);

        // potential confirmation in progress?
        if (this.awaitingExit)
        {
            // if during confirmation, moves back close to the exit point...
            if (distanceToExitPoint <= 8.0)
            {
                confirmed = true;

                // add last point to pending segment
                Group grp = this.pendingSegment;

                // Added to the earlier distance, measured from the exit point's interval.
                grp.lapDistance += distanceSpan;
                grp.lapStopTime = inTime;

                // add new timespan to segment
                long  currentSpan = (grp.lapStopTime - grp.lapStartTime);

                this.index    = (this.segmentCount + 1);
                this.distance = grp.lapDistance;
                this.speedKmh = (long)(((double) grp.lapDistance / (double) currentSpan) * 3600.0);

                if (this.speedKmh < 1000) // less than 1.0 km/h?
                {
                    this.paceSecs = -1;     // avoid garbage for < 0-seconds pace
                }
                else
                {
                    this.paceSecs = (long)(((double) currentSpan / (double) grp.lapDistance) * 1000.0);
                }

                this.awaitingExit = false;
                // The next span is measured from this sample.
                this.anchorPoint.distance = inDistance;
            }
        }
        else if (distanceToExitPoint >= 12.0) // moved far enough away to start confirmation?
        {
            confirmed = false;

            Group grp = this.pendingSegment;

            long  currentSpan = (grp.lapStopTime - grp.lapStartTime);

            this.awaitingExit = true;
        }

        return (confirmed);
    }

    /*******************************************************************************
     *
     *  getter methods
     *
     *******************************************************************************/    

    double getCurrentLat()
    {
        // Returns 0.0 until startNewSegment has set a current point.
        double latitude = 0.0;

        if (this.current != null)
        {
            latitude = this.current.latitude;
        }

        return (latitude);
    }

    double getCurrentLng()
    {
        double longitude = 0.0;

        if (this.current != null)
        {
            longitude = this.current.longitude;
        }

        return (longitude);
    }

    /*******************************************************************************
     *
     *  startNewSegment() - reset working parameters for new segment
     *
     *  long          inTime - stamp stored as start time and in the current point
     *  double        inLatitude - latitude in degrees
     *  double        inLongitude - longitude in degrees
     *  float         inHeading - sample heading
     *  long          inDistance - value stored as end time and in the current point
     *
     *******************************************************************************/

    void startNewSegment(long inTime, double inLatitude, double inLongitude, float inHeading, long inDistance)
    {
        // Resets only the stop state and the heading average. Segments, segmentCount, previous,
        // the open segment and the threshold carry over.
        this.stopped     = false;
        this.startTime   = inTime;
        this.endTime     = inDistance;

        this.current = new LocationFix();
        this.current.update(inTime, inLatitude, inLongitude, inDistance);

        this.sampleCount   = 0;
        this.sumLat        = 0.0;
        this.sumLng        = 0.0;
        this.headingRef    = 9999.0;
    }

    // restart the ids handed out to new trackers from zero
    static void resetIds()
    {
        // Trackers created after this can share ids with ones still alive.
        nextId = 0;
    }
}
