/*
 * Shows the signed-in user's achievement totals: name, avatar, steps, calories, distance, aerobic
 * days, score, total, ranking and counts for the top three badges. The values come from a JSON
 * string held in default shared preferences. onCreateView binds the views from that stored copy at
 * once. onResume registers a status receiver, reloads the profile and starts PalListTask; its
 * callback saves the entry whose uid matches the user and rebinds while isActive is set. onPause
 * clears isActive, cancels the task and unregisters the receiver, so loads started by broadcasts
 * happen only between resume and pause.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.fitness.AppSettings;
import app.fitness.UserProfile;
import logging.Logger;
import app.util.AppUtils2;
import app.util.PalsStatusReceiver;

import com.branotix.fenvazo.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows the signed-in user's achievement totals. Views are drawn from the cached PalInfo first,
 * then refreshed by PalListTask on resume and on date-change broadcasts.
 */
public class AchievementFragment extends Fragment {
    private static final String TAG = AchievementFragment.class.getSimpleName();

    /**
     * Loaded in onCreate and again on every onResume; its uid selects which PalInfo from a load
     * result gets stored, and its name and gender fill the header views.
     */
    private UserProfile user;

    /**
     * Load in progress, if any. The callback sets it to null, and it is cancelled when a newer
     * load starts or on pause, so only one load is tracked at a time.
     */
    private PalListTask loadTask;

    private View rootView;

    /**
     * Non-null only while registered; the null checks in registerSyncReceiver and
     * unregisterSyncReceiver use this to avoid registering twice or unregistering a receiver that
     * was never registered.
     */
    private PalsStatusReceiver syncReceiver;

    /**
     * True between onResume and onPause; the load callback rebinds views only while it is set.
     */
    private boolean isActive;

    /**
     * Returns null when the preference is absent or empty (the default is ""), so callers must
     * handle null; otherwise the JSON is parsed by PalInfo.fromJsonString.
     */
    private PalInfo loadAchievementCache() {
        PalInfo pal = null;
        String json = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("KEY_ACHIEVEMENT_CACHE", "");
        if (json.length() > 0) {
            pal = PalInfo.fromJsonString(json);
        }
        return pal;
    }

    public AchievementFragment() {
    }

