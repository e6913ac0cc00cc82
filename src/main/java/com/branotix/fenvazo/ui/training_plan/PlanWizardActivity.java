package com.branotix.fenvazo.ui.training_plan;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.branotix.fenvazo.R;

/**
 * Hosts the new-plan wizard (PlanWizardFragment, in R.id.wizard_container where its pages find it)
 * that the plan list starts, and hands the new plan's id back to it.
 */
public class PlanWizardActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.wizard_container);
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.wizard_container, new PlanWizardFragment()).commit();
        }
    }

    /** Ends the wizard with resultCode and the saved plan's id (extra "trainingInfoId"). */
    void returnResult(int resultCode, long trainingInfoId) {
        setResult(resultCode, new Intent().putExtra("trainingInfoId", trainingInfoId));
        finish();
    }
}
