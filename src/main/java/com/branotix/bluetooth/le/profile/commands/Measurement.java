package com.branotix.bluetooth.le.profile.commands;

/**
 * A measurement the band sends on its live characteristic: the raw notification it was parsed
 * from and its kind (0 steps, 1 steps with heart rate). Each kind has a FACTORY that parses one
 * notification into a new instance.
 */
public interface Measurement {
    interface MeasureFactory<T extends Measurement> {
        T create(long time, byte[] content);
    }

    byte[] getRawBytes();

    int getType();
}
