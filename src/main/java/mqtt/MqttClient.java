/*
 * Builds one client id from the device id, package name and an optional prefix, creates
 * MqttConnections that all use it, and holds the single Callback those connections report to. The
 * Callback's publish-error and message methods only log by default.
 */
package mqtt;

import android.content.Context;

import logging.Logger;

import util.LinkUtils;

import util.NetworkUtils;

import java.util.Locale;
import java.util.Random;

public class MqttClient {
    private static final String LOG_TAG = "a";

    Callback listener;
    protected Context context;
    private String clientId;

    public MqttClient(Context apiContext, String clientNamePrefix) {
        // Keeps the application context, so the client holds no reference to a shorter-lived
        // context such as the caller's.
        this.context = apiContext.getApplicationContext();
        this.clientId = buildClientId(context, clientNamePrefix, 0, false);
    }

    private static String buildClientId(Context context, String prefix, int colorId, boolean random) {
        // Session identity: id + package name
        String id = NetworkUtils.getDeviceUuid(context) + "/" + context.getPackageName();

        if( random ) {
            Random rnd = new Random();
            id += rnd.nextInt() + 35;
        }

        if( prefix == null ) prefix = "";
        else prefix = prefix.trim();

        String md5 = LinkUtils.encode(id);

        // With prefix " dev " and colorId 0, the result is "dev", then the encoded id, then "0".
        return String.format(Locale.US, "%s%s%d", prefix, md5, colorId);
    }

    public String getClientId() {
        return clientId;
    }

    public MqttConnection createConnection(ConnectOptions options, boolean connect) {
        // Every call makes a separate connection with its own Paho client but the same client id.
        MqttConnection connection = new MqttConnection(this, options);
        if(connect) connection.connect();
        return connection;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public static class Callback {
        // Subclasses are expected to override this
        public void onConnectionLost(MqttConnection connection, Throwable error) {
            throw null;
        }

        public void onPublishError(MqttConnection connection, MqttMessage msg, Throwable err) {
            Logger.log(LOG_TAG, "[MQTT] onPublishMessage, err="+err);
        }

        public void onMessageReceived(MqttConnection connection, MqttMessage msg) {
            Logger.log(LOG_TAG, "[MQTT] onReceivedMessage, msg="+msg.toDebugString());
        }
    }
}
