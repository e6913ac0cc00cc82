package icu;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote-care ("ICU") monitor message: a care giver (userId) asks the wearer's phone to start
 * (flags bit 1) or stop (flags 0) relaying the band's live values for durationSec seconds. The
 * phone answers with the same ref, flags and msgId and a result code.
 */
public class IcuMessage {
    public long userId;
    public String ref;
    public int flags;
    public long msgId;
    public int durationSec;
    public int result;

    public static IcuMessage create(long userId, String ref, int flags, long msgId, int result) {
        IcuMessage message = new IcuMessage();
        message.userId = userId;
        message.ref = ref;
        message.flags = flags;
        message.msgId = msgId;
        message.result = result;
        return message;
    }

    /**
     * Reads the message from its JSON text; with a key, from the object under that key. Null when
     * the text is no such message (no user id).
     */
    public static IcuMessage parse(String key, String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (key != null) {
                object = object.getJSONObject(key);
            }
            if (!object.has("userId")) {
                return null;
            }
            IcuMessage message = create(object.getLong("userId"), object.optString("ref", null),
                    object.optInt("flags"), object.optLong("msgId"), object.optInt("result"));
            message.durationSec = object.optInt("duration");
            return message;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /** The message as JSON; with a key, wrapped in an object under that key, with extra beside it. */
    public JSONObject toJson(String key, JSONObject extra) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("userId", userId);
        object.putOpt("ref", ref);
        object.put("flags", flags);
        object.put("msgId", msgId);
        object.put("duration", durationSec);
        object.put("result", result);
        if (key == null) {
            return object;
        }
        JSONObject outer = extra != null ? extra : new JSONObject();
        outer.put(key, object);
        return outer;
    }

    @Override
    public String toString() {
        return "{user=" + userId + ", ref=" + ref + ", flags=" + flags + ", msgId=" + msgId
                + ", duration=" + durationSec + ", result=" + result + "}";
    }
}
