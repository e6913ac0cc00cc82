/*
 * Fetches the logged-in user's club teams from the server page by page, refreshes the stored logos
 * of teams that are new or whose icon URL changed, and saves the list with the user's captained
 * teams first. doInBackground runs the paging loop. Each page's response handler appends teams to
 * a local list and sets the shared fields hasMorePages, nextAnchor, lastResult and pageFailed,
 * which the loop reads once the request is closed. After paging, the teams are compared with
 * ClubDataManager's cached list, changed logos are downloaded through downloadAndSaveLogo, and the
 * sorted list is saved. onPostExecute passes lastResult and the list, or null on failure, to the
 * callback.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import app.club.ClubDataManager;
import app.fitness.UserProfile;
import util.NetworkUtils;
import app.util.AppUtils2;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubTeamSyncTask extends AsyncTask<String, Void, ArrayList<QSportClubTeamInfo>> {

    /**
     * Receives the final result code and the sorted team list, or null when the sync stopped early
     * or failed.
     */
    public interface ClubTeamCallback {
        void onResult(int result, ArrayList<QSportClubTeamInfo> user);
    }

    private static String TAG = ClubTeamSyncTask.class.getSimpleName();

    /**
     * Held weakly so a pending task does not keep its context alive; every use checks for null
     * first.
     */
    private WeakReference<Context> contextRef;
    private ClubTeamCallback callback;

    public ClubTeamSyncTask(Context c, ClubTeamCallback cb) {
        this.contextRef = new WeakReference<Context>(c);
        this.callback = cb;
    }

    /**
     * Each task has its own copy of these fields. Each doInBackground resets them before the
     * first page, and onPostExecute reports lastResult.
     */
    private boolean hasMorePages = false;
    /**
     * Anchor for the next page request, copied from each response's next_anchor; zero on the first
     * request.
     */
    private int nextAnchor = 0;
    private int lastResult = 0;
    /**
     * Set when a page's JSON cannot be parsed, and makes the task return null even if lastResult
     * is 0.
     */
    private boolean pageFailed = false;

    /**
     * Fetches the logo URL into a temporary PNG file, decodes it and stores it under the team id;
     * any exception is swallowed so one bad logo does not stop the sync.
     */
    private void downloadAndSaveLogo(String url, String teamId) {
        Context c = this.contextRef.get();
        if (c == null) {
            return;
        }
        try {
            URL logoUrl = new URL(url);
            InputStream is = logoUrl.openStream();
            String tmpFileName;
            boolean written;
            try {
                tmpFileName = PalsHelper.tempPngPath(c, "png");
                written = PalsHelper.writeStreamToFile(is, tmpFileName);
            } finally {
                // Closed in finally so the connection stream is released even if writing the file
                // throws.
                is.close();
            }
            if (written) {
                // Decoding only happens when the file was written, is bounded to 256 by 256, and a
                // null bitmap skips saving.
                Bitmap logo = AppUtils2.decodeRotatedBitmap(tmpFileName, 256, 256);
                if (logo != null) {
                    PalsHelper.saveTeamLogoById(c, logo, teamId, false);
                }
            }
            // The temporary file is removed whether or not decoding and saving succeeded.
            File tmpF = new File(tmpFileName);
            if (tmpF.exists()) {
                tmpF.delete();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected ArrayList<QSportClubTeamInfo> doInBackground(String... params) {
        ArrayList<QSportClubTeamInfo> result = new ArrayList<>();
        Context c = this.contextRef.get();
        if (c == null) {
            return null;
        }
        // Returning null here leaves lastResult unchanged, so on a first run the callback gets
        // code 0 with a null list.
        UserProfile up = UserProfile.load(c);
        if (!up.isLoggedIn()) {
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        // Resets paging state so the loop starts from anchor 0 with no stale result code.
        hasMorePages = true;
        lastResult = 0;
        nextAnchor = 0;
        while (hasMorePages) {
            // Each request starts at the anchor reported by the previous page, with a page size of
            // 99999.
            ApiRequest req = ApiClient.listClubTeams(
                    nextAnchor, 99999,
                    new ApiRequest.ResponseCallback(){
                        @Override
                        public void onResponse(ApiResponse response) {
                            if (isCancelled()) {
                                return;
                            }
                            ApiError e = response.getError();
                            // Error code 4 is not a failure and falls through to normal JSON
                            // handling; any other code is stored, reported by a toast when the
                            // context is an Activity, and ends paging.
                            if (e != null && e.code != 4) {
                                lastResult = e.code;
                                if (!isCancelled()) {
                                    if (c != null && c instanceof Activity) {
                                        ((Activity) c).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((Activity) c).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Example: code 20 shows the quota message, while
                                                        // code 13 shows the generic message followed by
                                                        // "(13)"; if the device is offline, the no-internet
                                                        // message replaces any of these.
                                                        String msg = String.format("%s (%d)", c.getString(R.string.err_failed_get_data), lastResult);
                                                        switch (lastResult) {
                                                            case 6: {
                                                                msg = c.getString(R.string.network_unavailabale);
                                                                break;
                                                            }
                                                            case 20: {
                                                                msg = c.getString(R.string.err_quota_exceeded_club);
                                                                break;
                                                            }
                                                            case 21: {
                                                                msg = c.getString(R.string.err_internal);
                                                                break;
                                                            }
                                                        }
                                                        if (!NetworkUtils.isNetworkAvailable(c)) {
                                                            msg = c.getString(R.string.err_no_internet);
                                                        }
                                                        Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                                // Code 6 also clears the current access token.
                                if (lastResult == 6) {
                                    NetAccessToken.setCurrent(null);
                                }
                                return;
                            }
                            JSONObject jo = response.getJson();
                            try {
                                long resp = jo.getLong("result");
                                nextAnchor = jo.getInt("next_anchor");
                                boolean isEndOfPage = (resp == 4);
                                // A page is accepted when result is 0 or 4, or when next_anchor is
                                // non-zero.
                                if (resp == 0 || isEndOfPage
                                        || nextAnchor != 0) {
                                    JSONArray ja = jo.getJSONArray("data");
                                    for (int i = 0; i < ja.length(); i++) {
                                        if (isCancelled()) {
                                            return;
                                        }
                                        jo = ja.getJSONObject(i);
                                        QSportClubTeamInfo item = QSportClubTeamInfo.fromJson(jo);
                                        if (item != null) {
                                            result.add(item);
                                        }
                                    }
                                    // Example: result 0 with next_anchor 40 continues from 40, and
                                    // result 0 with next_anchor 0 ends the loop; result 4
                                    // continues either way.
                                    hasMorePages = isEndOfPage
                                            || nextAnchor != 0;
                                    lastResult = (int) resp;
                                } else {
                                    // Any other result code adds no teams, leaves hasMorePages
                                    // false and ends up making the task return null.
                                    lastResult = (int) resp;
                                }
                            } catch (JSONException e1) {
                                // The page's teams added before the bad entry stay in the list,
                                // but the task will return null.
                                pageFailed = true;
                                e1.printStackTrace();
                            }
                        }
                    }
            );
            // Cleared before waiting on the request, so the loop repeats only if the response
            // handler sets it again while the request completes.
            hasMorePages = false;

            if (req != null) {
                // wait until done
                req.close();
            }

            // Also catches a cancel seen inside the handler, which returns early without ending
            // the loop itself.
            if (isCancelled()) {
                return null;
            }
        }

        // Only a clean final result of 0 with no parse failure proceeds to update local data.
        if (lastResult != 0 || pageFailed) {
            return null;
        }

        // Local data
        ClubDataManager cm = ClubDataManager.load(c);

        // Blanks the cached icon URL of any team whose logo file is missing, so the comparison
        // below treats it as changed and downloads it again.
        for (int i = 0; i < cm.size(); i++) {
            QSportClubTeamInfo cci = cm.get(i);
            if (!PalsHelper.hasTeamLogo(c, cci.teamId)) {
                cci.iconUrl = "";
            }
        }

        ArrayList<QSportClubTeamInfo> changed = new ArrayList<>();
        if (result.size() > 0) {
            for (int i = 0; i < result.size(); i++) {
                QSportClubTeamInfo team = result.get(i);
                QSportClubTeamInfo cachedTeam = cm.findTeamById(team.teamId);
                // Example: a cached team with icon "a.png" that the server now lists as "b.png"
                // has its old logo deleted and is queued for download; matching is
                // case-insensitive.
                if (cachedTeam == null || !cachedTeam.iconUrl.equalsIgnoreCase(team.iconUrl)) {
                    PalsHelper.deleteTeamLogoById(c, team.teamId);
                    changed.add(team);
                }
            }
        }

        // Teams absent from the cache also have any leftover logo removed, looked up by the team
        // id as a Long.
        for (int i = 0; i < result.size(); i++) {
            QSportClubTeamInfo team = result.get(i);
            QSportClubTeamInfo cachedTeam = cm.findTeamById(team.teamId);
            if (cachedTeam == null) {
                PalsHelper.removeTeamLogo(c, Long.valueOf(team.teamId));
            }
        }

        // Download all team logo here
        for (int i = 0; i < changed.size(); i++) {
            QSportClubTeamInfo cci = changed.get(i);
            downloadAndSaveLogo(cci.iconUrl, cci.teamId);
            // Cancellation is checked after each download; cancelling here skips saving, so the
            // cached list stays as it was.
            if (isCancelled()) {
                return null;
            }
        }

        ArrayList<QSportClubTeamInfo> sortedTeams = new ArrayList<>();
        int ownerCount = 0;
        // Captained teams are inserted at the front in server order. Example: A, B (captain), C, D
        // (captain) becomes B, D, A, C.
        for (int i = 0; i < result.size(); i++) {
            QSportClubTeamInfo team = result.get(i);
            if (up.uid.equalsIgnoreCase(team.captainId)) {
                sortedTeams.add(ownerCount, team);
                ownerCount++;
            } else {
                sortedTeams.add(sortedTeams.size(), team);
            }
        }

        // Update the new list
        cm = new ClubDataManager(sortedTeams);
        // Replaces the whole cached list with the new sorted list.
        ClubDataManager.save(c, cm);

        return sortedTeams;
    }

    @Override
    protected void onPostExecute(ArrayList<QSportClubTeamInfo> result) {
        Context c = this.contextRef.get();
        // Both branches report to the callback the same way; a null result signals that the sync
        // did not complete.
        if (c == null || result == null) {
            if (callback != null) {
                callback.onResult(lastResult, result);
            }
            return;
        }

        if (callback != null) {
            callback.onResult(lastResult, result);
        }
    }
}
