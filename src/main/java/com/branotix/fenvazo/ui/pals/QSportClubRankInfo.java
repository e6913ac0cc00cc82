/*
 * Parses one row of a team ranking from a server JSON object into public fields; getDisplayName
 * returns the parsed name unchanged.
 */
package com.branotix.fenvazo.ui.pals;

import org.json.JSONObject;

/** A member's place in a team ranking: {uid, user_name, rank, thumb_url, steps, distance, ...}. */
public class QSportClubRankInfo {

    public String uid = "";
    public String name = "";
    public int rank;
    public String iconUrl = "";
    public long steps;
    public long distance;
    public long calories;
    public long qpoints;
    public double averagePace;
    public long aerobic;

    public String getDisplayName() {
        return name;
    }

    public static QSportClubRankInfo fromJson(JSONObject json) {
        QSportClubRankInfo info = new QSportClubRankInfo();
        // The uid is read as a number and stored as text, so a missing or non-numeric uid becomes
        // "0"; any missing counter below reads as 0.
        info.uid = String.valueOf(json.optLong("uid"));
        info.name = json.optString("user_name", "");
        info.rank = json.optInt("rank");
        info.iconUrl = json.optString("thumb_url", "");
        info.steps = json.optLong("steps");
        info.distance = json.optLong("distance");
        info.calories = json.optLong("calories");
        info.qpoints = json.optLong("qpoints");
        info.averagePace = json.optDouble("average_pace", 0);
        info.aerobic = json.optLong("aerobic");
        return info;
    }
}
