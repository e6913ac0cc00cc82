package com.branotix.ilib.service;

import logging.Logger;

/** Logs the device kind behind a workout's device flag (the bits of WorkoutTracker's dataFlags). */
class DeviceTypeNames {
    private static final String TAG = "DeviceTypeNames";

    static void print(long flag) {
        String kind = flag == 2L ? "phone GPS" : flag == 4L ? "heart-rate strap" : flag == 0x2000L ? "band (offline)" : "band";
        Logger.log(TAG, "DEV_TYPE: 0x" + Long.toHexString(flag) + " (" + kind + ")");
    }
}
