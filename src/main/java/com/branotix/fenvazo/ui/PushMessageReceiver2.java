/*
 * Receives broadcasts carrying a push message, chooses a parser by which of three substrings the
 * sender id contains, and forwards the result to a PushMessageListener. For the first two sender
 * kinds, the parsed message is passed to onMessageReceived. For the third, the message text is
 * read as JSON holding "cmd" and then either "result" or "parameter". Broadcasts with any other
 * action are ignored.
 */
package com.branotix.fenvazo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.fitness.UserProfile;
import app.fitness.UserProfile.PushMessage2;

import com.branotix.ilib.gcm.PushMessage;

import org.json.JSONObject;

public class PushMessageReceiver2 extends BroadcastReceiver
{
    /**
     * Abstract class with empty default methods, so a subclass overrides only the callbacks it
     * needs.
     */
    public static abstract class PushMessageListener
    {
        public void onMessageReceived(PushMessage2 message) {};
        public void onParameterCommand(String cmd, String parameter, PushMessage2 message) {};
        public void onResultCommand(String cmd, long result, PushMessage2 message) {};
    }
    
    public static final String TAG = PushMessageReceiver2.class.getSimpleName();

    public static final String ACTION_RECEIVER = PushMessageReceiver2.class.getName() + ".ACTION_RECEIVER";

    /**
     * May be null, in which case parsed messages are dropped.
     */
    private PushMessageListener listener;

    public PushMessageReceiver2(PushMessageListener l)
    {
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equals(ACTION_RECEIVER))
        {
        	PushMessage message = (PushMessage)intent.getParcelableExtra("gcm-content");
            String senderId = message.getFrom();
            String messageBody = message.getData();
            
            // Checked in order, so a sender id containing more than one of the substrings takes
            // the first matching branch.
            if (senderId.indexOf("qsports") != -1)
            {
                PushMessage2 sm = UserProfile.PushMessage2.parseFitLog(context, messageBody);

                // A null parse result is not forwarded.
                if (listener != null && sm != null)
                    listener.onMessageReceived(sm);
            }
            else if (senderId.indexOf("ilife") != -1)
            {
                PushMessage2 sm = UserProfile.PushMessage2.parse(context, messageBody);

                if (listener != null && sm != null)
                    listener.onMessageReceived(sm);
            }
            else if (senderId.indexOf("icareu") != -1)
            {
                PushMessage2 sm = UserProfile.PushMessage2.parse(context, messageBody);
                // A null parse result, invalid JSON or a missing key throws inside this block and
                // is swallowed, so nothing is forwarded.
                try
                {
                    JSONObject json = new JSONObject(sm.message);
                    String cmd = json.getString("cmd");

                    // The presence of "result" decides the callback: {"cmd":"x","result":0} calls
                    // onResultCommand("x", 0, sm), while without "result" a "parameter" string is
                    // required.
                    if (json.has("result"))
                    {
                        long result = json.getLong("result");
                        if (listener != null)
                            listener.onResultCommand(cmd, result, sm);
                    }
                    else
                    {
                        String parameter = json.getString("parameter");
                        if (listener != null)
                            listener.onParameterCommand(cmd, parameter, sm);
                    }
                }
                catch (Exception ex)
                {
                }
            }
        }
    }
}
