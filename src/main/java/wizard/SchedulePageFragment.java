package wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.training_plan.PlanWizardFragment;

/**
 * The new-plan wizard's schedule page: how many weeks the plan runs. A choice sets the wizard's
 * weeks, asks the later pages to start over, and enables Next (step 4).
 */
public class SchedulePageFragment extends Fragment {
    /** The plan lengths offered, in weeks. */
    static final int[] WEEKS = { 4, 6, 8, 12 };

    /** Set once a length is chosen; the wizard reads it to enable Next on this page. */
    public boolean enabled;

    public static SchedulePageFragment newInstance() {
        return new SchedulePageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.training_plan_schedule, container, false);
        RadioGroup group = (RadioGroup) root.findViewById(R.id.schedule_weeks);
        for (int i = 0; i < WEEKS.length; i++) {
            RadioButton button = new RadioButton(getContext());
            button.setId(i + 1);
            button.setText(String.format(getString(R.string.weeks_template), WEEKS[i]));
            group.addView(button);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                PlanWizardFragment wizard = PlanWizardFragment.find(getFragmentManager());
                int weeks = WEEKS[checkedId - 1];
                if (wizard.weeks != weeks) {
                    wizard.weeks = weeks;
                    wizard.resetFirstStep = true;
                    wizard.resetSecondStep = true;
                }
                enabled = true;
                wizard.updateButtons(4);
            }
        });
        return root;
    }
}
