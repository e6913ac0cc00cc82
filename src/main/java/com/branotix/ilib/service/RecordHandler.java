/*
 * Turns listener callbacks into handler messages and replays them on the receiving side. Each
 * callback puts its int arguments in arg1 and arg2 and the connection in obj. When a callback also
 * carries a long or an object, obj holds a ProfileValue pairing the connection with that value.
 * handleMessage reads msg.what, rebuilds the arguments and calls the matching listener method, so
 * each sender and its switch case must change together.
 */
package com.branotix.ilib.service;

import android.os.Message;

import com.branotix.bluetooth.le.profile.jpod.JPodLocation;

import app.ble.callback.ProfileListener;
import app.ble.gatt.BleGattConnection;
import util.ProfileMessages;

/**
 * SensorService's state listeners: the sensor state and the band profile's reads and writes are
 * posted to every listener's handler and made there.
 */
class RecordHandler extends ProfileMessages<ProfileListener> implements ProfileListener {
    /**
     * These codes are the msg.what values that link each sender to its case in handleMessage, so
     * they must stay distinct.
     */
    private static final int PR_STATE = 1;
    private static final int PR_ROLE = 2;
    private static final int PR_DEVICE_ID = 3;
    private static final int PR_PARAMETER = 4;
    private static final int PR_RECORD_COUNT = 5;
    private static final int PR_COMMAND = 6;
    private static final int PR_SETTINGS_READ = 7;
    private static final int PR_LOCATION = 8;
    private static final int PR_SETTINGS_WRITTEN = 9;

    @Override
    public void onStateChanged(BleGattConnection connection, int state) {
        sendMessage(PR_STATE, state, 0, connection);
    }

    @Override
    public void onDeviceStatus(BleGattConnection connection, int role) {
        sendMessage(PR_ROLE, role, 0, connection);
    }

    @Override
    public void onDeviceIdRead(BleGattConnection connection, long deviceId, int status) {
        // A long cannot fit in arg1 or arg2, so the device id travels boxed in ProfileValue.second
        // and the status goes in arg1.
        sendMessage(PR_DEVICE_ID, status, 0, new ProfileValue(connection, deviceId));
    }

    @Override
    public void onParameterResult(BleGattConnection connection, int value, int status) {
        // The value goes in arg1 and the status in arg2, the order the PR_PARAMETER case reads
        // them back.
        sendMessage(PR_PARAMETER, value, status, connection);
    }

    @Override
    public void onRecordCountRead(BleGattConnection connection, int count, int status) {
        sendMessage(PR_RECORD_COUNT, count, status, connection);
    }

    @Override
    public void onCommandResult(BleGattConnection connection, int command, int status) {
        sendMessage(PR_COMMAND, command, status, connection);
    }

    @Override
    public void onSettingsRead(BleGattConnection connection, Object settings, int status) {
        // The settings object rides in ProfileValue.second and is passed on uncast.
        sendMessage(PR_SETTINGS_READ, status, 0, new ProfileValue(connection, settings));
    }

    @Override
    public void onLocationRead(BleGattConnection connection, JPodLocation location, int status) {
        sendMessage(PR_LOCATION, status, 0, new ProfileValue(connection, location));
    }

    @Override
    public void onSettingsWritten(BleGattConnection connection, int status) {
        sendMessage(PR_SETTINGS_WRITTEN, status, 0, connection);
    }

    @Override
    protected boolean handleMessage(ProfileListener listener, Message msg) {
        // obj is either a ProfileValue or the bare connection, and value stays null for the bare
        // case. Only the device id, settings and location cases read value.second, and their
        // senders always wrap.
        ProfileValue value = msg.obj instanceof ProfileValue ? (ProfileValue) msg.obj : null;
        BleGattConnection connection = (BleGattConnection) (value != null ? value.first : msg.obj);
        switch (msg.what) {
            case PR_STATE:
                listener.onStateChanged(connection, msg.arg1);
                return true;
            case PR_ROLE:
                listener.onDeviceStatus(connection, msg.arg1);
                return true;
            case PR_DEVICE_ID:
                // The unboxing cast matches the Long boxed from deviceId when the message was
                // sent.
                listener.onDeviceIdRead(connection, (Long) value.second, msg.arg1);
                return true;
            case PR_PARAMETER:
                listener.onParameterResult(connection, msg.arg1, msg.arg2);
                return true;
            case PR_RECORD_COUNT:
                listener.onRecordCountRead(connection, msg.arg1, msg.arg2);
                return true;
            case PR_COMMAND:
                listener.onCommandResult(connection, msg.arg1, msg.arg2);
                return true;
            case PR_SETTINGS_READ:
                listener.onSettingsRead(connection, value.second, msg.arg1);
                return true;
            case PR_LOCATION:
                listener.onLocationRead(connection, (JPodLocation) value.second, msg.arg1);
                return true;
            case PR_SETTINGS_WRITTEN:
                listener.onSettingsWritten(connection, msg.arg1);
                return true;
            // Codes outside 1 to 9 call no listener and return false.
            default:
                return false;
        }
    }
}
