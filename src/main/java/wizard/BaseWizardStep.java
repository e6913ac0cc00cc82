package wizard;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import base.WizardFragment;

import com.branotix.fenvazo.ui.setupwizard.wizardcore.PersistProperty;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * One page of a wizard, shown by its WizardFragment. onEnter() runs each time the step becomes
 * the current one (after its view exists), onExit() when the wizard leaves it (1 going forward,
 * 0 going back). Fields marked @PersistProperty survive the step's recreation.
 */
public abstract class BaseWizardStep extends Fragment {

    public void onEnter() {
    }

    public void onExit(int forward) {
    }

    public WizardFragment getWizardFragment() {
        return (WizardFragment) getParentFragment();
    }

    public WizardFragment getFragment() {
        return getWizardFragment();
    }

    public BaseWizardStep getCurrentStep() {
        return getWizardFragment().getCurrentStep();
    }

    /** Leaves this step for the given one. */
    public void navigateTo(Class<?> step) {
        getWizardFragment().navigateTo(step, null);
    }

    /** Sets where the back and next buttons lead from this step (null: nowhere). */
    public void setSteps(Class<?> back, Class<?> next) {
        getWizardFragment().setTargets(back, next, null);
    }

    /** Sets where the next button leads, with the arguments the next step gets (may be null). */
    public void setNextStep(Class<?> next, Bundle args) {
        WizardFragment wizard = getWizardFragment();
        wizard.setTargets(wizard.getBackStep(), next, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) return;
        for (Field f : getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(PersistProperty.class) && savedInstanceState.containsKey(f.getName())) {
                try {
                    f.setAccessible(true);
                    f.set(this, savedInstanceState.getSerializable(f.getName()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (Field f : getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(PersistProperty.class)) {
                try {
                    f.setAccessible(true);
                    outState.putSerializable(f.getName(), (Serializable) f.get(this));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
