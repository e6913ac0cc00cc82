/*
 * Shows today's top three friends in a stats layout headed by one competition-type icon, with each
 * place's sticker and formatted score. Each onResume reloads the profile, registers a status
 * receiver and calls refresh. refresh binds the rows from Leaderboard.loadForTime straight away,
 * then starts a FriendsLoadTask whose callback binds the rows again if the fragment is still
 * resumed. onPause unregisters the receiver, cancels an unfinished task and clears the resumed
 * flag. The settings field drives both the icon choice and the score format.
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
import com.branotix.fenvazo.ui.pals.FriendItem;
import com.branotix.fenvazo.ui.pals.FriendsLoadTask;
import com.branotix.fenvazo.ui.pals.PalsHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PalsStatsFragment extends Fragment {
    private static final String TAG = PalsStatsFragment.class.getSimpleName();

    /**
     * Set by loadStats and reset to null by its callback. A non-null value means a fetch may still
     * be running and is cancelled in onPause.
     */
    private FriendsLoadTask loader;
    private View rootView;
    private WorkoutFormatter formatter;
    /**
     * Competition type source for getIconResId and formatValue. It is loaded in onCreate and
     * reloaded in onResume.
     */
    private UserProfile settings;
    /**
     * Guards the load callback so that it binds rows only between onResume and onPause.
     */
    private boolean resumed;
    /**
     * Non-null only while registered on the host activity.
     */
    private PalsStatusReceiver receiver;

    public PalsStatsFragment() {
    }

    /**
     * Creates a new instance of this fragment with an empty arguments bundle.
     *
     * @return A new instance of fragment PalsStatsFragment
     */
    public static PalsStatsFragment newInstance() {
        PalsStatsFragment fragment = new PalsStatsFragment();
        Bundle b = new Bundle();
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Registers at most once per resume cycle thanks to the null check. Day values 0 and 1 trigger
     * loadStats; others do nothing.
     */
    private void registerDateReceiver() {
        if( receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PalsStatusReceiver.ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Priority matters only for the delivery order of ordered broadcasts with this action.
            filter.setPriority(100);

            receiver = new PalsStatusReceiver(new PalsStatusReceiver.PalsStatusListener() {
                @Override
                public void onStatusChanged(int day) {
                    if( day == 0 || day == 1 ) {
                        loadStats();
                    }
                }
            });
            // Must be paired with unregisterDateReceiver on the same activity.
            getActivity().registerReceiver(receiver, filter);
        }
    }

    private void unregisterDateReceiver() {
        if( receiver != null ) {
            getActivity().unregisterReceiver(receiver);
            // Reset so that a later registerDateReceiver creates and registers a new receiver.
            receiver = null;
        }
    }
    /**
     * Any value other than steps, distance or calories falls through to the last branch.
     * competitionType must not be null, since equals is called on it.
     */
    public int getIconResId(){
        if( settings.competitionType.equals("steps")){
            return R.drawable.ic_steps_24;
        } else if( settings.competitionType.equals("distance")){
            return R.drawable.ic_distance;
        } else if( settings.competitionType.equals("calories")){
            return R.drawable.ic_calories;
        } else {
            // default competition icon
            return 2131165933;
        }
    }

    /**
     * Steps of -1 print as 0. Distance uses the short formatter. Calories are divided by 1000 with
     * truncation, so 1,999 prints as 1. Unknown types give an empty string.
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
        // Shows whatever loadForTime already has before the fetch starts, so the rows aren't empty
        // while waiting.
        bindFriendRows();
        loadStats();

    }
    public void bindFriendRows() {
        FragmentActivity activity = getActivity();
        // Loaded fresh on each call so that rebinding after a fetch reflects the latest cache and
        // profile.
        FriendCache cache = FriendCache.load(activity);
        UserProfile profile = UserProfile.load(activity);

        Date[] range = PalsHelper.getTodayRange();
        // Keyed by the start of today's range in seconds.
        Leaderboard top3 = Leaderboard.loadForTime(activity, range[0].getTime()/1000, 0);

        ((TextView) rootView.findViewById(R.id.loading)).setVisibility(top3.size() > 0 ? View.INVISIBLE : View.VISIBLE);
        ((ViewGroup) rootView.findViewById(R.id.leaders)).setVisibility(top3.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        // An empty leaderboard shows the loading text, hides the leaders group while keeping its
        // space, and leaves the slot views untouched.
        if (top3.size() <= 0) {
            return;
        }

        // Ordering follows the freshly loaded profile; the score text follows the settings field.
        top3.setSortBy(profile.competitionType);

        // Each slot is bound only if the list reaches it, and hidden with GONE otherwise. For
        // example, one entry binds place 1 and hides places 2 and 3.
        int top3Size = top3.size();
        //bind 1st place
        if (top3Size >= 1) {
            UserStats s = top3.get(0);
            FriendItem friend = cache.findFriendById(s.userId);
            // An entry matching the user's own uid but absent from the friend cache gets a
            // FriendItem built from the profile, so the user's row still appears.
            if (friend == null && profile.uid.equals(String.valueOf(s.userId)) && profile.uid.equals(String.valueOf(s.userId))) {
                friend = new FriendItem();
                friend.uid = Long.valueOf(profile.uid);
                friend.gender = profile.gender;
                friend.name = profile.name;
            }
            // If no friend is found, the slot keeps its previous image, text and visibility.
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
            // Same own-user fallback as for first place.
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
     * Starts a background stats fetch for today. The callback doesn't use the leaderboard it is
     * handed and rebinds through bindFriendRows.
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
                // Cleared so that onPause doesn't cancel a task that has already reported.
                loader = null;
                // When paused, rebinding is left to the refresh in the next onResume.
                if( resumed) {
                    bindFriendRows();
                }
            }
        });
        JSONObject args = new JSONObject();
        try{
            // The request carries the current category, today's start and end in seconds, and type
            // 0.
            args.put("factor", PalsHelper.getCurrentCategory(getActivity()));
            args.put("start", range[0].getTime() / 1000);
            args.put("end", range[1].getTime() / 1000);
            args.put("type", 0);
        } catch (JSONException e){
            e.printStackTrace();
        }

        // Runs on the thread-pool executor so that it doesn't wait behind other AsyncTasks on the
        // default serial executor.
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args.toString());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onCreateView, which reads it through getIconResId.
        settings = UserProfile.load(getActivity());
        formatter = new WorkoutFormatter(getActivity());

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();

        // The header icon is chosen once here, so a competition type reloaded in onResume changes
        // it only when the view is re-created.
        rootView = inflater.inflate(R.layout.fragment_pals_stats, container, false);

        ((ImageView)rootView.findViewById(R.id.icon)).setImageResource( getIconResId());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the receiver and the task here keeps them from starting a rebind while the
        // fragment is paused.
        unregisterDateReceiver();
        if(  loader != null ) {
            loader.cancel(true);
        }
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded before refresh so that scores are formatted for the current competition type.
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
