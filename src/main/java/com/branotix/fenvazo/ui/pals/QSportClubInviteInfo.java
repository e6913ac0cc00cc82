/*
 * Parses an invitation or join request from JSON; the nested team and sender objects go through
 * their own parsers, and type is meant to be compared against the TYPE constants.
 */
package com.branotix.fenvazo.ui.pals;

import org.json.JSONObject;

/** An invitation or a join request: {id, type, team:{team}, sender:{person}}. */
public class QSportClubInviteInfo {

    public static final int STATUS_PENDING = 0;

    public static final int TYPE_TEAM_INVITATION = 0;
    public static final int TYPE_TEAM_JOIN_REQUEST = 1;
    public static final int TYPE_CLUB_INVITATION = 2;
    public static final int TYPE_CLUB_JOIN_REQUEST = 3;

    public long id;
    public int type;
    public QSportClubTeamInfo team;
    public FriendItem sender;

    public static QSportClubInviteInfo fromJson(JSONObject json) {
        QSportClubInviteInfo info = new QSportClubInviteInfo();
        info.id = json.optLong("id");
        info.type = json.optInt("type");
        info.team = QSportClubTeamInfo.fromJson(json.optJSONObject("team"));
        info.sender = FriendItem.fromJson(json.optJSONObject("sender"));
        // If either nested parser returns null, an empty record takes its place, so team and
        // sender are never null once fromJson returns.
        if (info.team == null) {
            info.team = new QSportClubTeamInfo();
        }
        if (info.sender == null) {
            info.sender = new FriendItem();
        }
        return info;
    }
}
