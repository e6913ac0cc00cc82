/*
 * Shows two tabs and swaps the matching child fragment into the chart panel: HeartRateDayFragment
 * for the left tab and InspectAuxFragment otherwise. Tab clicks and onResume both go through
 * showSelectedFragment, which bolds the selected label, reuses or replaces the panel fragment and
 * resizes the panel. The selected tab is kept across recreation through the saved-state bundle.
 * Attribute and visibility updates are passed on only to a resumed heart-rate child.
 */
package com.branotix.fenvazo.ui.inspect;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branotix.fenvazo.R;

import app.util.AppUtils;
import app.util.AppUtils2;
import app.training.HeartRateSample;
import util.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class InspectTabsFragment extends InspectBaseFragment implements View.OnClickListener {
	private static final String className = InspectTabsFragment.class.getName();

	/**
	 * Each constructor call overwrites this static reference, so it points at the most recently
	 * constructed instance.
	 */
	protected static WeakReference<InspectTabsFragment> instance;

	private int selectedTab = 0; // 0: HeartRateDayFragment, otherwise: InspectAuxFragment

	private ViewGroup container;

	private View rootView;
	private ViewGroup leftTab;
	private View divider;
	private ViewGroup rightTab;
	private TextView leftLabel;
	private TextView rightLabel;
	private FrameLayout chartContainer;
	/**
	 * Set only by showSelectedFragment and read by the forwarding methods, so it stays null until
	 * the first onResume.
	 */
	private WeakReference<Fragment> currentFragment;
	protected List<HeartRateSample> samples;
	protected int count;
	protected double value;

	public InspectTabsFragment() {
		instance = new WeakReference<>(this);
	}

	private void showSelectedFragment() {
		updateTabStyles();
		FragmentManager fm = getChildFragmentManager();
		Fragment f = fm.findFragmentById(R.id.chartPanel);
		Class<? extends Fragment> clazz;

		if (selectedTab == 0) {
			clazz = HeartRateDayFragment.class;
		} else {
			clazz = InspectAuxFragment.class;
		}

		// Reusing a panel fragment of the right class keeps onResume from replacing the child each
		// time the screen comes back.
		if (clazz.isInstance(f)) {
			currentFragment = new WeakReference<>(f);
		}

		if (!clazz.isInstance(f)) {
			try {
				f = clazz.newInstance();
				currentFragment = new WeakReference<>(f);
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			FragmentTransaction t = fm.beginTransaction();
			t.replace(R.id.chartPanel, f);
			t.commit();

			// Resize the chart panel to fit the selected tab
			NetworkUtils.postDelayed(AppUtils.mainHandler, new Runnable() {
				@Override
				public void run() {
					ViewGroup.LayoutParams params = chartContainer.getLayoutParams();
					params.height = selectedTab == 0 ? (int) InspectUtils.dpToPx(190.0F) : ViewGroup.LayoutParams.MATCH_PARENT;
					chartContainer.setLayoutParams(params);
				}
			}, 0, true);
		}
	}

	/**
	 * Label fonts depend only on selectedTab, so they are applied on every call even when the
	 * child fragment is reused.
	 */
	private void updateTabStyles() {
		Typeface w_b = Typeface.DEFAULT_BOLD, w_n = Typeface.DEFAULT;
		leftLabel.setTypeface(selectedTab == 0 ? w_b : w_n);
		rightLabel.setTypeface(selectedTab == 1 ? w_b : w_n);
	}

	@Override
	public void onClick(View v) {
		// The left tab gives 0 and the right tab gives 1; a view that is neither gives -1, which
		// selects the auxiliary fragment and leaves both labels unbolded.
		selectedTab = Arrays.asList(leftTab, rightTab).indexOf(v);
		showSelectedFragment();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, parent, savedInstanceState);
		rootView = inflater.inflate(R.layout.inspect_main2_fragment2, parent, false);
		// Uses the same "selectedTab" key that onSaveInstanceState writes; with no saved bundle,
		// the field's current value is kept.
		if (savedInstanceState != null) {
			selectedTab = savedInstanceState.getInt("selectedTab", selectedTab);
		}

		container = rootView.findViewById(R.id.fragmentContainer);
		leftTab = rootView.findViewById(R.id.tab_heart_rate);
		divider = rootView.findViewById(R.id.divider);
		rightTab = rootView.findViewById(R.id.tab_aux_report);
		leftLabel = rootView.findViewById(R.id.labelHeartRate);
		rightLabel = rootView.findViewById(R.id.labelAuxReport);
		chartContainer = rootView.findViewById(R.id.chartPanel);

		leftTab.setOnClickListener(this);
		rightTab.setOnClickListener(this);

		// When the device check fails, the right tab and the divider are removed from layout, so
		// only the heart-rate tab can be clicked.
		boolean isExIdeas = AppUtils2.isSupportedDevice(getContext());
		divider.setVisibility(isExIdeas ? View.VISIBLE : View.GONE);
		rightTab.setVisibility(isExIdeas ? View.VISIBLE : View.GONE);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreateView, which has already looked up the labels and the chart panel used
		// here.
		showSelectedFragment();

		refreshIfCurrent();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedTab", selectedTab);
	}

	@Override
	protected void onAttrUpdated (InspectAttr attr) {
		Fragment fragment = null;
		// currentFragment is set when this class creates or finds the panel fragment. A cleared
		// reference skips forwarding.
		WeakReference<Fragment> reference = currentFragment;
		// A null reference means showSelectedFragment has not run yet.
		if (reference != null) {
			fragment = reference.get();
		}

		// The auxiliary fragment, or a child that is not resumed, gets no attribute updates.
		if (fragment != null && fragment instanceof HeartRateDayFragment && fragment.isResumed()) {
			((HeartRateDayFragment) fragment).onAttrUpdated(attr);
		}
	}

	@Override
	protected void bindAttr (InspectAttr attr) {
	}

	@Override
	protected void onVisibilityChanged (boolean visible) {
		Fragment fragment = null;
		WeakReference<Fragment> reference = currentFragment;
		if (reference != null) {
			fragment = reference.get();
		}

		// Same rule as onAttrUpdated: only a resumed HeartRateDayFragment hears visibility
		// changes.
		if (fragment != null && fragment instanceof HeartRateDayFragment && fragment.isResumed()) {
			((HeartRateDayFragment) fragment).onVisibilityChanged(visible);
		}
	}
}
