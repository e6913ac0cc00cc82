package base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

import wizard.BaseWizardStep;
import wizard.WizardFlow;

/**
 * Shows the steps of the flow that createFlow() gives, one at a time, with back and next buttons
 * that lead where the current step's flow entry, or the step itself, says.
 */
public abstract class WizardFragment extends Fragment {

    protected View rootView;
    private WizardFlow flow;
    private BaseWizardStep current;
    /** Set while the current step waits for its view before it is entered. */
    private boolean enterPending;
    private Class<?> backStep;
    private Class<?> nextStep;
    private Bundle nextArgs;
    private Button backButton;
    private Button nextButton;

    public abstract WizardFlow createFlow();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wizard, container, false);
        backButton = rootView.findViewById(R.id.wizard_back);
        nextButton = rootView.findViewById(R.id.wizard_next);
        backButton.setOnClickListener(v -> navigateTo(backStep, null, 0));
        nextButton.setOnClickListener(v -> navigateTo(nextStep, nextArgs, 1));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        flow = createFlow();
        Fragment shown = getChildFragmentManager().findFragmentById(R.id.wizard_container);
        if (shown instanceof BaseWizardStep) {
            // recreated: the step is back in place, entered again once started
            current = (BaseWizardStep) shown;
            enterPending = true;
        } else {
            navigateTo(flow.getFirstStep(), null);
        }
    }

    public BaseWizardStep getCurrentStep() {
        return current;
    }

    public Class<?> getBackStep() {
        return backStep;
    }

    /** Leaves the current step going forward and shows the given one. */
    public void navigateTo(Class<?> step, Bundle args) {
        navigateTo(step, args, 1);
    }

    private void navigateTo(Class<?> step, Bundle args, int forward) {
        if (step == null) return;
        if (current != null) current.onExit(forward);
        BaseWizardStep next;
        try {
            next = (BaseWizardStep) step.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        next.setArguments(args);
        current = next;
        // the indicator belongs to the step that sets it
        ((TextView) rootView.findViewById(R.id.wizard_step_indicator)).setText("");
        getChildFragmentManager().beginTransaction().replace(R.id.wizard_container, next).commitNow();
        enterPending = true;
        enterCurrent();
    }

    @Override
    public void onStart() {
        super.onStart();
        // the first step's view exists only once this fragment is started
        enterCurrent();
    }

    private void enterCurrent() {
        if (!enterPending || current == null || current.getView() == null) return;
        enterPending = false;
        Class<?>[] targets = flow.targetsOf(current.getClass());
        setTargets(targets[0], targets[1], null);
        current.onEnter();
    }

    /** Sets where back and next lead from the current step. */
    public void setTargets(Class<?> back, Class<?> next, Bundle args) {
        backStep = back;
        nextStep = next;
        nextArgs = args;
        updateButtons();
    }

    /** Enables the back and next buttons that lead somewhere. */
    public void updateButtons() {
        if (backButton == null) return;
        backButton.setEnabled(backStep != null);
        nextButton.setEnabled(nextStep != null);
    }

    /** Shows or hides the back and next buttons (View.VISIBLE, INVISIBLE or GONE). */
    public void setNavVisibility(int back, int next) {
        if (backButton == null) return;
        backButton.setVisibility(back);
        nextButton.setVisibility(next);
    }

    public void setSubmitLabel(int resId) {
        nextButton.setText(resId);
    }

    /** Shows which step of the flow the wizard is at (0 the first). */
    public void setStepIndicator(int step) {
        ((TextView) rootView.findViewById(R.id.wizard_step_indicator))
            .setText(getString(R.string.wizard_step_indicator, step + 1));
    }

    /** Back pressed: the current step is left going back. */
    public void onBackPressed() {
        if (current != null) current.onExit(0);
    }
}
