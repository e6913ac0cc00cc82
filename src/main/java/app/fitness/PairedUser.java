/*
 * Holds one paired user's profile and converts it to and from a flat JSON object with the keys
 * uid, user_name, alias, care_time, paired_time, thumb_url, paired_settings and gender.
 * toJsonString writes every key, so its output can be read back by parseJson, which UserSettings
 * uses for each stored entry.
 */
package app.fitness;

import android.text.TextUtils;

import org.json.JSONObject;

import util.LinkUtils;

public class PairedUser {

    public long userId;
    public String userName;
    public String alias;
    public long careTime;
    public long pairedTime;
    public String pairedSettings;
    public String thumbUrl;
    public int gender;

    /**
     * These defaults survive any optional key that a parse leaves out: -1 for userId and gender, 0
     * for the times, and empty strings otherwise.
     */
    public PairedUser() {
        userId = -1;
        userName = "";
        alias = "";
        careTime = 0;
        pairedTime = 0;
        pairedSettings = "";
        thumbUrl = "";
        gender = -1;
    }

    /**
     * uid, care_time and paired_time are required. A missing or non-numeric one throws, the
     * exception is caught and false is returned, but fields assigned before that point keep their
     * new values; uid, for example, is already stored when care_time is missing.
     */
    public boolean fromJson(JSONObject json) {
        if (json == null) {
            return false;
        }
        try {
            userId = json.getLong("uid");
            if (json.has("user_name")) {
                userName = json.getString("user_name");
            }
            if (json.has("alias")) {
                alias = json.getString("alias");
            }
            careTime = json.getLong("care_time");
            pairedTime = json.getLong("paired_time");
            if (json.has("thumb_url")) {
                thumbUrl = json.getString("thumb_url");
            }
            if (json.has("paired_settings")) {
                pairedSettings = json.getString("paired_settings");
            }
            if (json.has("gender")) {
                gender = json.getInt("gender");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Follows the same field rules as fromJson, but starts from text; text that fails to parse
     * ends in the catch and returns false before any field is touched.
     */
    public boolean parseJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            userId = json.getLong("uid");
            if (json.has("user_name")) {
                userName = json.getString("user_name");
            }
            if (json.has("alias")) {
                alias = json.getString("alias");
            }
            careTime = json.getLong("care_time");
            pairedTime = json.getLong("paired_time");
            if (json.has("thumb_url")) {
                thumbUrl = json.getString("thumb_url");
            }
            if (json.has("paired_settings")) {
                pairedSettings = json.getString("paired_settings");
            }
            if (json.has("gender")) {
                gender = json.getInt("gender");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null when pairedSettings is null or empty; otherwise the result is whatever
     * LinkUtils.decodeBytes produces for the stored text.
     */
    public byte[] getPairedSettingsBytes() {
        byte result[] = null;
        if (!TextUtils.isEmpty(pairedSettings)) {
            result = LinkUtils.decodeBytes(pairedSettings);
        }
        return result;
    }

    /**
     * Every field is written, defaults included, so a round trip through parseJson restores all
     * eight. On a JSON error an empty string is returned, which parseJson would reject.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", userId);
            json.put("user_name", userName);
            json.put("alias", alias);
            json.put("care_time", careTime);
            json.put("paired_time", pairedTime);
            json.put("thumb_url", thumbUrl);
            json.put("paired_settings", pairedSettings);
            json.put("gender", gender);
            return json.toString();
        } catch (Exception e) {
        }
        return "";
    }


}
