/*
 * Parses one past week of a team from JSON, building the rank list entry by entry through the rank
 * record's own parser.
 */
package com.branotix.fenvazo.ui.pals;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** One past week of a team: {time (seconds), rank (the user's), ranks:[rank]}. */
public class QSportClubHistoryInfo {

    public long time;
    public int rank;
    public ArrayList<QSportClubRankInfo> rankList = new ArrayList<>();

    public static QSportClubHistoryInfo fromJson(JSONObject json) {
        QSportClubHistoryInfo info = new QSportClubHistoryInfo();
        info.time = json.optLong("time");
        info.rank = json.optInt("rank");
        JSONArray ranks = json.optJSONArray("ranks");
        // A missing ranks array leaves rankList empty, never null.
        for (int i = 0; ranks != null && i < ranks.length(); i++) {
            info.rankList.add(QSportClubRankInfo.fromJson(ranks.optJSONObject(i)));
        }
        return info;
    }
}
