/*
 * Keeps a map of tags to the uptime at which each expires: keepConnection adds a tag and connects,
 * or removes tags and releases when none remain. One expiryCheck runnable on a main-looper handler
 * is posted at the earliest finite expiry; it drops expired tags and then either releases or posts
 * itself again. Band state and live values go out only once a band address is known, the
 * connection is up and the listener allows the message.
 */
package com.branotix.ilib.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.fenvazo.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.fitness.AppSettings;
import logging.Logger;
import mqtt.ConnectOptions;
import mqtt.MqttClient;
import mqtt.MqttConnection;
import mqtt.MqttMessage;
import mqtt.PodDevice;

/**
 * The remote-care relay: while any asker keeps it (keepConnection with a tag and a duration), it
 * holds an MQTT connection to the relay broker and publishes the monitored band's state and live
 * values under "@indicator/icu/&lt;band address&gt;/". When the last tag is released it disconnects
 * and reports onReleased(0), when the last tag runs out onReleased(1).
 */
public class MqttConnectionManager {
    /** Token of SensorService's delayed runs that belong to the relay. */
    public static final Object TAG = "MqttConnectionManager";

    /**
     * Topics are TOPIC_BASE, the band address, a slash and "state" or "measure".
     */
    static final String TOPIC_BASE = "@indicator/icu/";
    /**
     * Message types passed to MqttMessage: one for the band state, one for live values.
     */
    static final int TYPE_STATE = 1;
    static final int TYPE_MEASURE = 2;

    public interface ConnectionListener {
        void onConnectionStateChanged(MqttConnection.ConnectionState newState, Throwable e);

        /**
         * Checked by publish before each message goes out; false drops it.
         */
        boolean isMessageAllowed(MqttMessage msg);

        void onReleased(int reason);
    }

    private final ConnectionListener listener;
    private final MqttClient client;
    private final ConnectOptions options;
    /**
     * postAtTime counts in uptimeMillis, the same base as the keepers' expiry times.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Tag to the uptime at which it runs out. */
    private final Map<String, Long> keepers = new HashMap<>();
    private MqttConnection connection;
    private String deviceAddress;
    private boolean active;
    /**
     * The band's last reported state, kept so that it can be published again after a reconnect.
     */
    private int snrState;
    private int devState;
    private boolean configMode;