    public static AchievementFragment newInstance() {
        AchievementFragment fragment = new AchievementFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registers on the host activity for PalsStatusReceiver.ACTION with the default category at
     * priority 100. Status types 0 and 1 start a fresh load and other types are ignored. It needs
     * an attached activity, so it is called from onResume and paired with unregisterSyncReceiver
     * in onPause.
     */
    private void registerSyncReceiver() {
        if (syncReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(PalsStatusReceiver.ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.setPriority(100);
            syncReceiver = new PalsStatusReceiver(new PalsStatusReceiver.PalsStatusListener() {
                @Override
                public void onStatusChanged(int type) {
                    if (type == 0 || type == 1) {
                        loadAchievements();
                    }
                }
            });
            getActivity().registerReceiver(syncReceiver, intentFilter);
        }
    }

    /**
     * Writing goes through PalsHelper while reading uses the "KEY_ACHIEVEMENT_CACHE" preference
     * directly, so rebinding shows a new value only when both refer to that same key.
     */
    private void saveAchievementCache(PalInfo pal) {
        PalsHelper.saveAchievementCache(getContext(), pal);
    }

    private void unregisterSyncReceiver() {
        if (syncReceiver != null) {
            getActivity().unregisterReceiver(syncReceiver);
            syncReceiver = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Cancels any earlier task first, so a stale result can't overwrite a newer one. In the
     * callback, a non-zero code or a null list leaves the stored copy and the views unchanged. The
     * uid match compares strings, so a numeric p.uid of 42 becomes "42" and matches a user.uid of
     * "42".
     */
    private void loadAchievements() {
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new PalListTask(getActivity(), new PalListTask.PalListCallback() {
            @Override
            public void onResult(long code, ArrayList<PalInfo> result) {
                // Cleared before anything else, so a later onPause or a new load won't try to
                // cancel a task that has already finished.
                loadTask = null;
                if (code == 0 && result != null) {
                    for (int i = 0; i < result.size(); i++) {
                        PalInfo p = result.get(i);
                        if (TextUtils.equals(String.valueOf(p.uid), user.uid)) {
                            saveAchievementCache(p);
                            // The stored copy is updated even when paused; the views catch up at
                            // the next bind.
                            if (isActive) {
                                bindAchievementViews();
                            }
                        }
                    }
                }
            }
        });
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user.uid);
    }

    /**
     * Must run after onCreateView has set rootView. With no cache, an empty PalInfo supplies
     * the defaults.
     */
    private void bindAchievementViews() {

        ((TextView) rootView.findViewById(R.id.username_text)).setText(user.name);
        ((ImageView) rootView.findViewById(R.id.pal_avatar)).setImageBitmap(
                PalsHelper.loadSticker(getActivity(), user.uid, user.gender));

        // With nothing stored, a fresh PalInfo supplies its default field values, so every view
        // still gets text.
        PalInfo pal = loadAchievementCache();
        if (pal == null) {
            pal = new PalInfo();
        }
        // Both patterns group digits by thousands; decFormat keeps up to two decimals (1234.5
        // gives "1,234.5") and intFormat shows whole numbers only.
        DecimalFormat decFormat = new DecimalFormat("#,###,###,###,###.##");
        DecimalFormat intFormat = new DecimalFormat("#,###,###,###,###");

        TextView sinceText = (TextView) rootView.findViewById(R.id.since_text);
        String sinceDate;
        // A value of zero or less counts as unknown and shows the n/a text. Otherwise since is
        // treated as seconds, and the 1000L factor makes the product a long millisecond value so a
        // large seconds count can't overflow int.
        if (pal.since <= 0) {
            sinceDate = getString(R.string.na_text);
        }
        else {
            // Only this branch forces the view visible; in the n/a branch it keeps the visibility
            // the layout gave it.
            sinceText.setVisibility(View.VISIBLE);
            Date fromDate = new Date(pal.since * 1000L);
            // The month name and field order follow the device's default locale.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM d, y");
            String fromText = dateFormatter.format(fromDate);
            sinceDate = String.format("%s %s", getString(R.string.since_text), fromText);
        }
        sinceText.setText(sinceDate);

        ((TextView) rootView.findViewById(R.id.steps_text)).setText(intFormat.format(pal.steps));
        ((TextView) rootView.findViewById(R.id.calories_text)).setText(intFormat.format(pal.calories / 1000));

        boolean isMetric = AppSettings.getInstance(getContext()).isMetric();
        // Scaled by 1/1000, then rounded to two decimals: 12346 gives 12.346, times 100 is 1234.6,
        // rounded to 1235, shown as 12.35. The imperial branch converts with AppUtils2.kmToMiles
        // before the same rounding.
        double distance = pal.distance / 1000.0;
        if (isMetric) {
            distance = Math.round(distance * 100) / 100.0;
        }
        else {
            distance = Math.round(AppUtils2.kmToMiles(distance) * 100) / 100.0;
        }

        ((TextView) rootView.findViewById(R.id.distance_text)).setText(decFormat.format(distance));
        ((TextView) rootView.findViewById(R.id.aerobic_days_text)).setText(intFormat.format(pal.aerobicDays));
        ((TextView) rootView.findViewById(R.id.qscore_text)).setText(intFormat.format(pal.qscore));
        TextView totalText = (TextView) rootView.findViewById(R.id.total_text);
        String totalValue;
        // -1 marks a missing total.
        if (pal.total == -1) {
            totalValue = getString(R.string.na_text);
        }
        else {
            totalValue = intFormat.format(pal.total);
        }
        totalText.setText(totalValue);
        // The total and its note are shown for the same values, 10 and above; 9 hides both, and so
        // does -1.
        totalText.setVisibility(pal.total < 10 ? View.GONE : View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.total_note_text)).setVisibility(pal.total >= 10 ? View.VISIBLE : View.GONE);
        TextView rankingText = (TextView) rootView.findViewById(R.id.ranking_text);
        String rankingValue;
        // -1 marks a missing rank and is shown as "---" rather than a number.
        if (pal.ranking == -1) {
            rankingValue = "---";
        }
        else {
            rankingValue = intFormat.format(pal.ranking);
        }
        rankingText.setText(rankingValue);

        // Ordered so that index rank - 1 maps ranks 1, 2 and 3 to the first, second and third
        // badge.
        int[] rankingBadges = new int[]{
                R.id.first_badge,
                R.id.second_badge,
                R.id.third_badge
        };
        // Resets all three badges first, so a rank missing from achievements, or left from an
        // earlier bind, reads 0.
        for (int i = 0; i < rankingBadges.length; i++) {
            ((TextView) rootView.findViewById(rankingBadges[i])).setText("0");
        }

        if (pal.achievements != null) {
            for (int i = 0; i < pal.achievements.size(); i++) {
                PalInfo.PalAchievement achieve = pal.achievements.get(i);
                // Ranks outside 1..3 are skipped; if two entries share a rank, the later one
                // overwrites the earlier.
                if (achieve.rank >= 1 && achieve.rank <= 3) {
                    ((TextView) rootView.findViewById(rankingBadges[achieve.rank - 1]))
                            .setText(intFormat.format(achieve.count));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to every child fragment. An exception from one child is logged so
        // the rest and the super call still run.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment f : getChildFragmentManager().getFragments()) {
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    Logger.debug(TAG, "child onActivityResult failed: " + e);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here so onCreateView can read user.name and uid before the first onResume reloads
        // it.
        user = UserProfile.load(getActivity());
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // A resource animation is loaded only when the superclass returns none and a non-zero
        // resource id was passed; otherwise the superclass result, possibly null, is returned.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                anim.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(android.view.animation.Animation anim) {
                    }

                    @Override
                    public void onAnimationEnd(android.view.animation.Animation anim) {
                    }

                    @Override
                    public void onAnimationRepeat(android.view.animation.Animation anim) {
                    }
                });
            }
        }
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);

