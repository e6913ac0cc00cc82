/*
 * Packs each of four BleEventListener calls into one message: an EV_ code, two ints (arg1 and
 * arg2) and an object carrying the remaining arguments. handleMessage unpacks it by the same code.
 * Each dispatch method and its case must agree on the object's shape, because handleMessage casts
 * without checking, and a mismatch throws ClassCastException when the message is handled.
 */
package dispatch;

import android.os.Message;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.BleDeviceInfo;

import java.util.UUID;

import app.ble.callback.BleEventListener;
import app.ble.gatt.BleGattConnection;
import util.ProfileMessages;

/**
 * SensorService's data listeners: each dispatch call is posted to every listener's handler and
 * turned back into the BleEventListener call there.
 */
public class BleEventDispatcher extends ProfileMessages<BleEventListener> {
    /**
     * Each code pairs one dispatch method with one case in handleMessage, so the codes must stay
     * distinct.
     */
    private static final int EV_STATE = 1;
    private static final int EV_MODE = 2;
    private static final int EV_DATA = 3;
    private static final int EV_INFO = 4;

    /** A connect or disconnect ended: the status and the new state ride in arg1 and arg2. */
    public void dispatchStateChanged(BleGattConnection connection, BleDevice device, int status, int state) {
        sendMessage(EV_STATE, status, state, new ProfileValue(connection, device));
    }

    public void dispatchModeChanged(BleGattConnection connection, int mode) {
        // The mode rides in arg1, and the connection alone is the object, so EV_MODE casts msg.obj
        // directly rather than unpacking a ProfileValue.
        sendMessage(EV_MODE, mode, 0, connection);
    }

    public void dispatchData(BleGattConnection connection, UUID uuid, Object data) {
        // Three references fit neither the two-slot ProfileValue nor the ints, so they travel in
        // an array that the EV_DATA case reads back by index 0, 1 and 2.
        sendMessage(EV_DATA, 0, 0, new Object[]{connection, uuid, data});
    }

    public void dispatchInfo(BleGattConnection connection, BleDeviceInfo info) {
        sendMessage(EV_INFO, 0, 0, new ProfileValue(connection, info));
    }

    @Override
    protected boolean handleMessage(BleEventListener listener, Message msg) {
        switch (msg.what) {
            case EV_STATE: {
                ProfileValue value = (ProfileValue) msg.obj;
                listener.onConnectionResult((BleGattConnection) value.first, (BleDevice) value.second, msg.arg1, msg.arg2);
                return true;
            }
            case EV_MODE:
                listener.onStatus((BleGattConnection) msg.obj, msg.arg1);
                return true;
            case EV_DATA: {
                Object[] args = (Object[]) msg.obj;
                listener.onProfileValue((BleGattConnection) args[0], (UUID) args[1], args[2]);
                return true;
            }
            case EV_INFO: {
                ProfileValue value = (ProfileValue) msg.obj;
                listener.onDeviceInfo((BleGattConnection) value.first, (BleDeviceInfo) value.second);
                return true;
            }
            // An unknown code returns false, so the message counts as not handled by this
            // dispatcher.
            default:
                return false;
        }
    }
}
