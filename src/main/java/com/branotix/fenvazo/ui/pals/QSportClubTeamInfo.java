/*
 * Models one team from the server: fromJson turns a JSON object into fields, and toJson writes
 * them back under the same keys so the text parses again. The copy constructor and the "teamInfo"
 * extras ride on that pair. The reply helpers split a team-with-members reply into the team and
 * its FriendItem list, and several statics are plain aliases of these parsers.
 */
package com.branotix.fenvazo.ui.pals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A team as the server describes it: {team_id, name, description, captain_id, captain_name,
 * captain_photo, privacy (true = visible), team_type (1 = joined with a coupon), rules:[{type, condition, minimum, points}],
 * logo_url, member_count (members besides the captain), week_ranking, month_ranking, rating,
 * day_index}; members come beside it as [person].
 */
public class QSportClubTeamInfo {

    public static final int PRIVACY_HIDDEN = 0;
    public static final int PRIVACY_VISIBLE = 1;
    /** A team joined with a coupon code; other types are joined directly. */
    public static final int TYPE_OPEN = 1;

    /** One scoring rule: type basic (steps), bonus (distance in metres) or extra (minutes). */
    public static class TeamRule {
        public static final int TYPE_BASIC = 0;
        public static final int TYPE_BONUS = 1;
        public static final int TYPE_EXTRA = 2;

        public int type;
        /**
         * -1 marks a value the rule does not give, and fromJson uses the same -1 when a key is
         * missing.
         */
        public int condition = -1;
        public int minimum = -1;
        public int points = -1;

        public TeamRule(int type, int condition, int minimum, int points) {
            this.type = type;
            this.condition = condition;
            this.minimum = minimum;
            this.points = points;
        }
    }

    public String teamId = "";
    public String name = "";
    public String description = "";
    public String captainId = "";
    public String captainName = "";
    public String captainPhoto = "";
    /**
     * A new team starts visible, the same as fromJson when "privacy" is missing.
     */
    public int privacy = PRIVACY_VISIBLE;
    public int teamType;
    public ArrayList<TeamRule> rules = new ArrayList<>();
    public String iconUrl = "";
    public int memberCount;
    public int weekRanking;
    public int monthRanking;
    public double rating;
    public int dayIndex;
    /** When the team was made, in seconds. */
    public long created;

    public QSportClubTeamInfo() {
    }

    /** A copy of other. */
    public QSportClubTeamInfo(QSportClubTeamInfo other) {
        // Copying goes through toJson and fromJson, so the rules list holds new TeamRule objects
        // not shared with other. teamId must parse as a long, or toJson throws
        // IllegalStateException, and an empty captainId comes back as "0".
        QSportClubTeamInfo copy = fromJson(other.toJson());
        teamId = copy.teamId;
        name = copy.name;
        description = copy.description;
        captainId = copy.captainId;
        captainName = copy.captainName;
        captainPhoto = copy.captainPhoto;
        privacy = copy.privacy;
        teamType = copy.teamType;
        rules = copy.rules;
        iconUrl = copy.iconUrl;
        memberCount = copy.memberCount;
        weekRanking = copy.weekRanking;
        monthRanking = copy.monthRanking;
        rating = copy.rating;
        dayIndex = copy.dayIndex;
        created = copy.created;
    }

    /** The captain's name, which lists and headers show for a team. */
    public String getDisplayName() {
        return captainName;
    }

    public String getCaptainDisplayName() {
        return captainName;
    }

    /** The day the team was made, in the phone's date format. */
    public String getDateText() {
        // created is in seconds and Date wants milliseconds, so 86400 becomes 86,400,000, one day
        // after the epoch; the text uses the default locale and time zone.
        return java.text.DateFormat.getDateInstance().format(new java.util.Date(created * 1000L));
    }

