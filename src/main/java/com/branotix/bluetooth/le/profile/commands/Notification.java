package com.branotix.bluetooth.le.profile.commands;

/**
 * A notice from the band rather than a measurement: DeviceSyncThread hands it to the service's
 * listeners but keeps it from the workout logger.
 */
public class Notification {
}
