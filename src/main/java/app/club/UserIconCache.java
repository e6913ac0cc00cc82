/*
 * Keeps a map from user id to icon URL and stores it in the default SharedPreferences as one JSON
 * string of the form {"data":[{"uid":...,"iconUrl":...}]}. load builds an instance from that
 * string. updateIcon, and a first-seen uid in hasChanged, write the whole map back at once, and
 * clear overwrites it with an empty list.
 */
package app.club;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserIconCache {
    private HashMap<String, String> userIcons = new HashMap<String, String>();

    public UserIconCache() {

    }

    /**
     * When the key is unset, nothing is parsed and the map stays empty.
     */
    private void loadFromPrefs(Context context) {
        long t0 = System.currentTimeMillis();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String prefJson = pref.getString("MA_KEY_QSPORT_CLUB_USER_ICON_CACHE", "");
        if (prefJson.length() > 0) {
            parseIcons(prefJson);
        }
        long t1 = System.currentTimeMillis();
    }

    private void saveToPrefs(Context context) {
        long t0 = System.currentTimeMillis();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString("MA_KEY_QSPORT_CLUB_USER_ICON_CACHE", toJson());
        // commit writes synchronously, so the call blocks the calling thread until the preferences
        // are stored.
        prefEditor.commit();
        long t1 = System.currentTimeMillis();
    }

    /**
     * The map is replaced before parsing, so malformed input returns false and keeps only the
     * entries read before the error; a repeated uid keeps its last URL.
     */
    private boolean parseIcons(String s) {
        userIcons = new HashMap<String, String>();
        try {
            JSONObject jObj = new JSONObject(s);
            JSONArray allWords = jObj.getJSONArray("data");
            for(int i=0; i<allWords.length(); i++) {
                JSONObject entry = allWords.getJSONObject(i);

                String uid = entry.getString("uid");
                String iconUrl = entry.getString("iconUrl");
                userIcons.put(uid, iconUrl);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static UserIconCache load(Context context) {
        UserIconCache cache = new UserIconCache();
        cache.loadFromPrefs(context);
        return cache;
    }

    public static void clear(Context context) {
        UserIconCache cache = new UserIconCache();
        save(context, cache);
    }

    /**
     * Returns an empty string if building the JSON throws, and loadFromPrefs skips parsing for an
     * empty stored string.
     */
    private String toJson() {
        try {
            JSONArray jArrayData = new JSONArray();
            Set<String> uids = userIcons.keySet();
            for (String uid : uids) {
                String iconUrl = userIcons.get(uid);
                JSONObject jObjUser = new JSONObject();
                jObjUser.put("uid", uid);
                jObjUser.put("iconUrl", iconUrl);
                jArrayData.put(jObjUser);
            }
            JSONObject jObj = new JSONObject();
            jObj.put("data", jArrayData);
            return jObj.toString();
        } catch (Exception e) {

        }
        return "";
    }

    public static void save(Context context, UserIconCache obj) {
        long t0 = System.currentTimeMillis();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString("MA_KEY_QSPORT_CLUB_USER_ICON_CACHE", obj.toJson());
        prefEditor.commit();
        long t1 = System.currentTimeMillis();
    }

    /**
     * Returns true only when the uid is already cached with a different URL. An empty uid or a
     * first-seen uid returns false, and in the first-seen case the URL is also stored and saved.
     */
    public boolean hasChanged(Context context, String uid, String iconUrl) {
        if (uid.length() > 0) {
            if (userIcons.containsKey(uid)) {
                String curIconUrl = userIcons.get(uid);
                return !curIconUrl.equals(iconUrl);
            } else {
                //插入 不算有改變
                updateIcon(context, uid, iconUrl);
            }
        }
        return false;
    }

    /**
     * Each update rewrites and commits the whole stored JSON; an empty uid is ignored.
     */
    public void updateIcon(Context context, String uid, String iconUrl) {
        if (uid.length() > 0) {
            userIcons.put(uid, iconUrl);
            saveToPrefs(context);
        }
    }

    @Override
    public String toString() {
        return toJson();
    }
}
