/*
 * Holds a parcelable problem report: an issue type, the remedy to apply, an elapsed-realtime
 * timestamp, and optionally missing permissions, a source hint, a flag and a reply code. Events
 * travel as the "uhoh-content" extra of an intent. createIntent builds a request or reply intent,
 * fromIntent reads the event back, and sendReply stamps a reply code and sends the reply through
 * LocalBroadcastManager inside the process. writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package com.branotix.ilib.service;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Locale;

public class UhOhEvent implements Parcelable, Cloneable {

    /**
     * Constants fall into three ordinal ranges. getGroup and getRemedy compare ordinals, so a new
     * constant must sit in the right range to be grouped and handled correctly.
     */
    public enum IssueType {
        APP_SERVICE_NOT_RUNNING,        // group 1
        APP_KILLED_BY_SYSTEM,
        APP_PERMISSION_LACKS,
        APP_SENSOR_CONNECTOR_STOP,
        NLS_SERVICE_INCONSISTENT,       // group 2
        BLE_CANNOT_DISABLE_BLUETOOTH,   // group 3
        BLE_CANNOT_ENABLE_BLUETOOTH,
        BLE_SCAN_FAILED,
        BLE_CONNECT_FAILED,
        BLE_UNKNOWN_ERROR;

        /**
         * Example: BLE_SCAN_FAILED has ordinal 7, which is below neither 4 nor 5, so it is in
         * group 3.
         */
        public int getGroup() {
            final int ord = this.ordinal();
            if (ord < NLS_SERVICE_INCONSISTENT.ordinal())
                return 1;
            if (ord < BLE_CANNOT_DISABLE_BLUETOOTH.ordinal())
                return 2;
            return 3;
        }

        /**
         * Default remedy when none is given: scan, connect and unknown BLE errors reset BLE, while
         * killed, permission-lacking and sensor-stop issues get NOP.
         */
        public Remedy getRemedy() {
            if (this == APP_SERVICE_NOT_RUNNING)
                return Remedy.RESTART_APP;
            if (this == NLS_SERVICE_INCONSISTENT)
                return Remedy.RESET_NLS;
            if (this == BLE_CANNOT_DISABLE_BLUETOOTH || this == BLE_CANNOT_ENABLE_BLUETOOTH)
                return Remedy.RESTART_PHONE;
            if (this.ordinal() >= BLE_SCAN_FAILED.ordinal())
                return Remedy.RESET_BLE;
            return Remedy.NOP;
        }
    }

    public enum Remedy {
        NOP,                // no operation
        SET_ENABLED,
        SET_DISABLED,
        RESET_NLS,
        RESET_BLE,
        RESET_QBAND,
        RESTART_APP,
        RESTART_PHONE;
    }

    public final IssueType issue;   // 出了什麼問題
    public final Remedy remedy;     // 該怎麼處理
    public final long timestamp;    // 以SystemClock.elapsedRealtime()的格式為主
    /**
     * Created empty only for APP_PERMISSION_LACKS by the issue constructor and may be null
     * otherwise; getLackPerms turns null into an empty array.
     */
    ArrayList<String> lackPerms;    // if issue == APP_PERMISSION_LACKS
    public int srcHint;
    public boolean lbs;
    int replyCode;                  // reply用的code

    private static final String TAG = UhOhEvent.class.getSimpleName();

    public static final Creator<UhOhEvent> CREATOR = new Creator<UhOhEvent>() {

        @Override
        public UhOhEvent createFromParcel(Parcel source) {
            return new UhOhEvent(source);
        }

        @Override
        public UhOhEvent[] newArray(int size) {
            return new UhOhEvent[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, with both enums read back as
     * Serializable.
     */
    public UhOhEvent(final Parcel src) {
        timestamp = src.readLong();
        issue = (IssueType) src.readSerializable();
        remedy = (Remedy) src.readSerializable();
        lackPerms = src.createStringArrayList();
        srcHint = src.readInt();
        lbs = src.readByte() != 0;
        replyCode = src.readInt();
    }

    /**
     * A null remedy falls back to the issue's default, so iss must not be null. The timestamp is
     * taken at construction.
     */
    public UhOhEvent(final IssueType iss, final Remedy rem) {
        issue = iss;
        remedy = rem != null ? rem : iss.getRemedy();
        timestamp = SystemClock.elapsedRealtime();
        if (iss == IssueType.APP_PERMISSION_LACKS)
            lackPerms = new ArrayList<String>();
    }

    /**
     * The permission list is copied into a new list, so changing the clone's list leaves the
     * source untouched.
     */
    public UhOhEvent(final UhOhEvent clone) {
        issue = clone.issue;
        remedy = clone.remedy;
        timestamp = clone.timestamp;
        lackPerms = clone.lackPerms != null ? new ArrayList<String>(clone.lackPerms) : null;
        srcHint = clone.srcHint;
        lbs = clone.lbs;
        replyCode = clone.replyCode;
    }

    /**
     * Returns null when the extra is missing.
     */
    public static UhOhEvent fromIntent(final Intent intent) {
        return intent.getParcelableExtra("uhoh-content");
    }

    /**
     * A true request selects the event action, otherwise the reply action; the event itself is
     * attached as the extra.
     */
    Intent createIntent(final boolean request) {
        final Intent intent = new Intent(request ? "com.branotix.uhoh.ACTION_UHOHEVENT" : "com.branotix.uhoh.ACTION_REPLY");
        intent.putExtra("uhoh-content", this);
        return intent;
    }

    @Override
    public Object clone() {
        return new UhOhEvent(this);
    }

    public String[] getLackPerms() {
        if (lackPerms != null)
            return lackPerms.toArray(new String[lackPerms.size()]);
        return new String[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void sendReply(final Context context, final int code) {
        // Set before createIntent, so the code is written into the parceled extra.
        replyCode = code;
        final Intent intent = createIntent(false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{issue=%s, remedy=%s, timestamp=%d, lackPerms=%s, srcHint=%d, lbs=%b, replyCode=%d}",
                issue, remedy, timestamp, lackPerms != null ? lackPerms.toString() : "null", srcHint, lbs, replyCode);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeSerializable(issue);
        dest.writeSerializable(remedy);
        dest.writeStringList(lackPerms);
        dest.writeInt(srcHint);
        dest.writeByte((byte) (lbs ? 1 : 0));
        dest.writeInt(replyCode);
    }
}
