/*
 * Keeps the user's club teams as one JSON array under a single key in a private preferences file.
 * Each static helper loads a fresh manager from storage, edits its list and writes the whole list
 * back, so nothing is cached between calls. An instance only wraps one loaded list. Teams are
 * matched by id without regard to case. saveTeamInfo and addTeamInfo add unknown teams, while
 * saveTeam only refreshes teams already stored.
 */
package app.club;

import android.content.Context;

import com.branotix.fenvazo.ui.pals.ClubTeamSyncTask;
import com.branotix.fenvazo.ui.pals.QSportClubTeamInfo;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/** The teams the user belongs to, kept in the app's preferences as a JSON list. */
public class ClubDataManager {

    private static final String PREFS = "club_data";
    private static final String KEY_TEAMS = "teams";

    private final ArrayList<QSportClubTeamInfo> teams;

    public ClubDataManager(ArrayList<QSportClubTeamInfo> teams) {
        // A null list becomes an empty one, so sizes and lookups never see null.
        this.teams = teams != null ? teams : new ArrayList<QSportClubTeamInfo>();
    }

    public static ClubDataManager load(Context context) {
        ArrayList<QSportClubTeamInfo> teams = new ArrayList<>();
        // An absent key reads as "[]", so a first load gives an empty manager.
        String text = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TEAMS, "[]");
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                QSportClubTeamInfo team = QSportClubTeamInfo.fromJson(array.getJSONObject(i));
                if (team != null) {
                    teams.add(team);
                }
            }
        } catch (JSONException e) {
            // A single malformed entry or unreadable text drops every team parsed so far, so the
            // manager starts empty and a later save replaces the stored text.
            teams.clear();
        }
        return new ClubDataManager(teams);
    }

    public static ClubDataManager getInstance(Context context) {
        return load(context);
    }

    public static void save(Context context, ClubDataManager manager) {
        JSONArray array = new JSONArray();
        try {
            for (QSportClubTeamInfo team : manager.teams) {
                // Each team's toJson text is parsed back into an object, so the array holds nested
                // objects rather than strings. Text that does not parse aborts the save with
                // IllegalStateException before anything is written.
                array.put(new org.json.JSONObject(team.toJson()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a load
        // right after this already sees the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TEAMS, array.toString()).apply();
    }

    /** Replaces the stored team of the same id, or adds it. */
    public static void saveTeamInfo(Context context, QSportClubTeamInfo team) {
        ClubDataManager manager = load(context);
        // Because lookup ignores case, a team with id "AB1" replaces a stored "ab1" in the same
        // position.
        int i = manager.indexOf(team.teamId);
        if (i >= 0) {
            manager.teams.set(i, team);
        } else {
            manager.teams.add(team);
        }
        save(context, manager);
    }

    /** Refreshes the stored copy of a joined team; a team only looked at is not added. */
    public static void saveTeam(Context context, QSportClubTeamInfo team) {
        // Storage is read twice here: once by getTeamInfo and again by saveTeamInfo.
        if (getTeamInfo(context, team.teamId) != null) saveTeamInfo(context, team);
    }

    public static void addTeamInfo(Context context, QSportClubTeamInfo team) {
        saveTeamInfo(context, team);
    }

    public static void removeTeamInfo(Context context, String teamId) {
        ClubDataManager manager = load(context);
        int i = manager.indexOf(teamId);
        if (i >= 0) {
            // Only the first matching team is removed, and storage is written only when something
            // was removed.
            manager.teams.remove(i);
            save(context, manager);
        }
    }

    public static QSportClubTeamInfo getTeamInfo(Context context, String teamId) {
        return load(context).findTeamById(teamId);
    }

    /** Fetches the team list from the server again. */
    public static void refreshTeams(Context context) {
        new ClubTeamSyncTask(context, null).execute();
    }

    public static void clearAll(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** Shows a member's new name in the teams the member captains. */
    public static void updateMember(Context context, String uid, String name, String alias) {
        ClubDataManager manager = load(context);
        for (QSportClubTeamInfo team : manager.teams) {
            if (team.captainId.equals(uid)) {
                // A non-empty alias wins over the name, e.g. alias "Bo" with name "Robert" gives
                // "Bo".
                team.captainName = alias != null && alias.length() > 0 ? alias : name;
            }
        }
        // The list is saved even when no team matched.
        save(context, manager);
    }

    private int indexOf(String teamId) {
        for (int i = 0; i < teams.size(); i++) {
            // A null teamId never matches, since equalsIgnoreCase(null) is false, so the result is
            // -1.
            if (teams.get(i).teamId.equalsIgnoreCase(teamId)) {
                return i;
            }
        }
        return -1;
    }

    public QSportClubTeamInfo findTeamById(String teamId) {
        int i = indexOf(teamId);
        return i >= 0 ? teams.get(i) : null;
    }

    public QSportClubTeamInfo findTeam(String teamId) {
        return findTeamById(teamId);
    }

    public QSportClubTeamInfo get(int index) {
        return teams.get(index);
    }

    public int size() {
        return teams.size();
    }

    public int getCount() {
        return teams.size();
    }

    public int getTeamCount() {
        return teams.size();
    }

    /**
     * This is the live list, so edits through it change this manager but reach storage only
     * through save.
     */
    public ArrayList<QSportClubTeamInfo> getTeams() {
        return teams;
    }

    public ArrayList<QSportClubTeamInfo> getJoinedTeams() {
        return teams;
    }
}
