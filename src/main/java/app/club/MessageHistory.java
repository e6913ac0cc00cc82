/*
 * Keeps up to ten message strings, newest first, stored as JSON under one SharedPreferences key.
 * Each public static change loads the stored list into a new instance, edits it and saves it back.
 * load gives an instance that callers read by index.
 */
package app.club;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageHistory
{
    private ArrayList<String> messages;

    public MessageHistory()
    {
        messages = new ArrayList<String>();
    }

    /**
     * Leaves the list empty when nothing is stored.
     */
    private void loadFromPrefs(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String key = "MA_KEY_USER_MSG_LIST_SETTING";
        String s = preferences.getString(key, "");

        if (s.length() > 0)
            parseJson(s);
    }

    public static void addMessage(Context context, String message)
    {
        MessageHistory history = MessageHistory.load(context);
        history.pushMessage(message);
        MessageHistory.save(context, history);
    }

    /**
     * When ten messages are already kept, the last one is dropped before the new one goes to index
     * 0. A list of 10 stays at 10, and a list of 3 becomes 4.
     */
    private void pushMessage(String message)
    {
        if (messages.size() >= 10)
            messages.remove(messages.size()-1);

        messages.add(0, message);
    }

    /**
     * Empties the list, then adds the "msg" string of each "array" element in order. An exception
     * returns false and keeps the messages read so far.
     */
    private boolean parseJson(String s)
    {
        while (messages.size() > 0)
            messages.remove(0);

        try {
            JSONObject json = new JSONObject(s);

            JSONArray array = json.getJSONArray("array");

            for (int i = 0; i < array.length(); i++) {
                JSONObject node = array.getJSONObject(i);

                String msg = node.getString("msg");

                messages.add(msg);
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static MessageHistory load(Context context)
    {
        MessageHistory history = new MessageHistory();
        history.loadFromPrefs(context);
        return history;
    }

    /**
     * An index at or past the end is ignored, but the list is saved back either way.
     */
    public static void removeMessage(Context context, int index)
    {
        MessageHistory history = MessageHistory.load(context);
        if (index < history.messages.size())
            history.messages.remove(index);

        MessageHistory.save(context, history);
    }

    /**
     * Moves the message at index to the front and shifts the ones before it down by one. Returns
     * false when index is past the end.
     */
    private boolean moveToFront(int index)
    {
        if (index >= messages.size())
            return false;

        String msg = messages.get(index);
        messages.remove(index);
        messages.add(0, msg);

        return true;
    }

    /**
     * Saves only when the move happened.
     */
    public static void promoteMessage(Context context, int index)
    {
        MessageHistory history = MessageHistory.load(context);
        if (history.moveToFront(index))
            MessageHistory.save(context, history);
    }

    /**
     * Writes an "array" of objects that each hold one "msg", in list order, which is the shape
     * parseJson reads. Any error gives an empty string.
     */
    private String toJsonString()
    {
        String s = "";
        JSONObject json = new JSONObject();

        try {
            JSONArray array = new JSONArray();

            for (int i = 0; i < messages.size(); i++)
            {
                String m = messages.get(i);

                JSONObject node = new JSONObject();
                node.put("msg", m);

                array.put(node);
            }

            json.put("array", array);

            s = json.toString();

        } catch (Exception e) {
            return "";
        }

        return s;
    }

    public static void save(Context context, MessageHistory history)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("MA_KEY_USER_MSG_LIST_SETTING", history.toJsonString()).commit();
    }

    public int size()
    {
        if (messages != null)
            return messages.size();
        return 0;
    }

    /**
     * Returns null for an index past the end.
     */
    public String getMessage(int index)
    {
        if (messages != null && messages.size() > index)
            return messages.get(index);
        return null;
    }

    @Override
    public String toString()
    {
        return toJsonString();
    }
}
