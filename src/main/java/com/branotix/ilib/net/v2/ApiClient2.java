package com.branotix.ilib.net.v2;

import android.graphics.Bitmap;

import com.branotix.ilib.net.v2.ApiRequest.ResponseCallback;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factories of the account, friends, messages and records calls. Each returns the request, not yet
 * sent; a call that needs a session returns null while there is no valid token.
 */
public class ApiClient2 {

    /** One counter of a device sync: type 0 amount, 1 workouts, 2 count. */
    public static class SyncItem {
        public final int type;
        public final long time;
        public final long count;
        public final long amount;

        public SyncItem(int type, long time, long count, long amount) {
            this.type = type;
            this.time = time;
            this.count = count;
            this.amount = amount;
        }
    }

    /** The request named name with the given key/value pairs; null when auth is needed and missing. */
    static ApiRequest request(String name, boolean auth, ResponseCallback callback, Object... keyValues) {
        if (auth) {
            NetAccessToken token = NetAccessToken.getCurrent();
            if (token == null || !token.isValid()) {
                return null;
            }
        }
        return new ApiRequest(name, params(keyValues), callback);
    }

    static JSONObject params(Object... keyValues) {
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                Object value = keyValues[i + 1];
                if (value instanceof long[]) {
                    JSONArray array = new JSONArray();
                    for (long v : (long[]) value) {
                        array.put(v);
                    }
                    value = array;
                } else if (value instanceof String[]) {
                    value = new JSONArray(java.util.Arrays.asList((String[]) value));
                } else if (value instanceof GenderCode) {
                    value = ((GenderCode) value).code;
                } else if (value instanceof Bitmap) {
                    value = ApiRequest.encodeBitmap((Bitmap) value);
                }
                params.put((String) keyValues[i], value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return params;
    }

    // ---- account

    public static ApiRequest login(String account, String password, ResponseCallback callback) {
        return request("login", false, callback, "account", account, "password", password);
    }

    public static ApiRequest oneStepLogin(String appType, String userId, String teamName, GenderCode gender, ResponseCallback callback) {
        return request("oneStepLogin", false, callback, "app_type", appType, "user_id", userId, "team", teamName, "gender", gender);
    }

    public static ApiRequest quickLogin(String userName, GenderCode gender, String email, String password, String region,
                                        String teamName, ResponseCallback callback) {
        return request("quickLogin", false, callback, "user_name", userName, "gender", gender, "email", email,
                "password", password, "region", region, "team", teamName);
    }

    /** Signs up with an e-mail account, or binds one to the signed-in account. */
    public static ApiRequest bindThirdParty(String account, String password, String name, GenderCode gender, ResponseCallback callback) {
        return request("bindThirdParty", false, callback, "account", account, "password", password, "user_name", name, "gender", gender);
    }

    public static ApiRequest linkQuickAccount(String appType, String userId, ResponseCallback callback) {
        return request("linkQuickAccount", true, callback, "app_type", appType, "user_id", userId);
    }

    public static ApiRequest forgotPassword(String email, ResponseCallback callback) {
        return request("forgotPassword", false, callback, "email", email);
    }

    public static ApiRequest checkRegion(String region, ResponseCallback callback) {
        return request("checkRegion", false, callback, "region", region);
    }

    public static ApiRequest logout(ResponseCallback callback) {
        return request("logout", true, callback);
    }

    public static ApiRequest deleteAccount(ResponseCallback callback) {
        return request("deleteAccount", true, callback);
    }

    public static ApiRequest updateAccount(String name, GenderCode gender, String password, int sharing, String alias,
                                           String intro, String blogUrl, String region, int deviceId, ResponseCallback callback) {
        return request("updateAccount", true, callback, "user_name", name, "gender", gender, "password", password,
                "sharing_permission", sharing, "alias", alias, "intro", intro, "blog_url", blogUrl, "region", region,
                "device_id", deviceId);
    }

    public static ApiRequest updateUserProfile(String name, GenderCode gender, String password, int sharing, ResponseCallback callback) {
        return request("updateAccount", true, callback, "user_name", name, "gender", gender, "password", password,
                "sharing_permission", sharing);
    }

    public static ApiRequest updateUserPic(Bitmap picture, ResponseCallback callback) {
        return request("updateUserPic", true, callback, "picture", picture);
    }

    // ---- friends

    public static ApiRequest getFriends(int offset, int max, ResponseCallback callback) {
        return request("getFriends", true, callback, "offset", offset, "max", max);
    }

    public static ApiRequest getFriendPage(int offset, int max, ResponseCallback callback) {
        return getFriends(offset, max, callback);
    }

    public static ApiRequest getFriendList(int page, int max, ResponseCallback callback) {
        return getFriends(page * max, max, callback);
    }

    public static ApiRequest listFriends(int offset, int max, ResponseCallback callback) {
        return getFriends(offset, max, callback);
    }

    public static ApiRequest queryFriendAnchor(int since, int max, ResponseCallback callback) {
        return request("queryFriendAnchor", true, callback, "since", since, "max", max);
    }

    public static ApiRequest queryFriendList(Long anchor, ResponseCallback callback) {
        return request("queryFriendList", true, callback, "anchor", anchor);
    }

    public static ApiRequest fetchFriendRequests(ResponseCallback callback) {
        return request("fetchFriendRequests", true, callback);
    }

    public static ApiRequest requestFriend(Long uid, ResponseCallback callback) {
        return request("requestFriend", true, callback, "uid", uid);
    }

    public static ApiRequest acceptFriend(Long uid, ResponseCallback callback) {
        return request("acceptFriend", true, callback, "uid", uid);
    }

    public static ApiRequest unfriend(Long uid, ResponseCallback callback) {
        return request("unfriend", true, callback, "uid", uid);
    }

    /** Looks up the accounts of third-party ids: [{app_type, user_id}]. */
    public static ApiRequest queryUidsBySnsIds(JSONArray ids, ResponseCallback callback) {
        return request("queryUidsBySnsIds", true, callback, "ids", ids);
    }

    public static ApiRequest createFriendQuery(JSONArray ids, ResponseCallback callback) {
        return queryUidsBySnsIds(ids, callback);
    }

    public static ApiRequest requestAuthorizeList(ResponseCallback callback) {
        return request("requestAuthorizeList", true, callback);
    }

    public static ApiRequest requestAuthorize(String[] allowIds, String[] denyIds, ResponseCallback callback) {
        return request("requestAuthorize", true, callback, "allow", allowIds, "deny", denyIds);
    }

    // ---- messages

    public static ApiRequest sendPushMessage(long[] uids, JSONObject message, ResponseCallback callback) {
        return request("sendMessage", true, callback, "uids", uids, "message", message.toString());
    }

    public static ApiRequest sendMessage(long[] uids, JSONObject message, ResponseCallback callback) {
        return sendPushMessage(uids, message, callback);
    }

    public static ApiRequest sendRequest(long[] uids, JSONObject message, ResponseCallback callback) {
        return sendPushMessage(uids, message, callback);
    }

    public static ApiRequest fetchMessages(long fromUid, long anchor, int index, int limit, ResponseCallback callback) {
        return request("fetchMessages", true, callback, "from", fromUid, "anchor", anchor, "offset", index, "max", limit);
    }

    /** Acknowledges the messages of fromUid between the two times. */
    public static ApiRequest fetchMessagesFrom(long fromUid, long begin, long end, ResponseCallback callback) {
        return request("ackMessages", true, callback, "from", fromUid, "begin", begin, "end", end);
    }

    public static ApiRequest getTimeline(long uid, int anchor, int offset, int max, ResponseCallback callback) {
        return request("getTimeline", true, callback, "uid", uid, "anchor", anchor, "offset", offset, "max", max);
    }

    // ---- records

    public static ApiRequest uploadDailyStats(JSONArray days, ResponseCallback callback) {
        return request("uploadDailyStats", true, callback, "data", days);
    }

    public static PalRequest uploadWorkouts(JSONArray workouts, PalRequest.ResponseCallback callback) {
        NetAccessToken token = NetAccessToken.getCurrent();
        if (token == null || !token.isValid()) {
            return null;
        }
        return new PalRequest("uploadWorkouts", params("data", workouts), callback);
    }

    public static ApiRequest loadWorkouts(long uid, int offset, int max, ResponseCallback callback) {
        return request("loadWorkouts", true, callback, "uid", uid, "offset", offset, "max", max);
    }

    public static ApiRequest loadSteps(long uid, int offset, int max, ResponseCallback callback) {
        return request("loadSteps", true, callback, "uid", uid, "offset", offset, "max", max);
    }

    /** The ranking of the user and the friends by factor (steps, distance, calories) over a period. */
    public static ApiRequest getRecords(long start, long end, String category, String factor, long anchor, int offset,
                                        int max, ResponseCallback callback) {
        return request("getRecords", true, callback, "start", start, "end", end, "category", category, "factor", factor,
                "anchor", anchor, "offset", offset, "max", max);
    }

    public static ApiRequest getRanking(long start, long end, String category, String factor, long anchor, int page,
                                        int max, ResponseCallback callback) {
        return getRecords(start, end, category, factor, anchor, page * max, max, callback);
    }

    public static ApiRequest fetchRecords(long uid, long start, long end, ResponseCallback callback) {
        return request("fetchRecords", true, callback, "uid", uid, "start", start, "end", end);
    }

    /** The device's counters, sent with the device's own key and token. */
    public static ApiRequest sendRequest(String deviceKey, String deviceToken, SyncItem[] items, ResponseCallback callback) {
        JSONArray array = new JSONArray();
        try {
            for (SyncItem item : items) {
                array.put(new JSONObject().put("type", item.type).put("time", item.time)
                        .put("count", item.count).put("amount", item.amount));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return request("deviceSync", false, callback, "device_key", deviceKey, "device_token", deviceToken, "data", array);
    }

    // ---- device and push

    public static ApiRequest registerToken(String pushToken, String deviceType, String fwToken, ResponseCallback callback) {
        return request("registerToken", true, callback, "push_token", pushToken, "device_type", deviceType, "fw_token", fwToken);
    }

    public static ApiRequest updateCapabilities(long flags, int type, String address, String version, ResponseCallback callback) {
        return request("updateCapabilities", true, callback, "flags", flags, "type", type, "address", address, "version", version);
    }

    public static ApiRequest sendIcuAck(long uid, JSONObject ack, ResponseCallback callback) {
        return request("sendIcuAck", true, callback, "uid", uid, "ack", ack);
    }

    public static ApiRequest createPairingKeyRequest(int seconds, ResponseCallback callback) {
        return request("createPairingKey", true, callback, "seconds", seconds);
    }
}
