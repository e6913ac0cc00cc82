/*
 * Shows a team's header above a pager that holds the team's history list. The header has the logo,
 * name, day count, sport label and a rating drawn as five dots. The team arrives as JSON in the
 * arguments, is replaced from saved state when that exists, and is handed to TeamPagerAdapter,
 * which builds TeamHistoryFragment for its single page. Page changes go to highlightPage, which
 * restyles the label of the selected page. The rating dots are drawn once, after the first layout,
 * because how many fit in a row depends on the measured width of their container.
 */
package app.club;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;
import com.branotix.fenvazo.ui.ViewPagerEx;
import com.branotix.fenvazo.ui.pals.PalsHelper;
import com.branotix.fenvazo.ui.pals.QSportClubHistoryActivity;
import com.branotix.fenvazo.ui.pals.QSportClubTeamInfo;

import java.util.ArrayList;
import java.util.List;

import app.fitness.UserProfile;
import display.DisplayUtils;
import logging.Logger;
import util.NetworkUtils;

public class TeamInfoFragment extends Fragment implements StreetViewUpdateReceiver.StreetViewUpdateListener {
	private static final String TAG = TeamInfoFragment.class.getSimpleName();
	private ViewGroup contentGroup;
	private TeamPagerAdapter pagerAdapter;
	private UserProfile prefs;
	private View rootView;
	/**
	 * Pager index from the arguments or saved state. It is applied in onCreateView and written
	 * back to saved state.
	 */
	private int currentPage;
	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed;
	private ViewPagerEx viewPager;
	private LayoutTransition layoutTransition;
	private QSportClubTeamInfo teamInfo;

