package app.fitness;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A third-party account linked to the user's account (its id and name there, its authorization
 * status and state). The list is kept as JSON in the default SharedPreferences.
 */
public class FriendEntry {
    private static final String KEY = "MA_KEY_FRIEND_ENTRIES";

    public String id = "";
    public String uid = "";
    public String name = "";
    public int status;
    public int state;
    public String extra = "";

    public static ArrayList<FriendEntry> loadList(Context context) {
        ArrayList<FriendEntry> list = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                FriendEntry e = new FriendEntry();
                e.id = o.optString("id");
                e.uid = o.optString("uid");
                e.name = o.optString("name");
                e.status = o.optInt("status");
                e.state = o.optInt("state");
                e.extra = o.optString("extra");
                list.add(e);
            }
        } catch (JSONException e) {
            // an unreadable list counts as empty
        }
        return list;
    }

    public static ArrayList<FriendEntry> getAll(Context context) {
        return loadList(context);
    }

    public static void save(List<FriendEntry> entries, Context context) {
        JSONArray a = new JSONArray();
        try {
            for (FriendEntry e : entries) {
                a.put(new JSONObject().put("id", e.id).put("uid", e.uid).put("name", e.name).put("status", e.status)
                        .put("state", e.state).put("extra", e.extra));
            }
        } catch (JSONException e) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, a.toString()).apply();
    }

    /**
     * Keeps the list the server gave, each entry with the state stored for the same id, and stores
     * it: a stored entry the server no longer lists (such as the one saved right after an
     * authorisation, which has no id) goes.
     */
    public static void syncWithLocal(List<FriendEntry> fresh, Context context) {
        for (FriendEntry local : loadList(context)) {
            for (FriendEntry e : fresh) {
                if (e.id.equals(local.id)) {
                    e.uid = local.uid;
                    e.state = local.state;
                    e.extra = local.extra;
                }
            }
        }
        save(fresh, context);
    }
}
