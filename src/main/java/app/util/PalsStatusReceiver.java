/*
 * Passes the pals status broadcast on to one listener, giving it the "status" extra.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tells a screen that the friends' data changed: the broadcast's "status" (0 steps, 1 activity). */
public class PalsStatusReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.branotix.fenvazo.ACTION_PALS_STATUS";

    public interface PalsStatusListener {
        void onStatusChanged(int status);
    }

    private final PalsStatusListener listener;

    public PalsStatusReceiver(PalsStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION.equals(intent.getAction())) {
            // A broadcast without the extra reaches the listener as -1; intents with any other
            // action are ignored.
            listener.onStatusChanged(intent.getIntExtra("status", -1));
        }
    }
}
