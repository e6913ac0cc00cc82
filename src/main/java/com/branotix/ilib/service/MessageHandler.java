/*
 * Registered as a single MessageListener, it relays each upload callback to its own listeners:
 * every call is packed into a message with a code and its values, and handleMessage unpacks it and
 * makes the same call on a listener.
 */
package com.branotix.ilib.service;

import android.os.Message;

import app.ble.gatt.BleGattConnection;
import dispatch.MessageListener;
import util.DownloadProgress;
import util.ProfileMessages;

/**
 * SensorService's upload listeners: each call is posted to every listener's handler and made
 * there.
 */
class MessageHandler extends ProfileMessages<MessageListener> implements MessageListener {
    /**
     * Message codes, one per MessageListener method; handleMessage's switch must match them.
     */
    private static final int UP_STARTED = 1;
    private static final int UP_PROGRESS = 2;
    private static final int UP_COMPLETED = 3;
    private static final int UP_STATUS = 4;

    @Override
    public void onUploadStarted(BleGattConnection connection, int status) {
        sendMessage(UP_STARTED, status, 0, connection);
    }

    @Override
    public void onUploadProgress(BleGattConnection connection, int step, int status) {
        // step goes in arg1 and status in arg2, and they are read back in that order.
        sendMessage(UP_PROGRESS, step, status, connection);
    }

    @Override
    public void onUploadCompleted(BleGattConnection connection) {
        sendMessage(UP_COMPLETED, 0, 0, connection);
    }

    @Override
    public void onProgress(int msgId, DownloadProgress progress) {
        // msgId travels in arg1 and the progress object in obj; no connection is involved.
        sendMessage(UP_STATUS, msgId, 0, progress);
    }

    @Override
    protected boolean handleMessage(MessageListener listener, Message msg) {
        switch (msg.what) {
            case UP_STARTED:
                listener.onUploadStarted((BleGattConnection) msg.obj, msg.arg1);
                return true;
            case UP_PROGRESS:
                listener.onUploadProgress((BleGattConnection) msg.obj, msg.arg1, msg.arg2);
                return true;
            case UP_COMPLETED:
                listener.onUploadCompleted((BleGattConnection) msg.obj);
                return true;
            case UP_STATUS:
                listener.onProgress(msg.arg1, (DownloadProgress) msg.obj);
                return true;
            default:
                // Codes it does not know are left unhandled.
                return false;
        }
    }
}
