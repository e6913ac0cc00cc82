package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells a screen how the band sync goes: the broadcast's "status" (0 started, 1 finished, 2
 * settings written), on which screens rebuild their options menu.
 */
public class SyncStatusReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.branotix.fenvazo.ACTION_SYNC_STATUS";

    public interface OptionsMenuCallback {
        void onUpdate(int status);
    }

    private final OptionsMenuCallback callback;

    public SyncStatusReceiver(OptionsMenuCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION.equals(intent.getAction())) {
            callback.onUpdate(intent.getIntExtra("status", -1));
        }
    }
}
