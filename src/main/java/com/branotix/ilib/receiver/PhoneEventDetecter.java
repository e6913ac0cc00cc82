/*
 * Registers one receiver for notification broadcasts, phone-state changes and clock changes. It
 * turns each intent into an Event with toEvent and passes only non-null events to the listener.
 * The ringing and answered flags persist across broadcasts, so call events depend on RINGING
 * arriving before OFFHOOK or IDLE. start and stop pair up, and calling stop without start does
 * nothing.
 */
package com.branotix.ilib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Turns what happens on the phone into Events for the band: notifications passed on by
 * NotificationListener (types 100 mail, 102 calendar, 103 a known app with its appId, 104 any
 * other app), calls (type 1: state 0 ringing, 1 answered, 3 missed; value 0 while ringing, 1 once
 * it ended) and clock changes (type 20: value 1 time, 2 time zone).
 */
public class PhoneEventDetecter {

    public interface Listener {
        void onPhoneEvent(Event event);
    }

    /**
     * Parcelable so an Event can travel in an Intent or a Bundle; createFromParcel must read
     * fields in exactly the order writeToParcel writes them.
     */
    public static class Event implements Parcelable {
        public int type;
        public int value;
        public int state;
        public int appId;
        public long time;
        public String packageName;
        public String sender;
        public String title;
        public String subText;
        public String content;
        public String extraText;
        public String text;
        public String number;
        public String name;
        /** Permissions the detector lacked for this kind of event, or null. */
        public String[] permissions;

        public Event(int type) {
            this.type = type;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The four ints go as one array and are read back by index, so a new int field must
            // take the same position on both sides.
            out.writeIntArray(new int[]{type, value, state, appId});
            out.writeLong(time);
            out.writeStringArray(new String[]{packageName, sender, title, subText, content, extraText, text, number, name});
            // Written as a separate array so that a null permissions array comes back as null
            // rather than as an entry of the string array.
            out.writeStringArray(permissions);
        }

        public static final Creator<Event> CREATOR = new Creator<Event>() {
            @Override
            public Event createFromParcel(Parcel in) {
                int[] ints = in.createIntArray();
                // Indexes 0 to 3 follow the order of the array written in writeToParcel.
                Event e = new Event(ints[0]);
                e.value = ints[1];
                e.state = ints[2];
                e.appId = ints[3];
                e.time = in.readLong();
                String[] s = in.createStringArray();
                e.packageName = s[0];
                e.sender = s[1];
                e.title = s[2];
                e.subText = s[3];
                e.content = s[4];
                e.extraText = s[5];
                e.text = s[6];
                e.number = s[7];
                e.name = s[8];
                e.permissions = in.createStringArray();
                return e;
            }

            @Override
            public Event[] newArray(int size) {
                return new Event[size];
            }
        };
    }

    private final Context context;
    private final Listener listener;
    private boolean started;
    /**
     * ringing is set by RINGING and cleared only when the call ends; answered is set by OFFHOOK
     * after ringing. Together they let IDLE tell an answered call from a missed one.
     */
    private boolean ringing;
    private boolean answered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            Event event = toEvent(intent);
            if (event != null) {
                listener.onPhoneEvent(event);
            }
        }
    };

    public PhoneEventDetecter(Context context, Listener listener) {
        // The application context is stored so the registration does not hold on to whichever
        // component created the detector.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void start() {
        // Guards against registering the same receiver twice, which would deliver every broadcast
        // twice.
        if (started) {
            return;
        }
        IntentFilter filter = new IntentFilter("com.branotix.fenvazo.listener.ACTION_NOTIFICATION");
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Exported so that broadcasts from outside this app, including the system's phone and
        // clock broadcasts, reach the receiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        started = true;
    }

    public void stop() {
        if (started) {
            context.unregisterReceiver(receiver);
            started = false;
        }
    }

    Event toEvent(Intent intent) {
        String action = intent.getAction();
        if ("com.branotix.fenvazo.listener.ACTION_NOTIFICATION".equals(action)) {
            // A notification without a category counts as 104, any other app; a missing time below
            // defaults to now.
            Event e = new Event(intent.getIntExtra("NOTIF_CATEGORY", 104));
            e.appId = intent.getIntExtra("NOTIF_SOURCEAPP", 0);
            e.packageName = intent.getStringExtra("NOTIF_PACKAGE");
            e.time = intent.getLongExtra("NOTIF_TIME", System.currentTimeMillis());
            e.sender = intent.getStringExtra("NOTIF_SENDER");
            e.title = intent.getStringExtra("NOTIF_TITLE");
            e.subText = intent.getStringExtra("NOTIF_SUBTITLE");
            e.content = intent.getStringExtra("NOTIF_MESSAGE");
            // with no title the content is sent as the title (EventNotifier.buildText), else as the extra text
            e.extraText = TextUtils.isEmpty(e.title) ? null : e.content;
            // For example, title "Lunch" and content "At noon" give text "Lunch" and extraText "At
            // noon"; an empty title gives text "At noon" and extraText null.
            e.text = !TextUtils.isEmpty(e.title) ? e.title : e.content;
            return e;
        }
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            Event e = new Event(1);
            e.time = System.currentTimeMillis();
            e.number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A ringing phone gives state 0 and value 0 and starts a new call, resetting answered.
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                ringing = true;
                answered = false;
                e.state = 0;
                e.value = 0;
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                // OFFHOOK without a prior RINGING means the user dialled out, which produces no
                // event.
                if (!ringing) {
                    return null; // an outgoing call
                }
                answered = true;
                e.state = 1;
                e.value = 1;
            } else {
                // IDLE without a prior RINGING, such as after an outgoing call, produces no event.
                if (!ringing) {
                    return null;
                }
                // Trace: RINGING then IDLE gives state 3 and value 1, a missed call. RINGING,
                // OFFHOOK, IDLE gives state 1 and value 1 twice, first for the answer and then for
                // the end.
                e.state = answered ? 1 : 3;
                e.value = 1;
                ringing = false;
            }
            // The title carries the caller's number, which is null when the broadcast holds none.
            e.title = e.number;
            return e;
        }
        if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            Event e = new Event(20);
            // One event type covers both broadcasts; value 1 marks a time change and 2 a time zone
            // change.
            e.value = Intent.ACTION_TIME_CHANGED.equals(action) ? 1 : 2;
            e.time = System.currentTimeMillis();
            return e;
        }
        // Other actions yield null, which the receiver skips.
        return null;
    }
}
