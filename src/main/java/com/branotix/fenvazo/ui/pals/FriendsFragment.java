/*
 * Lists friends who can be sent a friend invitation. When the activity is created, a TaskRequests
 * child dialog fetches the friends, and onShareResult drops those already in FriendCache before
 * filling FriendsAdapter. Each row's photo then loads in the background: a StickerLoadTask handles
 * friends with an icon URL, and the others use a saved sticker or a Facebook person request. Every
 * loaded bitmap goes into photoBitmaps, which the adapter shares by reference, and refreshHandler
 * redraws the list 100 ms later. onCreate must run first to create the maps and image callback,
 * and onActivityCreated creates the adapter used by onShareResult, onListItemClick and onResult.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import app.club.FriendCache;
import app.club.FriendRequest;
import app.util.AppUtils2;

import com.branotix.ilib.share.sns.SnsRequest;
import logging.Logger;
import app.fitness.UserProfile;
import sns.AppContext;
import sns.SnsPlatform;
import sns.SnsSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 顯示可送出交友邀請的好友列表。
 */
public class FriendsFragment extends ListFragment implements
        TaskRequests.OnShareResultListener,
        AccountDialogFragment.ResultListener {
    private static final String TAG = FriendsFragment.class.getSimpleName();

    /**
     * Created in onActivityCreated, so it is null before that; the handler and the image callback
     * check for null before using it.
     */
    private FriendsAdapter adapter;
    /**
     * Created once in onCreate and shared by every StickerLoadTask started in loadFriendImage; the
     * task passes the friend uid back as the id.
     */
    private PalsHelper.StickerLoadTask.ImageLoadListener imageCallback = null;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the fragment. Only
     * messages with what 0 are acted on, and a refresh that arrives while the fragment is not
     * resumed is dropped rather than retried.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                if (isResumed()) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };
    /**
     * Maps a friend uid to its photo. The same map instance is handed to the adapter through
     * setPhotos, so a put here shows up on the next getView. It is set to null in onDestroy, and
     * every writer checks for null first.
     */
    private HashMap<Long, Bitmap> photoBitmaps = null;
    /**
     * Holds the StickerLoadTasks still in flight, keyed by uid; an entry is removed when its image
     * arrives, and any left over are cancelled in onDestroy.
     */
    private HashMap<Long, PalsHelper.StickerLoadTask> loadingTasks = null;


    /**
     * Returns the saved source sticker for the Facebook user at once if one exists. Otherwise, if
     * the Facebook session is live, it starts an asynchronous person request and returns null, and
     * the response later stores the photo in photoBitmaps and schedules a redraw.
     */
    private Bitmap fetchFriendPhoto(int position, String fbUserId, final String friendUid) {
        Context context = getActivity();
        final Bitmap bitmap = PalsHelper.loadSourceSticker(context, 2, fbUserId);
        if (bitmap != null) {
            return bitmap;
        }
        // Without a session, or with an expired one, no request is sent, and the row keeps its
        // gender-based default image.
        SnsSession fbSession = AppContext.forPlatform(SnsPlatform.FACEBOOK).getAuth().getSession();
        if (fbSession != null && !fbSession.isExpired()) {
            SnsRequest go = fbSession.createRequest();
            go.getPerson(fbUserId, new SnsRequest.ResultCallback() {
                @Override
                public void onResult(SnsRequest.Response baseResp) {
                    if (baseResp.error == null) {
                        Logger.r(TAG, "sendGetPersonInfoRequest onCompleted OK ->" + baseResp);
                        if (baseResp instanceof SnsRequest.PersonResponse) {
                            SnsRequest.PersonResponse personResp = (SnsRequest.PersonResponse) baseResp;
                            if (personResp.person != null && personResp.person.photo != null) {
                                Logger.r(TAG, "personResp.person-> " + personResp.person.toString());
                                Logger.r(TAG, "personResp.person.photo size -> " + personResp.person.photo.getWidth() + "," + personResp.person.photo.getHeight());
                                // The photo is written to a temporary file and decoded back,
                                // sampled to fit within 256 by 256, so the stored bitmap is a
                                // reduced copy; the temporary file is deleted at the end of this
                                // block.
                                String outputName = PalsHelper.tempPngPath(context, "png");
                                AppUtils2.saveBitmapAsJpeg(outputName, personResp.person.photo);
                                Bitmap photo = AppUtils2.decodeSampledBitmap(outputName, 256, 256);
                                // Saved with the same source value 2 that the lookup at the top of
                                // this method passes to loadSourceSticker.
                                UserProfile.LoginSource savedSource = new UserProfile.LoginSource(personResp.person.id, 2, photo);
                                PalsHelper.saveSticker(context, savedSource);
                                PalsHelper.saveStickerBitmap(context, photo, friendUid, false);
                                // photoBitmaps is null once onDestroy has run, so a response that
                                // arrives after destruction is not stored; the sticker files above
                                // are still written.
                                if (photoBitmaps != null) {
                                    photoBitmaps.put(Long.valueOf(friendUid), photo);
                                    adapter.setPhotos(photoBitmaps);
                                }
                                scheduleRefresh(0, 0, 100);
                                File f = new File(outputName);
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                        }
                    } else {
                        Logger.r(TAG, "sendGetPersonInfoRequest onCompleted Error -> " + baseResp.error.toString());
                    }
                }
            });
        }
        return null;
    }

    /**
     * Starts one StickerLoadTask for the friend's icon URL. The thread pool executor lets several
     * rows download at the same time instead of one after another on AsyncTask's serial default.
     * The bitmap comes back through imageCallback, keyed by the friend uid.
     */
    private void loadFriendImage(int position, final FriendItem friendItem) {
        Uri stickerUri = null;
        String imageUrl = friendItem.iconUrl;
        stickerUri = Uri.parse(imageUrl);
        if (stickerUri == null) {
            return;
        }
        PalsHelper.StickerLoadTask task = new PalsHelper.StickerLoadTask(getActivity(),
                Long.valueOf(friendItem.uid).longValue(), null, imageCallback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
        loadingTasks.put(Long.valueOf(friendItem.uid), task);
    }

    /**
     * The arguments bundle is empty; onCreate reads it but uses nothing from it.
     */
    public static FriendsFragment newInstance() {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the parent fragment. It is given the list view once onShareResult has filled
     * the adapter.
     */
    public interface ListViewReadyListener {
        void onListViewReady(ListView listView);
    }

    /**
     * Builds rows of FriendRequest items, each showing the name, a rounded photo and an icon for
     * the invitation state. The photo comes from a map shared with the fragment or falls back to a
     * default chosen by gender.
     */
    public static class FriendsAdapter extends ArrayAdapter<FriendRequest> {
        private final LayoutInflater inflater;
        private HashMap<Long, Bitmap> photos = null;

        public FriendsAdapter(Context context) {
            super(context, 2131427536);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Keeps a reference to the map rather than a copy, so later puts by the fragment are seen
         * without calling this again.
         */
        public void setPhotos(HashMap<Long, Bitmap> map) {
            photos = map;
        }

        /**
         * Clears the list and then adds the new items; a null list leaves the adapter empty.
         */
        public void replaceItems(List<FriendRequest> items) {
            clear();
            if (items != null) {
                addAll(items);
            }
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FriendRequest item = getItem(position);
            Context context = parent.getContext();

            View rowView = convertView;
            if (rowView == null) {
                // A recycled row is reused as it is, and every view in it is set again below, so
                // nothing from the previous item carries over.
                rowView = inflater.inflate(2131427530, parent, false);
            }
            TextView nameTextView = (TextView)rowView.findViewById(2131232367);
            nameTextView.setText(item.userName);

            // Photo
            ImageView photoView = (ImageView) rowView.findViewById(2131231534);
            Bitmap photo = null;
            Bitmap roundPhoto = null;
            // Photos are keyed by the uid converted to Long, the same keys that onShareResult and
            // the load callbacks use.
            if (photos != null) {
                if (photos.containsKey(Long.valueOf(item.uid))) {
                    photo = photos.get(Long.valueOf(item.uid));
                }
            }
            // A missing or null photo falls back to one drawable for gender 1, another for gender
            // 0, and a third for any other value.
            if (photo == null) {
                if (item.gender == 1) {
                    photo = BitmapFactory.decodeResource(getContext().getResources(), 2131165981);
                } else if (item.gender == 0) {
                    photo = BitmapFactory.decodeResource(getContext().getResources(), 2131165980);
                } else {
                    photo = BitmapFactory.decodeResource(getContext().getResources(), 2131165979);
                }
            }
            // The corner radius equals the bitmap width; a 256-pixel-wide photo gets radius 256.
            roundPhoto = AppUtils2.roundCorners(photo, photo.getWidth());

            photoView.setImageBitmap(roundPhoto);

            ImageView checkIcon = (ImageView) rowView.findViewById(2131231547);
            // Only request type 3 gets a different icon; type 1 and every other value share the
            // same one.
            if (item.requestType == 1) {
                // 可以送出交友邀請
                checkIcon.setImageResource(2131165279);
            } else if (item.requestType == 3) {
                // 已送出交友邀請，等待回覆中
                checkIcon.setImageResource(2131165270);
            } else {
                checkIcon.setImageResource(2131165279);
            }

            return rowView;
        }
    }

    public FriendsFragment() {
        // Required empty public constructor
    }

    /**
     * A new Message is built for each call. The handler reads only what, so arg1 has no effect
     * there.
     */
    private void scheduleRefresh(int what, int arg1, long delayMillis) {
        if (refreshHandler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            refreshHandler.sendMessageDelayed(msg, delayMillis);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        // Drops pending refreshes; the handler stays for a recreated view, and a refresh arriving
        // while the list is not resumed redraws nothing.
        if (refreshHandler != null) {
            refreshHandler.removeMessages(0, null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates the maps and the image callback only when they are null. Because onDestroy nulls
        // them, they are rebuilt if onCreate runs again on the same instance.
        getArguments();

        if (photoBitmaps == null) {
            photoBitmaps = new HashMap<Long, Bitmap>();
        }

        if (loadingTasks == null) {
            loadingTasks = new HashMap<Long, PalsHelper.StickerLoadTask>();
        }

        if (imageCallback == null) {
            imageCallback = new PalsHelper.StickerLoadTask.ImageLoadListener() {

                @Override
                public void onImageLoaded(long id, Bitmap bitmap) {
                    try {
                        if (photoBitmaps != null) {
                            photoBitmaps.put(id, bitmap);
                            if (adapter != null) {
                                adapter.setPhotos(photoBitmaps);
                            }
                        }
                        // A redraw is requested even when the adapter is not yet set; the handler
                        // then does nothing.
                        scheduleRefresh(0, 0, 100);
                        if (loadingTasks != null) {
                            loadingTasks.remove(id);
                        }
                    } catch (Exception e) {
                    }
                }
            };
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onDestroy() {
        // Deletes the saved sticker for every uid that received a photo, whether it came from a
        // URL download or a Facebook lookup. Nulling the map afterwards makes any later callback
        // skip storing.
        if (photoBitmaps != null) {
            for (Long key : photoBitmaps.keySet()) {
                PalsHelper.deleteSticker(getContext(), key);
            }
            photoBitmaps = null;
        }
        if (loadingTasks != null) {
            for (Long key : loadingTasks.keySet()) {
                PalsHelper.StickerLoadTask task =
                loadingTasks.get(key);
                // cancel(true) may interrupt the task's thread if it is still running. Each task
                // was removed from this map when its image arrived, so only unfinished loads are
                // cancelled.
                task.cancel(true);
            }
            loadingTasks = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        // The adapter must exist before the TaskRequests dialog below can deliver its result to
        // onShareResult.
        adapter = new FriendsAdapter(getActivity());
        setListAdapter(adapter);

        // Shows the progress state until onShareResult fills the list.
        setListShown(false);

        // Turns off the overscroll effect only on versions below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);
        getListView().setSelector(2131165712);

        // 這個Activity建立之後，使用Fragment的方式送出FB登入要求
        FragmentManager fm = getChildFragmentManager();
        // The tag check stops a second request dialog from being shown when the child fragment
        // already exists, for example after the activity is recreated.
        if (fm.findFragmentByTag("DIALOG_FB_REQUEST") == null) {
            TaskRequests dialog = TaskRequests.newInstance(TaskRequests.CMD_FRIENDS, "");
            dialog.show(fm, "DIALOG_FB_REQUEST");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 將結果轉交給子Fragment
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                try {
                    fragment.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FriendRequest item = adapter.getItem(position);
        // Rows already marked 3 (invitation sent) do nothing when tapped.
        if (item.requestType == 1) {
            // 使用者點到此項，即向使用者顯示是否要送出交友邀請
            FragmentManager fm = getChildFragmentManager();
            // The tag check keeps repeated taps from stacking several confirmation dialogs.
            if (fm.findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST") == null) {
                AccountDialogFragment dialog = AccountDialogFragment.newInstance(
                        AccountDialogFragment.CMD_REQUEST_FRIEND, item.uid);
                dialog.show(fm, "DIALOG_FITNESS_PALS_REQUEST");
            }
        }
    }

    /**
     * 實作TaskRequests的callback，在此處理完成後送來的好友行表
     */
    @Override
    public void onShareResult(int cmd, int resultCode, Object data) {
        // The list is always replaced and shown, even when the result is not OK, in which case it
        // is empty; so the progress state set in onActivityCreated always ends here. For example,
        // 5 friends of whom 2 are already in FriendCache give 3 rows.
        if (cmd == TaskRequests.CMD_FRIENDS) {
            List<FriendRequest> items = new ArrayList<FriendRequest>();
            if (resultCode == TaskRequests.RESULT_OK) {
                ArrayList<FriendItem> allFriends = (ArrayList<FriendItem>)data;

                ArrayList<FriendItem> friends = filterNewFriends(allFriends);
                if (friends != null) {
                    for (int i = 0; i < friends.size(); i++) {
                        FriendItem friendItem = friends.get(i);
                        Logger.r(TAG, "friendItem " + i + " -> " + friendItem.toString());
                        items.add(new FriendRequest(2, String.valueOf(friendItem.uid),
                                friendItem.name, friendItem.gender, 1,
                                friendItem.note));
                        // A friend with an empty icon URL is looked up by appUserId through
                        // fetchFriendPhoto; only a photo that is already cached is stored right
                        // away, and a network result arrives later through the callback.
                        if (friendItem.iconUrl.isEmpty()) {
                            Bitmap cached = fetchFriendPhoto(i, friendItem.appUserId, String.valueOf(friendItem.uid));
                            if (cached != null) {
                                photoBitmaps.put(Long.valueOf(friendItem.uid), cached);
                                adapter.setPhotos(photoBitmaps);
                            }
                        } else {
                            loadFriendImage(i, friendItem);
                        }
                    }
                }
            }
            adapter.replaceItems(items);
            // The list appears with animation only while the fragment is resumed; otherwise it
            // appears without animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
            Fragment fragment = getParentFragment();
            if (fragment instanceof ListViewReadyListener) {
                ((ListViewReadyListener) fragment).onListViewReady(getListView());
            }
        }

    }

    /**
     * Keeps only the friends whose uid FriendCache does not find. A null list returns null, which
     * onShareResult treats as no rows, and an empty list returns an empty list.
     */
    public ArrayList<FriendItem> filterNewFriends(ArrayList<FriendItem> friends) {
        if (friends == null) {
            return null;
        }
        ArrayList<FriendItem> filteredFriends = new ArrayList<FriendItem>();
        Activity activity = getActivity();
        FriendCache cache = FriendCache.load(activity);
        for (int i = 0; i < friends.size(); i++) {
            FriendItem item = friends.get(i);
            if (cache.findFriendById(item.uid) == null) {
                filteredFriends.add(item);
            }
        }
        return filteredFriends;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Object data) {
        Activity activity = getActivity();
        if (requestCode == AccountDialogFragment.CMD_REQUEST_FRIEND) {
            if (resultCode == AccountDialogFragment.RESULT_OK
                    || resultCode == AccountDialogFragment.RESULT_ALREADY_DONE) {
                String uid = (String)data;
                // 設定某個FRIEND ITEM已送出交友邀請
                int count = adapter.getCount();
                FriendRequest value = null;
                // Stops at the first row whose uid matches; that row is set to type 3, which
                // changes its icon and makes onListItemClick ignore it.
                for (int index = 0; index < count; index++) {
                    value = adapter.getItem(index);
                    if (value.uid.equals(uid)) {
                        value.requestType = 3;
                        break;
                    }
                }

                adapter.notifyDataSetChanged();
                Toast.makeText(activity,
                        getString(2131558995), Toast.LENGTH_LONG).show();

                // 將交友邀請訊息送出給對方
                String text = PalsHelper.getStringInLocale(activity, value.note,
                        2131558928);
                // The sender id, name, photo URL and gender come from the logged-in user's saved
                // profile.
                UserProfile as = UserProfile.load(activity);
                showSendMessageDialog(as.uid, uid, as.name, as.picUrl,
                        as.gender, text, "BUTTON_ACTION_OPEN_FRIEND_MGT_ACT");
            }
        } else if (requestCode == AccountDialogFragment.CMD_SEND_MESSAGE) {
            if (resultCode == AccountDialogFragment.RESULT_OK) {
                String rawGcmMessage = (String)data;
                UserProfile.PushMessage2.parseGcmMessage(activity, rawGcmMessage);
            }
        }
    }

    //############################################################
    // 顯示交友邀訊息畫面
    //############################################################
    private void showSendMessageDialog(String from, String to, String senderName,
                                       String senderPhotoUrl, int gender, String note, String action) {
        // Builds a PushMessage2 stamped with the current time in whole seconds (for example, 12345
        // ms gives 12), serializes it to JSON, and passes it to the dialog. The tag check prevents
        // a second send dialog.
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("DIALOG_SEND_MSG") == null) {
            UserProfile.PushMessage2 msg = new UserProfile.PushMessage2(System.currentTimeMillis() / 1000L,
                    from,
                    to,
                    senderName,
                    senderPhotoUrl,
                    gender,
                    note,
                    action);
            AccountDialogFragment dialog =
                    AccountDialogFragment.newInstance(AccountDialogFragment.CMD_SEND_MESSAGE, msg.toFullJsonString());
            dialog.show(fm, "DIALOG_SEND_MSG");
        }
    }

}
