/*
 * Shows two mutually exclusive option buttons for one step of the plan wizard and writes the
 * choice into the shared wizard fragment. A click is mapped to index 0 or 1, and selectOption
 * makes that index the only checked one, showing the hint only for index 1. updateButtonStates
 * then copies the checked flags onto the buttons, calls wizard.updateButtons(2) once per start,
 * and syncWizardState derives the plan type. onCreateView must run first, because it finds the
 * wizard, the views and the state array that every other method uses.
 */
package app.summary;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.training_plan.PlanWizardFragment;

import java.util.ArrayList;
import java.util.List;

import display.DisplayUtils;
import logging.Logger;

public class WizardOptionFragment extends Fragment implements OnClickListener {
	private static final String TAG = (WizardOptionFragment.class.getSimpleName());
	private View rootView;
	private TextView hintView;
	private View contentView;
	private FrameLayout frameView;
	
	private Button optionButtonA;
	private Button optionButtonB;
	
	private PlanWizardFragment wizard;
	private List<Button> optionButtons = new ArrayList<Button>();
	/**
	 * Holds one flag per entry of optionButtons, at the same index, and is null until
	 * bindOptionButtons runs from onCreateView.
	 */
	private boolean [] checkedStates; 
	/**
	 * -1 means nothing is picked yet, and resetOptions leaves it unchanged.
	 */
	private int selectedIndex = -1;
	/**
	 * Public, so other code can clear it, which makes the next selection call
	 * wizard.updateButtons(2) again.
	 */
	public boolean wizardStarted;

	/**
	 * Clearing first stops a repeated onCreateView from adding the buttons twice, and the order of
	 * add fixes each button's index.
	 */
	private void bindOptionButtons() {
		optionButtons.clear();
		optionButtons.add(optionButtonA);//0
		optionButtons.add(optionButtonB);//1
		for (Button b : optionButtons) {
			b.setOnClickListener(this);
			b.setOnTouchListener(touchListener);
		}
		checkedStates = new boolean [optionButtons.size()];
		for (int i = 0; i < optionButtons.size(); ++i) {
			checkedStates[i] = false;
		}
	}
	
	public static WizardOptionFragment newInstance() {
		WizardOptionFragment f = new WizardOptionFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		f.wizardStarted = false;
		return f;
	}
	
	/**
	 * For example, index 1 shows the hint, sets checkedStates to {false, true} and selectedIndex
	 * to 1.
	 */
	private void selectOption(int index) {
		hintView.setVisibility((index == 1)? View.VISIBLE : View.GONE);

		selectedIndex = index;
		for (int i = 0; i < checkedStates.length; ++i) {
			if (i == index)
				checkedStates[i] = true;
			else
				checkedStates[i] = false;
		}
		updateButtonStates();
	}
	
	private void syncWizardState() {
		// For example, selectedIndex 1 gives plan type 2, while 0 or -1 gives 1; resetSecondStep
		// is raised only when the type actually changes.
		int planType = (selectedIndex == 1)? 2 : 1;
		if (wizard.planType != planType) {
			wizard.planType = planType;
			wizard.resetSecondStep = true;
		}
	}
	
	/**
	 * On press, resets each option view other than the pressed one; returning false lets the click
	 * listener still fire.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		@SuppressLint("NewApi")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int[] titleIds = new int[] { R.id.option_a, R.id.option_b };
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				for (int i = 0; i < titleIds.length; ++i) {
					if (rootView.findViewById(titleIds[i]) == v) {
						continue;
					}
					DisplayUtils.resetView(rootView.findViewById(titleIds[i]));
				}
				break;
			}
			return false;
		}
	};
	
	private void updateButtonStates() {
		{
			int i = 0;
			for (Button b : optionButtons) {
				b.setSelected(checkedStates[i++]);
			}
		}
		// This runs on the first selection only, until wizardStarted is cleared again.
		if (!wizardStarted) {
			wizard.updateButtons(2);
			wizardStarted = true;
		}
		syncWizardState();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		wizard = PlanWizardFragment.find(getFragmentManager());
		rootView = inflater.inflate(R.layout.training_plan_option, container, false);
		hintView = (TextView) rootView.findViewById(R.id.option_hint);
		contentView = rootView.findViewById(R.id.wizard2);
		frameView = (FrameLayout) rootView.findViewById(R.id.plan_frame);
		optionButtonA = (Button) rootView.findViewById(R.id.option_a);
		optionButtonB = (Button) rootView.findViewById(R.id.option_b);
		bindOptionButtons();
		return rootView;
	}
	
	public void resetOptions() {
		// Fails with a null array if called before onCreateView.
		checkedStates[0] = checkedStates[1] = false;
		{
			int i = 0;
			for (Button b : optionButtons) {
				b.setSelected(checkedStates[i++]);
			}
		}
		hintView.setVisibility(View.GONE);
	}
	
	public void setContentVisible(boolean hasPlan) {
		// A true argument hides both views, and false shows them.
		contentView.setVisibility(hasPlan? View.GONE : View.VISIBLE);
		frameView.setVisibility(hasPlan? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		int selected = -1;
		// findViewById returns the same buttons stored in optionButtonA and optionButtonB, so the
		// index matches bindOptionButtons.
		if (v == rootView.findViewById(R.id.option_a)) {
			selected = 0;
		} else if (v == rootView.findViewById(R.id.option_b)) {
			selected = 1;
		} else {	
			return;
		}
		selectOption(selected);
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
    }
}
