package com.branotix.ilib.service;

/**
 * A simple Kalman filter for GPS position smoothing.
 */
class SimpleKalmanFilter
{
    private final static Boolean DEBUG = false;

    private final float processNoise;  // Q: process noise

    private long timestamp;            // Timestamp of last known location
    private double lat, lng;           // Latitude, longitude (estimate)
    private float noiseLevel;          // Noise level given by the caller
    private float variance;            // Estimate uncertainty (error covariance)

    // Constructor
    public SimpleKalmanFilter(final float noiseLevel)
    {
        this.processNoise = 1;

        // The caller's value is used directly as the time-noise factor. There are no speed bands
        // here.
        this.noiseLevel = noiseLevel;
        this.variance = -1F;     // negative marks the filter as uninitialised
    }

    // The main algorithm: update the filter with a GPS reading
    public void update(double lat, double lng, float accuracy, long timestamp)
    {
        // Accuracy is used unscaled, unlike SpeedKalmanFilter. Anything below 1, including
        // negatives, becomes 1, so the measurement variance is at least 1.
        float inAccuracy =  accuracy;

        if (inAccuracy < 1.0F)
        {
            inAccuracy = 1.0F;
        }

        if (this.variance < 0)
        {    // if variance < 0, object is unintitialised, so initialise with current values
            this.timestamp = timestamp;
            this.lat = lat;
            this.lng = lng;
            this.variance = inAccuracy * inAccuracy;                // Initial uncertainty (assume)
        }
        else // Kalman filter, this combines the concepts of Measurement Update and Time Update      
        {    // else apply Kalman filter techniques
            // Each passed time constitutes noise

            long timeInc = timestamp - this.timestamp;

            // Same or older timestamps add no noise. Otherwise variance grows by
            // elapsed*noise²/1000.
            if (timeInc > 0)
            {
                // time has moved on, so the uncertainty in the current position increases
                this.variance += timeInc * this.noiseLevel * this.noiseLevel / 1000.0F;
                this.timestamp = timestamp;
            }

            // K stays between 0 and 1, so the estimate always lands between the old value and the
            // reading.
            float K = this.variance / ((inAccuracy * inAccuracy) + this.variance);

            this.lat = this.lat + (K * (lat - this.lat));
            this.lng = this.lng + (K * (lng - this.lng));
            this.variance = (1 - K) * this.variance; // Update uncertainty in filtered position
        }
    }

    // Accessors
    public double   getLng()
    {
        return (this.lng);
    }
    public double   getLat()
    {
        return (this.lat);
    }
}
