package com.branotix.fenvazo.ui.training_plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import app.training.DataManager;
import app.training.TrainingPlan;

import com.branotix.fenvazo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The training plans: the new-plan wizard as the plan list opens it. */
@RunWith(RobolectricTestRunner.class)
public class TrainingPlanTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theWizardBuildsAFourWeekPlanFromTheChosenLength() throws Exception {
        ActivityController<PlanWizardActivity> controller = Robolectric.buildActivity(PlanWizardActivity.class).setup();
        PlanWizardActivity activity = controller.get();
        idle();
        View next = activity.findViewById(R.id.nextBtn);
        ViewPager pager = activity.findViewById(R.id.pager);

        // basic page: take the wizard
        activity.findViewById(R.id.show_wizard).performClick();
        next.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        // schedule page: four weeks
        RadioGroup weeks = activity.findViewById(R.id.schedule_weeks);
        ((RadioButton) weeks.getChildAt(0)).setChecked(true);
        next.performClick();
        idle();
        // target page: the first option, then the summary with the proposed week
        activity.findViewById(R.id.option_a).performClick();
        next.performClick();
        idle();
        assertEquals(3, pager.getCurrentItem());
        next.performClick();
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        long id = shadowOf(activity).getResultIntent().getLongExtra("trainingInfoId", -1);
        TrainingPlan plan = new DataManager(RuntimeEnvironment.getApplication()).getCachedRecord(id);
        assertNotNull(plan);
        assertEquals(1, plan.getStatus());
        List<TrainingPlan.PlanDay> days = plan.getDays();
        assertEquals(28, days.size());
        int sessions = 0;
        for (TrainingPlan.PlanDay day : days) {
            if (!day.items.isEmpty()) {
                sessions++;
                assertTrue(day.items.get(0).getAmount() > 0);
            }
        }
        assertTrue(sessions >= 4 * 3);
    }
}
