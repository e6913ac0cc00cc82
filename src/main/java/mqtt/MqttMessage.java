/*
 * Wraps a Paho message, keeping the topic and an integer type outside it, while payload, QoS,
 * retain, duplicate flag and id come from the Paho object. The public constructor builds outgoing
 * messages, and the package constructor wraps messages that arrive from Paho. Copies share the
 * same Paho object.
 */
package mqtt;

import android.text.TextUtils;

import androidx.annotation.NonNull;


import util.ByteUtils;

public class MqttMessage implements Cloneable {
    private String topic = "test";
    private org.eclipse.paho.client.mqttv3.MqttMessage mqttMessage = new org.eclipse.paho.client.mqttv3.MqttMessage();
    private int type;

    public MqttMessage(int type, String topic, PodDevice qos) {
        this.type = type;
        this.setTopic(topic);
        this.setQos(qos);
    }

    // Internally used
    MqttMessage(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
        // The type stays 0 for messages wrapped here.
        this.setTopic(topic);
        this.mqttMessage = message;
    }

    /**
     * The copy shares the same org.eclipse.paho.client.mqttv3.MqttMessage, so payload, qos or retain changes on one show on the other.
     * clone() behaves the same way.
     */
    public MqttMessage(MqttMessage other) {
        this.type = other.type;
        this.topic = other.topic;
        this.mqttMessage = other.mqttMessage;
    }

    private String describe(boolean dumpPayload) {
        StringBuilder sb = new StringBuilder();
        sb.append("{id=").append(getId())
                .append(", type=").append(type)
                .append(", topic=").append(getTopic())
                .append(", qos=").append(getQos())
                .append(", dup=").append(isDuplicate())
                .append(", retain=").append(isRetained());
        byte[] data = getPayload();
        // The length is printed in both forms; toDebugString also adds the bytes themselves,
        // joined by spaces.
        sb.append(", len=").append(data.length);
        if( dumpPayload ) {
            sb.append(", data=[")
                    .append(ByteUtils.join(data, " "))
                    .append(']');
        }
        sb.append('}');
        return sb.toString();
    }

    public boolean isDuplicate() { return mqttMessage.isDuplicate(); }
    public boolean isRetained() { return mqttMessage.isRetained(); }

    @NonNull
    @Override
    public Object clone() {
        return new MqttMessage(this);
    }

    public boolean isValid() {
        // A topic of only spaces was trimmed to empty on set and fails here. A non-retained
        // message with zero payload bytes also fails.
        if( TextUtils.isEmpty(topic) ) return false;
        // A retained message may have an empty payload
        if( isRetained() ) return true;
        byte[] data = getPayload();
        return (data.length != 0);
    }

    // Internally used
    org.eclipse.paho.client.mqttv3.MqttMessage getMqttMessage() { return mqttMessage; }

    public int getId() { return mqttMessage.getId(); }

    public @NonNull byte[] getPayload() {
        return mqttMessage.getPayload();
    }

    public @NonNull PodDevice getQos() {
        return PodDevice.fromValue(mqttMessage.getQos());
    }

    public void setPayload(byte[] payload) {
        // Null becomes an empty array, which keeps getPayload non-null for describe and isValid.
        if( payload == null ) payload = new byte[0];
        mqttMessage.setPayload(payload);
    }

    public void setQos(PodDevice qos) {
        // Null falls back to PodDevice.DEFAULT; getQos maps the stored int back through
        // PodDevice.fromValue.
        if( qos == null ) qos = PodDevice.DEFAULT;
        mqttMessage.setQos(qos.getValue());
    }

    public void setRetained(boolean retained) {
        mqttMessage.setRetained(retained);
    }

    public void setTopic(String topic) {
        // Null becomes empty and surrounding whitespace is removed, so getTopic never returns
        // null.
        if( topic == null ) topic = "";
        this.topic = topic.trim();
    }

    public String toDebugString() {
        return describe(true);
    }

    public String getTopic() {
        return topic;
    }

    public int getType() {
        return type;
    }

    @NonNull
    @Override
    public String toString() {
        return describe(false);
    }
}