    public static QSportClubTeamInfo fromJson(JSONObject json) {
        // Without team_id there is no team, so callers get null and must check for it.
        if (json == null || !json.has("team_id")) {
            return null;
        }
        QSportClubTeamInfo team = new QSportClubTeamInfo();
        // IDs are read as numbers and stored as text; a value optLong cannot read becomes "0".
        team.teamId = String.valueOf(json.optLong("team_id"));
        team.name = json.optString("name", "");
        team.description = json.optString("description", "");
        team.captainId = String.valueOf(json.optLong("captain_id"));
        team.captainName = json.optString("captain_name", "");
        team.captainPhoto = json.optString("captain_photo", "");
        // The server's boolean maps to the int constants: true or missing gives PRIVACY_VISIBLE,
        // and false gives PRIVACY_HIDDEN.
        team.privacy = json.optBoolean("privacy", true) ? PRIVACY_VISIBLE : PRIVACY_HIDDEN;
        team.teamType = json.optInt("team_type");
        team.iconUrl = json.optString("logo_url", "");
        team.memberCount = json.optInt("member_count");
        team.weekRanking = json.optInt("week_ranking");
        team.monthRanking = json.optInt("month_ranking");
        team.rating = json.optDouble("rating", 0);
        team.dayIndex = json.optInt("day_index");
        team.created = json.optLong("created");
        JSONArray rules = json.optJSONArray("rules");
        // A missing rules array leaves the list empty.
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            team.rules.add(new TeamRule(rule.optInt("type"), rule.optInt("condition", -1), rule.optInt("minimum", -1),
                    rule.optInt("points", -1)));
        }
        return team;
    }

    public static QSportClubTeamInfo fromJson(String text) {
        try {
            // Null text and malformed JSON both give null instead of an exception.
            return text == null ? null : fromJson(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Gives the same result as fromJson(String).
     */
    public static QSportClubTeamInfo fromJsonString(String text) {
        return fromJson(text);
    }

    /** The team of a team-with-members reply. */
    public static QSportClubTeamInfo fromResponse(JSONObject reply) {
        // The team's fields sit at the top level of the reply, so this is fromJson on the whole
        // object.
        return fromJson(reply);
    }

    /** The members of a team-with-members reply. */
    public static ArrayList<FriendItem> membersFromResponse(JSONObject reply) {
        ArrayList<FriendItem> members = new ArrayList<>();
        // A missing members array gives an empty list, and entries for which FriendItem.fromJson
        // returns null are dropped, so the list can be shorter than the array.
        JSONArray array = reply.optJSONArray("members");
        for (int i = 0; array != null && i < array.length(); i++) {
            FriendItem item = FriendItem.fromJson(array.optJSONObject(i));
            if (item != null) {
                members.add(item);
            }
        }
        return members;
    }

    /**
     * Gives the same list as membersFromResponse.
     */
    public static ArrayList<FriendItem> parseMembers(JSONObject reply) {
        return membersFromResponse(reply);
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (TeamRule r : rules) {
                array.put(new JSONObject().put("type", r.type).put("condition", r.condition)
                        .put("minimum", r.minimum).put("points", r.points));
            }
            // Keys and types mirror fromJson so the output parses back: privacy is written as a
            // boolean again, and an empty captainId is written as 0.
            json.put("team_id", Long.parseLong(teamId)).put("name", name).put("description", description)
                    .put("captain_id", captainId.length() > 0 ? Long.parseLong(captainId) : 0)
                    .put("captain_name", captainName).put("captain_photo", captainPhoto)
                    .put("privacy", privacy == PRIVACY_VISIBLE).put("team_type", teamType).put("rules", array)
                    .put("logo_url", iconUrl).put("member_count", memberCount).put("week_ranking", weekRanking)
                    .put("month_ranking", monthRanking).put("rating", rating).put("day_index", dayIndex).put("created", created);
        } catch (JSONException | NumberFormatException e) {
            // A teamId that is not a number surfaces here as an IllegalStateException wrapping the
            // NumberFormatException.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public String toJsonString() {
        return toJson();
    }
}
