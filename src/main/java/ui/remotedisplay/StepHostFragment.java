/*
 * Hosts a two-step settings editor: it loads ProfileSettings from a string argument, shows step
 * fragments one at a time in a child container, and finishes after the second step. Next asks the
 * current step whether it is complete, then shows the next step or saves the settings and pops
 * itself off the back stack. Cancel pops without saving. When the view is destroyed, the listener
 * found through findHost is told the final settings and whether editing was cancelled, unless the
 * activity is only changing configuration. Steps reach this host through getParentFragment and
 * share its settings, userId and listener fields.
 */
package ui.remotedisplay;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.fitness.AppSettings;
import app.fitness.ProfileSettings;
import app.util.BaseFragment;

import com.branotix.fenvazo.ui.MainActivity;

import java.util.UUID;

public class StepHostFragment extends BaseFragment {

    public interface StepHostListener extends ItemFragment.ItemListener {
        void onSettingsLoaded(ProfileSettings settings);
        void onSettingsSaved(ProfileSettings settings, boolean cancel);
        void onSettingsChanged(ProfileSettings settings);
    }

    /**
     * stepId is kept both in the arguments and in saved state, so it survives recreation of the
     * fragment.
     */
    public static class StepFragment extends Fragment {
        int stepId;

        boolean isStepComplete() {
            return true;
        }

        StepHostFragment getStepHost() {
            Fragment parent = getParentFragment();
            return (parent instanceof StepHostFragment) ? (StepHostFragment) parent : null;
        }

        void clickNext() {
            getStepHost().nextButton.performClick();
        }

        void initArgs(Bundle bundle, int stepId) {
            this.stepId = stepId;
            bundle.putInt("STEPID", stepId);
            setArguments(bundle);
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // Reads from the saved state when there is one, otherwise from the arguments set in
            // initArgs.
            bundle = (bundle == null) ? getArguments() : bundle;
            this.stepId = bundle.getInt("STEPID");
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("STEPID", stepId);
        }
    }

    private boolean cancelled;
    UUID userId;
    private Button cancelButton;
    private Button nextButton;
    ProfileSettings settings;
    StepHostListener listener;

    /**
     * Only ids 1 and 2 are known; any other id returns null, and showStep then ignores it.
     */
    private StepFragment createStepFragment(int stepId) {
        StepFragment frag = null;

        if (stepId == 1)
            frag = ChoiceListFragment.newInstance();
        else if (stepId == 2) {
            frag = ImageGridFragment.newInstance();
        }
        return frag;
    }

    /**
     * Returns 0 when the container holds no step, which showStep treats as the first display.
     */
    private int currentStepIndex() {
        StepFragment stepFragment = currentStepFragment();
        return (stepFragment != null) ? stepFragment.stepId : 0;
    }

    private StepFragment currentStepFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment segmentFragment = fragmentManager.findFragmentById(2131232048);

