/*
 * Picks friends to add to a team: it loads the user's friends, drops those already in the team,
 * offers the rest in a multi-select picker dialog, and returns the ticked ones. The candidates
 * list and the picker's names are built in the same loop, so index i of the picker's checked array
 * is candidates.get(i). When a team id is given, the chosen uids are sent to the server first;
 * success sends a notice and returns the list, and failure shows a toast and closes without a
 * result.
 */
package com.branotix.fenvazo.ui.pals;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiRequest;

import java.util.ArrayList;
import java.util.List;

import app.util.FriendPickerDialog;

/**
 * Friends to invite to a team: the user's friends not in the extra "memberList" are ticked in a
 * list; the chosen ones come back under "result". With "team_id" (a team that exists) they are
 * invited to it first.
 */
public class QSportClubFindTeamMemberActivity extends ClubActivity
        implements FriendListTask.FriendListCallback, FriendPickerDialog.SelectionListener {

    /**
     * Friends offered in the picker, in the picker's order; saved across a restart only while the
     * picker dialog exists, because onFriendsSelected indexes into it.
     */
    private final ArrayList<FriendItem> candidates = new ArrayList<>();

    @Override
    protected Fragment createFragment(Bundle extras) {
        // No content fragment is made here; the picker dialog added in onFriendsLoaded is the only
        // UI this class adds.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a turn the restored picker lists the candidates kept below; the friends are loaded
        // again only when it was not shown yet.
        if (savedInstanceState != null && savedInstanceState.containsKey("candidates")) {
            candidates.addAll(savedInstanceState.<FriendItem>getParcelableArrayList("candidates"));
        } else {
            new FriendListTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getSupportFragmentManager().findFragmentByTag("DIALOG_PICK_FRIENDS") != null) {
            outState.putParcelableArrayList("candidates", candidates);
        }
    }

    @Override
    public void onFriendsLoaded(List<FriendItem> friends) {
        // Membership is matched by uid; with no memberList extra every friend becomes a candidate.
        ArrayList<FriendItem> members = getIntent().getParcelableArrayListExtra("memberList");
        ArrayList<String> names = new ArrayList<>();
        // A null friend list gives no candidates, and the picker is still added, with no names.
        for (FriendItem friend : friends != null ? friends : new ArrayList<FriendItem>()) {
            boolean member = false;
            for (int i = 0; members != null && i < members.size(); i++) {
                member |= members.get(i).uid == friend.uid;
            }
            if (!member) {
                candidates.add(friend);
                names.add(friend.name);
            }
        }
        if (!isFinishing() && getSupportFragmentManager().findFragmentByTag("DIALOG_PICK_FRIENDS") == null) {
            // Allowing state loss: a list that comes back to a screen already turned is dropped.
            getSupportFragmentManager().beginTransaction().add(FriendPickerDialog.newInstance(0,
                    new boolean[names.size()], names), "DIALOG_PICK_FRIENDS").commitAllowingStateLoss();
        }
    }

    @Override
    public void onFriendsSelected(int actionId, boolean[] friendsChecked) {
        final ArrayList<FriendItem> chosen = new ArrayList<>();
        // A null checked array chooses no one, which leads straight to finishWith with an empty
        // list.
        for (int i = 0; friendsChecked != null && i < friendsChecked.length; i++) {
            if (friendsChecked[i]) chosen.add(candidates.get(i));
        }
        String teamId = getIntent().getStringExtra("team_id");
        // With nothing ticked or no team id there is no network call and the choice is returned at
        // once.
        if (chosen.isEmpty() || teamId == null) {
            finishWith(chosen);
            return;
        }
        // team_id must be a decimal number, since Long.parseLong throws on anything else.
        long[] uids = new long[chosen.size()];
        for (int i = 0; i < uids.length; i++) uids[i] = chosen.get(i).uid;
        // Example: two ticked friends give a uids array of length 2, and on success the notice
        // goes to those same two uids.
        ApiRequest request = ApiClient.addTeamMembers(Long.parseLong(teamId), uids, response -> {
            if (response.getError() == null) {
                PalsHelper.sendTeamManageNotice(this, uids);
                finishWith(chosen);
            } else {
                // Error code 22 has its own message; any other code shows the generic failure text
                // followed by the code in parentheses.
                Toast.makeText(this, response.getError().code == 22 ? getString(R.string.error_team_member_limit)
                        : String.format("%s (%d)", getString(R.string.operation_failed), response.getError().code),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        });
        // A null request closes the screen without setting a result.
        if (request != null) request.execute();
        else finish();
    }

    private void finishWith(ArrayList<FriendItem> chosen) {
        // With an empty choice setResult is not called, so the caller receives the default
        // RESULT_CANCELED.
        if (!chosen.isEmpty()) setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("result", chosen));
        finish();
    }
}
