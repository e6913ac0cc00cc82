/*
 * Hosts a FriendListFragment child in the nearby_list_fragment container and passes the
 * team-member callbacks it receives on to the parent fragment through TeamEditCallbacks. Team info
 * (as JSON) and an edit-mode bit mask come in as arguments, are restored from saved state in
 * onCreate, and are handed to the child when onCreateView first creates it. The public helpers
 * look up the child by container id on each call and do nothing if it is not attached yet. The
 * edit mode decides whether the invite bar is shown. A successful send-message result from the
 * account dialog is parsed and stored in HealthStore.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import app.fitness.UserProfile;
import app.heartrate.MessageDialog;
import logging.Logger;
import app.training.HealthStore;
import app.training.Message;
import app.util.ChoiceDialog;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.OptionMenuDialog;

public class MemberListFragment extends Fragment
        implements FriendListFragment.TeamMembersCallback,
        MessageDialog.MessageDialogListener, AccountDialogFragment.ResultListener,
        OptionMenuDialog.OptionSelectListener, ChoiceDialog.ChoiceListener
{

    /**
     * The parent fragment must implement this to hear about invites, removals and captain changes;
     * if getParentFragment is not an instance, each event is dropped without notice.
     */
    public interface TeamEditCallbacks
    {
        void onInviteClicked();
        void onMemberRemoved(long user_id);
        void onMemberChanged(FriendItem new_captain);
    }

    private static final String TAG = MemberListFragment.class.getSimpleName();

    private View    rootView;
    /**
     * Bit mask read by updateInviteBar: bit value 1 means invite mode and bit value 2 means
     * captain mode, so 3 turns on both.
     */
    private int     editMode;
    /**
     * Stored as JSON both in the arguments and in the saved state, under the same "teamInfo" key.
     */
    private QSportClubTeamInfo teamInfo;

    /**
     * Needs rootView, so it may only run once onCreateView has inflated it; each call replaces the
     * bar's click listener rather than adding another.
     */
    private void updateInviteBar() {
        // editMode is a bit mask: bit 1 = invite, bit 2 = set captain
        boolean inviteMode = (editMode & 1) == 1;
        // For example, editMode 2 gives 2 & 2 == 2, so captainMode is true; editMode 1 gives 1 & 2
        // == 0, so it is false.
        boolean captainMode = (editMode & 2) == 2;

        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.invite_bar);
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Fragment f=getParentFragment();
                if (f instanceof TeamEditCallbacks) {
                    TeamEditCallbacks editCallBacks=(TeamEditCallbacks)f;
                    editCallBacks.onInviteClicked();
                }
            }
        });

        // The bar is visible if either bit is set; for example 0 gives GONE and 1, 2 or 3 give
        // VISIBLE.
        layout.setVisibility(captainMode || inviteMode ? View.VISIBLE : View.GONE);
    }

    /**
     * team must be non-null, because toJsonString is called on it right away.
     */
    public static MemberListFragment newInstance(final QSportClubTeamInfo team, int editMode)
    {
        MemberListFragment fragment=new MemberListFragment();
        final Bundle args = new Bundle();
        args.putString("teamInfo", team.toJsonString());
        args.putInt("editMode", editMode);
        fragment.setArguments(args);

        return fragment;
    }

    private void showOptionMenu()
    {
        FragmentManager fm = getChildFragmentManager();
        // The tag lookup keeps a second dialog from being stacked on top of one that is already
        // showing.
        Fragment fragment = fm.findFragmentByTag("OPTION_MENU");
        if (fragment == null) {
            DialogFragment dialog = ChoiceDialog.newInstance(true);
            dialog.setCancelable(true);
            dialog.show(fm, "OPTION_MENU");
        }
    }

    public void refreshFriend(FriendItem friend)
    {
        // If the child is not attached yet, the friend is not added and nothing reports it.
        FriendListFragment fragment=(FriendListFragment)getChildFragmentManager().findFragmentById(R.id.nearby_list_fragment);
        if (fragment!=null)
            fragment.addMember(friend);
    }

    public void enterEditMode()
    {
        // Assigning 1 replaces the whole mask, so any captain bit is cleared, while the invite bar
        // still shows because bit 1 is set.
        editMode= 1;
        FriendListFragment fragment=(FriendListFragment)getChildFragmentManager().findFragmentById(R.id.nearby_list_fragment);
        if (fragment!=null)
            fragment.setInviteMode();

        updateInviteBar();
    }

    public void onRequestFailed(int requestId, String reason) {

    }

    /**
     * Also returns false when the child is missing, so the caller cannot tell "not a member" apart
     * from "list not ready".
     */
    public boolean hasFriend(FriendItem friend)
    {
        FriendListFragment fragment=(FriendListFragment)getChildFragmentManager().findFragmentById(R.id.nearby_list_fragment);
        if (fragment!=null)
            return fragment.containsMember(friend);
        return false;
    }

    @Override
    public void onOptionSelected(int id, int index, String tag) {

    }

    public void setFriends(ArrayList<FriendItem>friends)
    {
        FriendListFragment fragment=(FriendListFragment)getChildFragmentManager().findFragmentById(R.id.nearby_list_fragment);
        if (fragment!=null)
            fragment.copyMembersExcludingSelf(friends);
    }

    public void onCountChanged(int count){}
    @Override
    public void onTeamMembersLoaded(){
        // The bar is reevaluated once the child reports its members, using the current editMode.
        updateInviteBar();
    }
    @Override
    public void onCancelled(){}

    @Override
    public void onTeamMemberRemoved(long user_id)
    {
        Fragment f=getParentFragment();
        if (f instanceof TeamEditCallbacks) {
            TeamEditCallbacks editCallBacks=(TeamEditCallbacks)f;
            editCallBacks.onMemberRemoved(user_id);
        }
    }

    public void onSelectionChanged(int count){}

    @Override
    public void onItemSelected(String name, int id){}

    @Override
    public void onTeamCaptainChanged(FriendItem captain)
    {
        // The parent is told first. After that the bar is hidden only if the signed-in user is not
        // the new captain.
        Fragment f=getParentFragment();
        if (f instanceof TeamEditCallbacks) {
            TeamEditCallbacks editCallBacks=(TeamEditCallbacks)f;
            editCallBacks.onMemberChanged(captain);
        }

        UserProfile profile=UserProfile.load(getActivity());
        // The numeric captain uid is compared as text, without regard to case, to the profile uid;
        // for example, profile "42" and captain 42 match, so the bar keeps its state.
        if (!profile.uid.equalsIgnoreCase(String.valueOf(captain.uid))) {
            ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.invite_bar);
            layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWriteSelected() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Hands each activity result to every child fragment. Exceptions are swallowed, so a child
        // that throws does not stop the rest from receiving it.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment fragment: getChildFragmentManager().getFragments()) {
                try {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                catch(Exception e) {

                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are read first. Saved state, when present, then overrides both values, so
        // changes such as enterEditMode outlive recreation.
        Bundle args=getArguments();
        if (args!=null) {
            teamInfo=QSportClubTeamInfo.fromJsonString(args.getString("teamInfo"));
            editMode=args.getInt("editMode");
        }
        if (savedInstanceState!=null)
        {
            teamInfo=QSportClubTeamInfo.fromJsonString(savedInstanceState.getString("teamInfo"));
            editMode=savedInstanceState.getInt("editMode");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // When the superclass supplies no animation, the nextAnim resource is loaded instead; a
        // nextAnim of 0 means no animation, so null is returned. The attached listener has empty
        // bodies and does nothing.
        Animation a = super.onCreateAnimation(transit, enter, nextAnim);
        if (a == null) {
            if (nextAnim != 0) {
                a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
                if (a != null) {
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            }
        }

        return a;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflation and focus setup must happen before updateInviteBar below, which reads
        // rootView.
        setHasOptionsMenu(false);
        rootView = inflater.inflate(R.layout.fragment_member_list, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        FragmentManager manager=getChildFragmentManager();
        FriendListFragment fragment=(FriendListFragment)manager.findFragmentById(R.id.nearby_list_fragment);
        // After recreation the child manager restores the existing child, so a new one is created
        // only when none is found; this avoids duplicates.
        if (fragment == null) {
            fragment=FriendListFragment.newInstance(editMode, teamInfo);
            // The child gets the editMode and teamInfo values that are current at creation. Later
            // changes reach it only through calls such as setInviteMode.
            manager.beginTransaction().replace(R.id.nearby_list_fragment,fragment).commit();
        }
        updateInviteBar();
        return rootView;
    }

    @Override
    public void onDestroy(){
        Logger.log(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id=item.getItemId();
        if (id==R.id.action_option)
        {
            // Returning true marks the item as handled, so it is not passed on to the superclass.
            showOptionMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back; teamInfo has to be non-null here.
        outState.putInt("editMode", editMode);
        outState.putString("teamInfo", teamInfo.toJsonString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResult(int cmd, int resultCode, Object arg)
    {
        // Only a CMD_SEND_MESSAGE result with RESULT_OK is handled, and arg is expected to be the
        // message text as a String. Each record from toMessageRecords is inserted one by one. The
        // "sent" toast appears even when parsing returns null and nothing is stored.
        if (cmd == AccountDialogFragment.CMD_SEND_MESSAGE) {
            if (resultCode == AccountDialogFragment.RESULT_OK) {
                // message sent: store it locally
                String text = (String) arg;
                UserProfile.PushMessage2 message = UserProfile.PushMessage2.parseGcmMessage(getActivity(), text);
                if (message != null) {
                    HealthStore store = new HealthStore(getActivity());
                    ArrayList<Message> messages = message.toMessageRecords(getActivity(), true);
                    for (int i = 0; i < messages.size(); i++) {
                        store.insertMessage(messages.get(i));
                    }
                }
                Toast.makeText(getActivity(), getActivity().getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
