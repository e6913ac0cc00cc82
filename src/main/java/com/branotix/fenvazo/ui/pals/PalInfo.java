/*
 * Holds one pal's stats, profile text and achievement list, and converts it to and from a JSON
 * object whose keys match in both directions, so toJson output can be read back by fromJsonString.
 * Numeric fields are required keys, while the strings and the achievement array are optional.
 * Parsing stops at the first failing key and keeps whatever was set before it, so later fields
 * stay at their defaults. PalAchievement does the same for the rank and count pairs nested in the
 * achievement array.
 */
package com.branotix.fenvazo.ui.pals;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalInfo {
  public long uid = -1;
  public long since = -1;
  public long latestSync = -1;
  public long steps = 0;
  public long calories = 0;
  public long distance = 0;
  public long aerobicDays = 0;
  public long qscore = 0;
  public long ranking = -1;
  public long total = -1;

  public String userName = "";
  public String alias = "";
  public String intro = "";
  public String blogUrl = "";
  public String thumbUrl = "";

  public ArrayList<PalAchievement> achievements = new ArrayList<>();

  public PalInfo() {

  }

  /**
   * Required keys are read in this order with getLong; if one is missing or not a number, the
   * JSONException skips every later line, so a reply without ranking also loses total, the strings
   * and the achievements.
   */
  public static PalInfo fromJson(JSONObject parent) {
    PalInfo result = new PalInfo();

    try {
      result.uid = parent.getLong("uid");
      result.since = parent.getLong("since");
      result.latestSync = parent.getLong("latestsync");
      result.steps = parent.getLong("steps");
      result.distance = parent.getLong("distance");
      result.calories = parent.getLong("calories");

      result.aerobicDays = parent.getLong("aerobic_days");
      result.qscore = parent.getLong("qscore");

      result.ranking = parent.getLong("ranking");
      result.total = parent.getLong("total");

      // An absent optional key leaves the empty-string default.
      if (parent.has("user_name"))
        result.userName = parent.getString("user_name");

      if (parent.has("alias"))
        result.alias = parent.getString("alias");

      if (parent.has("intro"))
        result.intro = parent.getString("intro");

      if (parent.has("blog_url"))
        result.blogUrl = parent.getString("blog_url");

      if (parent.has("thumb_url"))
        result.thumbUrl = parent.getString("thumb_url");

      if (parent.has("achievement")) {
        // Empties the list so it holds only the entries of this array.
        for (int i = 0; result.achievements.size() > 0; i++) {
          result.achievements.remove(0);
        }
        JSONArray achievements = parent.getJSONArray("achievement");
        for (int i = 0; i < achievements.length(); i++) {
          JSONObject jsonObj = achievements.getJSONObject(i);
          // Each entry is parsed on its own; an entry without rank keeps rank -1 and count 0 but
          // is still added.
          PalAchievement award = PalAchievement.fromJson(jsonObj);
          result.achievements.add(award);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (TextUtils.isEmpty(String.valueOf(result.uid)))
      return null;
    else
      return result;
  }

  /**
   * Malformed text gives null; well-formed text goes through fromJson and may still yield a partly
   * filled object.
   */
  public static PalInfo fromJsonString(String target) {
    try {
      JSONObject jsonObject = new JSONObject(target);
      return fromJson(jsonObject);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Writes every field, including empty strings and an empty achievement array, and returns an
   * empty string if building fails.
   */
  public String toJson() {
    JSONObject parent = new JSONObject();

    try {
      parent.put("uid", uid);
      parent.put("since", since);
      parent.put("latestsync", latestSync);
      parent.put("steps", steps);
      parent.put("distance", distance);
      parent.put("calories", calories);
      parent.put("aerobic_days", aerobicDays);
      parent.put("qscore", qscore);
      parent.put("ranking", ranking);
      parent.put("total", total);

      parent.put("user_name", userName);
      parent.put("alias", alias);
      parent.put("intro", intro);
      parent.put("blog_url", blogUrl);
      parent.put("thumb_url", thumbUrl);

      JSONArray achArray = new JSONArray();
      for (int i = 0; i < achievements.size(); i++) {
        PalAchievement award = achievements.get(i);
        // Each achievement's text is parsed back into a JSONObject so it nests as an object rather
        // than a quoted string.
        achArray.put(new JSONObject(award.toJson()));
      }
      parent.put("achievement", achArray);
      return parent.toString();
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  public String toString() {
    return toJson();
  }

  public static class PalAchievement {
    public int rank = -1;
    public int count = 0;

    /**
     * A missing rank leaves both defaults; a missing count leaves only count at 0.
     */
    public static PalAchievement fromJson(JSONObject parent) {
      PalAchievement result = new PalAchievement();

      try {
        result.rank = parent.getInt("rank");
        result.count = parent.getInt("count");
      } catch (JSONException e) {
        e.printStackTrace();
      }

      return result;
    }

    public String toJson() {
      JSONObject parent = new JSONObject();

      try {
        parent.put("rank", rank);
        parent.put("count", count);
        return parent.toString();
      } catch (Exception e) {
        return "";
      }
    }
  }
}
