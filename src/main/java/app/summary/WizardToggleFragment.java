/*
 * Shows a checkable toggle that switches the plan wizard between two button modes. Checking the
 * toggle calls wizard.updateButtons(1) and unchecking it calls updateButtons(0). The wizard is
 * looked up in onCreateView, which is done before the view reaches the screen to be clicked.
 * scrollView and toggle are public, so other code can reach them.
 */
package app.summary;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.training_plan.PlanWizardFragment;

import logging.Logger;

public class WizardToggleFragment extends Fragment {
	private static final String TAG = (WizardToggleFragment.class.getSimpleName());
	public ScrollView scrollView;
	public CheckedTextView toggle;
	private PlanWizardFragment wizard;
	
	public static WizardToggleFragment newInstance() {
		WizardToggleFragment w = new WizardToggleFragment();
		Bundle args = new Bundle();
		w.setArguments(args);
		return w;
	}

	/**
	 * For example, going from unchecked to checked passes true, which gives updateButtons(1).
	 */
	private void applyWizardMode(boolean enabled) {
		if (enabled) {
			wizard.updateButtons(1);
		} else {
			wizard.updateButtons(0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.training_plan_two_steps, container, false);
		scrollView = (ScrollView) rootView.findViewById(R.id.plan_wizard);
		toggle = (CheckedTextView) rootView.findViewById(R.id.show_wizard);
		// CheckedTextView does not flip its own checked state on click, so the listener reads it,
		// stores the inverse and passes that new value on.
		toggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = toggle.isChecked();
				toggle.setChecked(!checked);
				applyWizardMode(!checked);
			}
		});
		// The click handler reads wizard only when clicked, and by then this lookup has already
		// run.
		wizard = PlanWizardFragment.find(getFragmentManager());
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(TAG, "onCreate");
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
    }
}
