/*
 * Shows a team's members in a list, filled from the server or, in owner mode, with only the
 * signed-in user, and lets the user act on a member through option menus and confirmation dialogs.
 * Tapping a row opens a menu whose mode decides how onOptionSelected reads the chosen position.
 * Captain actions store targetUid, ask for confirmation, and onDialogPositive sends a remove or
 * transfer request; its response updates the adapter and tells the parent fragment through
 * TeamMembersCallback. Receivers live between onResume and onPause, and the last request is kept
 * in pendingRequest and cancelled in onDestroyView. Edit mode, team, members and the target member
 * are written to the saved-state Bundle and read back in onCreate and onActivityCreated.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiRequestHandle;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.branotix.fenvazo.ui.PushMessageReceiver2;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;

import app.club.FriendCache;
import app.club.UserIconCache;
import app.fitness.UserProfile;
import app.heartrate.MessageDialog;
import app.heartrate.WaitDialog;
import logging.Logger;
import display.DisplayUtils;
import util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * チームメンバーリスト画面フラグメント
 */
public class FriendListFragment extends ListFragment
        implements StreetViewUpdateReceiver.StreetViewUpdateListener, OptionMenuDialog.OptionSelectListener, MessageDialog.MessageDialogListener, AccountDialogFragment.ResultListener {
    /** ログ用タグ */
    private static final String TAG = FriendListFragment.class.getSimpleName();

    /** メニューダイアログの種別 */
    public static int MENU_ADD_FRIEND = 0;      //友達追加メニュー
    /**
     * These mode values are passed to OptionMenuDialog.newInstance and come back as the mode
     * argument of onOptionSelected, which picks how the selected position is read.
     */
    public static int MENU_MEMBER = 1;          //メンバーメニュー
    public static int MENU_CAPTAIN = 2;         //キャプテン用メニュー

    /** ネットワーク状態監視BroadcastReceiver */
    private StreetViewUpdateReceiver networkReceiver;
    /** Push通知受信用BroadcastReceiver */
    private PushMessageReceiver2 friendUpdateReceiver;
    /** ネットワーク状態（オンライン時:true/オフライン時:false） */
    private boolean isOnline;
    /** 表示中フラグ */
    private boolean isForeground;

    /** 編集モードパラメータ EDIT_MODE_XXX */
    private int editMode;
    /** 編集可能モードの定義 */
    private static final int EDIT_MODE_INVITE = 1;    //招待ダイアログからの選択
    /**
     * The edit modes are bit values tested with masks in isOwnerMode and isInviteMode, so an
     * editMode of 3 would count as both.
     */
    private static final int EDIT_MODE_OWNER = 2;     //チームのオーナーとしての編集

    /** チーム情報 */
    private QSportClubTeamInfo teamInfo;
    /** PushMessageボタンアクション（送信メッセージ終了後処理）：「友達管理画面を表示」*/
    private static final String MESSAGE_ACTION_OPEN_FRIEND_MGT_ACT = "BUTTON_ACTION_OPEN_FRIEND_MGT_ACT";
    /** 親画面へのコールバック */
    public interface TeamMembersCallback {
        /**
         * The parent fragment is checked with instanceof before each call, so these fire only when
         * the parent implements this interface.
         */
        void onTeamCaptainChanged(FriendItem newCaptain);
        void onTeamMemberRemoved(long memberId);
        void onTeamMembersLoaded();
    }

    /** チームメンバーリストアダプター */
    private TeamMemberAdapter memberAdapter;

    /**
     * A null list is ignored here; anything else replaces the adapter contents through updateList
     * and ends the progress display.
     */
    private void showMembers(List<FriendItem> data) {
        if (data == null) return;
        updateList(data);
    }


    /** 編集可能モードかどうか */
    private boolean isOwnerMode() {
        // Tests only the owner bit, so other bits in editMode do not change the answer.
        return (editMode & EDIT_MODE_OWNER) == EDIT_MODE_OWNER;
    }
    /** 招待モードかどうか */
    private boolean isInviteMode() {
        return (editMode & EDIT_MODE_INVITE) == EDIT_MODE_INVITE;
    }

    /** 通信中処理 */
    private ApiRequestHandle pendingRequest;


    /** チームメンバーリストアダプター */
    public static class TeamMemberAdapter extends ArrayAdapter<FriendItem> {
        //リソース
        private final LayoutInflater inflater;
        //ユーザ情報
        private UserProfile self;

        //リスト表示アイコン
        private Bitmap avatars[];        //ユーザアイコン
        private Bitmap defaultAvatars[];
        private int avatarSize;

        //アイコン画像読み込みタスク
        private HashMap<String, String> pendingAvatarUrls = new HashMap<String, String>();
        /**
         * At most one avatar download runs at a time; null means none is running and getView may
         * start one.
         */
        private PalsHelper.StickerLoadTask avatarTask = null;
        /**
         * Each finished download triggers the next queued one. Example: pending holds users 5 and
         * 9; when 5 finishes it is removed and a task for 9 starts; when 9 finishes the map is
         * empty and avatarTask stays null.
         */
        private PalsHelper.StickerLoadTask.ImageLoadListener avatarLoadCallback = new PalsHelper.StickerLoadTask.ImageLoadListener() {
            @Override
            public void onImageLoaded(long userId, Bitmap image) {
                if (image != null) {
                    //入手したアバター画像をキャッシュに保存する
                    String url = pendingAvatarUrls.get(String.valueOf(userId));
                    // The URL is read before the entry is removed below; recording it in the cache
                    // lets getView's hasChanged check match friend.iconUrl next time.
                    avatarCache.updateIcon(getContext(), String.valueOf(userId), url);
                    //リスト更新
                    notifyDataSetChanged();
                }
                //保留リストから除去して、残が有れば次を処理に回す
                synchronized (this) {
                    pendingAvatarUrls.remove(String.valueOf(userId));
                    avatarTask = null;
                    if (pendingAvatarUrls.size() > 0) {
                        // Only the first key the iterator yields is started, because of the break;
                        // HashMap order decides which user loads next.
                        Iterator<String> iter = pendingAvatarUrls.keySet().iterator();
                        while (iter.hasNext()) {
                            String idstr = iter.next();
                            String iconUrl = pendingAvatarUrls.get(idstr);
                            // Keys are user ids stored as strings, so they are parsed back to long
                            // for the task.
                            avatarTask = new PalsHelper.StickerLoadTask(getContext(), Long.valueOf(idstr).longValue(), null, avatarLoadCallback);
                            avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{iconUrl});
                            break;
                        }
                    } else {
                        avatarTask = null;
                    }
                }
            }
        };

        //編集モード
        private int editMode;
        //リストアイテム
        private QSportClubTeamInfo teamInfo;
        private UserIconCache avatarCache;

        // -----------------------------------------------------------------------
        // コンストラクタ
        // -----------------------------------------------------------------------
        public TeamMemberAdapter(Context context, int editMode, QSportClubTeamInfo teamInfo) {
            // The layout passed to super is not used for rows; getView inflates team_list_item
            // itself.
            super(context, R.layout.team_list_item_checked);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.self = UserProfile.getInstance(context);
            //リストアイコン：デフォルトアバター設定(男性・女性)
            avatarSize = (int)DisplayUtils.dpToPx(50, context);
            defaultAvatars = new Bitmap[2];
            defaultAvatars[0] = PalsHelper.defaultStickerScaled(context, 0, avatarSize, avatarSize);
            defaultAvatars[1] = PalsHelper.defaultStickerScaled(context, 1, avatarSize, avatarSize);
            // avatars stays null until setMembers sizes it; getView indexes it by position, so
            // setMembers must run before any row is drawn.
            avatars = null;
            this.editMode = editMode;
            //チーム情報
            this.teamInfo = new QSportClubTeamInfo(teamInfo);
            this.avatarCache = UserIconCache.load(context);
        }

        /**
         * Rebuilds the bitmap array one shorter, skipping the given index, so it stays parallel to
         * the items after a remove. Example: length 4 and index 1 give length 3 holding old 0, 2
         * and 3. A null array or out-of-range index leaves it unchanged.
         */
        private void removeAvatarAt(int index) {
            if (avatars != null && index < avatars.length) {
                Bitmap[] oldAvatars = avatars;
                avatars = new Bitmap[avatars.length - 1];
                int j = 0;
                for (int i = 0; i < oldAvatars.length; i++) {
                    if (i == index) {
                        continue;
                    } else {
                        avatars[j] = oldAvatars[i];
                        j++;
                    }
                }
            }
        }

        /**
         * captainId is kept as a string because getView compares it with the row uid converted to
         * a string to place the check mark.
         */
        public void setCaptainId(long id) {
            teamInfo.captainId = String.valueOf(id);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = inflater.getContext();

            FriendItem friend = getItem(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.team_list_item, parent, false);
            }

            //ユーザアイコン
            ImageView avatar = (ImageView)convertView.findViewById(R.id.imageViewMemberItemAvatar);
            Bitmap bmpIcon = null;
            if (avatars[position] != null) {
                bmpIcon = avatars[position];
            } else if (PalsHelper.hasStickerById(context, String.valueOf(friend.uid)) &&
                       avatarCache.hasChanged(context, String.valueOf(friend.uid), friend.iconUrl) == false) {
                //キャッシュ済みのアイコンを保存・表示
                avatars[position] = PalsHelper.stickerBitmap(getContext(), friend.uid, 1);
                bmpIcon = avatars[position];
            } else {
                //IDから画像ダウンロード
                if (friend.iconUrl.isEmpty() == false) {
                    // Each uid is queued once; a task starts only when none is running, and later
                    // entries wait for avatarLoadCallback to chain them.
                    synchronized (this) {
                        String iconUrl = pendingAvatarUrls.get(String.valueOf(friend.uid));
                        if (iconUrl == null) {
                            pendingAvatarUrls.put(String.valueOf(friend.uid), friend.iconUrl);
                            if (avatarTask == null ) {
                                avatarTask = new PalsHelper.StickerLoadTask(context, friend.uid, null, avatarLoadCallback);
                                avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{friend.iconUrl});
                            }
                        }
                    }
                }
                //デフォルトアイコンを表示(画像のロード途中)
                bmpIcon = defaultAvatars[1];
            }
            // Rows still waiting for a download show defaultAvatars[1] until the callback's
            // notifyDataSetChanged redraws them.
            avatar.setImageBitmap(bmpIcon);

            //ユーザ名
            boolean bMe = self.uid.equalsIgnoreCase(String.valueOf(friend.uid)) ? true : false;
            // The signed-in user's row gets the fixed ownername string instead of friend.name, and
            // a highlight background below.
            TextView title = (TextView)convertView.findViewById(R.id.textViewMemberItemTitle);
            title.setText((bMe) ? getContext().getString(R.string.pals_team_list_ownername) : friend.name);

            //背景色
            int bkColor = getContext().getResources().getColor(R.color.team_list_item_background);
            // Other rows are set transparent explicitly because recycled row views may still carry
            // the highlight.
            convertView.setBackgroundColor((bMe) ? bkColor : Color.parseColor("#00000000"));

            //メッセージ
            TextView message = (TextView)convertView.findViewById(R.id.textViewMemberItemMessage);
            // An empty note hides the message view with GONE, so the row takes no space for it.
            if (friend.note.length() > 0) {
                message.setVisibility(View.VISIBLE);
                message.setText(friend.note);
            } else {
                message.setVisibility(View.GONE);
            }

            //選択済みチェックボックス
            ViewGroup group = (ViewGroup)convertView.findViewById(R.id.checkBoxMemberItemSelected);
            // The check mark group is visible only on the row whose uid matches the captain id.
            group.setVisibility((teamInfo.captainId.equalsIgnoreCase(String.valueOf(friend.uid))) ? View.VISIBLE : View.GONE);
            return convertView;
        }

        /**
         * Removes the first item with the same uid and the bitmap at that same index, keeping both
         * arrays aligned; with no match only a redraw happens.
         */
        public void removeMember(FriendItem friend) {
            for (int i = 0; i < getCount(); i++) {
                FriendItem item = getItem(i);
                if (item.uid == friend.uid) {
                    this.remove(item);
                    removeAvatarAt(i);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Append mode grows the bitmap array and copies the old bitmaps, leaving new slots null so
         * they load on first draw. Example: 3 members plus 1 gives an array of 4 with index 3
         * null. Replace mode clears the items and allocates a fresh array sized to the new list;
         * with a null list the items are cleared and avatars is left as it was.
         */
        public void setMembers(List<FriendItem> newFriends, boolean append) {
            if (append) {
                //追加
                if (newFriends == null) return;
                Bitmap[] originalAvatars = avatars;
                int originalSize = getCount();
                int newSize = getCount() + newFriends.size();
                synchronized (this) {
                    avatars = new Bitmap[newSize];
                    for(int i = 0; i < originalSize; i++) {
                        avatars[i] = originalAvatars[i];
                    }
                }
                // Items are added only after the array is grown, so every position getView can be
                // asked for has a slot.
                for (int i = 0; i < newFriends.size(); i++) {
                    add(newFriends.get(i));
                }
            } else {
                //新規追加
                clear();
                if (newFriends != null) {
                    addAll(newFriends);
                    avatars = new Bitmap[newFriends.size()];
                }
                getContext();
            }
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        /**
         * No notifyDataSetChanged here; rows reflect the new team info on their next redraw.
         */
        public void setTeamInfo(QSportClubTeamInfo teamInfo) {
            this.teamInfo = new QSportClubTeamInfo(teamInfo);
        }
    }

    //リスト表示用
    private View createEmptyView() {
        // The empty view is added to the ListView's parent, which must be a ViewGroup, so
        // setEmptyView can switch it against the list.
        LayoutInflater inflater = getActivity().getLayoutInflater();

        ViewGroup parent = (ViewGroup)getListView().getParent();
        View emptyView = inflater.inflate(R.layout.view_empty_friendlist2, null);
        parent.addView(emptyView);

        return emptyView;
    }

    /** チームメンバーリスト取得リクエスト */
    private void loadTeamMembers() {
        // On success with result 0 the team info of fragment and adapter is replaced, then members
        // are shown if the fragment is resumed; a null member list gives a toast and an empty
        // list. Any transport error shows an empty list. A nonzero result shows nothing, so the
        // progress display from onActivityCreated stays. pendingRequest is cleared at the end in
        // every case.
        ApiRequest req = ApiClient.getTeamMembers(Long.valueOf(teamInfo.teamId), new ApiRequest.ResponseCallback() {
           @Override
           public void onResponse(ApiResponse response) {
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject result = response.getJson();
                    try {
                        long resultCode = result.getLong("result");
                        if (resultCode == 0) {
                            //チーム情報を更新
                            QSportClubTeamInfo team = QSportClubTeamInfo.fromResponse(result);
                            if (team != null) {
                                teamInfo = team;
                                if (memberAdapter != null)
                                    memberAdapter.setTeamInfo(teamInfo);
                            }
                            //チームメンバーリストを表示
                            ArrayList<FriendItem> members = QSportClubTeamInfo.membersFromResponse(result);
                            // When the response arrives after the fragment has left the resumed
                            // state, the members are not displayed.
                            if (isResumed()) {
                                if (members != null) {
                                    showMembers(members);
                                    //親画面コールバック
                                    Fragment f = getParentFragment();
                                    if (f instanceof TeamMembersCallback) {
                                        ((TeamMembersCallback) f).onTeamMembersLoaded();
                                    }
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.team_list_no_joined_team), Toast.LENGTH_LONG).show();
                                    showMembers(new ArrayList<FriendItem>());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //エラー
                    showMembers(new ArrayList<FriendItem>());
                }
                pendingRequest = null;
            }
        });
        // A null request means nothing was sent and pendingRequest keeps its previous value.
        if (req != null) {
            pendingRequest = req.execute();
        }
    }

    //フラグメント初期化
    public static FriendListFragment newInstance(int editMode, QSportClubTeamInfo team) {
        // Arguments are stored as an int and a JSON string under the keys onCreate reads; team
        // must be non-null since toJson is called on it.
        FriendListFragment fragment = new FriendListFragment();
        Bundle args = new Bundle();
        args.putInt("editMode", editMode);
        args.putString("teamInfo", team.toJson());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Overwrites editMode, so any owner bit set from the arguments is cleared.
     */
    public void setInviteMode() {
        this.editMode = EDIT_MODE_INVITE;
    }

    //メンバーがリストに含まれているか
    public boolean containsMember(FriendItem friend) {
        if (memberAdapter != null) {
            for(int i = 0; i < memberAdapter.getCount(); i++) {
                FriendItem item = memberAdapter.getItem(i);
                if (item.uid == friend.uid) {
                    return true;
                }
            }
        }
        return false;
    }

    //メンバーリスト取得(自分以外)
    public void copyMembersExcludingSelf(ArrayList<FriendItem> destList) {
        UserProfile self = UserProfile.getInstance(getActivity());
        while (destList.size() > 0) {
            destList.remove(0);
        }
        if (memberAdapter != null) {
            for(int i = 0; i < memberAdapter.getCount(); i++) {
                FriendItem item = new FriendItem(memberAdapter.getItem(i));
                if (item.uid == Long.valueOf(self.uid).longValue()) continue;
                destList.add(item);
            }
        }
    }

    //-----------------------------------------------------------------------
    //イベント処理系リスナ
    //-----------------------------------------------------------------------
    private void registerFriendReceiver() {
        // The null check keeps repeated onResume calls from registering a second receiver; the
        // listener body is empty, so received messages change nothing here.
        if (friendUpdateReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            friendUpdateReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {
                @Override
                public void onMessageReceived(UserProfile.PushMessage2 message) {
                }
            });
            getActivity().registerReceiver(friendUpdateReceiver, filter);
        }
    }

    /**
     * Clearing the field lets the next registerFriendReceiver create and register a fresh
     * receiver.
     */
    private void unregisterFriendReceiver() {
        if (friendUpdateReceiver != null) {
            getActivity().unregisterReceiver(friendUpdateReceiver);
            friendUpdateReceiver = null;
        }
    }


    /**
     * Connectivity and Wi-Fi state broadcasts both end in onStreetViewUpdate through this
     * receiver.
     */
    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            networkReceiver = new StreetViewUpdateReceiver(this);
            getActivity().registerReceiver(networkReceiver, filter);
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * Requires memberAdapter; only the first matching member is removed and reported to the
     * parent.
     */
    private void onMemberRemoved(long removeUid) {
        //リストからメンバーを削除する
        for (int i = 0; i < memberAdapter.getCount(); i++) {
            FriendItem item = memberAdapter.getItem(i);
            if (item.uid == removeUid) {
                memberAdapter.removeMember(item);
                Fragment f = getParentFragment();
                if (f instanceof TeamMembersCallback) {
                    ((TeamMembersCallback)f).onTeamMemberRemoved(removeUid);
                }
                break;
            }
        }
    }
    /**
     * Saved in onSaveInstanceState so a confirmation dialog still acts on the right member after
     * recreation.
     */
    private long targetUid;     //メンバー操作対象UID（キャプテン化・チームから削除）

    /**
     * The wait dialog is shown before sending and hidden in the response. When no request can be
     * built, error 10 is shown if the saved token is valid, else 6, which makes showErrorDialog
     * clear the token.
     */
    private void requestRemoveMember(long teamId, long removeUid) {
        long[] uids = {removeUid};
        ApiRequest req = ApiClient.removeTeamMembers(teamId, uids, new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                showWaitDialog(false);
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject result = response.getJson();
                    try {
                        long resultCode = result.getLong("result");
                        if (resultCode == 0) {
                            //ローカルのリストからメンバーを削除
                            onMemberRemoved(removeUid);
                        } else {
                            showErrorDialog(resultCode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //エラー
                    showErrorDialog(error.code);
                }
                showWaitDialog(false);
                pendingRequest = null;
            }
        });
        if (req != null) {
            showWaitDialog(true);
            pendingRequest = req.execute();
        } else {
            NetAccessToken token = NetAccessToken.getInstance();
            showErrorDialog((token != null && token.isValid()) ? 10L : 6L);
        }
    }

    /**
     * Updates both the fragment's team info and the adapter's copy; newCaptain stays null if the
     * id is not in the list and is still passed to the parent.
     */
    private void onCaptainChanged(long newId) {
        //リストの ﾁｪｯｸマークを移動
        teamInfo.captainId = String.valueOf(newId);
        memberAdapter.setCaptainId(newId);
        //親画面コールバック
        FriendItem newCaptain = null;
        for(int i = 0; i < memberAdapter.getCount(); i++) {
            FriendItem item = memberAdapter.getItem(i);
            if (item.uid == newId) {
                newCaptain = item;
                break;
            }
        }
        Fragment f = getParentFragment();
        if (f instanceof TeamMembersCallback) {
            ((TeamMembersCallback)f).onTeamCaptainChanged(newCaptain);
        }
    }

    /**
     * Same flow as requestRemoveMember: wait dialog, result 0 moves the captain mark, any other
     * result or error goes to showErrorDialog, and a missing request picks error 10 or 6 by token
     * validity.
     */
    private void requestTransferCaptain(long teamId,  long newId) {
        ApiRequest req = ApiClient.changeCaptain(teamId, newId, new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                showWaitDialog(false);
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject result = response.getJson();
                    try {
                        long resultCode = result.getLong("result");
                        if (resultCode == 0) {
                            //リストの ﾁｪｯｸマークを移動
                            onCaptainChanged(newId);
                        } else {
                            //エラーメッセージ
                            showErrorDialog(resultCode);
                        }
                    } catch (JSONException e) {
                            e.printStackTrace();
                    }
                } else {
                    //エラーメッセージ
                    showErrorDialog(error.code);
                }
                showWaitDialog(false);
                pendingRequest = null;
            }
        });
        if (req != null) {
            showWaitDialog(true);
            pendingRequest = req.execute();
        } else {
            NetAccessToken token = NetAccessToken.getInstance();
            showErrorDialog((token != null && token.isValid()) ? 10L : 6L);
        }
    }

    private static final String FRIEND_REQ_DLG_TAG = "DIALOG_FITNESS_PALS_REQUEST";
    private FriendItem targetFriend;        //操作対象

    /**
     * targetFriend is stored for onResult, which needs it after the dialog closes; the tag check
     * prevents a second dialog.
     */
    private void showFriendRequestDialog(FriendItem friend) {
        targetFriend = friend;

        FragmentManager mgr = getChildFragmentManager();
        if (mgr.findFragmentByTag(FRIEND_REQ_DLG_TAG) == null) {
            //ダイアログ表示
            AccountDialogFragment.newInstance(AccountDialogFragment.CMD_REQUEST_FRIEND, String.valueOf(friend.uid))
                    .show(mgr, FRIEND_REQ_DLG_TAG);  // Dialog表示
        }
    }

    private static final String SEND_MSG_DLG_TAG = "DIALOG_SEND_MSG";
    private boolean pendingScrollToEnd = false;

    /**
     * The scroll is posted so it runs after the list lays out the new row. Example: 5 members
     * select position 4. When not resumed the scroll is deferred through pendingScrollToEnd, which
     * onResume consumes.
     */
    private void scrollToBottom() {
        if (isResumed()) {
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        getListView().setSelection(memberAdapter.getCount() - 1);
                        getListView().smoothScrollToPosition(memberAdapter.getCount() - 1);
                    }
                }
            });
        } else {
            pendingScrollToEnd = true;
        }
    }

    /**
     * The push message timestamp is in seconds; the dialog receives the message as its JSON
     * string.
     */
    private void showSendMessageDialog(String selfId, String destId, String selfName, String selfPhoto, int selfSex, String message, String command) {
        FragmentManager mgr = getChildFragmentManager();
        if (mgr.findFragmentByTag(SEND_MSG_DLG_TAG) == null) {
            //ダイアログ表示
            UserProfile.PushMessage2 pushMessage = new UserProfile.PushMessage2(System.currentTimeMillis() / 1000L, selfId, destId, selfName, selfPhoto, selfSex, message, command);
            AccountDialogFragment.newInstance(AccountDialogFragment.CMD_SEND_MESSAGE, pushMessage.toJsonString())
                    .show(mgr, SEND_MSG_DLG_TAG);  // Dialog表示
        }
    }

    //-----------------------------------------------------------------------
    //リスナ
    //-----------------------------------------------------------------------
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read first and saved state then overrides the same keys, so restored
        // values win after recreation; this runs before super.onCreate.
        Bundle args = getArguments();
        if (args != null) {
            editMode = args.getInt("editMode");
            teamInfo = QSportClubTeamInfo.fromJson(args.getString("teamInfo"));
        }
        if (savedInstanceState != null) {
            editMode = savedInstanceState.getInt("editMode");
            teamInfo = QSportClubTeamInfo.fromJson(savedInstanceState.getString("teamInfo"));
            targetUid = savedInstanceState.getLong("m_targetUid");
            if (savedInstanceState.containsKey("m_targetFriend")) {
                targetFriend = FriendItem.fromJson(savedInstanceState.getString("m_targetFriend"));
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //オプションメニュー(右上)
        setHasOptionsMenu(false);

        //Instanceから項目を復元
        ArrayList<FriendItem> myfriends = new ArrayList<FriendItem>();
        // Members are restored from keys invite_0 to invite_(count-1); entries with an empty
        // string are skipped.
        if (savedInstanceState != null && savedInstanceState.containsKey("invite_list_count")) {
            int count = savedInstanceState.getInt("invite_list_count");
            for(int i = 0; i < count; i++) {
                String key = String.format("invite_%d", i);
                String json = savedInstanceState.getString(key);
                if (json.length() > 0) {
                    FriendItem item = FriendItem.fromJson(json);
                    myfriends.add(item);
                }
            }
        }
        isInviteMode();

        boolean isOwner = isOwnerMode();
        // The adapter is built here because editMode and teamInfo are only settled after onCreate.
        this.memberAdapter = new TeamMemberAdapter(getActivity(), editMode, teamInfo);
        setListAdapter(this.memberAdapter);
        //ProgressBarを開始
        setListShown(false);

        //上部境界線
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop, over-scroll effects are turned off for this list.
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        //項目区切り線を消す
        getListView().setDividerHeight(0);
        getListView().setDivider(null);

        // リストアイテムをクリック取得する為に必要
        getListView().setItemsCanFocus(true);
        
        //リスト空表示
        getListView().setEmptyView(createEmptyView());
        //リスト項目ﾀｯﾁイベント
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Owner mode offers only the add-friend menu; other modes offer the member or
                // captain menu.
                if (isOwnerMode()) {
                    showFriendMenu(position);           //AddFriendボタン表示
                } else {
                    showTeamMemberMenu(position);
                }
            }
        });
        // After recreation the list comes from the Bundle without a network call; a fresh
        // owner-mode screen shows only the user and reports loaded at once; otherwise the members
        // are fetched.
        if (savedInstanceState != null) {
            //一覧をInstanceから復元
            showMembers(myfriends);
        } else {
            if (isOwner) {
                //オーナーモードでは自分のみを表示
                UserProfile self = UserProfile.getInstance(getActivity());
                FriendItem owner = FriendItem.fromProfile(getActivity(), self);
                ArrayList<FriendItem> ownerData = new ArrayList<FriendItem>();
                ownerData.add(owner);
                showMembers(ownerData);
                //親画面コールバック
                Fragment f = getParentFragment();
                if (f instanceof TeamMembersCallback) {
                    ((TeamMembersCallback)f).onTeamMembersLoaded();
                }
            } else {
                //チームのメンバーを更新
                loadTeamMembers();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		//メニューには何も表示しない
    }

    @Override
    public void onResume() {
        super.onResume();
        // isForeground gates the menus and the wait dialog; isOnline is the baseline that
        // onStreetViewUpdate compares against.
        isForeground = true;
        //ネットワーク接続状態を保存
        isOnline = NetworkUtils.isNetworkAvailable(getActivity());
        //BroadcastReceiverの動的登録
        registerFriendReceiver();
        registerNetworkReceiver();
        // Performs a scroll requested while the fragment was not resumed.
        if (pendingScrollToEnd) {
            pendingScrollToEnd = false;
            scrollToBottom();
        }
    }

    @Override
    public void onPause() {
		super.onPause();
        // Receivers are registered only between onResume and onPause, matching the registration
        // calls above.
        unregisterFriendReceiver();
        unregisterNetworkReceiver();
        isForeground = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancels the request kept in pendingRequest before the view goes, since the response
        // handlers use the list and the child fragment manager.
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate and onActivityCreated.
        super.onSaveInstanceState(outState);
        //コンストラクタ情報
        outState.putInt("editMode", editMode);
        outState.putString("teamInfo", teamInfo.toJson());
        //内部情報
        if (memberAdapter != null) {
            outState.putInt("invite_list_count", memberAdapter.getCount());
            for (int i = 0; i < memberAdapter.getCount(); i++) {
                FriendItem friend = memberAdapter.getItem(i);
                String key = String.format("invite_%d", i);
                outState.putString(key, friend.toString());
            }
        }
        outState.putLong("m_targetUid", targetUid);
        if (targetFriend != null) {
            outState.putString("m_targetFriend", targetFriend.toJson());
        }
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        getActivity();
        FriendItem friend = memberAdapter.getItem(position);
    }

    /** ネットワーク状態更新 */
    @Override
    public void onStreetViewUpdate() {
        // Only a change between online and offline acts; going offline shows a toast, and the new
        // state becomes the baseline.
        boolean bNewState = NetworkUtils.isNetworkAvailable(getActivity());
        boolean bUpdate = (isOnline != bNewState);
        if (bUpdate) {
            if (bNewState) {
                isResumed();
            } else {
                Toast.makeText(getContext(), getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
            }
            isOnline = bNewState;
        }
    }

    /** リスト項目のタップでメニューを表示する */
    private void showFriendMenu(int position) {
        // Menus open only while the fragment is in the foreground.
        if (isForeground == false) return;
        FriendItem friend = memberAdapter.getItem(position);
        UserProfile selfUser = UserProfile.getInstance(getActivity());
        //自分自身であればメニューを出力しない
        if (friend.uid == Long.valueOf(selfUser.uid).longValue()) {
            // The user's own row opens no menu in owner mode.
            return;
        }
        String[] menuTitles = {
                getString(R.string.pals_friend_menu_friend_add)
        };
        int[] menuResIds = {
                R.drawable.stage_info_dialog_add
        };

        FragmentManager mgr = getChildFragmentManager();
        // The tag check keeps a second tap from stacking another menu; the friend JSON travels as
        // the tag back to onOptionSelected.
        if (mgr.findFragmentByTag("CREATE_OPTION_MENU") == null) {
            //ダイアログのcallback: onOptionSelected(int mode, int position, String tag)
            OptionMenuDialog.newInstance(MENU_ADD_FRIEND, null, menuTitles, menuResIds, false, friend.toJson())
                    .show(mgr, "CREATE_OPTION_MENU");
        }
    }
    
    /**
     * The mode is MENU_CAPTAIN whenever the user is captain, even on their own row, though that
     * row keeps the member titles. A friend-request entry is appended for non-friends other than
     * the user, at index menuTitles.length; onOptionSelected reads position 1 in MENU_MEMBER and 3
     * in MENU_CAPTAIN as a friend request.
     */
    private void showTeamMemberMenu(int position) {
        if (isForeground == false) return;
        //項目選択メニューを表示
        int modeId = MENU_MEMBER;
        FriendItem friend = memberAdapter.getItem(position);
        String[] menuTitles = getResources().getStringArray(R.array.pals_team_member_menu);
        UserProfile selfUser = UserProfile.getInstance(getContext());
        if (TextUtils.equals(teamInfo.captainId, selfUser.uid)) {
            //自分がキャプテンで他メンバーを選択した場合は、キャプテンメニューを出力する
        	if (TextUtils.equals(String.valueOf(friend.uid), selfUser.uid) == false) {
                menuTitles = getResources().getStringArray(R.array.pals_team_captain_menu);
            }
            modeId = MENU_CAPTAIN;
        }

        //自分以外で友達でなければ友達申請メニューを追加する
        if (TextUtils.equals(String.valueOf(friend.uid), selfUser.uid) == false
                && FriendCache.load(getActivity()).findFriendById(friend.uid) == null) {
            // Builds an array one longer and copies the titles so the friend-request entry can go
            // last.
            String[] appendMenuTitles = new String[menuTitles.length + 1];
            for (int i = 0; i < menuTitles.length; i++) {
                appendMenuTitles[i] = menuTitles[i];
            }
            appendMenuTitles[menuTitles.length] = getString(R.string.profile_notice_becomefriend);
            menuTitles = appendMenuTitles;
        }
        FragmentManager mgr = getChildFragmentManager();
        if (mgr.findFragmentByTag("EDIT_OPTION_MENU") == null) {
            //ダイアログのcallback: onOptionSelected(int mode, int position, String tag)
            OptionMenuDialog.newInstance(modeId, null, menuTitles, null, false, friend.toJson())
                    .show(mgr, "EDIT_OPTION_MENU");
        }
    }

    /**
     * The member is passed to the detail activity as JSON under the key "friend".
     */
    private void openMemberDetail(FriendItem friend) {
        Intent intent = new Intent(getActivity(), QSportClubMemberDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("friend", friend.toJson());
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    @Override
    public void onMenuClosed(int positon) {
        return;
    }

    @Override
    public void onOptionCanceled(int mode, String tag) {
    }

    @Override
    public void onOptionSelected(int mode, int position, String tag) {
        // Position 0 of the add-friend menu sends that member a friend request.
        if (mode == MENU_ADD_FRIEND) {
            if (position == 0) {
                FriendItem friend = FriendItem.fromJson(tag);
                showFriendRequestDialog(friend);
            }
        } else if (mode == MENU_MEMBER) {
            // The tag is the friend JSON given to OptionMenuDialog when the menu was built.
            FriendItem friend = FriendItem.fromJson(tag);
            if (position == 0) {
                //メンバー詳細
                openMemberDetail(friend);
            } else if (position == 1) {
                //友達申請
                showFriendRequestDialog(friend);
            }
        } else if (mode == MENU_CAPTAIN) {
            FriendItem friend = FriendItem.fromJson(tag);
            if (position == 0) {
                //メンバー詳細
                openMemberDetail(friend);
            } else if (position == 1) {
                //チームから外す
                targetUid = friend.uid;
                FragmentManager mgr = getChildFragmentManager();
                // MessageDialog mode 0 makes onDialogPositive remove targetUid; mode 1 below
                // transfers the captaincy.
                MessageDialog dialog = (MessageDialog)mgr.findFragmentByTag("DIALOG_ASK_REMOVE_TEAM_MEMBER");
                if (dialog == null) {
                    MessageDialog.newInstance(
                            0,
                            R.drawable.stage_info_dialog_remove,
                            getString(R.string.fitness_challenge_confirm_title),
                            getString(R.string.stamp_update_remove_notice),
                            getString(android.R.string.ok),
                            getString(android.R.string.cancel)
                    ).show(mgr, "DIALOG_ASK_REMOVE_TEAM_MEMBER");
                }
            } else if (position == 2) {
                //キャプテン化
                targetUid = friend.uid;
                FragmentManager mgr = getChildFragmentManager();
                MessageDialog dialog = (MessageDialog)mgr.findFragmentByTag("DIALOG_ASK_TRANSFER_CAPTAIN");
                if (dialog == null) {
                    // The member's name is formatted into the confirmation text.
                    String message = String.format(getString(R.string.stamp_update_add_captain_notice), friend.name);
                    MessageDialog.newInstance(
                            1,
                            R.drawable.stage_info_dialog_remove,
                            getString(R.string.fitness_challenge_confirm_title),
                            message,
                            getString(android.R.string.ok),
                            getString(android.R.string.cancel)
                            ).show(mgr, "DIALOG_ASK_TRANSFER_CAPTAIN");
                }
            } else if (position == 3) {
                //友達申請
                showFriendRequestDialog(friend);
            }
        }
    }

    @Override
    public void onResult(int command, int result, Object payload) {
        // Only friend requests are handled; a sent or already-sent request shows a toast and opens
        // a message dialog to targetFriend, worded in that friend's language.
        if (command == AccountDialogFragment.CMD_REQUEST_FRIEND) {
            if (result == AccountDialogFragment.RESULT_OK || result == AccountDialogFragment.RESULT_ALREADY_DONE) {
                Toast.makeText(getActivity(), getString(R.string.profile_notice_sent), Toast.LENGTH_LONG).show();
                //メッセージ送信
                String message = PalsHelper.getStringInLocale(getActivity(), targetFriend.language, R.string.pals_friend_push_msg_accept);
                UserProfile self = UserProfile.getInstance(getActivity());
                showSendMessageDialog(self.uid, String.valueOf(targetFriend.uid), self.name, self.picUrl, self.gender, message, MESSAGE_ACTION_OPEN_FRIEND_MGT_ACT);
            }
        }
    }

    @Override
    public void onDialogPositive(int mode) {
        // Acts on targetUid set when the menu entry was chosen; other modes, such as -1 from
        // showErrorDialog, do nothing.
        if (mode == 0) {
            //targetUid をチームから削除
            requestRemoveMember(Long.valueOf(teamInfo.teamId), targetUid);
        } else if (mode == 1) {
            //targetUid をキャプテンにする
            requestTransferCaptain(Long.valueOf(teamInfo.teamId), targetUid);
        }
    }

    //チームメンバーを追加
    public void addMember(FriendItem item) {
        // Appends one member and scrolls to it; with no adapter only the scroll is requested.
        if (memberAdapter != null) {
            ArrayList<FriendItem> members = new ArrayList<FriendItem>();
            members.add(item);
            memberAdapter.setMembers(members, true);
        }
        scrollToBottom();
    }

    /** WaitDialogの表示/非表示を切り替える */
    private boolean showWaitDialog(boolean bShow) {
        // Shows a dialog only when none exists, one is asked for and the fragment is foreground;
        // hides an existing one when asked. Returns true only when it showed or dismissed one.
        WaitDialog dialog = (WaitDialog)getChildFragmentManager().findFragmentByTag("DIALOG_WAIT");
        if (dialog == null && bShow && isForeground) {
            WaitDialog.newInstance().show(getChildFragmentManager(), "DIALOG_WAIT");
            return true;
        } else if (dialog != null && bShow == false) {
            dialog.dismissAllowingStateLoss();
            return true;
        }
        return false;
    }


    //アイテム更新
    private void updateList(List<FriendItem> data) {
        Logger.d(TAG, "updateList ->");

        //-------------------------------------------------
        //受信データからリストを作成・更新する
        //-------------------------------------------------
        if (data == null) {
            // A null list keeps the progress display instead of showing the list.
            Logger.d(TAG, "data == null");
            //リスト表示
            if (isResumed()) {
                setListShown(false);

            } else {
                setListShownNoAnimation(false);
            }
            return;
        }

        getActivity();
        // Replaces the adapter contents; the animated form of setListShown is used only while
        // resumed.
        memberAdapter.setMembers(data, false);
        //リスト表示
        if (isResumed()) {
            //ProgressBarを停止
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

    }

    /**
     * The default text is the unknown-error string with the code, e.g. 42 gives "... (42)". Codes
     * 3, 6, 20 and 21 get their own text, and 6 also clears the saved token. Offline always
     * overrides the text. Resumed shows one dialog at a time, otherwise a toast.
     */
    private void showErrorDialog(long error) {
        int viewid = R.drawable.stage_info_dialog_mail;
        String title = getString(R.string.fitness_challenge_confirm_title);
        String message = String.format("%s (%d)", getString(R.string.server_error_unknown), error);

        if (error == 3L) {
            message = getString(2131559162);
        } else if (error == 6L) {
            message = getString(R.string.sign_error_auth);
            NetAccessToken.save(null);
        } else if (error == 20L) {
            message = getString(R.string.error_team_already_member);
        } else if (error == 21L) {
            message = getString(R.string.error_team_not_member);
        }

        if (NetworkUtils.isNetworkAvailable(getActivity()) == false) {
            //デバイスがオフライン時
            message = getString(R.string.error_network_offline);
        }

        if (isResumed()) {
            FragmentManager mgr = getChildFragmentManager();
            MessageDialog dialog = (MessageDialog)mgr.findFragmentByTag("DIALOG_MSG");
            if (dialog == null) {
                // Mode -1 makes onDialogPositive ignore this dialog's OK button.
                DialogFragment msgDialog = MessageDialog.newInstance(-1, viewid, title, message, getString(android.R.string.ok), null);
                msgDialog.setCancelable(true);
                msgDialog.show(mgr, "DIALOG_MSG");
            }
        } else {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