        return (segmentFragment instanceof StepFragment) ? (StepFragment) segmentFragment : null;
    }

    private void finishEditing(boolean cancel) {
        // Set before the pop, so onDestroyView reports the right value to the listener.
        cancelled = cancel;
        if (!cancel)
            ProfileSettings.save(getContext(), settings);
        // Works because showIn added this fragment to the same manager's back stack.
        getFragmentManager().popBackStack();
    }

    private void showStep(int step) {
        int current = currentStepIndex();

        if (current == step)
            return;

        StepFragment newFrag = createStepFragment(step);
        if (newFrag == null)
            return;

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // The enter animation plays only when one step replaces another, not for the first step.
        if (current != 0)
            ft.setCustomAnimations(R.anim.n7f010031, 0);
        ft.replace(2131232048, newFrag).commit();
    }

    public static StepHostFragment newInstance(String settingsString) {
        StepHostFragment fragment = new StepHostFragment();
        Bundle args = new Bundle();
        args.putString("settings", settingsString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onBackPressed() {
        // Always consumes Back; it only cancels editing while the cancel button is enabled.
        if (cancelButton.isEnabled())
            cancelButton.performClick();
        return true;
    }

    // Looks for an instance of cls among the parent fragments, then the activity,
    // then the fragment tagged "RDWKO"
    @SuppressWarnings("unchecked")
    <T> T findHost(Class<T> cls) {
        Object listener = this;
        do {
            Fragment parent = ((Fragment) listener).getParentFragment();
            listener = parent;
            if (listener == null) {
                listener = getActivity();
                if (!cls.isInstance(listener))
                    listener = null;
                break;
            }
        } while (!cls.isInstance(listener));
        // Returns null when neither the parent chain, the activity nor the tagged fragment
        // matches. Any non-null result has passed cls.isInstance, so the unchecked cast holds.
        if (listener == null) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("RDWKO");
            if (cls.isInstance(fragment))
                listener = fragment;
        }
        return (T) listener;
    }

    void onNextClicked() {
        StepFragment step = currentStepFragment();

        // With no step shown yet, Next opens step 1.
        int nextStep = 1;
        if (step != null) {
            if (!step.isStepComplete())
                return;
            nextStep = step.stepId + 1;
        }
        // Past the last step: for example, a completed step 2 gives nextStep 3, which saves and
        // closes.
        if (nextStep >= 3) {
            finishEditing(false);
        } else {
            showStep(nextStep);
        }
    }

    void setCancelEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    /**
     * True shows the upper-cased string; false shows the other label.
     */
    void updateNextLabel(boolean hasSelection) {
        if (hasSelection)
            nextButton.setText(getString(2131558475).toUpperCase());
        else
            nextButton.setText(2131559787);
    }

    /**
     * Needs the activity to be a MainActivity with an action bar; true restores the title and home
     * button, false clears them while editing.
     */
    void setHomeMode(boolean handle) {
        ActionBar actionBar = getActivity().getActionBar();
        String title;
        if (handle) {
            title = getString(2131558680);
            ((MainActivity) getActivity()).setActionBarState(true, title, false);
            actionBar.setHomeButtonEnabled(true);
        } else {
            ((MainActivity) getActivity()).setActionBarState(false, "", false);
            actionBar.setHomeButtonEnabled(false);
        }
    }

    public void showIn(Fragment parent, int containerId, String tag) {
        FragmentManager fragmentManager = parent.getChildFragmentManager();
        // The back stack entry is what lets finishEditing's popBackStack remove this fragment.
        fragmentManager.beginTransaction().replace(containerId, this, tag)
                .addToBackStack(null).commit();
    }

    @Override
    public View onCreateView(LayoutInflater lf, ViewGroup parent, Bundle bundle) {
        return lf.inflate(2131427571, parent, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Restores the action bar that onViewCreated changed with setHomeMode(false).
        setHomeMode(true);
        StepHostListener hostListener = listener;
        if (hostListener != null && !getActivity().isChangingConfigurations())
            hostListener.onSettingsSaved(settings, cancelled);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        StepFragment frag = currentStepFragment();
        return (frag != null) && frag.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the arguments, so onViewCreated reads the settings the same way in
        // both cases.
        if (settings != null)
            outState.putString("settings", settings.toString());
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        boolean firstTime = false;

        // firstTime is true only without saved state; on recreation the child manager restores the
        // current step itself.
        if (bundle == null) {
            bundle = getArguments();
            firstTime = true;
        }
        String settingsString = bundle.getString("settings");
        // Uses default settings when the string is null or empty.
        settings = TextUtils.isEmpty(settingsString) ? ProfileSettings.createDefault(getContext()) :
                   ProfileSettings.fromString(getContext(), settingsString);

        AppSettings.DeviceInfo deviceInfo = AppSettings.getInstance(getContext()).getDeviceInfo();
        // userId stays null when no device info is stored; steps pass it on to resource lookups.
        userId = deviceInfo != null ? deviceInfo.uuid : null;

        listener = findHost(StepHostListener.class);
        if (listener != null)
            listener.onSettingsLoaded(settings);

        cancelButton = (Button) view.findViewById(2131230882);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishEditing(true);
            }
        });
        nextButton = (Button) view.findViewById(2131230951);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });
        setHomeMode(false);

        // Showing step 1 again after a restore would make no change anyway, because showStep skips
        // a step that is already shown.
        if (firstTime)
            showStep(1);
    }
}
