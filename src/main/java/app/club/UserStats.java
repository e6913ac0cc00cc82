/*
 * Holds one user's activity totals and converts them to and from a JSON object with the keys uid,
 * name, gender, order, steps, calories and distance. fromJson needs every key and returns null if
 * any is missing or of the wrong type. toJson returns an empty string if writing fails.
 * fromSettings fills only the id, name and gender from a UserProfile and keeps the defaults for
 * the rest.
 */
package app.club;

import app.fitness.UserProfile;
import org.json.JSONObject;

public class UserStats
{
    /**
     * Defaults mark unset values: -1 for id, gender and steps, 9999 for the sort order, and 0 for
     * calories and distance.
     */
    public long userId = -1;
    public String userName = "";
    public int gender = -1;
    public int sortOrder = 9999;
    public long steps = -1;
    public long calories = 0;
    public long distance = 0;

    public static UserStats fromJson(String jsonText)
    {
        UserStats user = new UserStats();

        try {
            JSONObject json = new JSONObject(jsonText);
            user.userId = json.getLong("uid");
            user.userName = json.getString("name");
            user.gender = json.getInt("gender");
            user.sortOrder = json.getInt("order");
            user.steps = json.getLong("steps");
            user.calories = json.getLong("calories");
            user.distance = json.getLong("distance");
            return user;
        } catch (Exception ex) {
            // Any parse failure discards the partly filled object, so callers must handle null.
            return null;
        }
    }

    public static UserStats fromSettings(UserProfile settings)
    {
        UserStats user = new UserStats();

        user.userId = Long.valueOf(settings.uid);
        user.userName = settings.name;
        user.gender = settings.gender;

        return user;
    }

    public String toJson()
    {
        JSONObject json = new JSONObject();

        try {
            json.put("uid", userId);
            json.put("name", userName);
            json.put("gender", gender);
            json.put("order", sortOrder);
            json.put("steps", steps);
            json.put("calories", calories);
            json.put("distance", distance);

            return json.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public String toString()
    {
        // Logging an instance prints its JSON form, or an empty string if the conversion fails.
        return toJson();
    }
}
