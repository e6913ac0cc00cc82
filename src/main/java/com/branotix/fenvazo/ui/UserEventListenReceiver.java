/*
 * Receives user-event and SOS broadcasts and reacts to them. A user event arrives as JSON in an
 * extra and is rebuilt into an EventRecord. It may be stored as a blob, is then looked up in a
 * table of event ids that decides whether to vibrate and to notify, and is finally rebroadcast to
 * receivers inside this app package. The table is built lazily on the first onReceive call and
 * kept for the life of this receiver instance. An SOS event either goes straight to
 * SOSActivityFragment or opens SOSActivity, depending on a flags value.
 */
package com.branotix.fenvazo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.fitness.AppSettings;
import app.fitness.UserProfile;
import app.training.BlobTable;
import app.training.DataManager;
import app.training.EventRecord;
import app.util.AppUtils2;
import app.util.DayNames;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.sos.SOSActivity;
import com.branotix.fenvazo.ui.sos.SOSActivityFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEventListenReceiver extends BroadcastReceiver {

    private static final String TAG = UserEventListenReceiver.class.getSimpleName();
    /**
     * Stays null until the first onReceive fills it through initEventTypes; findEventType relies
     * on that having happened.
     */
    private ArrayList<EventType> eventTypes = null;

    /**
     * Per-id behaviour read by handleEvent: vibrates triggers vibrateTwice, and notifies triggers
     * a notification plus saving the event's database key.
     */
    private class EventType {
        int eventId;
        boolean vibrates;
        boolean notifies;

        public EventType(int eventId, boolean vibrates, boolean notifies) {
            this.eventId = eventId;
            this.vibrates = vibrates;
            this.notifies = notifies;
        }
    }


    /**
     * Key in the default shared preferences under which handleEvent stores the database key of the
     * last event that produced a notification.
     */
    public static String lastUpdateEventIdKey = "MA_KEY_LAST_UPDATE_SYSTEM_EVENT_ID";

    /**
     * Each call replaces the whole list. Ids 105 and 302 appear twice, and findEventType stops at
     * the first match, so the earlier entry decides: 105 resolves to no vibration and no
     * notification.
     */
    private void initEventTypes() {
        eventTypes = new ArrayList<EventType>();

        eventTypes.add(new EventType( 101, true, true ));

        eventTypes.add(new EventType( 201, true, true ));
        eventTypes.add(new EventType( 202, true, true ));

        eventTypes.add(new EventType( 102, true, true ));
        eventTypes.add(new EventType( 204, false, false ));

        eventTypes.add(new EventType( 103, true, true ));
        eventTypes.add(new EventType( 203, true, true ));

        eventTypes.add(new EventType( 104, true, true ));
        eventTypes.add(new EventType( 205, false, false ));

        eventTypes.add(new EventType( 105, false, false ));
        eventTypes.add(new EventType( 206, true, true ));

        eventTypes.add(new EventType( 301, true, true ));
        eventTypes.add(new EventType( 302, true, false ));

        eventTypes.add(new EventType( 105, true, false ));

        eventTypes.add(new EventType( 106, true, true ));

        eventTypes.add(new EventType( 302, true, false ));

        eventTypes.add(new EventType( 107, true, true ));
        eventTypes.add(new EventType( 108, true, true ));
        eventTypes.add(new EventType( 109, true, true ));
    }

    /**
     * Searches linearly in list order and returns null for ids absent from the table, which makes
     * handleEvent do nothing; the long argument is compared with the int field after widening.
     */
    private EventType findEventType(long eventId) {
        for(int i=0; i < eventTypes.size(); i++) {
            EventType et = eventTypes.get(i);
            if (et.eventId == eventId) {
                return et;
            }
        }

        return null;
    }



    /**
     * Returns null instead of throwing when the text is not a valid JSON object, so callers treat
     * malformed and missing data alike.
     */
    private JSONObject parseJson(String jsonData)
    {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(jsonData);
            return jsonObject;
        } catch (Exception e) {
            ;
        }

        return null;

    }


    /**
     * Maps an event id to notification text by testing ids one by one. Ids with no branch, as well
     * as 204, 205 and 105, yield the empty string. The JSON detail is parsed only for non-empty
     * text and stays null when the text is empty or cannot be parsed.
     */
    private String buildMessage(Context context, long eventId, String jsonData) {

        AppSettings settings = AppSettings.getInstance(context);

        JSONObject json = null;
        if (null != jsonData && jsonData.length() > 0) {
            json = parseJson(jsonData);
        }

        if (eventId == 101) {
            return context.getString(R.string.ntf_beyond_zone1);
        }

        if (eventId == 201) {
            return context.getString(R.string.ntf_fall_suspected);
        }

        if (eventId == 202) {
            return context.getString(R.string.ntf_fall_down);
        }

        if (eventId == 102) {
            // Takes the name from AppSettings and falls back to the user_name string when that
            // name is null or empty.
            String name = settings.getUserName();
            if (name == null || name.length() <= 0) {
                name = context.getString( R.string.user_name );
            }
            return String.format( context.getString(R.string.ntf_unstable_moving), name);
        }

        if (eventId == 106) {
            // Prefers the name stored in UserProfile; only when that is empty does it try
            // AppSettings and then the user_name string.
            UserProfile u = UserProfile.load(context);
            if (!TextUtils.isEmpty(u.name)) {
                return String.format(context.getString(R.string.ntf_check_inactive), u.name);
            } else {
                String name = settings.getUserName();
                if (name == null || name.length() <= 0) {
                    name = context.getString( R.string.user_name );
                }
                return String.format( context.getString(R.string.ntf_check_inactive), name);
            }
        }

        if (eventId == 204) {
            return "";
        }

        if (eventId == 103) {
            return context.getString(R.string.ntf_beyond_zone3);
        }

        if (eventId == 203) {
            return AppUtils2.getLocalizedString(context, R.string.charging_reminder);
        }

        if (eventId == 104) {
            return context.getString(R.string.low_power);
        }

        if (eventId == 205) {
            return "";
        }

        if (eventId == 105) {
            return "";
        }

        if (eventId == 206) {
            // Replacing a missing object with an empty one makes absent data raise JSONException
            // at getLong, so the branch ends with the empty string.
            if (json == null) {
                json = new JSONObject();
            }
            try {
                long day = json.getLong("current");
                // Caps the day count at 11 before it is used both as the format argument and as
                // the index passed to DayNames.getDayName; for example, current = 14 gives day 11,
                // while current = 3 passes through unchanged.
                if (day >= 11) {
                    day = 11;
                }

                return String.format( context.getString(R.string.hr_reminder_long), day, context.getString(DayNames.getDayName((int)day)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        if (eventId == 301) {
            String msg = String.format(context.getString(R.string.ntf_advice_hr_mic), settings.getUserName());
            return AppUtils2.replaceDeviceName(context, msg);
        }

        if (eventId == 107) {
            // A missing object is replaced by an empty one; whether the four fields parse or a
            // JSONException is caught, the same sedentary-time text is returned.
            if (json == null) {
                json = new JSONObject();
            }
            try {
                long beginTime = json.getLong("begin_time");
                long sedentarinessTime = json.getLong("sedentariness_time");
                long resetCheck = json.getLong("reset_check");
                long curTime = json.getLong("cur_time");

                return String.format("%s: %s", context.getString(R.string.sedentary_time), context.getString(R.string.ntf_time_to_move) );
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return String.format("%s: %s", context.getString(R.string.sedentary_time), context.getString(R.string.ntf_time_to_move));
        }

        if (eventId == 108) {
            return String.format("%s: %s", context.getString(R.string.low_sports_intensity), context.getString(R.string.low_sports_intensity_msg));
        }

        if (eventId == 109) {
            return context.getString(R.string.vo2max_ntf_msg);
        }


        return "";
    }


    /**
     * Vibrates for 200 ms, then vibrates again 500 ms after the first call, leaving a gap of about
     * 300 ms; the Handler posts to the looper of the calling thread.
     */
    private void vibrateTwice(Context context) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                vibrator.vibrate(200);
            }
        }, 500 );
    }

    /**
     * setPackage limits delivery to receivers in this app; the extra carries the whole event,
     * serialized by toJson, under the same key the incoming broadcast used.
     */
    private void broadcastEventData(Context context, EventRecord event) {
        Intent intent = new Intent();
        intent.setAction( "com.branotix.fenvazo.ui.FragmentDashboard.data" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra("MA_USER_EVENT_DATA", event.toJson());
        context.sendBroadcast(intent);
    }

    /**
     * Ids not found in the table return early with neither vibration nor notification, but
     * onReceive still rebroadcasts the event afterwards.
     */
    private void handleEvent(Context context, EventRecord event) {
        EventType et = findEventType(event.getType());
        if (et == null) {
            return;
        }


        if (et.vibrates) {
            vibrateTwice(context);
        }

        if (et.notifies) {
            String msg = buildMessage(context,  event.getType(), event.getTextValue());
            showNotification(context, msg);
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();

            // commit writes synchronously, so the key is stored before the receiver returns.
            editor.putLong(lastUpdateEventIdKey, event.getDbKey());
            editor.commit();
        }
    }

    /**
     * Stores an event only when its type is in range and its text is JSON with a positive result
     * field; bad JSON, a missing field or a result of zero or less skips the save.
     */
    private void saveEventBlob(Context context, EventRecord event) {
        DataManager dataManager = new DataManager(context);

        if (event.isTypeInRange()) {
            try {
                JSONObject json = new JSONObject( event.getTextValue() );
                long result = json.getLong("result");
                if (result <= 0) {
                    return;
                }

            } catch (Exception e) {
                return;
            }

            // Blobs are keyed by time under tag 11; if a record already exists at exactly that
            // time, the new one moves one unit later, so a taken time of 5000 gives 5001.
            long t = event.getTime();
            ArrayList<BlobTable.BlobRecord> recs = dataManager.getBlobsInRange(t, t, 11L);
            if (null != recs && recs.size() > 0) {
                t += 1; // shift the timestamp so it doesn't collide with the existing record
            }

            dataManager.saveBlob(t, 11L, event.toBytes(), false);
        }
    }

    private void showNotification(Context context, String msg) {
        AppUtils2.showNotification(context, msg);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Builds the event table lazily on first use by this instance.
        if (eventTypes == null) {
            initEventTypes();
        }

        if (intent.getAction().equals("com.branotix.fenvazo.USER_EVENT")) {

            String data = intent.getStringExtra("MA_USER_EVENT_DATA");
            EventRecord event = new EventRecord();
            event.fromJson(data);
            // The blob is saved before handling and rebroadcasting, so it is stored even for ids
            // the table does not list.
            saveEventBlob(context, event);
            handleEvent(context, event);
            broadcastEventData(context, event);

        } else if (intent.getAction().equals( "com.branotix.fenvazo.SOS_EVENT" )) {
            Bundle bundle = intent.getExtras();
            int flags = bundle.getInt("EXTRA_HWSOS_FLAGS");
            // A flags value of 4 is handled without opening a screen; any other value starts
            // SOSActivity with the flags and a trigger_by_device marker.
            if (flags == 4) {
                SOSActivityFragment.handleDeviceSos(context);
            } else {
                Intent i = new Intent(context, SOSActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a receiver's
                // context, which is not an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                b.putBoolean("trigger_by_device", true);
                b.putInt("EXTRA_HWSOS_FLAGS", flags);
                i.putExtras(b);
                context.startActivity(i);
            }
        }

    }

}
