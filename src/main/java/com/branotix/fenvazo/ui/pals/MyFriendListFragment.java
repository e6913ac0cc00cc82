/*
 * Lists the signed-in user's friends and removes one after two confirmations. Each resume
 * registers a push receiver that opens a message dialog for incoming messages, and starts a
 * FriendListTask on the thread pool. Pause cancels the task, unregisters the receiver and clears
 * resumed, so a result that arrives late is dropped. A tap shows a MessageDialog, and its positive
 * answer shows an AccountDialogFragment unfriend command. Once that command reports OK, the friend
 * is taken out of the adapter, the FriendCache and today's saved Leaderboard, with the id carried
 * in deleteId across recreation through the saved state.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import app.club.FriendCache;
import app.club.Leaderboard;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.PushMessageReceiver2;
import display.DisplayUtils;
import app.heartrate.MessageDialog;
import logging.Logger;
import app.fitness.UserProfile;
import util.NetworkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyFriendListFragment extends ListFragment implements AccountDialogFragment.ResultListener, MessageDialog.MessageDialogListener {
    private static final String TAG = MyFriendListFragment.class.getSimpleName();
    private FriendListTask friendListTask;
    private FriendAdapter adapter;
    private PushMessageReceiver2 receiver;
    private boolean resumed;
    private long deleteId;

    /**
     * A new empty view is built on each refresh, and with no network its message becomes the
     * no-connection text. setEmptyView only switches the visibility of a view that already sits in
     * the layout, so the view is added to the list's parent here, and updateList removes the
     * previous one first so they do not pile up.
     */
    private View createEmptyView() {
        View emptyView = getActivity().getLayoutInflater().inflate(R.layout.pals_empty_view, null);
        TextView tvMessage = (TextView) emptyView.findViewById(R.id.message);
        if (tvMessage != null) {
            if (!NetworkUtils.isConnected(getActivity())) {
                tvMessage.setText(String.format("%s\n%s", getString(R.string.no_connection), getString(R.string.no_connection_message)));
            }
        }
        ((ViewGroup) getListView().getParent()).addView(emptyView);
        return emptyView;
    }

    /**
     * Parses the id text with Long.valueOf, which throws on text that is not a number, then
     * searches the adapter one item at a time. Returns null before the adapter exists or when no
     * friend matches.
     */
    private FriendItem findFriendById(String idText) {
        if (adapter == null)
            return null;
        long id = Long.valueOf(idText);
        for (int i = 0; i < adapter.getCount(); ++i) {
            FriendItem friend = adapter.getItem(i);
            if (friend.uid == id)
                return friend;
        }
        return null;
    }

    public static MyFriendListFragment newInstance() {
        MyFriendListFragment f = new MyFriendListFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    /**
     * The null check keeps a second resume from registering a second receiver; onPause unregisters
     * it and sets the field back to null.
     */
    private void registerPushReceiver() {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            receiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {
                @Override
                public void onMessageReceived(UserProfile.PushMessage2 message) {
                    PalsHelper.openMessageDialog(getActivity(), -1, message);
                }
            });
            getActivity().registerReceiver(receiver, filter);
        }
    }

    private void showDeleteDialog(long id) {
        FragmentManager fm = getChildFragmentManager();
        MessageDialog dlg = (MessageDialog) fm.findFragmentByTag("DIALOG_DELETE");
        // While a delete dialog is already showing, for example one restored after rotation, no
        // second one is made and deleteId keeps the id that dialog was shown for.
        if (dlg == null) {
            // The full friend id is kept in deleteId and read back in onDialogPositive.
            deleteId = id;
            dlg = MessageDialog.newInstance((int) id, R.drawable.ic_person_remove_white_36dp, getString(R.string.title_friend_options),
                    getString(R.string.confirm_remove_from_list), getString(android.R.string.ok), getString(android.R.string.cancel));
            dlg.show(fm, "DIALOG_DELETE");
        }
    }

    /**
     * The id goes to the unfriend command as text; onResult reads the command's data back as that
     * same text.
     */
    private void showRemoveFriendDialog(long id) {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("DIALOG_REMOVE_FRIEND") == null) {
            AccountDialogFragment dlg = AccountDialogFragment.newInstance(AccountDialogFragment.CMD_UNFRIEND, String.valueOf(id));
            dlg.show(fm, "DIALOG_REMOVE_FRIEND");
        }
    }

    private void unregisterPushReceiver() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * A new task starts on every resume. The callback checks resumed because the list may come
     * back after onPause, and then the views must not be touched.
     */
    private void loadFriends() {
        Activity activity = getActivity();
        friendListTask = new FriendListTask(activity, new FriendListTask.FriendListCallback() {
            @Override
            public void onFriendsLoaded(List<FriendItem> friends) {
                if (resumed)
                    updateList(friends);
            }
        });
        friendListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    private void updateList(List<FriendItem> friends) {
        UserProfile appSettings = UserProfile.load(getActivity());

        Logger.d(TAG, "updateList ->");
        // Only the first entry whose uid equals the user's uid is removed, so a second such entry
        // would stay. A null list becomes an empty one, so the empty view shows instead of the
        // progress indicator.
        if (friends != null) {
            // the signed-in user is not listed as a friend
            for (int i = 0; i < friends.size(); ++i) {
                if (friends.get(i).uid == Long.valueOf(appSettings.uid)) {
                    friends.remove(i);
                    break;
                }
            }
        }
        else {
            friends = new ArrayList<>();
        }
        adapter.setItems(friends);
        // The list is animated in only while the fragment is resumed; otherwise it appears without
        // animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        View oldEmptyView = getListView().getEmptyView();
        if (oldEmptyView != null && oldEmptyView.getParent() != null)
            ((ViewGroup) oldEmptyView.getParent()).removeView(oldEmptyView);
        getListView().setEmptyView(createEmptyView());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FriendItem item = adapter.getItem(position);
        showDeleteDialog(item.uid);
    }

    /**
     * The friend id is taken from deleteId, set when the dialog was shown.
     */
    @Override
    public void onDialogPositive(int pos) {
        showRemoveFriendDialog(deleteId);
    }

    @Override
    public void onDialogDismissed(int message) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
        // The list stays hidden behind the progress indicator until the first updateList.
        setListAdapter(adapter = new FriendAdapter(getActivity()));
        setListShown(false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);
        getListView().setSelector(R.drawable.list_selector_holo_light);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        super.onCreate(savedInstanceState);
        // Restoring deleteId lets a delete dialog that is recreated after rotation still remove
        // the friend it was shown for.
        if (savedInstanceState != null)
            deleteId = savedInstanceState.getLong("m_deleteId");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("m_deleteId", deleteId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Cancelling stops a load in flight; clearing resumed above also covers a result that is
        // already on its way to the callback.
        if (friendListTask != null) {
            friendListTask.cancel(true);
        }
        unregisterPushReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        registerPushReceiver();
        loadFriends();
    }

    @Override
    public void onResult(int whichDialog, int val, Object data) {
        // Only an OK unfriend result acts. If the friend is no longer listed, only the refresh,
        // cache and leaderboard steps run.
        if (whichDialog == AccountDialogFragment.CMD_UNFRIEND && val == AccountDialogFragment.RESULT_OK) {
            String idText = (String)data;
            if (idText != null && idText.length() > 0) {
                FriendItem item = findFriendById(idText);
                if (item != null)
                    adapter.remove(item);
                // The adapter is refreshed even when no matching item was found.
                adapter.notifyDataSetChanged();

                FriendCache.removeFriend(getActivity(), Long.valueOf(idText));

                Date[] range = PalsHelper.getTodayRange();
                // The start of today's range is turned from milliseconds into seconds, e.g.
                // 1,700,000,000,000 ms gives 1,700,000,000 s, the time the leaderboard is loaded
                // for.
                long timeStart = range[0].getTime()/1000;
                Leaderboard board = Leaderboard.loadForTime(getActivity(), timeStart, 0);
                // The board is written back only when removeByIdText reports that an entry was
                // removed.
                if (board.removeByIdText(idText)) {
                    Leaderboard.saveBoard(getActivity(), board, 0);
                }
            }
        }
    }


    /**
     * Holds the friends shown in the list. setItems replaces all of them at once, and getView
     * draws each row with its name and a scaled avatar.
     */
    public static class FriendAdapter extends ArrayAdapter<FriendItem> {
        private final LayoutInflater inflater;
        private int avatarSize;

        public FriendAdapter(Context context) {
            super(context, R.layout.list_item_2row);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The avatar is 50 dp square, e.g. 100 by 100 pixels at a density of 2.
            avatarSize = (int)DisplayUtils.dpToPx(50.0f, context);
        }

        /**
         * Clears first, so a null list leaves the adapter empty rather than keeping the previous
         * friends.
         */
        public void setItems(List<FriendItem> friends) {
            clear();
            if (friends != null) {
                addAll(friends);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            FriendItem item = getItem(position);
            View view;
            if (convertView == null) {
                // Rows are inflated from board_item_3row and not from the layout given to the
                // constructor, because getView is overridden; a recycled convertView is reused,
                // and all of its fields are set again below.
                view = inflater.inflate(R.layout.board_item_3row, parent, false);
            } else {
                view = convertView;
            }

            TextView tvName = (TextView)view.findViewById(R.id.name);
            tvName.setText(item.name);

            TextView tvUnit = (TextView)view.findViewById(R.id.unit);
            ImageView ivAvatar = (ImageView)view.findViewById(R.id.avatar);
            ImageView ivSelf = (ImageView)view.findViewById(R.id.self_indicator);
            ivSelf.setImageResource(2131165770);

            ivAvatar.setImageBitmap(PalsHelper.loadStickerScaled(context, item.uid, item.gender, avatarSize, avatarSize));
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

    }
}
