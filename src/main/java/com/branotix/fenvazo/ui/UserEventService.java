/*
 * Runs a service that, while it is alive, listens for user-event broadcasts through a receiver
 * registered at runtime. onCreate fills the event table, registers the receiver and starts a
 * repeating timer; onDestroy unregisters the receiver and cancels the timer. Each event arrives as
 * JSON and is rebuilt into an EventRecord. The record is checked against the table to decide on
 * vibration and notification, then rebroadcast inside the app package. No blob is stored here, and
 * binding is not supported.
 */
package com.branotix.fenvazo.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.fitness.AppSettings;
import app.fitness.UserProfile;
import app.training.EventRecord;
import app.util.AppUtils2;
import app.util.DayNames;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.iLifeApp;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEventService extends Service {
    private static final String TAG = UserEventService.class.getSimpleName();
    /**
     * Non-null exactly while a receiver is registered; the register and unregister methods test it
     * so that each acts at most once per registration.
     */
    private EventReceiver eventReceiver = null;

    /**
     * An inner receiver, so it can call the service's handleEvent and broadcastEventData; it acts
     * only on the USER_EVENT action.
     */
    public class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equals("com.branotix.fenvazo.USER_EVENT") ) {
                String data = intent.getStringExtra("MA_USER_EVENT_DATA");
                EventRecord event = new EventRecord();
                event.fromJson(data);

                handleEvent(event);
                broadcastEventData(event);
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        // The table is filled before the receiver is registered, because every delivered event
        // looks itself up in it.
        initEventTypes();
        registerUserEventReceiver();
        startTimer();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops new events from arriving before the timer is cancelled and the
        // service is torn down.
        unregisterUserEventReceiver();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private Timer timer;

    /**
     * Runs the task on the Timer's own background thread, starting at once and repeating every
     * 3000 ms until onDestroy cancels it.
     */
    private void startTimer() {
        timer = new Timer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {

            }
        };

        timer.schedule(task, 0, 3000);
    }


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
     * Created empty along with the field and appended to by initEventTypes, which onCreate calls
     * once; each further call would add every entry again.
     */
    private ArrayList<EventType> eventTypes = new ArrayList<EventType>();

    /**
     * Ids 105 and 302 are listed twice, and findEventType returns the first match, so 105 gets no
     * vibration and no notification; any id not listed gets no reaction at all.
     */
    private void initEventTypes() {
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
    }

    /**
     * Searches linearly in list order and returns null when the id is absent.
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
     * Returns null for text that is not a valid JSON object instead of throwing.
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
     * Key in the default shared preferences under which handleEvent saves the database key of the
     * last event that produced a notification.
     */
    public static String lastUpdateEventIdKey = "MA_KEY_LAST_UPDATE_SYSTEM_EVENT_ID";


    /**
     * Maps an event id to notification text; ids with no branch, and 204, 205 and 105, give the
     * empty string. Settings come from the application object, so this needs the service to be
     * attached to its application.
     */
    private String buildMessage(long eventId, String jsonData) {

        AppSettings settings = ((iLifeApp)getApplication()).getAppComponent();

        JSONObject json = null;
        if (null != jsonData && jsonData.length() > 0) {
            json = parseJson(jsonData);
        }

        if (eventId == 101) {
            return getString(R.string.ntf_beyond_zone1);
        }

        if (eventId == 201) {
            return getString(R.string.ntf_fall_suspected);
        }

        if (eventId == 202) {
            return getString(R.string.ntf_fall_down);
        }

        if (eventId == 102) {
            // Falls back to the user_name string when the settings name is null or empty.
            String name = settings.getUserName();
            if (name == null || name.length() <= 0) {
                name = getString( R.string.user_name );
            }
            return String.format( getString(R.string.ntf_unstable_moving), name);
        }

        if (eventId == 106) {
            // Prefers the UserProfile name, then the AppSettings name, then the user_name string.
            UserProfile u = UserProfile.load(getBaseContext());
            if (!TextUtils.isEmpty(u.name)) {
                return String.format(getString(R.string.ntf_check_inactive), u.name);
            } else {
                String name = settings.getUserName();
                if (name == null || name.length() <= 0) {
                    name = getString( R.string.user_name );
                }
                return String.format( getString(R.string.ntf_check_inactive), name);
            }
        }

        if (eventId == 204) {
            return "";
        }

        if (eventId == 103) {
            return getString(R.string.ntf_beyond_zone3);
        }

        if (eventId == 203) {
            return AppUtils2.getLocalizedString(getBaseContext(), R.string.charging_reminder);
        }

        if (eventId == 104) {
            return getString(R.string.low_power);
        }

        if (eventId == 205) {
            return "";
        }

        if (eventId == 105) {
            return "";
        }

        if (eventId == 206) {
            try {
                // When the data is missing, unparsable or lacks current, this line throws and the
                // catch-all returns the empty string.
                long day = json.getLong("current");

                // Caps the day at 11 for both the format argument and the DayNames lookup; current
                // = 14 becomes 11.
                if (day >= 11) {
                    day = 11;
                }

                return String.format( getString(R.string.hr_reminder_long), day, getApplicationContext().getString(DayNames.getDayName((int)day)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        if (eventId == 301) {
            String msg = String.format(getString(R.string.ntf_advice_hr_mic), settings.getUserName());
            return AppUtils2.replaceDeviceName(getApplicationContext(), msg);
        }

        if (eventId == 107) {
            // Both when the fields parse and when a JSONException is caught, the result is the
            // same fixed sedentary-time text.
            try {
                long beginTime = json.getLong("begin_time");
                long sedentarinessTime = json.getLong("sedentariness_time");
                long resetCheck = json.getLong("reset_check");
                long curTime = json.getLong("cur_time");

                return String.format("%s: %s", getString(R.string.sedentary_time), getString(R.string.ntf_time_to_move) );
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return String.format("%s: %s", getString(R.string.sedentary_time), getString(R.string.ntf_time_to_move));
        }

        return "";
    }



    /**
     * Gives two 200 ms vibrations, the second posted 500 ms after the first; the Handler uses the
     * calling thread's looper, which is the main thread the receiver runs on.
     */
    private void vibrateTwice() {
        final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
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
     * Limited by setPackage to this app; forwards the event's JSON under the same extra key the
     * incoming broadcast used.
     */
    private void broadcastEventData(EventRecord event)
    {
        Intent intent = new Intent();
        intent.setAction( "com.branotix.fenvazo.ui.FragmentDashboard.data" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(this.getPackageName());
        intent.putExtra("MA_USER_EVENT_DATA", event.toJson());
        sendBroadcast(intent);
    }

    /**
     * Ids not in the table return with no vibration or notification, though the receiver still
     * rebroadcasts them.
     */
    private void handleEvent(EventRecord event) {
        EventType et = findEventType(event.getType());
        if (et == null) {
            return;
        }

        if (et.vibrates) {
            vibrateTwice();
        }

        if (et.notifies) {
            String msg = buildMessage( event.getType(), event.getTextValue());
            showNotification(msg);
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();

            // commit saves synchronously before handling continues.
            editor.putLong(lastUpdateEventIdKey, event.getDbKey());
            editor.commit();
        }
    }



    /**
     * Priority 100 ranks this receiver among receivers of an ordered broadcast, and
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
     */
    private void registerUserEventReceiver() {
        if (null == eventReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction( "com.branotix.fenvazo.USER_EVENT" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            filter.setPriority( 100 );
            eventReceiver = new EventReceiver();
            ContextCompat.registerReceiver( this, eventReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED );
        }
    }

    private void unregisterUserEventReceiver() {
        if (null != eventReceiver) {
            // Clearing the field afterwards lets a later register call create a fresh receiver.
            unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }
    }

    private void showNotification(String msg) {
        AppUtils2.showNotification(getBaseContext(), msg);
    }
}
