/*
 * Service manager shared by DeviceProfile and CommandProfile. It holds the settings store and the
 * last acknowledged keys, builds the four device profiles with PodDevice first, and ties the store
 * to the connected device's address.
 */
package com.branotix.bluetooth.le.profile.commands;

import android.content.Context;

import com.branotix.bluetooth.le.profile.jpod.JPodRecordService;
import com.branotix.bluetooth.le.profile.jpod.JPodServiceManager;
import com.branotix.bluetooth.le.profile.jpod.JPodTimedSession;
import firmware.FirmwareProfile;
import app.sensor.ble.SensorProfile;

public class DeviceSession extends JPodServiceManager {
    /**
     * Starts with an empty address; onStepChanged swaps in a fresh builder when a device with
     * another address connects.
     */
    SettingRecordBuilder store = new SettingRecordBuilder("");
    /**
     * Keys the device last acknowledged; cleared on disconnect, local reload and slot change so
     * the next key write is not skipped.
     */
    byte[][] savedKeys;

    public DeviceSession(Context context) {
        super(context);
    }

    @Override public boolean configure(boolean fastBleMode, boolean reloadLocal, boolean noKeyExchange, boolean discardEvents) {
        boolean ok = super.configure(fastBleMode, reloadLocal, noKeyExchange, discardEvents);
        if (reloadLocal) {
            store.load(getContext());
            savedKeys = null;
        }
        return ok;
    }

    @Override protected void onStepChanged(int state) {
        super.onStepChanged(state);
        if (state == 2) {
            String address = getDevice().getAddress();
            SettingRecordBuilder store = this.store;
            if (!address.equals(store.address)) {
                this.store = new SettingRecordBuilder(address);
            }
        } else if (state == 0) {
            savedKeys = null;
        }
    }

    @Override protected SensorProfile[] createProfiles() {
        final SensorProfile[] profiles = {
                new PodDevice(this),
                new JPodRecordService(this),
                new JPodTimedSession(this),
                new FirmwareProfile(this)
        };
        return profiles;
    }

}
