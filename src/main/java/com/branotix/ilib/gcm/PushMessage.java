package com.branotix.ilib.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message as the app receives it: the sending app's name ("ilife", "qsports", "icareu")
 * and the message text (JSON). It travels in intents under "gcm-content".
 */
public class PushMessage implements Parcelable {

    public static final String ACTION_RECV_MESSAGE = "com.branotix.gcm.ACTION_RECV_MESSAGE";

    private final String from;
    private final String message;

    public PushMessage(String from, String message) {
        this.from = from != null ? from : "";
        this.message = message != null ? message : "";
    }

    /** From a notification's extras: "from" and "message". */
    public PushMessage(Bundle extras) {
        this(extras.getString("from"), extras.getString("message"));
    }

    /** The broadcast that hands the message of a notification's extras to the app's receiver. */
    public static Intent fromBundle(Bundle extras) {
        return new Intent(ACTION_RECV_MESSAGE).putExtra("gcm-content", new PushMessage(extras));
    }

    public String getFrom() {
        return from;
    }

    public String getAppName() {
        return from;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return message;
    }

    public String getContent() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(from);
        out.writeString(message);
    }

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            return new PushMessage(in.readString(), in.readString());
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
}
