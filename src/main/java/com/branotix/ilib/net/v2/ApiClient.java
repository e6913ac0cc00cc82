/*
 * Builds server requests without sending them. request() first checks for a valid session token
 * when auth is set; params() then turns alternating key/value arguments into a JSON object,
 * converting arrays, gender codes and bitmaps along the way. Most public factories are one-line
 * wrappers around request() with a fixed call name; several are aliases that forward to another
 * factory, some turning a page number into an offset. uploadWorkouts alone builds a PalRequest,
 * and the device sync identifies the device by its own key and token rather than the session.
 */
package com.branotix.ilib.net.v2;

import android.graphics.Bitmap;

import com.branotix.ilib.net.v2.ApiRequest.ResponseCallback;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factories of the server calls: the club calls (teams, members, invites, rankings,
 * announcements, friends of a member and profiles) and the account, friends, messages and records
 * calls. Each returns the request, not yet sent; a call that needs a session returns null while
 * there is no valid token.
 */
public class ApiClient {

    /** A team rule: type 0 basic, 1 bonus, 2 extra; minimum -1 when none. */
    public static class RosterEntry {
        /**
         * No range check is made; whatever value is set is sent as it is.
         */
        public int type;
        public int condition;
        public int points;
        /**
         * The value is sent even when it is -1, so the server gets minimum -1 rather than a
         * missing key.
         */
        public int minimum = -1;
    }

