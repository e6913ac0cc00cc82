package com.branotix.ilib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import app.training.EventRecord;
import app.training.HealthStore;
import app.training.SedentaryState;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the user events the screens and services log (steps, calories, UV and the like) into the
 * event table, one after the other on its own thread, and hands each stored event on as the
 * USER_EVENT broadcast (UserEventListenReceiver: notification, dashboards). logEvent hands an event
 * to the service and starts it when it is not running.
 */
public class EventLoggerService extends Service {
    static final String EXTRA_EVENT = "event";

    private HandlerThread thread;
    private Handler handler;
    private HealthStore store;

    public static void logEvent(Context context, EventRecord event) {
        context.startService(new Intent(context, EventLoggerService.class).putExtra(EXTRA_EVENT, event.toJson()));
    }

    /**
     * Saves the step tracker's daily state into the store. The tracker calls it after a sync (11)
     * and after each move-reminder check that finds no reminder due (107): no event is logged, else
     * every band reading would list a "time to move" event; logEvent logs the reminder that is due.
     */
    public static boolean saveState(HealthStore store, SedentaryState state, boolean logIt, int type) {
        if (store == null || state == null) {
            return false;
        }
        return store.saveSettings(state);
    }

    /**
     * Saves the step tracker's daily state into the store; with logIt it also logs an event of
     * that type at time whose data is the dictionary of names to values.
     */
    public static boolean logEvent(Context context, HealthStore store, SedentaryState state, long time, int type,
                                   boolean logIt, List<String> names, List<Long> values) {
        boolean saved = saveState(store, state, false, type);
        if (logIt && store != null) {
            JSONObject dictionary = new JSONObject();
            try {
                for (int i = 0; i < names.size() && i < values.size(); i++) {
                    dictionary.put(names.get(i), values.get(i));
                }
            } catch (JSONException e) {
                // the names are plain keys
            }
            EventRecord event = new EventRecord(time, type, dictionary.toString());
            store.insertNote(event);
            handOn(context, event);
        }
        return saved;
    }

    /** The stored event (its key set by insertNote) as the app's USER_EVENT broadcast. */
    static void handOn(Context context, EventRecord event) {
        context.sendBroadcast(new Intent("com.branotix.fenvazo.USER_EVENT").setPackage(context.getPackageName())
                .putExtra("MA_USER_EVENT_DATA", event.toJson()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = new HealthStore(this);
        thread = new HandlerThread("EventLogger");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String json = intent != null ? intent.getStringExtra(EXTRA_EVENT) : null;
        if (json != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    EventRecord event = new EventRecord();
                    if (event.fromJson(json)) {
                        store.insertNote(event);
                        handOn(EventLoggerService.this, event);
                    }
                }
            });
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
