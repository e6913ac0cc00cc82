/*
 * Holds the settings for a sync exchange (id, count, maximum count, interval and bound) and
 * converts them to and from a flat JSON object. toJson adds fixed fields for platform and format
 * version, plus the user id from the stored profile. fromJson copies only the count, maximum
 * count, interval and bound back into an existing instance.
 */
package app.training;

import android.content.Context;

import org.json.JSONObject;

import app.fitness.UserProfile;

public class SyncConfig {

    private long id;
    private short count;
    private int maxCount;
    private short interval;
    private long bound;

    public SyncConfig() {

    }

    /**
     * Returns an empty string when building the object throws, for example when cfg is null. usr
     * is "-1" when ctx is null or UserProfile.load returns null.
     */
    public static String toJson(Context ctx, SyncConfig cfg) {
        UserProfile user = null;

        if (ctx != null) {
            user = UserProfile.load(ctx);
        }

        String result = "";

        JSONObject obj = new JSONObject();
        try {
            obj.put("OS", "Android");
            obj.put("usr", (user != null) ? user.uid : "-1");
            obj.put("ver", 1);
            obj.put("id", cfg.getId());
            obj.put("maxcnt", cfg.getMaxCount());
            obj.put("cnt", cfg.getCount());
            obj.put("inttm", cfg.getInterval());
            obj.put("bound", cfg.getBound());
            result = obj.toString();
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Returns false only when json is not a JSON object, and cfg is untouched in that case.
     * Missing keys become 0. "usr", "ver" and "id" are read but not stored, so cfg keeps its id.
     */
    public static boolean fromJson(SyncConfig cfg, String json) {
        try {
            JSONObject obj = new JSONObject(json);
            try {
                // A missing or non-string OS value throws here and is swallowed, so it never makes
                // parsing fail.
                obj.getString("OS");
            } catch (Exception ex) {
            }

            obj.optString("usr");
            obj.optInt("ver");
            obj.optLong("id");

            cfg.setMaxCount(obj.optInt("maxcnt"));
            // Casting to short wraps values outside its range: a cnt of 40000 is stored as -25536.
            // The same holds for inttm on the next line.
            cfg.setCount((short) obj.optInt("cnt"));
            cfg.setInterval((short) obj.optInt("inttm"));
            cfg.setBound(obj.optLong("bound"));

            return true;

        } catch (Exception ex) {
        }

        return false;
    }

    public long getBound() {
        return bound;
    }

    long getId() {
        return id;
    }

    public short getCount() {
        return count;
    }

    public short getInterval() {
        return interval;
    }

    public int getMaxCount() {
        return maxCount;
    }

    void setId(long id) {
        this.id = id;
    }

    public void setCount(short count) {
        this.count = count;
    }

    public void setInterval(short interval) {
        this.interval = interval;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setBound(long val) {
        this.bound = val;
    }
}