    /**
     * Converts the rules, in input order, to an array of {type, condition, points, minimum}
     * objects. Null input gives null, which params() then sends as JSON null under "rules".
     */
    private static JSONArray rules(RosterEntry[] entries) {
        if (entries == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        try {
            // A null element in the array throws NullPointerException here.
            for (RosterEntry e : entries) {
                array.put(new JSONObject().put("type", e.type).put("condition", e.condition)
                        .put("points", e.points).put("minimum", e.minimum));
            }
        } catch (JSONException e) {
            // The JSONException is rethrown as an unchecked exception, so the factory methods need
            // no throws clause.
            throw new IllegalArgumentException(e);
        }
        return array;
    }

    // ---- teams

    public static ApiRequest listClubTeams(int anchor, int max, ResponseCallback callback) {
        // Anchor-based paging; the caller's anchor and max are passed through unchanged.
        return request("listTeams", true, callback, "anchor", anchor, "max", max);
    }

    public static ApiRequest searchTeams(String text, String token, int anchor, int max, ResponseCallback callback) {
        return request("searchTeams", true, callback, "text", text, "anchor", anchor, "max", max);
    }

    public static ApiRequest getTeam(long teamId, ResponseCallback callback) {
        return request("getTeam", true, callback, "team_id", teamId);
    }

    public static ApiRequest queryTeamInfo(long teamId, ResponseCallback callback) {
        // Alias of getTeam.
        return getTeam(teamId, callback);
    }

    /** The team with its members. */
    public static ApiRequest fetchTeamInfo(Long teamId, ResponseCallback callback) {
        // teamId is a boxed Long, so a null value is sent as JSON null rather than throwing.
        return request("getTeamMembers", true, callback, "team_id", teamId);
    }

    public static ApiRequest getTeamMembers(long teamId, ResponseCallback callback) {
        // Alias of fetchTeamInfo; the long is boxed on the way.
        return fetchTeamInfo(teamId, callback);
    }

    public static ApiRequest createTeam(boolean privacy, int activityMask, String country, String name, String description,
                                        RosterEntry[] rules, Bitmap logo, ResponseCallback callback) {
        // The rules go through rules(), and the logo is encoded by params() because it is a
        // Bitmap. A null logo fails the instanceof test and is sent as JSON null.
        return request("createTeam", true, callback, "privacy", privacy, "activity_mask", activityMask, "country", country,
                "name", name, "description", description, "rules", rules(rules), "logo", logo);
    }

    public static ApiRequest updateTeam(long teamId, boolean privacy, int activityMask, String country, String name,
                                        String description, RosterEntry[] rules, Bitmap logo, ResponseCallback callback) {
        // The same fields as createTeam plus team_id. Every field is always sent, so a null one
        // goes out as JSON null instead of being left out.
        return request("updateTeam", true, callback, "team_id", teamId, "privacy", privacy, "activity_mask", activityMask,
                "country", country, "name", name, "description", description, "rules", rules(rules), "logo", logo);
    }

    public static ApiRequest joinTeam(long teamId, ResponseCallback callback) {
        return request("joinTeam", true, callback, "team_id", teamId);
    }

    public static ApiRequest joinTeamWithCoupon(long teamId, String who, String code, ResponseCallback callback) {
        // Uses the joinTeam call with two more keys, who and coupon.
        return request("joinTeam", true, callback, "team_id", teamId, "who", who, "coupon", code);
    }

    public static ApiRequest redeemCoupon(long teamId, String remoteToken, String code, ResponseCallback callback) {
        // Alias; remoteToken is sent under "who".
        return joinTeamWithCoupon(teamId, remoteToken, code, callback);
    }

    public static ApiRequest leaveTeam(Long teamId, ResponseCallback callback) {
        // A null teamId becomes JSON null.
        return request("leaveTeam", true, callback, "team_id", teamId);
    }

    public static ApiRequest addTeamMembers(long teamId, long[] uids, ResponseCallback callback) {
        // The long[] of uids becomes a JSON array in params(): {3, 7} gives [3,7].
        return request("addTeamMembers", true, callback, "team_id", teamId, "uids", uids);
    }

    public static ApiRequest removeTeamMembers(long teamId, long[] uids, ResponseCallback callback) {
        return request("removeTeamMembers", true, callback, "team_id", teamId, "uids", uids);
    }

    public static ApiRequest changeCaptain(long teamId, long uid, ResponseCallback callback) {
        return request("changeCaptain", true, callback, "team_id", teamId, "uid", uid);
    }

    // ---- invites, rankings, announcements

    public static ApiRequest getClubInvites(int status, ResponseCallback callback) {
        return request("getClubInvites", true, callback, "status", status);
    }

    public static ApiRequest acceptClubInvite(long inviteId, ResponseCallback callback) {
        // Accept and reject share the answerClubInvite call and differ only in the accept flag.
        return request("answerClubInvite", true, callback, "invite_id", inviteId, "accept", true);
    }

    public static ApiRequest rejectClubInvite(long inviteId, ResponseCallback callback) {
        return request("answerClubInvite", true, callback, "invite_id", inviteId, "accept", false);
    }

    public static ApiRequest getClubRank(long groupId, int themeId, int rankType, int anchor, int max, ResponseCallback callback) {
        // groupId is sent under "team_id" and themeId under "theme".
        return request("getClubRank", true, callback, "team_id", groupId, "theme", themeId, "rank_type", rankType,
                "anchor", anchor, "max", max);
    }

    /** A team's past weeks, newest first, each with its member ranking. */
    public static ApiRequest getTeamHistory(long teamId, int themeId, int type, int anchor, int max, ResponseCallback callback) {
        // The key here is "type", while getClubRank sends its kind of ranking under "rank_type".
        return request("getTeamHistory", true, callback, "team_id", teamId, "theme", themeId, "type", type,
                "anchor", anchor, "max", max);
    }

    public static ApiRequest requestClubAnnounces(String sportId, long clubId, int anchor, int max, ResponseCallback callback) {
        // sportId is a String sent under "sport"; clubId goes under "team_id".
        return request("getAnnounces", true, callback, "sport", sportId, "team_id", clubId, "anchor", anchor, "max", max);
    }

    // ---- members

    public static ApiRequest requestFriend(long uid, int type, ResponseCallback callback) {
        // The two-argument requestFriend overload below sends uid alone; this one adds type.
        return request("requestFriend", true, callback, "uid", uid, "type", type);
    }

    public static ApiRequest requestFriendList(long uid, ResponseCallback callback) {
        // Sends fixed anchor 0 and max 0; requestFriendListPage takes caller-chosen paging values.
        return request("getFriendsOf", true, callback, "uid", uid, "anchor", 0, "max", 0);
    }

    public static ApiRequest requestFriendListPage(String uid, int anchor, int max, ResponseCallback callback) {
        // uid arrives as text and is parsed here. A null or non-numeric string throws
        // NumberFormatException before any request is built.
        return request("getFriendsOf", true, callback, "uid", Long.parseLong(uid), "anchor", anchor, "max", max);
    }

    public static ApiRequest fetchProfiles(long[] uids, ResponseCallback callback) {
        return request("fetchProfiles", true, callback, "uids", uids);
    }

    /** One counter of a device sync: type 0 amount, 1 workouts, 2 count. */
    public static class SyncItem {
        /**
         * All four fields are final, so a SyncItem cannot change after construction.
         */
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
        // The token check runs only for calls that need a session; login, sign-up, password and
        // region calls and deviceSync pass false.
        if (auth) {
            NetAccessToken token = NetAccessToken.getCurrent();
            // A missing or invalid token returns null instead of a request, so every caller of an
            // auth call has to handle null before sending.
            if (token == null || !token.isValid()) {
                return null;
            }
        }
        // The request is only built here; sending it is left to the caller.
        return new ApiRequest(name, params(keyValues), callback);
    }

    static JSONObject params(Object... keyValues) {
        JSONObject params = new JSONObject();
        try {
            // Walks the pairs two at a time. The test i + 1 < length drops a trailing key that has
            // no value: ("a", 1, "b") gives {"a":1}.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                Object value = keyValues[i + 1];
                // long[] and String[] become JSON arrays, a GenderCode becomes its code and a
                // Bitmap becomes what ApiRequest.encodeBitmap returns. Other values go in
                // unchanged.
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
                // Each key must be a String, or this cast throws ClassCastException. A null value
                // is stored as JSONObject.NULL so the key stays in the body; org.json's put with a
                // plain null would remove the key instead.
                params.put((String) keyValues[i], value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException e) {
            // JSONObject raises JSONException for a NaN or infinite double, for example.
            throw new IllegalArgumentException(e);
        }
        return params;
    }

    // ---- account

    public static ApiRequest login(String account, String password, ResponseCallback callback) {
        // auth is false because a login has to be buildable without a session.
        return request("login", false, callback, "account", account, "password", password);
    }

    public static ApiRequest oneStepLogin(String appType, String userId, String teamName, GenderCode gender, ResponseCallback callback) {
        // gender is a GenderCode and goes out as its code through params().
        return request("oneStepLogin", false, callback, "app_type", appType, "user_id", userId, "team", teamName, "gender", gender);
    }

    public static ApiRequest quickLogin(String userName, GenderCode gender, String email, String password, String region,
                                        String teamName, ResponseCallback callback) {
        return request("quickLogin", false, callback, "user_name", userName, "gender", gender, "email", email,
                "password", password, "region", region, "team", teamName);
    }

    /** Signs up with an e-mail account, or binds one to the signed-in account. */
    public static ApiRequest bindThirdParty(String account, String password, String name, GenderCode gender, ResponseCallback callback) {
        // auth is false, so the request is built whether or not a session exists.
        return request("bindThirdParty", false, callback, "account", account, "password", password, "user_name", name, "gender", gender);
    }

    public static ApiRequest linkQuickAccount(String appType, String userId, ResponseCallback callback) {
        // Unlike bindThirdParty, this call needs a valid session.
        return request("linkQuickAccount", true, callback, "app_type", appType, "user_id", userId);
    }

    public static ApiRequest forgotPassword(String email, ResponseCallback callback) {
        return request("forgotPassword", false, callback, "email", email);
    }

    public static ApiRequest checkRegion(String region, ResponseCallback callback) {
        return request("checkRegion", false, callback, "region", region);
    }

    public static ApiRequest logout(ResponseCallback callback) {
        // No parameters, so the body is an empty JSON object.
        return request("logout", true, callback);
    }

    public static ApiRequest deleteAccount(ResponseCallback callback) {
        return request("deleteAccount", true, callback);
    }

    public static ApiRequest updateAccount(String name, GenderCode gender, String password, int sharing, String alias,
                                           String intro, String blogUrl, String region, int deviceId, ResponseCallback callback) {
        // Every argument is sent, a null one as JSON null.
        return request("updateAccount", true, callback, "user_name", name, "gender", gender, "password", password,
                "sharing_permission", sharing, "alias", alias, "intro", intro, "blog_url", blogUrl, "region", region,
                "device_id", deviceId);
    }

    public static ApiRequest updateUserProfile(String name, GenderCode gender, String password, int sharing, ResponseCallback callback) {
        // The same updateAccount call with only the first four fields. The other keys are left out
        // of the body entirely, which differs from passing null to updateAccount.
        return request("updateAccount", true, callback, "user_name", name, "gender", gender, "password", password,
                "sharing_permission", sharing);
    }

    public static ApiRequest updateUserPic(Bitmap picture, ResponseCallback callback) {
        // The Bitmap is encoded by params().
        return request("updateUserPic", true, callback, "picture", picture);
    }

    // ---- friends

    public static ApiRequest getFriends(int offset, int max, ResponseCallback callback) {
        // Offset-based paging, unlike the anchor-based queryFriendAnchor and queryFriendList.
        return request("getFriends", true, callback, "offset", offset, "max", max);
    }

    public static ApiRequest getFriendPage(int offset, int max, ResponseCallback callback) {
        // Alias of getFriends.
        return getFriends(offset, max, callback);
    }

    public static ApiRequest getFriendList(int page, int max, ResponseCallback callback) {
        // Turns a page number into an offset: page 2 with max 20 sends offset 40. page * max is
        // int arithmetic and wraps on overflow.
        return getFriends(page * max, max, callback);
    }

    public static ApiRequest listFriends(int offset, int max, ResponseCallback callback) {
        // Alias of getFriends.
        return getFriends(offset, max, callback);
    }

    public static ApiRequest queryFriendAnchor(int since, int max, ResponseCallback callback) {
        return request("queryFriendAnchor", true, callback, "since", since, "max", max);
    }

    public static ApiRequest queryFriendList(Long anchor, ResponseCallback callback) {
        // A null anchor is sent as JSON null.
        return request("queryFriendList", true, callback, "anchor", anchor);
    }

    public static ApiRequest fetchFriendRequests(ResponseCallback callback) {
        return request("fetchFriendRequests", true, callback);
    }

    public static ApiRequest requestFriend(Long uid, ResponseCallback callback) {
        // Sends uid alone, without the type of the three-argument overload; a null uid becomes
        // JSON null.
        return request("requestFriend", true, callback, "uid", uid);
    }

    public static ApiRequest acceptFriend(Long uid, ResponseCallback callback) {
        // A null uid becomes JSON null.
        return request("acceptFriend", true, callback, "uid", uid);
    }

    public static ApiRequest unfriend(Long uid, ResponseCallback callback) {
        return request("unfriend", true, callback, "uid", uid);
    }

    /** Looks up the accounts of third-party ids: [{app_type, user_id}]. */
    public static ApiRequest queryUidsBySnsIds(JSONArray ids, ResponseCallback callback) {
        // ids is put as the given JSONArray, untouched by the conversions in params().
        return request("queryUidsBySnsIds", true, callback, "ids", ids);
    }

    public static ApiRequest createFriendQuery(JSONArray ids, ResponseCallback callback) {
        // Alias of queryUidsBySnsIds.
        return queryUidsBySnsIds(ids, callback);
    }

    public static ApiRequest requestAuthorizeList(ResponseCallback callback) {
        return request("requestAuthorizeList", true, callback);
    }

    public static ApiRequest requestAuthorize(String[] allowIds, String[] denyIds, ResponseCallback callback) {
        // Both String[] arrays become JSON arrays; a null one is sent as JSON null.
        return request("requestAuthorize", true, callback, "allow", allowIds, "deny", denyIds);
    }

    // ---- messages

    public static ApiRequest sendPushMessage(long[] uids, JSONObject message, ResponseCallback callback) {
        // The message object is sent as its JSON text, a string rather than a nested object. A
        // null message throws NullPointerException here.
        return request("sendMessage", true, callback, "uids", uids, "message", message.toString());
    }

    public static ApiRequest sendMessage(long[] uids, JSONObject message, ResponseCallback callback) {
        // Alias of sendPushMessage.
        return sendPushMessage(uids, message, callback);
    }

    public static ApiRequest sendRequest(long[] uids, JSONObject message, ResponseCallback callback) {
        // Builds the same sendMessage request; the argument types tell it apart from the device
        // overload of sendRequest.
        return sendPushMessage(uids, message, callback);
    }

    public static ApiRequest fetchMessages(long fromUid, long anchor, int index, int limit, ResponseCallback callback) {
        // index goes out under "offset" and limit under "max".
        return request("fetchMessages", true, callback, "from", fromUid, "anchor", anchor, "offset", index, "max", limit);
    }

    /** Acknowledges the messages of fromUid between the two times. */
    public static ApiRequest ackMessages(long fromUid, long begin, long end, ResponseCallback callback) {
        return request("ackMessages", true, callback, "from", fromUid, "begin", begin, "end", end);
    }

    public static ApiRequest getTimeline(long uid, int anchor, int offset, int max, ResponseCallback callback) {
        // Takes both an anchor and an offset, unlike the other paged calls.
        return request("getTimeline", true, callback, "uid", uid, "anchor", anchor, "offset", offset, "max", max);
    }

    // ---- records

    public static ApiRequest uploadDailyStats(JSONArray days, ResponseCallback callback) {
        // The days array is sent under "data" as given.
        return request("uploadDailyStats", true, callback, "data", days);
    }

    public static PalRequest uploadWorkouts(JSONArray workouts, PalRequest.ResponseCallback callback) {
        // Repeats request()'s token check because this call builds a PalRequest, which request()
        // cannot return. Null again means there is no valid session.
        NetAccessToken token = NetAccessToken.getCurrent();
        if (token == null || !token.isValid()) {
            return null;
        }
        // params() is reused to build the body.
        return new PalRequest("uploadWorkouts", params("data", workouts), callback);
    }

    public static ApiRequest loadWorkouts(long uid, int offset, int max, ResponseCallback callback) {
        return request("loadWorkouts", true, callback, "uid", uid, "offset", offset, "max", max);
    }

    public static ApiRequest loadSteps(long uid, int offset, int max, ResponseCallback callback) {
        // Same keys as loadWorkouts, under the loadSteps call.
        return request("loadSteps", true, callback, "uid", uid, "offset", offset, "max", max);
    }

    /** The ranking of the user and the friends by factor (steps, distance, calories) over a period. */
    public static ApiRequest getRecords(long start, long end, String category, String factor, long anchor, int offset,
                                        int max, ResponseCallback callback) {
        // All eight values are always sent; anchor is a long here, unlike the int anchors of the
        // club calls.
        return request("getRecords", true, callback, "start", start, "end", end, "category", category, "factor", factor,
                "anchor", anchor, "offset", offset, "max", max);
    }

    public static ApiRequest getRanking(long start, long end, String category, String factor, long anchor, int page,
                                        int max, ResponseCallback callback) {
        // Page to offset as in getFriendList: page 1 with max 50 sends offset 50.
        return getRecords(start, end, category, factor, anchor, page * max, max, callback);
    }

    public static ApiRequest fetchRecords(long uid, long start, long end, ResponseCallback callback) {
        // No paging; the whole start-to-end range is asked for in one call.
        return request("fetchRecords", true, callback, "uid", uid, "start", start, "end", end);
    }

    /** The device's counters, sent with the device's own key and token. */
    public static ApiRequest sendRequest(String deviceKey, String deviceToken, SyncItem[] items, ResponseCallback callback) {
        // Each item becomes {type, time, count, amount}. A null items array or a null element
        // throws NullPointerException.
        JSONArray array = new JSONArray();
        try {
            for (SyncItem item : items) {
                array.put(new JSONObject().put("type", item.type).put("time", item.time)
                        .put("count", item.count).put("amount", item.amount));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // auth is false because the device is identified by device_key and device_token in the
        // body, not by the user session.
        return request("deviceSync", false, callback, "device_key", deviceKey, "device_token", deviceToken, "data", array);
    }

    // ---- device and push

    public static ApiRequest registerToken(String pushToken, String deviceType, String fwToken, ResponseCallback callback) {
        // Unlike deviceSync, this call needs a valid session token.
        return request("registerToken", true, callback, "push_token", pushToken, "device_type", deviceType, "fw_token", fwToken);
    }

    public static ApiRequest updateCapabilities(long flags, int type, String address, String version, ResponseCallback callback) {
        // flags is a long and is sent as a JSON number.
        return request("updateCapabilities", true, callback, "flags", flags, "type", type, "address", address, "version", version);
    }

    public static ApiRequest sendIcuAck(long uid, JSONObject ack, ResponseCallback callback) {
        // ack is put as a JSONObject, so it is nested in the body rather than sent as text like
        // sendPushMessage's message.
        return request("sendIcuAck", true, callback, "uid", uid, "ack", ack);
    }

    public static ApiRequest createPairingKeyRequest(int seconds, ResponseCallback callback) {
        // seconds is the only parameter.
        return request("createPairingKey", true, callback, "seconds", seconds);
    }
}
