/*
 * Relays broadcast intents to one UpdateListener passed in at construction. An info-update intent
 * carries a list of field type codes and a list of string values, which are delivered pair by pair
 * through onInfoUpdated. A color-mode intent carries a style id, which is passed to
 * onColorModeChanged.
 */
package com.fenvazo.ui.workout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class InfoUpdateReceiver extends BroadcastReceiver {
    public static final String CLASS_NAME = InfoUpdateReceiver.class.getSimpleName();
    /**
     * The actions match only when senders use these constants.
     */
    public static final String ACTION_INFO_UPDATE = InfoUpdateReceiver.class.getSimpleName() + ".InfoUpdate";
    public static final String ACTION_COLOR_MODE = InfoUpdateReceiver.class.getSimpleName() + ".ColorMode";

    private UpdateListener listener;


    public InfoUpdateReceiver(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ACTION_INFO_UPDATE)) {
            // The two extras are parallel lists: the value at each index belongs to the type at
            // the same index.
            ArrayList<Integer> aryType = intent.getIntegerArrayListExtra("aryType");
            ArrayList<String> aryValue = intent.getStringArrayListExtra("aryValue");
            // A missing type list ends handling with nothing delivered.
            if (aryType == null)
                return;
            for (int idx = 0; idx < aryType.size(); idx++) {
                if (listener != null) {
                    listener.onInfoUpdated(aryType.get(idx), aryValue.get(idx));
                }
            }
        } else if(action.equals(ACTION_COLOR_MODE)) {
            // A missing styleId extra falls back to 0.
            int styleId = intent.getIntExtra("styleId", 0);
            listener.onColorModeChanged(styleId);
        }
    }

    public interface UpdateListener {
        public void onInfoUpdated(int type, String value);
        public void onColorModeChanged(int styleId);
    }

}