        rootView = inflater.inflate(R.layout.fragment_achievement, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // The listener removes itself on the first layout pass, so it runs once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        ((TextView) rootView.findViewById(R.id.username_text)).setText(user.name);
        ((ImageView) rootView.findViewById(R.id.pal_avatar)).setImageBitmap(
                PalsHelper.loadSticker(getActivity(), user.uid, user.gender));

        ((ViewGroup) rootView.findViewById(R.id.aerobic_days_button)).setOnClickListener(
                new View.OnClickListener() {
                    // Opens the aerobic section of the help page in a viewer activity, with the
                    // language code taken from string resources; the two listeners below do the
                    // same for the score and ranking sections.
                    @Override
                    public void onClick(View view) {
                        String url = String.format("http://ww2.help-site.example/fenvazo/aerobic.html?sec=aerobic&language=%s",
                                getString(R.string.language_code));
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                });

        ((ViewGroup) rootView.findViewById(R.id.qscore_button)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = String.format("http://ww2.help-site.example/fenvazo/aerobic.html?sec=hpoint&language=%s",
                                getString(R.string.language_code));
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                });

        ((ViewGroup) rootView.findViewById(R.id.ranking_button)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = String.format("http://ww2.help-site.example/fenvazo/aerobic.html?sec=qrank&language=%s",
                                getString(R.string.language_code));
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                });

        ((TextView) rootView.findViewById(R.id.ovr_rank_label)).setText(String.format("%s (%s)",
                getString(R.string.ovr_rank_text), getString(R.string.long_tier_text)));

        // Uses the same isMetric setting as the distance conversion in bindAchievementViews, so
        // the unit label matches the number shown.
        AppSettings settings = AppSettings.getInstance(getContext());
        ((TextView) rootView.findViewById(R.id.step_rank_label)).setText(String.format("%s (%s)",
                getString(R.string.step_rank_text), getString(settings.isMetric() ?
                        R.string.metric_unit_text : R.string.imperial_unit_text)));

        // Shows the stored values right away, before the load started in onResume finishes;
        // rootView must already be set at this point.
        bindAchievementViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
        // Cancelling here stops a load from finishing into a paused fragment.
        if (loadTask != null)
            loadTask.cancel(true);
        unregisterSyncReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the load starts.
        registerSyncReceiver();

        isActive = true;
        // Reloaded so changes to the profile made while paused are used for the uid match and the
        // header.
        user = UserProfile.load(getActivity());
        loadAchievements();
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                v.setEnabled(true);
            }
            return false;
        }
    };
}
