/*
 * Shows the top three entries of a weekly friends ranking for the current category (steps,
 * distance or calories) and lets the user share a picture of it. onCreate reads the week offset,
 * saved friend lists, profile, friend cache and formatter that later methods depend on.
 * onCreateView fills the header and date range, then starts a PalSyncTask whose callback hands the
 * ranking to bindTopFriends, which fills three avatar and score slots and enables sharing.
 * shareImage renders part of the layout to a PNG and opens a chooser. A loader path
 * (onLoadFinished) and a friend-picker path fed by onShareResult share the friends list and the
 * fbFriendIds/fbFriendNames state.
 */
package com.branotix.fenvazo.ui.pals;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;

import app.club.FriendCache;
import app.club.Leaderboard;
import app.club.UserStats;
import app.fitness.UserProfile;
import app.heartrate.MessageDialog;
import app.util.AppUtils2;
import app.util.FriendPickerDialog;
import sns.SnsPerson;
import logging.Logger;
import display.DisplayUtils;
import util.NetworkUtils;
import com.fenvazo.ui.workout.WorkoutFormatter;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback, share-result listener, message-dialog listener and
 * friend-picker listener, so results from all four sources land in this fragment's fields.
 */
public class FriendsLeaderboardFragment extends Fragment
    implements LoaderManager.LoaderCallbacks<List<UserStats>>,
      TaskRequests.OnShareResultListener,
      MessageDialog.MessageDialogListener,
      FriendPickerDialog.SelectionListener {

  private static final String TAG = FriendsLeaderboardFragment.class.getSimpleName();
  private static int writePermissionRequestCode = 806;
  private String headerTitle;
  private View rootView;

  private LayoutTransition layoutTransition;
  private ViewGroup transitionContainer;

  private Button shareButton;

  private boolean resumed;
  /**
   * Last ranking bound to the slots; written by both bindTopFriends and onLoadFinished.
   */
  private List<UserStats> friends;

  /**
   * Outstanding sync request; the callback sets it back to null, so onDestroyView cancels only a
   * request that has not yet reported.
   */
  private PalSyncTask fetchTask;
  private FriendCache friendStore;
  private UserProfile userProfile;
  private WorkoutFormatter workoutFormatter;
  /**
   * Weeks-back offset for the ranking; stays -1 until arguments or saved state supply a value.
   */
  private int lastWeeks = -1;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

  }

  /**
   * The "m_nLastWeeks" key must match the one read in onCreate and written in onSaveInstanceState,
   * or the offset is lost.
   */
  public static FriendsLeaderboardFragment newInstance(int lastWeeks) {
    FriendsLeaderboardFragment fragment = new FriendsLeaderboardFragment();
    Bundle args = new Bundle();
    args.putInt("m_nLastWeeks", lastWeeks);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Picks the column title from userProfile.competitionType; distance also depends on
   * workoutFormatter.isMetric(). An unrecognised type gives "". Needs onCreate to have loaded
   * userProfile and workoutFormatter, and an attached activity.
   */
  public String getHeaderTitle() {
    if (userProfile.competitionType.equals("steps")) {
      return getActivity().getString(R.string.OverallStepsLabel);
    }
    else if (userProfile.competitionType.equals("distance")) {
      if (workoutFormatter.isMetric()) {
        return getActivity().getString(R.string.OverallDistanceLabelKM);
      }
      else {
        return getActivity().getString(R.string.OverallDistanceLabel);
      }
    }
    else if (userProfile.competitionType.equals("calories")) {
      return getActivity().getString(R.string.OverallCaloriesLabel);
    }
    return "";
  }

  /**
   * Formats one entry's score for the competition type. Steps of -1 show as 0, and 1234567 steps
   * show as "1,234,567". Calories are divided by 1000 first, so 2500000 shows as "2,500". Distance
   * is delegated to the formatter; unknown types give "".
   */
  public String formatScore(UserStats item) {
    if (userProfile.competitionType.equals("steps")) {
      DecimalFormat formatter = new DecimalFormat("#,###,###");
      return formatter.format((item.steps == -1) ? 0 : item.steps);
    }
    else if (userProfile.competitionType.equals("distance")) {
      return workoutFormatter.formatDistanceShort(item.distance);
    }
    else if (userProfile.competitionType.equals("calories")) {
      DecimalFormat formatter = new DecimalFormat("#,###,###");
      return formatter.format(item.calories / 1000);
    }
    return "";
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The action-bar title comes from PalsHelper's category, not from the profile's
    // competitionType; a category other than the three leaves headerTitle null.
    String currentCategory = PalsHelper.getCurrentCategory(getActivity());
    if (currentCategory.equals("steps")) {
      headerTitle = getString(R.string.CompStepsTitle);
    }
    else if (currentCategory.equals("distance")) {
      headerTitle = getString(R.string.CompDistanceTitle);
    }
    else if (currentCategory.equals("calories")) {
      headerTitle = getString(R.string.CompCaloriesTitle);
    }

    Bundle args = getArguments();
    if (args != null) {
      lastWeeks = args.getInt("m_nLastWeeks");
    }

    // Saved state is read after the arguments, so a restored offset overrides the one passed to
    // newInstance, and the friend lists survive recreation.
    if (savedInstanceState != null) {
      lastWeeks = savedInstanceState.getInt("m_nLastWeeks");
      fbFriendIds = savedInstanceState.getStringArrayList("m_fbFriendIds");
      fbFriendNames = savedInstanceState.getStringArrayList("m_fbFriendNames");
    }

    // These must be loaded here because onCreateView calls getHeaderTitle, and bound scores call
    // formatScore, both of which read them.
    userProfile = UserProfile.load(getActivity());
    workoutFormatter = new WorkoutFormatter(getActivity());
    friendStore = FriendCache.load(getActivity());
  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

    // A custom animation is loaded only when the superclass supplies none and a resource id was
    // given; the attached listener does nothing in any callback.
    if (anim == null && nextAnim != 0) {
      anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

      if (anim != null) {
        anim.setAnimationListener(new Animation.AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {

          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
          }
        });
      }
    }

    return anim;
  }

  @Override
  public void onDestroy() {
    Logger.info(TAG, "onDestroy");
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Enables onCreateOptionsMenu, which hides the action_pals item while this fragment is shown.
    setHasOptionsMenu(true);
    rootView = inflater.inflate(R.layout.pals_result_layout, container, false);
    rootView.setFocusableInTouchMode(true);
    rootView.requestFocus();

// Set up the container view
    transitionContainer = (ViewGroup) rootView.findViewById(R.id.viewGroup);

    ImageView categoryView = (ImageView) rootView.findViewById(R.id.ivCategory);
    String currentCategory = PalsHelper.getCurrentCategory(getActivity());
    if (currentCategory.equals("steps")) {
      categoryView.setImageResource(R.drawable.steps_icon);
    }
    else if (currentCategory.equals("distance")) {
      categoryView.setImageResource(R.drawable.distance_icon);
    }
    else if (currentCategory.equals("calories")) {
      categoryView.setImageResource(R.drawable.calorie_icon);
    }

    TextView headerLabel = (TextView) rootView.findViewById(R.id.header_title);
    headerLabel.setText(getHeaderTitle());

    // dates[0] and dates[1] are the start and end of the week range. The round trip through
    // seconds drops milliseconds, e.g. 1234 ms becomes 1 s and then 1000 ms.
    Date[] dates = PalsHelper.getWeekRange(lastWeeks);
    long start = dates[0].getTime() / 1000;
    long end = dates[1].getTime() / 1000;
    TextView rangeLabel = (TextView) rootView.findViewById(R.id.startDate);
    Date sd = new java.util.Date(start * 1000);
    Date ed = new java.util.Date(end * 1000);
    // The deprecated Date getters count years from 1900 and months from 0, hence the offsets.
    // Fields are not zero-padded, so single-digit months and days stay one character wide.
    String sdv = String.format("%d/%d/%d", 1900 + sd.getYear(), sd.getMonth() + 1, sd.getDate());
    String edv = String.format("%d/%d/%d", 1900 + ed.getYear(), ed.getMonth() + 1, ed.getDate());
    rangeLabel.setText(String.format("%s %s", getActivity().getString(R.string.DurationLabel), sdv + " - " + edv
    ));

    ViewTreeObserver treeObserver = rootView.getViewTreeObserver();
    // The listener removes itself on its first call, so the screen metrics are read once, after
    // the first layout pass.
    treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @Override
      public void onGlobalLayout() {
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        DisplayUtils.getScreenRect(getActivity());
        int densityDpi = (int) (getResources().getDisplayMetrics().densityDpi);
      }
    });

    // Shown until the request finishes; bindTopFriends hides it on every path, including the login
    // and network failures.
    setProgressVisible(true);
    fetchTask = new PalSyncTask(getActivity(), new PalSyncTask.SyncCallback() {
      @Override
      public void onResult(int errCode, Leaderboard results) {
        fetchTask = null;
        List<UserStats> friends = new ArrayList<UserStats>();
        if (results != null) {
          for (int i = 0; i < results.size(); i++) {
            UserStats info = results.get(i);
            friends.add(info);
          }
        }
        bindTopFriends(friends);
      }
    });
    // Request body: category, start and end in epoch seconds, and type 1. A JSONException is only
    // logged, and the request is still sent with whatever fields were added.
    JSONObject param = new JSONObject();
    try {
      param.put("factor", PalsHelper.getCurrentCategory(getActivity()));
      param.put("start", dates[0].getTime() / 1000);
      param.put("end", dates[1].getTime() / 1000);
      param.put("type", 1);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
    // Runs on the thread-pool executor, so it does not queue behind other AsyncTasks on the
    // default serial executor.
    fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param.toString());

    shareButton = (Button)rootView.findViewById(R.id.shareButton);
    // The touch listener returns false, so the click listener below still receives the tap.
    shareButton.setOnTouchListener(touchListener);
    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shareImage();
      }
    });
    // Stays disabled until a ranking with at least one entry has been bound.
    shareButton.setEnabled(false);
    return rootView;
  }

  /**
   * Gives child add, remove and visibility changes in transitionContainer 50 ms animations. Called
   * only after the slots are first filled, so that first fill is not animated.
   */
  private void setupLayoutTransition() {
    layoutTransition = new LayoutTransition();
    transitionContainer.setLayoutTransition(layoutTransition);
    layoutTransition.setDuration(50);
  }

  /**
   * On ACTION_DOWN, resets the pressed look of every listed clickable other than the touched view.
   * ACTION_MASK strips the pointer-index bits so multi-touch downs still match.
   */
  private View.OnTouchListener touchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {

      int[] clickables = {
          R.id.shareButton
      };
      int action = event.getAction();

      switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {

          for (int i = 0; i < clickables.length; i++) {
            // reset previous clicks
            View otherButton = rootView.findViewById(clickables[i]);
            if (otherButton != null && otherButton != v) {
              DisplayUtils.resetView(otherButton);
            }
          }
          break;
        }
      }
      return false;
    }
  };

  /**
   * Renders shareContentLayout into a PNG at a temporary path from PalsHelper, wraps it in a
   * FileProvider URI with read and write grants, and starts a chooser that also lists the intents
   * returned by AppUtils2.
   */
  private void shareImage() {
    String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    PermissionChecker.checkSelfPermission(getActivity(), perm);

    String fileName = PalsHelper.tempPathWithFlag(getActivity(), "png", true);

    ViewGroup container = rootView.findViewById(R.id.shareContentLayout);
    DisplayUtils.saveViewAsImage(container, fileName);
    File file = new File(fileName);
    // If rendering produced no file, the method returns without any message.
    if (!file.exists()) {
      return;
    }

    Intent share = new Intent();
    // The authority must match a provider declared for the app; FileProvider throws
    // IllegalArgumentException otherwise, and this call sits outside the try block.
    Uri uri = FileProvider.getUriForFile(requireContext(), "com.branotix.fenvazo.provider", file);
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    share.setAction(Intent.ACTION_SEND);
    share.putExtra(Intent.EXTRA_STREAM, uri);
    share.setType("image/*");
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // Grab list of candidate activities
    ArrayList<Intent> targetedShareIntents = null;
    // Any failure while querying targets or starting the chooser, including a null list, is logged
    // and the share silently does nothing.
    try {
      targetedShareIntents = AppUtils2.queryExternalActivities(getContext(), share);
      List activityList = targetedShareIntents;
      String title = getString(R.string.CompSharePhotoTitle);
      Intent chooserIntent = Intent.createChooser(share, title);
      // EXTRA_INITIAL_INTENTS places the queried intents ahead of the chooser's own matches.
      chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) activityList.toArray(new Parcelable[0]));
      startActivity(chooserIntent);
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  public Loader<List<UserStats>> onCreateLoader(int id, Bundle args) {
    // Reads the "lastWeeks" key, not "m_nLastWeeks", so callers must pass a non-null Bundle using
    // this key; if the key is missing the offset is 0.
    int lastWeeks = args.getInt("lastWeeks");
    return new RankListLoader(getActivity(), lastWeeks);
  }

  @Override
  public void onPause() {
    resumed = false;
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // An empty result array means the request was interrupted; nothing is done.
    if (grantResults.length <= 0) {
      return;
    }

    // Only request code 106 is handled. A grant retries the share. A denial shows the rationale
    // dialog when the system reports it would not show its own rationale.
    if (requestCode == 106) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        shareImage();
      }
      else {
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!showRationale) {
          FitnessPalsSettingsFragment.PermissionRationaleDialog alert = new FitnessPalsSettingsFragment.PermissionRationaleDialog();
          alert.show(getChildFragmentManager(), "ASK_PERMISSION");
        }
      }
    }
  }

  @Override
  public void onResume() {
    // The host must be a CompetitionResultActivity, or this cast throws ClassCastException. The
    // title is the one chosen in onCreate.
    CompetitionResultActivity activity = (CompetitionResultActivity) getActivity();
    activity.configureActionBar(true, headerTitle);

    resumed = true;
    super.onResume();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (fetchTask != null) {
      fetchTask.cancel(true);
    }
  }

  /**
   * Same login and network gates as bindTopFriends, then fills the same three slots. Unlike it,
   * this path turns on layout transitions and enables sharing only while the network is up.
   */
  @Override
  public void onLoadFinished(Loader<List<UserStats>> loader, List<UserStats> data) {
    // Login is checked before the network. Each failure hides the progress bar and keeps the old
    // slot contents and friends list.
    NetAccessToken accessToken = NetAccessToken.getToken();
    if (accessToken == null || accessToken.isExpired()) {
      Context context = getActivity();
      if (context != null) {
        Toast.makeText(context, context.getString(R.string.NeedLogin), Toast.LENGTH_LONG).show();
      }
      setProgressVisible(false);
      return;
    }

    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
      Context context = getActivity();
      if (context != null) {
        Toast.makeText(context, context.getString(R.string.CompNeedNetwork), Toast.LENGTH_LONG).show();
      }
      setProgressVisible(false);
      return;
    }

    friends = data;

    FriendCache userStore = FriendCache.load(getActivity());
    UserProfile user = UserProfile.load(getActivity());

    setProgressVisible(false);

    DecimalFormat formatter = new DecimalFormat("#,###,###");
    Bitmap sticker;
    // Each slot finds the entry in the friend cache. If it is missing and the entry's id, as a
    // string, equals the profile uid, it is built from the user's own profile. The downloaded
    // sticker is replaced by the default when bit value 2 is not set in flags.
    if (friends.size() >= 1) {
      UserStats item = friends.get(0);
      FriendItem friend = userStore.findFriendById(item.userId);
      if (friend == null) {
        if (user.uid.equals(String.valueOf(item.userId))) {
          friend = FriendItem.fromUserProfile(getActivity(), user);
        }
      }
      sticker = PalsHelper.stickerBitmap(getActivity(), friend.uid, friend.gender);
      if ((friend.flags & 2) != 2) {
        sticker = PalsHelper.defaultSticker(getActivity(), friend.gender);
      }
      ImageView avatarView = (ImageView) rootView.findViewById(R.id.avatar_image_1);
      avatarView.setVisibility(View.VISIBLE);
      avatarView.setImageBitmap(sticker);
      TextView weightView = (TextView) rootView.findViewById(R.id.sticker_weight_1);
      weightView.setVisibility(View.VISIBLE);
      weightView.setText(formatScore(item));
    } else {
      ImageView avatarView = (ImageView) rootView.findViewById(R.id.avatar_image_1);
      avatarView.setVisibility(View.INVISIBLE);
      TextView weightView = (TextView) rootView.findViewById(R.id.sticker_weight_1);
      weightView.setVisibility(View.INVISIBLE);
    }
    if (friends.size() >= 2) {
      UserStats item = friends.get(1);
      FriendItem friend = userStore.findFriendById(item.userId);
      if (friend == null) {
        if (user.uid.equals(String.valueOf(item.userId))) {
          friend = FriendItem.fromUserProfile(getActivity(), user);
        }
      }
      sticker = PalsHelper.stickerBitmap(getActivity(), friend.uid, friend.gender);
      if ((friend.flags & 2) != 2) {
        sticker = PalsHelper.defaultSticker(getActivity(), friend.gender);
      }
      ImageView avatarView = (ImageView) rootView.findViewById(R.id.avatar_image_2);
      avatarView.setVisibility(View.VISIBLE);
      avatarView.setImageBitmap(sticker);
      TextView weightView = (TextView) rootView.findViewById(R.id.sticker_weight_2);
      weightView.setVisibility(View.VISIBLE);
      weightView.setText(formatScore(item));
    } else {
      ImageView avatarView = (ImageView) rootView.findViewById(R.id.avatar_image_2);
      avatarView.setVisibility(View.INVISIBLE);
      TextView weightView = (TextView) rootView.findViewById(R.id.sticker_weight_2);
      weightView.setVisibility(View.INVISIBLE);
    }
    if (friends.size() >= 3) {
      UserStats item = friends.get(2);
      FriendItem friend = userStore.findFriendById(item.userId);
      if (friend == null) {
        if (user.uid.equals(String.valueOf(item.userId))) {
          friend = FriendItem.fromUserProfile(getActivity(), user);
        }
      }
      sticker = PalsHelper.stickerBitmap(getActivity(), friend.uid, friend.gender);
      // The third slot also falls back to the default sticker when stickerBitmap returns null.
      if (sticker == null || (friend.flags & 2) != 2) {
        sticker = PalsHelper.defaultSticker(getActivity(), friend.gender);
      }
      ImageView avatarView = (ImageView) rootView.findViewById(R.id.avatar_image_3);
      avatarView.setVisibility(View.VISIBLE);
      avatarView.setImageBitmap(sticker);
      TextView weightView = (TextView) rootView.findViewById(R.id.sticker_weight_3);
      weightView.setVisibility(View.VISIBLE);
      weightView.setText(formatScore(item));
    } else {
      ImageView avatarView = (ImageView) rootView.findViewById(R.id.avatar_image_3);
      avatarView.setVisibility(View.INVISIBLE);
      TextView weightView = (TextView) rootView.findViewById(R.id.sticker_weight_3);
      weightView.setVisibility(View.INVISIBLE);
    }

    // Enabled after the slots are filled, so later visibility changes in the container animate.
    setupLayoutTransition();

    ViewGroup topfriendsLayout = (ViewGroup) rootView.findViewById(R.id.friendsTop3Layout);
    topfriendsLayout.setVisibility(View.VISIBLE);

    // Requires at least one ranked entry and a live network at bind time.
    shareButton.setEnabled(friends.size() >= 1 && NetworkUtils.isNetworkAvailable(getActivity()));
  }

  /**
   * INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift. Needs
   * rootView, so it can only be called after onCreateView.
   */
  private void setProgressVisible(boolean visible) {
    ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
    progressBar.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Parallel lists: index i in fbFriendIds belongs to the name at index i in fbFriendNames. They
   * are filled by onShareResult, filtered by showFbFriendDialog and saved with the instance state.
   */
  private ArrayList<String> fbFriendIds = new ArrayList<>();
  private ArrayList<String> fbFriendNames = new ArrayList<>();
  /**
   * Ids chosen in the last picker; used to pre-check boxes the next time it opens. Not saved
   * across recreation.
   */
  private ArrayList<String> selectedFriendIds = new ArrayList<>();

  /**
   * The message-dialog callbacks are empty; dialog results change nothing here.
   */
  @Override
  public void onDialogPositive(int actionId) {

  }

  @Override
  public void onDialogNegative(int actionId) {

  }

  @Override
  public void onDialogDismissed(int requestCode) {

  }

  /**
   * Keeps only the id/name pairs whose id, looked up with findFriendByName, gives a cached friend
   * with bit value 2 set in flags. It pre-checks each entry whose id matches a selected id,
   * ignoring case, and then opens the picker. For example, ids [a, b, c] where only b passes, with
   * "B" selected, give the list [b] and checks [true].
   */
  private void showFbFriendDialog() {
    Logger.d(TAG, "tagFbFriends -> ");

    ArrayList<String> updatedFbFriendIds = new ArrayList<String>();
    ArrayList<String> updatedFbFriendNames = new ArrayList<String>();

    FriendCache userStore = FriendCache.load(getActivity());
    for (int i = 0; i < fbFriendIds.size(); i++) {
      FriendItem userItem = userStore.findFriendByName(fbFriendIds.get(i));
      if (userItem != null && (userItem.flags & 2) == 2) {
        updatedFbFriendIds.add(fbFriendIds.get(i));
        updatedFbFriendNames.add(fbFriendNames.get(i));
      }
    }

    // The fields are replaced so the checkbox indices returned to onFriendsSelected line up with
    // the filtered lists.
    fbFriendIds = updatedFbFriendIds;
    fbFriendNames = updatedFbFriendNames;

    ArrayList<String> fbFriendList = new ArrayList<String>();
    for (int i = 0; i < updatedFbFriendIds.size(); i++) {
      fbFriendList.add(updatedFbFriendIds.get(i));
    }

    int friendNameCount = updatedFbFriendNames.size();
    boolean[] fbChecks = new boolean[friendNameCount];
    for (int i = 0; i < friendNameCount; i++) {
      fbChecks[i] = false;

      String fid = updatedFbFriendIds.get(i);
      if (selectedFriendIds.size() > 0) {
        for (int j = 0; j < selectedFriendIds.size(); j++) {
          if (selectedFriendIds.get(j).equalsIgnoreCase(fid)) {
            fbChecks[i] = true;
            break;
          }
        }
      }
    }

    FragmentManager fm = getChildFragmentManager();
    String FB_FRIENDS_DIALOG_TAG = "DIALOG_TAG_FB_USER";
    Fragment prev = fm.findFragmentByTag(FB_FRIENDS_DIALOG_TAG);
    // If a picker with this tag is already attached, no second one is shown; this matters when
    // friend-list results arrive more than once.
    if (prev == null) {
      FriendPickerDialog.newInstance(0, fbChecks, fbFriendList).show(fm, FB_FRIENDS_DIALOG_TAG);
    }
  }

  /**
   * A null array keeps the previous selection. Otherwise the selection is rebuilt by index against
   * fbFriendNames, so the array must be at least as long as that list. Checked names "A" and "B"
   * build the text "A, B".
   */
  @Override
  public void onFriendsSelected(int actionId, boolean[] friendsChecked) {
    if (friendsChecked != null) {
      selectedFriendIds.clear();
    }

    ArrayList<String> selectedFriendNames = new ArrayList<String>();
    if (friendsChecked != null) {
      for (int i = 0; i < fbFriendNames.size(); i++) {
        if (friendsChecked[i]) {
          selectedFriendNames.add(fbFriendNames.get(i));

          String friendId = fbFriendIds.get(i);
          selectedFriendIds.add(friendId);
        }
      }
    }

    String text = "";
    for (int i = 0; i < selectedFriendNames.size(); i++) {
      text += (i == selectedFriendNames.size() - 1) ? selectedFriendNames.get(i) : selectedFriendNames.get(i) + ", ";
    }

  }

  /**
   * For a successful publish, shows a toast, reads "filePath" from the JSON string in data, and
   * deletes that file; bad JSON is only logged. For a successful friend-list fetch, reloads the
   * id/name lists from the SnsPerson list and opens the picker.
   */
  @Override
  public void onShareResult(int requestCode, int resultCode, Object data) {
    if (requestCode == TaskRequests.CMD_PUBLISH_LINK) {
      if (resultCode == TaskRequests.RESULT_OK) {
        Toast.makeText(getActivity(), getActivity().getString(R.string.PhotoHasBeenSavedToGallery), Toast.LENGTH_SHORT).show();
        try {
          JSONObject json = new JSONObject((String) data);
          String photoPath = json.getString("filePath");
          File file = new File(photoPath);
          if (file.exists()) {
            file.delete();
          }
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    else if (requestCode == TaskRequests.CMD_FRIEND_LIST) {
      if (resultCode == TaskRequests.RESULT_OK) {
        // Cleared in place, so the same list objects that onSaveInstanceState writes are refilled.
        fbFriendIds.clear();
        fbFriendNames.clear();
        List<SnsPerson> persons = (List<SnsPerson>) data;
        for (int i = 0; i < persons.size(); i++) {
          SnsPerson person = persons.get(i);
          fbFriendIds.add(person.id);
          fbFriendNames.add(person.name);
        }
        showFbFriendDialog();
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<List<UserStats>> loader) {
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // The item may not exist in every host's menu, hence the null check.
    MenuItem item = menu.findItem(R.id.action_pals);
    if (item != null)
      item.setVisible(false);
  }

  /**
   * Binds the sync result. Each slot starts from a default sticker chosen by the entry's own
   * gender, so an entry missing from the cache and not the user still shows an avatar. A matched
   * friend's sticker follows the same bit-2 rule as onLoadFinished.
   */
  private void bindTopFriends(List<UserStats> friends) {

    NetAccessToken accessToken = NetAccessToken.getToken();
    if (accessToken == null || accessToken.isExpired()) {
      Context context = getActivity();
      if (context != null) {
        Toast.makeText(context, context.getString(R.string.NeedLogin), Toast.LENGTH_LONG).show();
      }
      setProgressVisible(false);
      return;
    }

    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
      Context context = getActivity();
      if (context != null) {
        Toast.makeText(context, context.getString(R.string.CompNeedNetwork), Toast.LENGTH_LONG).show();
      }
      setProgressVisible(false);
      return;
    }

    this.friends = friends;

    FriendCache userStore = FriendCache.load(getActivity());
    UserProfile user = UserProfile.load(getActivity());

    setProgressVisible(false);

    DecimalFormat formatter = new DecimalFormat("#,###,###");
    Bitmap sticker;
    if (friends.size() >= 1) {
      UserStats item = friends.get(0);
      FriendItem friend = userStore.findFriendById(item.userId);
      if (friend == null) {
        if (user.uid.equals(String.valueOf(item.userId))) {
          friend = FriendItem.fromUserProfile(getActivity(), user);
        }
      }
      sticker = PalsHelper.defaultSticker(getActivity(), item.gender);
      if (friend != null) {
        sticker = PalsHelper.stickerBitmap(getActivity(), friend.uid, friend.gender);
        if ((friend.flags & 2) != 2) {
          sticker = PalsHelper.defaultSticker(getActivity(), friend.gender);
        }
      }
      ImageView avatarView = (ImageView) rootView.findViewById(R.id.avatar_image_1);
      avatarView.setVisibility(View.VISIBLE);
      avatarView.setImageBitmap(sticker);
      TextView weightView = (TextView) rootView.findViewById(R.id.sticker_weight_1);
      weightView.setVisibility(View.VISIBLE);
      weightView.setText(formatScore(item));
    }
    else {
      ImageView avatarView = (ImageView) rootView.findViewById(R.id.avatar_image_1);
      avatarView.setVisibility(View.INVISIBLE);
      TextView weightView = (TextView) rootView.findViewById(R.id.sticker_weight_1);
      weightView.setVisibility(View.INVISIBLE);
    }
    if (friends.size() >= 2) {
      UserStats item = friends.get(1);
      FriendItem friend = userStore.findFriendById(item.userId);
      if (friend == null) {
        if (user.uid.equals(String.valueOf(item.userId))) {
          friend = FriendItem.fromUserProfile(getActivity(), user);
        }
      }
      sticker = PalsHelper.defaultSticker(getActivity(), item.gender);
      if (friend != null) {
        sticker = PalsHelper.stickerBitmap(getActivity(), friend.uid, friend.gender);
        if ((friend.flags & 2) != 2) {
          sticker = PalsHelper.defaultSticker(getActivity(), friend.gender);
        }
      }
      ImageView avatarView = (ImageView) rootView.findViewById(R.id.avatar_image_2);
      avatarView.setVisibility(View.VISIBLE);
      avatarView.setImageBitmap(sticker);
      TextView weightView = (TextView) rootView.findViewById(R.id.sticker_weight_2);
      weightView.setVisibility(View.VISIBLE);
      weightView.setText(formatScore(item));
    }
    else {
      ImageView avatarView = (ImageView) rootView.findViewById(R.id.avatar_image_2);
      avatarView.setVisibility(View.INVISIBLE);
      TextView weightView = (TextView) rootView.findViewById(R.id.sticker_weight_2);
      weightView.setVisibility(View.INVISIBLE);
    }
    if (friends.size() >= 3) {
      UserStats item = friends.get(2);
      FriendItem friend = userStore.findFriendById(item.userId);
      if (friend == null) {
        if (user.uid.equals(String.valueOf(item.userId))) {
          friend = FriendItem.fromUserProfile(getActivity(), user);
        }
      }
      // Start from the default for unknown entries; a cached or self match below may replace it.
      sticker = PalsHelper.defaultSticker(getActivity(), item.gender);
      if (friend != null) {
        sticker = PalsHelper.stickerBitmap(getActivity(), friend.uid, friend.gender);
        if (sticker == null || (friend.flags & 2) != 2) {
          sticker = PalsHelper.defaultSticker(getActivity(), friend.gender);
        }
      }
      ImageView avatarView = (ImageView) rootView.findViewById(R.id.avatar_image_3);
      avatarView.setVisibility(View.VISIBLE);
      avatarView.setImageBitmap(sticker);
      TextView weightView = (TextView) rootView.findViewById(R.id.sticker_weight_3);
      weightView.setVisibility(View.VISIBLE);
      weightView.setText(formatScore(item));
    }
    else {
      ImageView avatarView = (ImageView) rootView.findViewById(R.id.avatar_image_3);
      avatarView.setVisibility(View.INVISIBLE);
      TextView weightView = (TextView) rootView.findViewById(R.id.sticker_weight_3);
      weightView.setVisibility(View.INVISIBLE);
    }


    ViewGroup topfriendsLayout = (ViewGroup) rootView.findViewById(R.id.friendsTop3Layout);
    topfriendsLayout.setVisibility(View.VISIBLE);

    // Unlike onLoadFinished, sharing depends only on having at least one entry, not on the
    // network.
    shareButton.setEnabled(friends.size() >= 1);
  }

  /**
   * Forwards results to each child fragment, such as dialogs started from here. An exception in
   * one child is swallowed, so the remaining children still get the result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (getChildFragmentManager().getFragments() != null) {
      for (Fragment fragment : getChildFragmentManager().getFragments()) {
        try {
          fragment.onActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e) {

        }
      }
    }
  }

  /**
   * Uses the same keys onCreate reads back. The ranking, the selection and the picker state are
   * not saved, so they are rebuilt after recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putInt("m_nLastWeeks", lastWeeks);
    outState.putStringArrayList("m_fbFriendIds", fbFriendIds);
    outState.putStringArrayList("m_fbFriendNames", fbFriendNames);
  }

  /**
   * No menu items are handled here; everything goes to the default handling.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }
}
