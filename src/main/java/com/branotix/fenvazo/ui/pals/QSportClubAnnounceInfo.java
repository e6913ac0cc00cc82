/*
 * Turns one JSON object into a plain announcement record; each field is read with an opt call, so
 * a missing key gives a default instead of throwing.
 */
package com.branotix.fenvazo.ui.pals;

import org.json.JSONObject;

/** An announcement of a team: {title, url, time (seconds), top (1 = pinned)}. */
public class QSportClubAnnounceInfo {

    public String title = "";
    public String url = "";
    public long time;
    public int top;

    public static QSportClubAnnounceInfo fromJson(JSONObject json) {
        QSportClubAnnounceInfo info = new QSportClubAnnounceInfo();
        info.title = json.optString("title", "");
        info.url = json.optString("url", "");
        // A missing time or top reads as 0, so an announcement without top is not pinned.
        info.time = json.optLong("time");
        info.top = json.optInt("top");
        return info;
    }
}
