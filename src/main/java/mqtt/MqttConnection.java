/*
 * Wraps one Paho MqttAndroidClient for a single server, tracks a four-value connection state, and
 * forwards state changes, publish failures and incoming messages to the owning MqttClient's
 * Callback. Paho reports back through the shared mqttCallback and through per-call action
 * listeners, and these route every state change through setState. Instances come from
 * MqttClient.createConnection, and publish only goes to Paho once connect has reached CONNECTED.
 * With TLS on, connect replaces the process-wide HTTPS hostname verifier, and the override stays
 * in place until disconnect restores the saved one.
 */
package mqtt;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttConnection {
    /**
     * Captured once when the class loads, before any connection overrides the default. It serves
     * both as the fallback inside the override and as the value restored on disconnect.
     */
    private static HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    /**
     * Tracing is enabled with this handler, so all trace output is discarded.
     */
    private static final MqttTraceHandler noOpListener = new MqttTraceHandler() {
        @Override
        public void traceDebug(String tag, String status) {}
        @Override
        public void traceError(String tag, String event) {}
        @Override
        public void traceException(String tag, String key, Exception err){}
    };

    private MqttClient client;
    private ConnectOptions options;
    private MqttAndroidClient asyncClient;
    private ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * Copied from the options when connect runs, and cleared only when a disconnect completes or
     * fails; while it is true, connect() does nothing.
     */
    private boolean autoReconnect;
    private boolean hostnameVerifierOverridden;

    private final MqttCallbackExtended mqttCallback = new MqttCallbackExtended() {
        @Override
        public void connectionLost(Throwable cause) {
            setState(ConnectionState.DISCONNECTED, cause);
        }

        @Override
        public void connectComplete(boolean auto, String uri) {
            setState(ConnectionState.CONNECTED, null);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token){
            if(client.listener != null) {
                // The token's user context is the wrapper message that publish passed to Paho.
                MqttMessage msg = (MqttMessage) token.getUserContext();
                client.listener.onPublishError(MqttConnection.this, msg, null);
            }
        }

        @Override
        public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
            if(client.listener != null) {
                client.listener.onMessageReceived(MqttConnection.this,
                        new MqttMessage(topic, message));
            }
        }
    };

    MqttConnection(@NonNull MqttClient client, @NonNull ConnectOptions options) {
        final String prefix = options.isTlsEnabled() ? "ssl" : "tcp";
        final int port = options.isTlsEnabled()? options.getTlsPort(): options.getServerPort();
        final String serverUri = String.format(Locale.US, "%s://%s:%d", prefix, options.getServerHost(), port);

        this.client = client;
        this.options = options;
        this.asyncClient = new MqttAndroidClient(client.context, serverUri, client.getClientId(), MqttAndroidClient.Ack.AUTO_ACK);
        this.asyncClient.setTraceCallback(noOpListener);
        this.asyncClient.setTraceEnabled(true);
        this.asyncClient.setCallback(mqttCallback);
    }

    public void connect() {
        // Returns silently when a connect is in progress, the connection is already up or
        // disconnecting, or auto-reconnect was enabled by an earlier connect that no disconnect
        // has ended.
        if(state != ConnectionState.DISCONNECTED || this.autoReconnect) {
            return;
        }

        IMqttActionListener listener = new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                setState(ConnectionState.CONNECTED, null);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable anException) {
                // 32100: the client is already connected
                if (anException instanceof MqttException &&
                        ((MqttException) anException).getReasonCode() == 32100) {
                    setState(ConnectionState.CONNECTED, null);
                } else {
                    setState(ConnectionState.DISCONNECTED, anException);
                }
            }
        };

        try {
            // Options are converted before the state moves to CONNECTING, so a failure here still
            // goes through onFailure and reports DISCONNECTED with the error.
            MqttConnectOptions paho = options.toMqttConnectOptions();
            this.autoReconnect = options.isAutoReconnect();
            setState(ConnectionState.CONNECTING, null);
            if(options.isTlsEnabled()) {
                // Replaces the process-wide default verifier until disconnect restores it; hosts
                // other than the MQTT host are still checked by the default one.
                HttpsURLConnection.setDefaultHostnameVerifier(
                        (hostname, sslSession) -> hostname != null
                                && hostname.equalsIgnoreCase(options.getServerHost())
                                ? verifyHostname(hostname, sslSession)
                                : defaultHostnameVerifier.verify(hostname, sslSession));
                hostnameVerifierOverridden = true;
            }
            // Synchronous exceptions from here go to the same onFailure as asynchronous ones, so
            // connect itself does not throw an Exception.
            asyncClient.connect(paho, null, listener);
        } catch (Exception e) {
            listener.onFailure(null, e);
        }
    }

    public void disconnect(final long quiesce) {
        IMqttActionListener listener = new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                setState(ConnectionState.DISCONNECTED, null);
                autoReconnect = false;
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable anException) {
                setState(ConnectionState.DISCONNECTED, anException);
                autoReconnect = false;
            }
        };

        // The previous state decides how a synchronous failure is handled. On an already
        // disconnected connection no state change happens and a thrown exception is swallowed,
        // while Paho's asynchronous failure is still reported with its error.
        ConnectionState beforeState = state;
        try {
            if(beforeState != ConnectionState.DISCONNECTED) {
                setState(ConnectionState.DISCONNECTING, null);
            }
            asyncClient.disconnect(quiesce, null, listener);
        } catch (Exception e) {
            if(beforeState != ConnectionState.DISCONNECTED) {
                listener.onFailure(null, e);
            }
        } finally {
            // Runs whether or not the disconnect call threw, and clearing the flag first makes the
            // restore happen once per override.
            if(hostnameVerifierOverridden) {
                hostnameVerifierOverridden = false;
                HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
            }
        }
    }

    public void publish(final MqttMessage message) {
        // Failures are reported through onPublishError and never thrown: an invalid message, a
        // state other than CONNECTED, or a Paho exception each end in onFailure.
        IMqttActionListener listener = new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {}

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable anException) {
                if(client.listener != null) {
                    client.listener.onPublishError(MqttConnection.this, message, anException);
                }
            }
        };

        if(message == null || !message.isValid()) {
            listener.onFailure(null, new IllegalArgumentException("Invalid"));
            return;
        }

        if(state != ConnectionState.CONNECTED) {
            listener.onFailure(null, new IllegalStateException("Not connected"));
            return;
        }

        try {
            // The wrapper message is passed as the user context, and deliveryComplete reads it
            // back from the token.
            asyncClient.publish(message.getTopic(), message.getMqttMessage(), message, listener);

        } catch (Exception e) {
            listener.onFailure(null, e);
        }
    }

    /**
     * Notifies onConnectionLost whenever the state changes or an error is given, whatever the new
     * state. CONNECTED to CONNECTED with no error is silent, but DISCONNECTED to DISCONNECTED with
     * an error is reported. Listeners read getState to tell which transition happened.
     */
    void setState(@NonNull ConnectionState newState, @Nullable Throwable err) {
        final ConnectionState oldState = this.state;
        this.state = newState;
        if(oldState != newState || err != null) {
            if(client.listener != null) {
                client.listener.onConnectionLost(this, err);
            }
        }
    }

    public ConnectionState getState() {
        return this.state;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    /**
     * Requires a case-insensitive exact match with the configured host. An empty name on either
     * side fails, and the session certificate must also pass the default verifier.
     */
    private boolean verifyHostname(String hostname, SSLSession session) {
        String targetHostname = options.getServerHost();
        return !TextUtils.isEmpty(hostname)
                && !TextUtils.isEmpty(targetHostname)
                && hostname.compareToIgnoreCase(targetHostname) == 0
                && defaultHostnameVerifier.verify(hostname, session);
    }


    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }
}
