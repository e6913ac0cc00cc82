package com.branotix.ilib.net.v2;

import android.graphics.Bitmap;

import com.branotix.ilib.net.v2.ApiRequest.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.branotix.ilib.net.v2.ApiClient2.request;

/**
 * Factories of the club calls: teams, members, invites, rankings, announcements, friends of a
 * member and profiles. Each returns the request, not yet sent, or null while there is no valid
 * session.
 */
public class ApiClient {

    /** A team rule: type 0 basic, 1 bonus, 2 extra; minimum -1 when none. */
    public static class RosterEntry {
        public int type;
        public int condition;
        public int points;
        public int minimum = -1;
    }

    private static JSONArray rules(RosterEntry[] entries) {
        if (entries == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        try {
            for (RosterEntry e : entries) {
                array.put(new JSONObject().put("type", e.type).put("condition", e.condition)
                        .put("points", e.points).put("minimum", e.minimum));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return array;
    }

    // ---- teams

    public static ApiRequest listClubTeams(int anchor, int max, ResponseCallback callback) {
        return request("listTeams", true, callback, "anchor", anchor, "max", max);
    }

    public static ApiRequest searchTeams(String text, String token, int anchor, int max, ResponseCallback callback) {
        return request("searchTeams", true, callback, "text", text, "anchor", anchor, "max", max);
    }

    public static ApiRequest getTeam(long teamId, ResponseCallback callback) {
        return request("getTeam", true, callback, "team_id", teamId);
    }

    public static ApiRequest queryTeamInfo(long teamId, ResponseCallback callback) {
        return getTeam(teamId, callback);
    }

    /** The team with its members. */
    public static ApiRequest fetchTeamInfo(Long teamId, ResponseCallback callback) {
        return request("getTeamMembers", true, callback, "team_id", teamId);
    }

    public static ApiRequest getTeamMembers(long teamId, ResponseCallback callback) {
        return fetchTeamInfo(teamId, callback);
    }

    public static ApiRequest createTeam(boolean privacy, int activityMask, String country, String name, String description,
                                        RosterEntry[] rules, Bitmap logo, ResponseCallback callback) {
        return request("createTeam", true, callback, "privacy", privacy, "activity_mask", activityMask, "country", country,
                "name", name, "description", description, "rules", rules(rules), "logo", logo);
    }

    public static ApiRequest updateTeam(long teamId, boolean privacy, int activityMask, String country, String name,
                                        String description, RosterEntry[] rules, Bitmap logo, ResponseCallback callback) {
        return request("updateTeam", true, callback, "team_id", teamId, "privacy", privacy, "activity_mask", activityMask,
                "country", country, "name", name, "description", description, "rules", rules(rules), "logo", logo);
    }

    public static ApiRequest joinTeam(long teamId, ResponseCallback callback) {
        return request("joinTeam", true, callback, "team_id", teamId);
    }

    public static ApiRequest joinTeamWithCoupon(long teamId, String who, String code, ResponseCallback callback) {
        return request("joinTeam", true, callback, "team_id", teamId, "who", who, "coupon", code);
    }

    public static ApiRequest redeemCoupon(long teamId, String remoteToken, String code, ResponseCallback callback) {
        return joinTeamWithCoupon(teamId, remoteToken, code, callback);
    }

    public static ApiRequest leaveTeam(Long teamId, ResponseCallback callback) {
        return request("leaveTeam", true, callback, "team_id", teamId);
    }

    public static ApiRequest addTeamMembers(long teamId, long[] uids, ResponseCallback callback) {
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
        return request("answerClubInvite", true, callback, "invite_id", inviteId, "accept", true);
    }

    public static ApiRequest rejectClubInvite(long inviteId, ResponseCallback callback) {
        return request("answerClubInvite", true, callback, "invite_id", inviteId, "accept", false);
    }

    public static ApiRequest getClubRank(long groupId, int themeId, int rankType, int anchor, int max, ResponseCallback callback) {
        return request("getClubRank", true, callback, "team_id", groupId, "theme", themeId, "rank_type", rankType,
                "anchor", anchor, "max", max);
    }

    /** A team's past weeks, newest first, each with its member ranking. */
    public static ApiRequest getTeamHistory(long teamId, int themeId, int type, int anchor, int max, ResponseCallback callback) {
        return request("getTeamHistory", true, callback, "team_id", teamId, "theme", themeId, "type", type,
                "anchor", anchor, "max", max);
    }

    public static ApiRequest requestClubAnnounces(String sportId, long clubId, int anchor, int max, ResponseCallback callback) {
        return request("getAnnounces", true, callback, "sport", sportId, "team_id", clubId, "anchor", anchor, "max", max);
    }

    // ---- members

    public static ApiRequest requestFriend(long uid, int type, ResponseCallback callback) {
        return request("requestFriend", true, callback, "uid", uid, "type", type);
    }

    public static ApiRequest requestFriendList(long uid, ResponseCallback callback) {
        return request("getFriendsOf", true, callback, "uid", uid, "anchor", 0, "max", 0);
    }

    public static ApiRequest requestFriendListPage(String uid, int anchor, int max, ResponseCallback callback) {
        return request("getFriendsOf", true, callback, "uid", Long.parseLong(uid), "anchor", anchor, "max", max);
    }

    public static ApiRequest fetchProfiles(long[] uids, ResponseCallback callback) {
        return request("fetchProfiles", true, callback, "uids", uids);
    }
}
