/*
 * Shows the top three of today's friend leaderboard around a circle view, with each entry's
 * sticker and a score formatted for the user's competition type. onResume reloads the profile,
 * registers a status receiver and calls refresh. refresh first binds whatever
 * Leaderboard.loadForTime returns, then starts a background FriendsLoadTask; when that task
 * reports back while the fragment is still resumed, the rows are bound again. onPause undoes this
 * by unregistering the receiver, cancelling a running task and clearing the resumed flag. The
 * settings and formatter fields set in onCreate are shared by the icon and value helpers.
 */
package app.dashboard;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.club.FriendCache;
import app.club.Leaderboard;
import app.club.UserStats;
import app.fitness.UserProfile;
import app.util.PalsStatusReceiver;

import com.branotix.fenvazo.R;
import com.fenvazo.ui.workout.WorkoutFormatter;
import com.branotix.fenvazo.ui.dashboard.DashboardCircleView;
import com.branotix.fenvazo.ui.pals.FriendItem;
import com.branotix.fenvazo.ui.pals.FriendsLoadTask;
import com.branotix.fenvazo.ui.pals.PalsHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PalsCircleFragment extends Fragment {
    private static final String TAG = PalsCircleFragment.class.getSimpleName();

    /**
     * The running fetch, or null once it has reported back. onPause cancels it if it is set.
     */
    private FriendsLoadTask loader;
    private View rootView;
    private DashboardCircleView circleView;
    private WorkoutFormatter formatter;
    /**
     * Holds the competition type read by getIconResId and formatValue. It is loaded in onCreate
     * and again in each onResume.
     */
    private UserProfile settings;
    /**
     * True between onResume and onPause. The load callback rebinds only while it is set.
     */
    private boolean resumed;
    /**
     * Registered on the host activity in onResume and removed in onPause; null while not
     * registered.
     */
    private PalsStatusReceiver receiver;

    public PalsCircleFragment() {
    }

    /**
     * Creates a new instance of this fragment with an empty arguments bundle.
     *
     * @return A new instance of fragment PalsCircleFragment
     */
    public static PalsCircleFragment newInstance() {
        PalsCircleFragment fragment = new PalsCircleFragment();
        Bundle b = new Bundle();
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * The null check keeps a second onResume from registering another receiver. A status change
     * for day 0 or 1 starts a new fetch; any other value is ignored.
     */
    private void registerDateReceiver() {
        if( receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PalsStatusReceiver.ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The priority only affects this receiver's place among others for ordered broadcasts
            // of the same action.
            filter.setPriority(100);

            receiver = new PalsStatusReceiver(new PalsStatusReceiver.PalsStatusListener() {
                @Override
                public void onStatusChanged(int day) {
                    if( day == 0 || day == 1 ) {
                        loadStats();
                    }
                }
            });
            // Registered on the activity, so unregisterDateReceiver must run while that same
            // activity is attached.
            getActivity().registerReceiver(receiver, filter);
        }
    }

    private void unregisterDateReceiver() {
        if( receiver != null ) {
            getActivity().unregisterReceiver(receiver);
            // Cleared so that the next onResume registers a fresh receiver.
            receiver = null;
        }
    }
    /**
     * competitionType is compared with equals, so it must not be null. Any value other than the
     * three known types gets the steps icon.
     */
    public int getIconResId(){
        if( settings.competitionType.equals("steps")){
            return R.drawable.ic_steps_24_white;
        } else if( settings.competitionType.equals("distance")){
            return R.drawable.ic_distance_white;
        } else if( settings.competitionType.equals("calories")){
            return R.drawable.ic_calories_white;
        } else {
            return R.drawable.ic_steps_24_white;
        }
    }
    /**
     * Formats one entry's score for the current competition type. Steps of -1 show as 0. Calories
     * are divided by 1000 and truncated, so 7,890,123 shows as 7,890. An unknown type gives an
     * empty string.
     */
    public String formatValue(UserStats s){
        if( settings.competitionType.equals("steps")){
            DecimalFormat groupingFormat = new DecimalFormat("#,###,###");
            return groupingFormat.format( s.steps==-1?0:s.steps );

        } else if( settings.competitionType.equals("distance")){
            return formatter.formatDistanceShort(s.distance);
        } else if( settings.competitionType.equals("calories")){
            DecimalFormat groupingFormat = new DecimalFormat("#,###,###");
            return groupingFormat.format( s.calories / 1000);
        } else {
            return "";
        }
    }

    public void refresh(){
        // Binds what is already available first, so the rows aren't blank while loadStats fetches.
        bindFriendRows();
        loadStats();

    }
    public void bindFriendRows() {
        FragmentActivity activity = getActivity();
        // The cache and profile are loaded again on every call, so a rebind after the fetch sees
        // their current contents.
        FriendCache cache = FriendCache.load(activity);
        UserProfile profile = UserProfile.load(activity);

        Date[] range = PalsHelper.getTodayRange();
        // Looks up the leaderboard by the start of today's range, converted to seconds.
        Leaderboard top3 = Leaderboard.loadForTime(activity, range[0].getTime()/1000, 0);

        ((TextView) rootView.findViewById(R.id.loading)).setVisibility(top3.size() > 0 ? View.INVISIBLE : View.VISIBLE);
        ((ViewGroup) rootView.findViewById(R.id.leaders)).setVisibility(top3.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        // With no entries, the loading text shows and the leaders group becomes INVISIBLE, which
        // keeps its layout space; the slot views are left untouched.
        if (top3.size() <= 0) {
            return;
        }

        // Sorting uses the freshly loaded profile's competition type, while formatValue reads the
        // settings field.
        top3.setSortBy(profile.competitionType);

        // Slots past the list size are set GONE. For example, with two entries places 1 and 2 are
        // bound and place 3 is hidden.
        int top3Size = top3.size();
        //bind 1st place
        if (top3Size >= 1) {
            UserStats s = top3.get(0);
            FriendItem friend = cache.findFriendById(s.userId);
            // If the entry isn't a cached friend but carries the user's own id, a FriendItem is
            // built from the profile, so the user's own row still gets a sticker and score.
            if (friend == null && profile.uid.equals(String.valueOf(s.userId)) && profile.uid.equals(String.valueOf(s.userId))) {
                friend = new FriendItem();
                friend.uid = Long.valueOf(profile.uid);
                friend.gender = profile.gender;
                friend.name = profile.name;
            }
            // When no friend is found, this slot's image, text and visibility stay as they were.
            if (friend != null) {
                Bitmap myicon = PalsHelper.stickerBitmap(activity, s.userId, friend.gender);
                ImageView img = ((ImageView) rootView.findViewById(R.id.icon1));
                img.setImageBitmap(myicon);
                img.setVisibility(View.VISIBLE);

                TextView txt = ((TextView) rootView.findViewById(R.id.v1));
                txt.setVisibility(View.VISIBLE);
                txt.setText( formatValue(s));
            }
        } else {
            ((ImageView) rootView.findViewById(R.id.icon1)).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.v1)).setVisibility(View.GONE);
        }

        //bind 2nd place
        if (top3Size >= 2) {
            UserStats s = top3.get(1);
            FriendItem friend = cache.findFriendById(s.userId);
            // Same own-user fallback as for first place.
            if (friend == null &&  profile.uid.equals(String.valueOf(s.userId))) {
                friend = new FriendItem();
                friend.uid = Long.valueOf(profile.uid);
                friend.gender = profile.gender;
                friend.name = profile.name;
            }
            if (friend != null) {
                Bitmap myicon = PalsHelper.stickerBitmap(activity, s.userId, friend.gender);
                ImageView img = ((ImageView) rootView.findViewById(R.id.icon2));
                img.setImageBitmap(myicon);
                img.setVisibility(View.VISIBLE);

                TextView txt = ((TextView) rootView.findViewById(R.id.v2));
                txt.setVisibility(View.VISIBLE);
                txt.setText(formatValue(s));
            }
        } else {
            ((ImageView) rootView.findViewById(R.id.icon2)).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.v2)).setVisibility(View.GONE);
        }

        //bind 3rd place
        if (top3Size >= 3) {
            UserStats s = top3.get(2);
            FriendItem friend = cache.findFriendById(s.userId);
            if (friend == null &&   profile.uid.equals(String.valueOf(s.userId))) {
                friend = new FriendItem();
                friend.uid = Long.valueOf(profile.uid);
                friend.gender = profile.gender;
                friend.name = profile.name;
            }
            if (friend != null) {
                Bitmap myicon = PalsHelper.stickerBitmap(activity, s.userId, friend.gender);
                ImageView img = ((ImageView) rootView.findViewById(R.id.icon3));
                img.setImageBitmap(myicon);
                img.setVisibility(View.VISIBLE);

                TextView txt = ((TextView) rootView.findViewById(R.id.v3));
                txt.setVisibility(View.VISIBLE);
                txt.setText(formatValue(s));
            }
        } else {
            ((ImageView) rootView.findViewById(R.id.icon3)).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.v3)).setVisibility(View.GONE);
        }

    }
    /**
     * Starts a background fetch of today's stats. The callback ignores the leaderboard it receives
     * and calls bindFriendRows to rebind.
     */
    public void loadStats(){
        ArrayList<ImageView> icons = new ArrayList<ImageView>();
        icons.add( (ImageView)rootView.findViewById(R.id.icon1));
        icons.add( (ImageView)rootView.findViewById(R.id.icon2));
        icons.add( (ImageView)rootView.findViewById(R.id.icon3));

        ArrayList<TextView> scores = new ArrayList<TextView>();
        scores.add( (TextView)rootView.findViewById(R.id.v1));
        scores.add( (TextView)rootView.findViewById(R.id.v2));
        scores.add( (TextView)rootView.findViewById(R.id.v3));

        Date[] range = PalsHelper.getTodayRange();
        loader = new FriendsLoadTask(getActivity(), new FriendsLoadTask.FriendsLoadCallback() {
            @Override
            public void onFriendsLoaded(int response, Leaderboard friends) {
                // Cleared first so that onPause won't cancel a task that has already reported.
                loader = null;
                // Skipped while paused, since the next onResume calls refresh anyway.
                if( resumed) {
                    bindFriendRows();
                }
            }
        });
        JSONObject args = new JSONObject();
        try{
            // The request holds the current category, today's start and end in seconds, and type
            // 0.
            args.put("factor", PalsHelper.getCurrentCategory(getActivity()));
            args.put("start", range[0].getTime() / 1000);
            args.put("end", range[1].getTime() / 1000);
            args.put("type", 0);
        } catch (JSONException e){
            e.printStackTrace();
        }

        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args.toString());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here because onCreateView calls getIconResId, which reads settings.
        settings = UserProfile.load(getActivity());
        formatter = new WorkoutFormatter(getActivity());

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();

        rootView = inflater.inflate(R.layout.fragment_dashboard_2_circle, container, false);
        circleView = rootView.findViewById(R.id.v_circle);
        // The bottom icon is set only when the view is created. A type change picked up in
        // onResume reaches the icon only after the view is re-created.
        circleView.setBottomIcon(getIconResId());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver and task are stopped here, so neither starts a rebind while the fragment is
        // paused.
        unregisterDateReceiver();
        if(  loader != null ) {
            loader.cancel(true);
        }
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded before refresh so that formatValue uses the current competition type.
        settings = UserProfile.load(getActivity());
        registerDateReceiver();
        refresh();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