    /**
     * Example: with tags expiring at 1000 and 5000 ms, the run at 1000 removes the first and posts
     * the check again for 5000; at 5000 the map empties and release(1) runs.
     */
    private final Runnable expiryCheck = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            Iterator<Long> it = keepers.values().iterator();
            while (it.hasNext()) {
                if (it.next() <= now) {
                    it.remove();
                }
            }
            if (keepers.isEmpty()) {
                release(1);
            } else {
                scheduleExpiry();
            }
        }
    };

    public MqttConnectionManager(Context context, ConnectionListener listener) {
        this.listener = listener;
        this.client = new MqttClient(context, "fenvazo");
        this.options = new ConnectOptions.Builder()
                .setServerHost(context.getString(R.string.relay_server_host))
                .setCleanSession(true)
                .build();
        client.setListener(new MqttClient.Callback() {
            @Override
            public void onConnectionLost(MqttConnection conn, Throwable error) {
                Logger.d("MQTT", "[MQTT] state=%s, err=%s", conn.getState(), error);
                if (conn.getState() == MqttConnection.ConnectionState.CONNECTED) {
                    // When the callback reports a CONNECTED state, the band state is published
                    // again, so the retained state on the broker is current.
                    publishState();
                }
                MqttConnectionManager.this.listener.onConnectionStateChanged(conn.getState(), error);
            }
        });
    }

    /**
     * keep adds the tag for duration ms (0 or less: until released) and connects; !keep removes
     * the tag, or every tag with its prefix when it ends in '*'.
     */
    public void keepConnection(boolean keep, String tag, long duration) {
        if (keep) {
            // A duration of 0 or less is stored as Long.MAX_VALUE, which scheduleExpiry skips, so
            // that tag leaves only through a release or a reset. Keeping a tag again replaces its
            // expiry; for example, duration 60000 at uptime 10000 gives 70000.
            keepers.put(tag, duration > 0 ? SystemClock.uptimeMillis() + duration : Long.MAX_VALUE);
            if (connection == null) {
                // The connection object is made once and reused after a release; only
                // resetConnection drops it.
                connection = client.createConnection(options, false);
            }
            connection.connect();
            // The new tag may now be the first to expire, so the check is rescheduled.
            scheduleExpiry();
            return;
        }
        if (tag.endsWith("*")) {
            String prefix = tag.substring(0, tag.length() - 1);
            keepers.keySet().removeIf(key -> key.startsWith(prefix));
        } else {
            keepers.remove(tag);
        }
        // The pending check stays posted; if it fires for a removed tag, it finds nothing expired
        // and reschedules. Removing a tag from an already empty map still runs release(0).
        if (keepers.isEmpty()) {
            release(0);
        }
    }

    private void scheduleExpiry() {
        // Removing first keeps at most one check pending.
        handler.removeCallbacks(expiryCheck);
        long next = Long.MAX_VALUE;
        for (long until : keepers.values()) {
            next = Math.min(next, until);
        }
        // When every tag is kept until released, nothing is posted.
        if (next != Long.MAX_VALUE) {
            handler.postAtTime(expiryCheck, next);
        }
    }

    private void release(int reason) {
        handler.removeCallbacks(expiryCheck);
        keepers.clear();
        // The connection object stays for reuse, and the listener learns the reason: 0 released, 1
        // ran out.
        if (connection != null) {
            connection.disconnect(0);
        }
        listener.onReleased(reason);
    }

    /** Drops every tag and the connection, without a report. */
    public void resetConnection() {
        handler.removeCallbacks(expiryCheck);
        keepers.clear();
        if (connection != null) {
            connection.disconnect(0);
            connection = null;
        }
    }

    public MqttConnection.ConnectionState getConnectionState() {
        // Without a connection the state counts as DISCONNECTED.
        return connection != null ? connection.getState() : MqttConnection.ConnectionState.DISCONNECTED;
    }

    public boolean isConnected() {
        return getConnectionState() == MqttConnection.ConnectionState.CONNECTED;
    }

    /** While active (a care giver watches), live values are relayed. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void updateMonitorDevice(AppSettings.DeviceInfo device, boolean publish) {
        // A null device clears the address, which stops every publish.
        deviceAddress = device != null ? device.address : null;
        if (publish) {
            publishState();
        }
    }

    public void refreshMonitorDevice(AppSettings.DeviceInfo device, boolean publish) {
        updateMonitorDevice(device, publish);
    }

    public void updateSnrState(BleDevice device, int snrState, int devState, boolean configMode) {
        // A null device keeps the previous address, and the state is published either way.
        if (device != null) {
            deviceAddress = device.getAddress();
        }
        this.snrState = snrState;
        this.devState = devState;
        this.configMode = configMode;
        publishState();
    }

    /** Relays one live value of the band while active. */
    public void onMeasure(BleDevice device, Object data) {
        if (!active || data == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // The payload holds the wall-clock time, the data's simple class name as kind and its
            // string form as value.
            json.put("time", System.currentTimeMillis());
            json.put("kind", data.getClass().getSimpleName());
            json.put("value", String.valueOf(data));
            publish(TYPE_MEASURE, "measure", json, false);
        } catch (JSONException e) {
            Logger.e("MQTT", "bad measure", e);
        }
    }

    private void publishState() {
        try {
            JSONObject json = new JSONObject();
            json.put("snr", snrState);
            json.put("dev", devState);
            json.put("config", configMode);
            // Retained, so a new subscriber gets the latest state at once.
            publish(TYPE_STATE, "state", json, true);
        } catch (JSONException e) {
            Logger.e("MQTT", "bad state", e);
        }
    }

    private void publish(int type, String topic, JSONObject json, boolean retained) {
        // Messages are dropped, not queued, when there is no address or no live connection.
        if (deviceAddress == null || !isConnected()) {
            return;
        }
        // Delivered with the AT_LEAST_ONCE level taken from PodDevice.
        MqttMessage message = new MqttMessage(type, TOPIC_BASE + deviceAddress + "/" + topic, PodDevice.AT_LEAST_ONCE);
        message.setPayload(json.toString().getBytes(StandardCharsets.UTF_8));
        message.setRetained(retained);
        if (listener.isMessageAllowed(message)) {
            connection.publish(message);
        }
    }
}
