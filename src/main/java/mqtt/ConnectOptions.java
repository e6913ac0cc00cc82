/*
 * Holds MQTT connection settings in a string-keyed map filled by the nested Builder, and turns
 * them into a Paho MqttConnectOptions for MqttConnection. Each getter looks up one key and falls
 * back to a fixed default when the key is absent or maps to null. An empty builder therefore still
 * yields usable settings: clean session on, a 60 second keep-alive, a 30 second timeout, and ports
 * 1883 and 8883. Host, ports and the TLS flag are read separately by the connection to build its
 * server URI.
 */
package mqtt;

import android.text.TextUtils;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class ConnectOptions {
    /**
     * This is the Builder's own map instance, not a copy, so setters called on a builder after
     * build() also change every ConnectOptions it produced.
     */
    private Map<String, Object> options;

    private ConnectOptions(Builder builder) {
        this.options = builder.options;
    }

    /**
     * The cast is unchecked, so a stored value of the wrong type fails with ClassCastException at
     * the caller's unboxing or assignment, not here. A key set to null, as after
     * setUserName(null), returns the default, which is an empty string in that case.
     */
    @SuppressWarnings("unchecked")
    private<T> T getOption(String key, T defaultValue) {
        T value = (T) options.get(key);
        return value != null ? value : defaultValue;
    }

    public boolean isAutoReconnect() {
        return getOption("autoReconnect", false);
    }

    public boolean isCleanSession() {
        return getOption("cleanSession", true);
    }

    public boolean isTlsEnabled() {
        return getOption("tlsEnabled", false);
    }

    public int getKeepAlive() {
        return getOption("keepAlive", 60);
    }

    public MqttMessage getLwtMessage() {
        return getOption("lwtMessage", null);
    }

    public String getServerHost() {
        return getOption("serverHost", "");
    }

    public int getServerPort() {
        return getOption("serverPort", 1883);
    }

    public int getTlsPort() {
        return getOption("tlsPort", 8883);
    }

    public int getTimeout() {
        return getOption("timeout", 30);
    }

    public SSLSocketFactory getTlsFactory() {
        return getOption("tlsFactory", null);
    }

    MqttConnectOptions toMqttConnectOptions() {
        String userName;
        String userPwd;
        MqttConnectOptions paho = new MqttConnectOptions();
        paho.setCleanSession(isCleanSession());
        paho.setConnectionTimeout(getTimeout());
        paho.setKeepAliveInterval(getKeepAlive());
        paho.setAutomaticReconnect(isAutoReconnect());
        userName = getUserName();
        userPwd  = getUserPwd();
        // Empty names and passwords are left unset on the Paho options rather than sent as empty
        // credentials; the password is handed over as a char array.
        if( !TextUtils.isEmpty(userName) )
            paho.setUserName(userName);
        if( !TextUtils.isEmpty(userPwd) )
            paho.setPassword(userPwd.toCharArray());

        MqttMessage lwt = getLwtMessage();
        if( lwt != null ) {
            paho.setWill(lwt.getTopic(),
                    lwt.getPayload(), lwt.getQos().getValue(), lwt.isRetained());
        }

        // A socket factory is applied only when TLS is on and one was given; with TLS on and no
        // factory, no socket factory is set here.
        if( isTlsEnabled() ) {
            SSLSocketFactory factory = getTlsFactory();
            if (factory != null)
                paho.setSocketFactory(factory);
        }
        return paho;
    }

    public String getUserName() {
        return getOption("userName", "");
    }

    public String getUserPwd() {
        return getOption("userPwd", "");
    }

    // ConnectOptions Builder
    public static class Builder {
        private Map<String, Object> options = new HashMap<>();

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }

        public Builder setAutoReconnect(boolean autoReconnect) {
            this.options.put("autoReconnect", autoReconnect);
            return this;
        }

        public Builder setCleanSession(boolean cleanSession) {
            this.options.put("cleanSession", cleanSession);
            return this;
        }

        public Builder setLwtMessage(MqttMessage lwtMessage) {
            this.options.put("lwtMessage", lwtMessage);
            return this;
        }

        public Builder setServerHost(String serverHost) {
            this.options.put("serverHost", serverHost);
            return this;
        }

        public Builder setTlsEnabled(boolean tlsEnabled) {
            this.options.put("tlsEnabled", tlsEnabled);
            return this;
        }

        public Builder setTlsFactory(SSLSocketFactory tlsFactory) {
            // A null factory is ignored, so passing null cannot clear a factory set earlier.
            if (tlsFactory != null) {
                this.options.put("tlsFactory", tlsFactory);
            }
            return this;
        }

        public Builder setUserName(String userName) {
            this.options.put("userName", userName);
            return this;
        }

        public Builder setUserPwd(String userPwd) {
            this.options.put("userPwd",userPwd);
            return this;
        }
    }
}
