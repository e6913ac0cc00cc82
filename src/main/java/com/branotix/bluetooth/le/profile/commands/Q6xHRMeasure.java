/*
 * Extends the activity measurement with a one-byte heart rate that follows the parent's fields.
 * parse runs the parent decoder first, then reads the heart rate only if a byte remains and
 * isMoving is true; equals, hashCode, getType and toString add the heart rate to the parent's
 * behaviour.
 */
package com.branotix.bluetooth.le.profile.commands;

import androidx.annotation.Keep;
import ble.BtUtils;

import java.util.Locale;

public class Q6xHRMeasure extends Q60Measure {
    /**
     * Same contract as the parent factory: parse failures give null.
     */
    public static final Measurement.MeasureFactory<Q6xHRMeasure> FACTORY = new Measurement.MeasureFactory<Q6xHRMeasure>() {
        @Override
        public Q6xHRMeasure create(long time, byte[] content) {
            try {
                Q6xHRMeasure measure = new Q6xHRMeasure(time);
                measure.parse(content);
                return measure;
            } catch (Exception e) {
                return null;
            }
        }
    };
    private int heartRate;

    @Keep
    public Q6xHRMeasure() {
        this(0);
    }

    public Q6xHRMeasure(long time) {
        super(time);
        // -1 stands for no reading until parse sets a value.
        this.heartRate = -1;
    }

    @Override
    public boolean equals(Object other) {
        if ((this == other) || other instanceof Q6xHRMeasure && super.equals(other) && this.heartRate == (((Q6xHRMeasure) other).heartRate)) {
            return true;
        }

        return false;
    }

    public int getHeartRate() {
        return this.heartRate;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + this.heartRate;
    }

    @Override
    public boolean hasHeartRate() {
        return isHeartRateValid();
    }

    public boolean isHeartRateValid() {
        int rate = this.heartRate;
        // A rate of 0 counts as valid only while flags2 bit 16 is clear; any positive rate is
        // valid.
        return rate > 0 || (rate == 0 && (this.flags2 & 16) == 0);
    }

    @Override
    public int parse(byte[] data) {
        int offset = super.parse(data);
        int remaining = data.length - offset;
        int rate = -1;
        // Without a remaining byte or movement, the rate stays -1 and no byte is consumed.
        if ((remaining >= 1) && (this.isMoving())) {
            int value = BtUtils.readUint8(data, offset);
            // 255 marks a missing reading
            if (value != 255) {
                rate = value;
            }
            this.heartRate = rate;
            return offset + 1;
        }

        this.heartRate = rate;
        return offset;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "{%s, heartRate=%d}", super.toString(), Integer.valueOf(this.heartRate));
    }
}
