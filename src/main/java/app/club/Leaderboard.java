/*
 * Keeps a list of UserStats for a day or a week and persists it as JSON in the default
 * SharedPreferences, with one key per period: dayOrWeek 0 means the day and any other value means
 * the week. Static helpers load a fresh board from preferences and save one back. loadForTime
 * throws away stored entries whose timestamp doesn't match the requested time. Entries can be
 * found and removed by user id, and re-sorted by steps, distance or calories through a sort mode
 * held in a static field that every board shares.
 */
package app.club;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Leaderboard
{
    private int version;
    /**
     * Time the stored board belongs to; loadForTime compares it with the requested time.
     */
    private long updateTime;
    private ArrayList<UserStats> entries;

    public Leaderboard() {
        version = 1;
        updateTime = 0;
        entries = new ArrayList<UserStats>();
    }

    /**
     * Fills entries from the stored board for the period; when the key is absent or empty the
     * board stays as constructed.
     */
    private void loadFromPrefs(Context context, int dayOrWeek)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String key;

        if (dayOrWeek == 0)
            key = "MA_KEY_FITNESS_PALS_LEADER_BOARD_DAY";
        else
            key = "MA_KEY_FITNESS_PALS_LEADER_BOARD_WEEK";

        String s = preferences.getString(key, "");

        if (s.length() > 0)
            parseJson(s);
    }

    /**
     * Clears entries first, then reads ver, time and each leaderboard element's "data" string
     * through UserStats.fromJson. Any exception returns false and keeps what was read before it,
     * so a bad element leaves the earlier entries and the version and time already set.
     */
    private boolean parseJson(String s)
    {
        while (entries.size() > 0)
            entries.remove(0);

        try {
            JSONObject json = new JSONObject(s);

            version = json.getInt("ver");
            updateTime = json.getLong("time");

            JSONArray array = json.getJSONArray("leaderboard");

            for (int i = 0; i < array.length(); i++) {
                JSONObject node = array.getJSONObject(i);

                String data = node.getString("data");

                UserStats stats = UserStats.fromJson(data);

                entries.add(stats);
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Loads the stored board only to read its time, which is 0 when nothing is stored.
     */
    public static long getSavedTime(Context context, int dayOrWeek)
    {
        Leaderboard board = new Leaderboard();
        board.loadFromPrefs(context, dayOrWeek);

        return board.updateTime;
    }

    /**
     * Returns the stored board only if it was saved for exactly this time; otherwise it returns an
     * empty board stamped with that time. For example, a stored time of 1000 asked for 2000 gives
     * no entries and an updateTime of 2000.
     */
    public static Leaderboard loadForTime(Context context, long time, int dayOrWeek)
    {
        Leaderboard board = new Leaderboard();

        board.loadFromPrefs(context, dayOrWeek);

        if (board.updateTime != time)
        {
            board.clear();
            board.updateTime = time;
        }
        return board;
    }

    private void clear()
    {
        entries.clear();
        updateTime = 0;
    }

    /**
     * Writes an empty board (ver 1, time 0, no entries) to both the day key and the week key.
     */
    public static void clearSaved(Context context)
    {
        Leaderboard board = new Leaderboard();
        board.saveBoard(context, board, 0);
        board.saveBoard(context, board, 1);
    }

    /**
     * Wraps each entry as an object whose "data" field holds the string from UserStats.toJson, the
     * same shape parseJson reads back. Any error gives an empty string.
     */
    private String toJsonString()
    {
        String s = "";
        JSONObject json = new JSONObject();

        try {
            json.put("ver", version);
            json.put("time", updateTime);

            JSONArray array = new JSONArray();

            for (int i = 0; i < entries.size(); i++)
            {
                UserStats stats = entries.get(i);

                JSONObject node = new JSONObject();
                node.put("data", stats.toJson());

                array.put(node);
            }

            json.put("leaderboard", array);

            s = json.toString();

        } catch (Exception e) {
            return "";
        }

        return s;
    }

    public static void saveBoard(Context context, Leaderboard board, int dayOrWeek)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        String key;

        if (dayOrWeek == 0)
            key = "MA_KEY_FITNESS_PALS_LEADER_BOARD_DAY";
        else
            key = "MA_KEY_FITNESS_PALS_LEADER_BOARD_WEEK";

        // commit() writes synchronously, so the board is stored when this returns.
        editor.putString(key, board.toJsonString()).commit();
    }

    public void add(UserStats stats)
    {
        entries.add(stats);
    }

    public UserStats findById(long userId)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            UserStats stats = entries.get(i);
            if (stats.userId == userId) {
                return stats;
            }
        }
        return null;
    }

    /**
     * An empty uid gives null; other text goes through Long.valueOf, which throws
     * NumberFormatException for text that isn't a number.
     */
    public UserStats findByIdText(String uid)
    {
        if (uid.isEmpty())
            return null;
        return findById(Long.valueOf(uid));
    }

    public int size()
    {
        return entries.size();
    }

    /**
     * Returns null for an index at or past the end instead of throwing.
     */
    public UserStats get(int index)
    {
        if (entries != null && entries.size() > index)
            return entries.get(index);

        return null;
    }

    /**
     * Removes only the first entry whose userId matches, and reports whether one was found.
     */
    public boolean removeById(long userId)
    {
        UserStats entry = findById(userId);

        if (entry != null) {
            entries.remove(entry);
            return true;
        }
        else
            return false;
    }

    public boolean removeByIdText(String uid)
    {
        return removeById(Long.valueOf(uid));
    }

    /**
     * Copies the given items into a new list, so the caller's list stays separate; null gives an
     * empty board.
     */
    public void setEntries(ArrayList<UserStats> entries)
    {
        this.entries = new ArrayList<UserStats>();;

        if (entries != null) {
            for (int i = 0; i < entries.size(); i++)
                this.entries.add(entries.get(i));
        }
    }

    private static int SORT_STEPS = 1;
    private static int SORT_DISTANCE = 2;
    private static int SORT_CALORIES = 3;

    /**
     * Static, so setSortBy on any board changes the order that sortComparator uses for every
     * board. Until the first setSortBy call it is 0, which sorts by sortOrder.
     */
    private static int sortMode;

    public static final Comparator<UserStats> rankComparator = new Comparator<UserStats>() {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(UserStats o1, UserStats o2)
        {
            if (o1.sortOrder < o2.sortOrder)
                return -1;
            else if (o1.sortOrder == o2.sortOrder)
                return 0;
            else
                return 1;
         }
    };

    /**
     * For steps, distance or calories the larger value comes first; any other mode falls back to
     * ascending sortOrder. In steps mode, for example, 9000 steps sorts before 500.
     */
    public static final Comparator<UserStats> sortComparator = new Comparator<UserStats>() {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(UserStats o1, UserStats o2)
        {
            if (sortMode == SORT_STEPS) {
                if (o1.steps < o2.steps)
                    return 1; // reverse order
                else if (o1.steps == o2.steps)
                    return 0;
                else
                    return -1;
            }
            else if (sortMode == SORT_DISTANCE) {
                if (o1.distance < o2.distance)
                    return 1; // reverse order
                else if (o1.distance == o2.distance)
                    return 0;
                else
                    return -1;
            }
            else if (sortMode == SORT_CALORIES) {
                if (o1.calories < o2.calories)
                    return 1; // reverse order
                else if (o1.calories == o2.calories)
                    return 0;
                else
                    return -1;
            }
            else {
                if (o1.sortOrder < o2.sortOrder)
                    return -1;
                else if (o1.sortOrder == o2.sortOrder)
                    return 0;
                else
                    return 1;
            }
        }
    };

    /**
     * Any name other than the three known ones sorts by steps. This board's entries are re-sorted
     * at once.
     */
    public void setSortBy(String sortBy)
    {
        sortMode = SORT_STEPS;

        if (sortBy.equals("steps"))
            sortMode = SORT_STEPS;
        else if (sortBy.equals("distance"))
            sortMode = SORT_DISTANCE;
        else if (sortBy.equals("calories"))
            sortMode = SORT_CALORIES;

        if (entries.size() > 0) {
            Collections.sort(entries, sortComparator);
        }
    }

    @Override
    public String toString()
    {
        return toJsonString();
    }
}
