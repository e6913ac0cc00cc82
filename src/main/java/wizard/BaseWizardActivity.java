/*
 * Routes an activity's results and back presses to its wizard. onActivityResult lets the framework
 * run first, then calls the overridable handleActivityResult hook. Back goes to the first attached
 * WizardFragment; the activity's own back runs only when none is attached.
 */
package wizard;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import base.WizardFragment;

/**
 * An activity hosting a WizardFragment: back goes to the wizard, activity results to
 * handleActivityResult().
 */
public abstract class BaseWizardActivity extends FragmentActivity {

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof WizardFragment) {
                ((WizardFragment) f).onBackPressed();
                // Returning here keeps super.onBackPressed from also closing the activity.
                return;
            }
        }
        super.onBackPressed();
    }
}