	/**
	 * Before the first layout the dot group's width is 0, so drawing waits for it. The listener
	 * removes itself so the dots are added once, even though adding them triggers another layout.
	 * A fraction above 0 and up to 0.5 adds a half dot, and anything higher rounds up. For
	 * example, 3.3 gives 3 full dots, a half dot and 1 grey dot, while 3.7 gives 4 full dots and 1
	 * grey dot.
	 */
	private void observeLayoutWidth() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int whole = (int) teamInfo.rating;
				double residue = teamInfo.rating - whole;
				boolean half = false;
				if (residue > 0 && residue <= 0.5) {
					half = true;
				} else if (residue > 0.5)
					whole += 1;
				drawPageDots(whole, half);
			}
		});
	}

    /**
     * Fills five slots: whole full dots, then one half dot if asked for, then grey dots for the
     * rest. numOfDots counts the slots still free. Each dot is 10dp and every dot but the first
     * of a row has a 3dp left margin. maxDots must be at least 1, so the group must be at least 10dp wide.
     * If whole is above 5, numOfDots goes negative and no grey dots are added.
     */
    private void drawPageDots(int whole, boolean half) {
        ViewGroup dotsGroup = (ViewGroup) rootView.findViewById(2131232106);
        // dots that fit in one row
        int maxDots = (dotsGroup.getWidth() + (int) DisplayUtils.dpToPx(3, getContext()))
                / ((int) DisplayUtils.dpToPx(10, getContext()) + (int) DisplayUtils.dpToPx(3, getContext()));
        List<ImageView> dotViews = new ArrayList<ImageView>();
        int edgePx, leftMargin;
        // Slots still to fill out of five, counted down by every dot added.
        int numOfDots = 5;
        for (int i = 0; i < whole; i++) {
            ImageView dotView = new ImageView(getContext());
            dotView.setImageResource(2131165698);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) DisplayUtils.dpToPx(10, getContext()),
                    (int) DisplayUtils.dpToPx(10, getContext()));
            // Only the first full dot starts without a gap.
            leftMargin = i == 0 ? 0 : 3;
            edgePx = (int) DisplayUtils.dpToPx(leftMargin, getContext());
            params.setMargins(edgePx, 0, 0, 0);
            dotView.setLayoutParams(params);
            dotViews.add(dotView);
            numOfDots--;
        }

        if (half) { // half-star
            ImageView dotHalfView = new ImageView(getContext());
            dotHalfView.setImageResource(2131165681);
            LinearLayout.LayoutParams paramsHalf = new LinearLayout.LayoutParams(
                    (int) DisplayUtils.dpToPx(10, getContext()),
                    (int) DisplayUtils.dpToPx(10, getContext()));
            // numOfDots is still 5 only when no full dot came first, so the half dot then starts
            // flush.
            leftMargin = numOfDots == 5 ? 0 : 3;
            edgePx = (int) DisplayUtils.dpToPx(leftMargin, getContext());
            paramsHalf.setMargins(edgePx, 0, 0, 0);
            dotHalfView.setLayoutParams(paramsHalf);
            dotViews.add(dotHalfView);
            numOfDots--;
        }

        int numberOfEmptyStars = numOfDots;
        for (int i = 0; i < numberOfEmptyStars; i++) {
            ImageView greyDotView = new ImageView(getContext());
            greyDotView.setImageResource(2131165699);
            LinearLayout.LayoutParams polishParams = new LinearLayout.LayoutParams(
                    (int) DisplayUtils.dpToPx(10, getContext()),
                    (int) DisplayUtils.dpToPx(10, getContext()));
            // For example, a rating of 0 gives five grey dots. The first sees numOfDots 5 and gets
            // no margin, and the next four get 3dp.
            leftMargin = numOfDots == 5 ? 0 : 3;
            edgePx = (int) DisplayUtils.dpToPx(leftMargin, getContext());
            polishParams.setMargins(edgePx, 0, 0, 0);
            greyDotView.setLayoutParams(polishParams);
            dotViews.add(greyDotView);
            numOfDots--;
        }

        // add views in rows
        List<LinearLayout> rows = new ArrayList<LinearLayout>();
        LinearLayout row = null;
        for (int i = 0; i < dotViews.size(); i++) {
            // Starts a new row every maxDots dots. For example, a 45dp group gives maxDots 3, so
            // five dots fill rows of 3 and 2.
            if (i % maxDots == 0) {
                ((LinearLayout.LayoutParams) dotViews.get(i).getLayoutParams()).leftMargin = 0;
                // The dot that opens the row had its left margin set to 0 just above, so every row
                // starts flush at the group's left edge.
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                row.setLayoutParams(params);
                rows.add(row);
            }
            row.addView(dotViews.get(i));
        }
        // add rows to the group
        for (int i = 0; i < rows.size(); i++) {
            dotsGroup.addView(rows.get(i));
        }
    }


	/**
	 * The page index and the team JSON go into the arguments, which onCreate reads back.
	 */
	public static TeamInfoFragment newInstance(int curPage, QSportClubTeamInfo teamInfo) {
		TeamInfoFragment fragment = new TeamInfoFragment();
		Bundle args = new Bundle();
		args.putInt("mCurPage", curPage);
		args.putString("teamInfo", teamInfo.toJsonString());
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Each call builds a new transition that replaces the previous one. It animates changes to the
	 * root's children over 500 ms.
	 */
	private void setupLayoutTransition() {
		layoutTransition = new LayoutTransition();
		contentGroup.setLayoutTransition(layoutTransition);
		layoutTransition.setDuration(500);
	}

	/**
	 * The labels array is indexed by page number. The selected page's label gets one color and
	 * bold type, and the others get the second color and the default typeface. A label missing
	 * from the layout is skipped.
	 */
	private void highlightPage(int curPage) {
		Logger.trace(TAG, "updateCurrentPage -> " + curPage);
		Resources res = getActivity().getResources();
		int[] labels = {
			2131231779,
		};

		for (int i = 0; i < labels.length; i++) {
			TextView label = (TextView) rootView.findViewById(labels[i]);
			if (label != null) {
				label.setTextColor(res.getColor(i == curPage ? 2131034258 : 2131034260));
				label.setTypeface(i == curPage ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			}
		}
	}

	/**
	 * Runs on each network update the receiver delivers and gives the content group a fresh layout
	 * transition.
	 */
	@Override
	public void onStreetViewUpdate() {
		setupLayoutTransition();
		NetworkUtils.isNetworkAvailable(getActivity());
	}

	/**
	 * Results are passed on to every child fragment, such as the history page. An exception from
	 * one child is caught, so the remaining children still get the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (getChildFragmentManager().getFragments() != null) {
			for (Fragment f : getChildFragmentManager().getFragments()) {
				try {
					f.onActivityResult(requestCode, resultCode, data);
				} catch (Exception x) {

				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Saved state overrides the arguments when both are present.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = UserProfile.load(getActivity());
		Bundle args = getArguments();
		if (args != null) {
			currentPage = args.getInt("mCurPage");
			teamInfo = QSportClubTeamInfo.fromJsonString(args.getString("teamInfo"));
		}
		if (savedInstanceState != null) {
			currentPage = savedInstanceState.getInt("mCurPage");
			teamInfo = QSportClubTeamInfo.fromJsonString(savedInstanceState.getString("teamInfo"));
		}
	}

	/**
	 * When the superclass supplies no animation and a resource id is given, that animation is
	 * loaded here.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

		Animation ret = super.onCreateAnimation(transit, enter, nextAnim);
		if (ret == null && nextAnim != 0) {
			ret = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			if (ret != null) {
				ret.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationStart(Animation animation) {

					}
				});
			}
		}
		return ret;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The pager uses the child fragment manager, so the history page is owned by this fragment,
	 * and one page on each side is kept alive.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(false);
		rootView = inflater.inflate(2131427559, container, false);
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		contentGroup = (ViewGroup) rootView;

		pagerAdapter = (TeamPagerAdapter) new TeamPagerAdapter(getChildFragmentManager(), teamInfo);

		viewPager = (ViewPagerEx) rootView.findViewById(2131231783);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOffscreenPageLimit(1);

		getActivity();

		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int pageIndex) {
				highlightPage(pageIndex);
			}
		});

		ImageView logoView = (ImageView) rootView.findViewById(2131231555);
		logoView.setImageBitmap(PalsHelper.loadTeamLogo(getContext(), teamInfo.teamId));

		TextView name = (TextView) rootView.findViewById(2131232454);
		name.setText(teamInfo.name);

		TextView days = (TextView) rootView.findViewById(2131232360);

		// dayIndex counts from zero, so 1 is added for display. For example, dayIndex 0 shows day
		// 1.
		days.setText(String.format(getString(2131559049), teamInfo.dayIndex + 1));

		TextView sport = (TextView) rootView.findViewById(2131232332);
		sport.setText(teamInfo.getDisplayName());

		TextView tvRanking = (TextView) rootView.findViewById(2131231779);
		tvRanking.setText(String.format("%s %s", getString(2131559546),
				 getString(2131558979)));

		Button invite = (Button) rootView.findViewById(2131230978);
		// The invite button is always shown disabled here.
		invite.setEnabled(false);

		// highlightPage is called directly so the label matches the page even when setting the
		// item fires no page change.
		viewPager.setCurrentItem(currentPage);
		highlightPage(currentPage);
		// Runs last, once rootView is set, because the layout listener reads rootView.
		observeLayoutWidth();
		return rootView;
	}

	@Override
	public void onDestroy() {
		Logger.trace(TAG, "onDestroy");

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	/**
	 * The host must be a QSportClubHistoryActivity. The cast throws ClassCastException for any
	 * other activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		((QSportClubHistoryActivity)getActivity()).updateTitle(true,
				getString(2131558481));
	}

	/**
	 * The keys match the ones onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mCurPage", currentPage);
		outState.putString("teamInfo", teamInfo.toJsonString());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	/**
	 * Holds the team it was given after a JSON round trip. The one history page is built from it.
	 */
	public class TeamPagerAdapter extends FragmentPagerAdapter {
		private QSportClubTeamInfo teamInfo;

		public TeamPagerAdapter(FragmentManager fm, QSportClubTeamInfo teamInfo) {
			super(fm);
			this.teamInfo = QSportClubTeamInfo.fromJsonString(teamInfo.toJsonString());
		}

		/**
		 * A single page. FragmentPagerAdapter asks getItem only for positions below this count, so
		 * only position 0 is requested.
		 */
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return TeamHistoryFragment.newInstance(teamInfo);
			}
			return null;
		}
	}

}
