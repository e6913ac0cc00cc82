/*
 * Turns each ServiceCallback call into a message with its own id, packing ints into arg1 and arg2
 * and the object into obj, and hands it to the inherited sendMessage. Later, handleMessage unpacks
 * a message by its id and invokes the same method on the callback it is given. ProfileMessages
 * decides which thread delivers the messages and which callbacks receive them.
 */
package com.branotix.ilib.service;

import android.os.Message;

import app.ble.gatt.BleGattConnection;

import util.DownloadProgress;
import util.ProfileMessages;

public class CallbackDispatcher extends ProfileMessages<ServiceCallback> implements ServiceCallback
{
    // message ids posted to the handler
    private static final int CB_CONN_EVENT    = 20;
    private static final int CB_DATA_RECEIVED = 21;
    private static final int CB_GATT_STATUS   = 22;
    private static final int CB_PROGRESS      = 23;
    private static final int CB_MESSAGE       = 24;

    /**
     * Package-private, so only code in this package can create a dispatcher.
     */
    CallbackDispatcher(){ }

    @Override
    public void onGattStatus(BleGattConnection connection, int status)
    {
        this.sendMessage(CB_GATT_STATUS, status, 0, connection);
    }

    @Override
    public void onDataReceived(BleGattConnection connection, Object data, int status)
    {
        // A message has a single obj slot, so the connection and the data are paired in a
        // ProfileValue, and handleMessage reads them back as first and second.
        final ProfileMessages.ProfileValue value = new ProfileMessages.ProfileValue(connection, data);
        this.sendMessage(CB_DATA_RECEIVED, status, 0, value);
    }

    @Override
    public void onConnectionEvent(BleGattConnection connection, int connectionState, int status)
    {
        // The state goes in arg1 and the status in arg2, and the CB_CONN_EVENT case reads them
        // back in that same order.
        this.sendMessage(CB_CONN_EVENT, connectionState, status, connection);
    }

    @Override
    public void onMessage(int msgId, Object data)
    {
        this.sendMessage(CB_MESSAGE, msgId, 0, data);
    }

    @Override
    public void onProgress(int percent, DownloadProgress progress)
    {
        this.sendMessage(CB_PROGRESS, percent, 0, progress);
    }

    @Override
    protected boolean handleMessage(ServiceCallback callback, Message msg)
    {
        boolean handled = true;

        switch (msg.what)
        {
        case CB_GATT_STATUS:        callback.onGattStatus((BleGattConnection) msg.obj, msg.arg1);                   break;
        case CB_DATA_RECEIVED:      callback.onDataReceived((BleGattConnection)((ProfileMessages.ProfileValue) msg.obj).first,
                                                            ((ProfileMessages.ProfileValue) msg.obj).second, msg.arg1);   break;
        case CB_CONN_EVENT:         callback.onConnectionEvent((BleGattConnection) msg.obj, msg.arg1, msg.arg2);    break;
        case CB_MESSAGE:            callback.onMessage(msg.arg1, msg.obj);                                          break;
        case CB_PROGRESS:           callback.onProgress(msg.arg1, (DownloadProgress) msg.obj);                        break;

        // Unknown ids return false, which tells the caller that this dispatcher did not consume
        // the message.
        default:                    handled = false;                                                                break;
        }

        return handled;
    }
    
}
