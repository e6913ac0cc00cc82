package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tells a screen that the friends' data changed: the broadcast's "status" (0 steps, 1 activity). */
public class DateChangeReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.branotix.fenvazo.ACTION_PALS_STATUS";

    public interface DateChangeListener {
        void onDateChanged(int status);
    }

    private final DateChangeListener listener;

    public DateChangeReceiver(DateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION.equals(intent.getAction())) {
            listener.onDateChanged(intent.getIntExtra("status", -1));
        }
    }
}
