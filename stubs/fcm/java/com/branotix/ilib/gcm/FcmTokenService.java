// Stand-in for Firebase Cloud Messaging (push delivery): it hands the token and sender id the app
// registers with, and delivers a message it is given to the app's receiver as FCM would, as the
// broadcast com.branotix.gcm.ACTION_RECV_MESSAGE with the PushMessage under "gcm-content". The
// server replacement's PushListener is the usual caller of deliver. A care giver's remote-care
// request ("icareu") also goes, as a local ACTION_ICU_MON broadcast, to SensorService.
package com.branotix.ilib.gcm;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

public class FcmTokenService {

    private static final String TOKEN = "fcm-" + UUID.randomUUID();

    public static String getToken() {
        return TOKEN;
    }

    public static String getSenderId() {
        return "fenvazo-push";
    }

    /** Delivers one message from the named app ("ilife", "qsports", "icareu") to the app. */
    public static void deliver(Context context, String from, String data) {
        Intent intent = new Intent(PushMessage.ACTION_RECV_MESSAGE).setPackage(context.getPackageName())
                .putExtra("gcm-content", new PushMessage(from, data));
        context.sendBroadcast(intent);
        if (from.contains("icareu")) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_ICU_MON").putExtras(intent));
        }
    }
}
