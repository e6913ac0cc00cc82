package com.branotix.ilib.service;

import logging.Logger;

/**
 * A simple Kalman filter for GPS position smoothing.
 */
class SpeedKalmanFilter
{
    private final static Boolean DEBUG = false;

    private final float processNoise;  // Q: process noise

    private long timestamp;            // Timestamp of last known location
    private double lat, lng;           // Latitude, longitude (estimate)
    private float noiseLevel;          // Noise level chosen from the initial speed
    private float variance;            // Estimate uncertainty (error covariance)

    // Storage for the saved filter state
    private long   savedTimestamp;     // Timestamp of last known location
    private double savedLat, savedLng; // Latitude, longitude (estimate)
    private float  savedVariance;      // Estimate uncertainty (error covariance)


    // Constructor
    public SpeedKalmanFilter(final double speed)
    {
        // The speed picks one of four fixed noise levels. Those exact values are what
        // getGainFactor and getThreshold test for.
        this.processNoise = 1.0F;

        // Speed is in m/s, and the bounds are 8, 15 and 50 km/h. For example, 3.0 m/s falls in the
        // second band and gets noise level 4.
        if (speed < 2.223) // 8.0 km/h
        {
            this.noiseLevel = 1.5F;
        }
        else
        if (speed < 4.167) // 15.0 km/h
        {
            this.noiseLevel = 4F;
        }
        else
        if (speed < 13.889) // 50.0 km/h
        {
            this.noiseLevel = 10F;
        }
        else
        {                              // vehicle
            this.noiseLevel = 15F;
        }

        if (DEBUG)
            Logger.log("KalmanDisAlt", "KalmanDisAlt() - speed: " + speed + "(m/s), init param: " + this.noiseLevel);

        this.variance = -1F;           // negative marks the filter as uninitialised
    }

    /**
     * The band is found by exact float equality with the constructor's literals. Changing a level
     * there means changing it here and in getThreshold.
     */
    public double getGainFactor()
    {
        if (this.noiseLevel == 1.5F) // 8.0 km/h
        {
            return (0.6);
        }
        else
        if (this.noiseLevel == 4F) // 15.0 km/h
        {
            return (0.5);
        }
        else
        if (this.noiseLevel == 10F) // 50.0 km/h
        {
            return (0.4);
        }
        else
        {                              // vehicle          
            return (0.35);
        }
    }

    public float getNoiseLevel()
    {
        return (this.noiseLevel);
    }

    /**
     * Thresholds fall as speed rises, from 5.0 for the slowest band to 0.0 for the fastest.
     */
    public double getThreshold()
    {
        if (this.noiseLevel == 1.5F) // 8.0 km/h
        {
            return (5.0);
        }
        else
        if (this.noiseLevel == 4F) // 15.0 km/h
        {
            return (3.0);
        }
        else
        if (this.noiseLevel == 10F) // 50.0 km/h
        {
            return (0.5);
        }
        else
        {                              // vehicle          
            return (0.0);
        }
    }

    /**
     * Filters built from speeds in the same band compare equal, whatever their exact speeds.
     */
    public boolean hasSameNoiseLevel(final SpeedKalmanFilter other)
    {
        return (this.noiseLevel == other.getNoiseLevel());
    }

    // Save the current filter state to allow retrying a noisy update
    public void saveState()
    {
        // Only the estimate is saved, because noiseLevel never changes after construction.
        // restoreState puts back exactly these four fields.
        this.savedTimestamp = this.timestamp;
        this.savedLat = this.lat;
        this.savedLng = this.lng;
        this.savedVariance = this.variance;
    }

    // Copy the state from another instance of the filter to use it as its starting point
    public void copyFrom(SpeedKalmanFilter other)
    {
        // Takes over the other filter's estimate but keeps this filter's own noise level, so later
        // time noise follows this filter's band.
        this.timestamp = other.getTimestamp();
        this.lat = other.getLat();
        this.lng = other.getLng();
        this.variance = other.getVariance();
    }

    // The main algorithm: update the filter with a GPS reading
    public void update(double lat, double lng, float accuracy, long timestamp)
    {
        if (accuracy < 0)
            accuracy = -accuracy;   // use the magnitude of a negative accuracy

        // A negative accuracy was already folded to its magnitude above, so this is at least 1 for
        // any finite input. For example, 0.02 gives 0.02*125+1 = 3.5.
        float inAccuracy = (float) (accuracy * 100 * 1.25) + 1.0F;

        if (inAccuracy < 1.0F)
            inAccuracy = 1.0F;

        if (this.variance < 0)
        {
            // if variance < 0, object is unintitialised, so initialise with current values
            this.timestamp = timestamp;
            this.lat = lat;
            this.lng = lng;
            this.variance = inAccuracy * inAccuracy;                // Initial uncertainty (assume)
        }
        else // Kalman filter, this combines the concepts of Measurement Update and Time Update      
        {    // else apply Kalman filter techniques
            // Each passed time constitutes noise

            long timeInc = timestamp - this.timestamp;

            // A reading with the same or an older timestamp adds no time noise and leaves the
            // stored timestamp alone. Otherwise variance grows by elapsed*noise²/1000, so 2000 at
            // noise 4 adds 32.
            if (timeInc > 0)
            {
                // time has moved on, so the uncertainty in the current position increases
                this.variance += timeInc * this.noiseLevel * this.noiseLevel / 1000.0F;
                this.timestamp = timestamp;
            }

            // With variance 44.25 and inAccuracy 3.5 (12.25), K = 44.25/56.5 ≈ 0.78. The estimate
            // moves 78% toward the reading and variance drops to about 9.6.
            float K = this.variance / ((inAccuracy * inAccuracy) + this.variance);

            this.lat = this.lat + (K * (lat - this.lat));
            this.lng = this.lng + (K * (lng - this.lng));
            this.variance = (1 - K) * this.variance; // Update uncertainty in filtered position
        }
    }

    // Restore the saved state of the filter to force it to consider a reading as noise
    public void restoreState()
    {
        // Undoes every update since the last saveState. Before any saveState, the fields come back
        // as zero.
        this.timestamp = this.savedTimestamp;
        this.lat = this.savedLat;
        this.lng = this.savedLng;
        this.variance = this.savedVariance;
    }

    // Accessors
    public long     getTimestamp()
    {
        return (this.timestamp);
    }
    public double   getLng()
    {
        return (this.lng);
    }
    public double   getLat()
    {
        return (this.lat);
    }
    public float    getVariance()
    {
        return (this.variance);
    }
}
