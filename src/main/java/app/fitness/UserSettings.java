/*
 * Keeps the list of paired users and stores it as one JSON string in the default shared
 * preferences. get builds a fresh instance and fills it from storage. Callers then change the list
 * with addUser or removeByUserId and must call saveToPrefs to keep the change, because nothing
 * here writes back automatically. The stored form is {"ver": n, "list": [{"data": "..."}]}, where
 * each data value is a user's JSON encoded as a string rather than as a nested object, written and
 * read by PairedUser.
 */
package app.fitness;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSettings {

    /**
     * Read from and written to the "ver" key; starts at 1 and is overwritten by whatever a load
     * finds.
     */
    private int version;

    public ArrayList<PairedUser> users;

    public UserSettings() {
        version = 1;
        users = new ArrayList<PairedUser>();
    }

    /**
     * Clears the list first so that a reload does not duplicate users. A list entry whose data
     * string PairedUser rejects is skipped silently. A missing ver, list or data key throws and
     * returns false, leaving in place the users read before that entry.
     */
    private boolean parseFrom(String json) {
        if (users != null) {
            users.clear();
        }
        try {
            JSONObject root = new JSONObject(json);
            version = root.getInt("ver");
            JSONArray userDataArray = root.getJSONArray("list");
            for (int i = 0; i < userDataArray.length(); i++) {
                JSONObject userItem = userDataArray.getJSONObject(i);
                PairedUser profile = new PairedUser();
                String userStr = userItem.getString("data");
                if (profile.parseJson(userStr)) {
                    users.add(profile);
                }
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * When nothing is stored (the empty default), the fresh instance keeps its empty list and
     * version 1. The result of parseFrom is ignored, so a damaged value yields whatever part of it
     * was read.
     */
    private void load(Context context) {
        // Formatting with "%s" yields the key text unchanged; saveToPrefs builds the same key, and
        // the two must stay equal.
        String db_key = String.format("%s", "MA_KEY_ICARE_USER_SETTING");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String json = sp.getString(db_key, "");
        if (json.length() > 0) {
            parseFrom(json);
        }
    }

    public static UserSettings get(Context context) {
        UserSettings result = new UserSettings();
        result.load(context);
        return result;
    }

    /**
     * Writes an empty list with version 1 instead of removing the key, so a later get parses it
     * back to no users.
     */
    public static void clear(Context context) {
        UserSettings temp = new UserSettings();
        saveToPrefs(context, temp);
    }

    private String toJsonString() {
        JSONObject root = new JSONObject();
        try {
            root.put("ver", version);
            JSONArray userDataArray = new JSONArray();

            for (int i = 0; i < users.size(); i++) {
                JSONObject userItem = new JSONObject();
                PairedUser user = users.get(i);
                String userStr = user.toJsonString();
                userItem.put("data", userStr);
                userDataArray.put(userItem);
            }
            root.put("list", userDataArray);
            return root.toString();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * get right afterwards sees the new list. If serializing fails, an empty string is stored,
     * which load treats as nothing stored.
     */
    public static void saveToPrefs(Context context, UserSettings userSetting) {
        String db_key = String.format("%s", "MA_KEY_ICARE_USER_SETTING");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        String json = userSetting.toJsonString();

        editor.putString(db_key, json);
        editor.apply();
    }

    /**
     * Duplicates are not checked, so two entries with the same userId can coexist; findByUserId
     * and removeByUserId then act only on the first.
     */
    public boolean addUser(PairedUser user) {
        if (users != null) {
            users.add(user);
            return true;
        }
        return false;
    }

    public int getCount() {
        return users.size();
    }

    /**
     * Out-of-range indexes, negative ones included, return null instead of throwing.
     */
    public PairedUser getUser(int index) {
        if (index >= 0 && index < users.size()) {
            return users.get(index);
        }
        return null;
    }

    public PairedUser findByUserId(long uid) {
        if (users == null) {
            return null;
        }
        for (int i = 0; i < users.size(); i++) {
            PairedUser user = users.get(i);
            if (user.userId == uid) {
                return user;
            }
        }
        return null;
    }

    public boolean removeByUserId(long uid) {
        if (users == null) {
            return false;
        }
        for (int i = 0; i < users.size(); i++) {
            PairedUser user = users.get(i);
            if (user.userId == uid) {
                // Returning right after the removal keeps the loop from stepping past the element
                // that shifted into slot i.
                users.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the same text that saveToPrefs stores.
     */
    @Override
    public String toString() {
        return toJsonString();
    }

}
