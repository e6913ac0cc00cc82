/*
 * Robolectric tests of the training-plan result screen and the summary builder behind it. Each
 * test resets DataManager's cached plan key by reflection and saves an empty TrainingPlan to get
 * an id. It then generates fourteen days starting a week before today, fills them and stores the
 * plan again with replaceRecord. The first test opens TrainingResultActivity with that id and
 * reads the SummaryFragment's list. The second links one session to a saved workout by its start
 * time and calls SummaryLoader.buildSummary directly.
 */
package app.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.training.DataManager;
import app.training.HealthStore;
import app.training.TrainingPlan;
import app.training.WorkoutSummary2;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.training_plan.TrainingResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SummaryFragmentTest {

    @Test
    public void resultScreenShowsThePlansSummary() throws Exception {
        // the plan cache is process-wide (5 s): a plan of an earlier test's database may sit under this id
        java.lang.reflect.Field key = DataManager.class.getDeclaredField("cachedRecordKey");
        key.setAccessible(true);
        // The private static field is set on null, since there is no instance, to -1, which none
        // of the plan ids saved here equals.
        key.setLong(null, -1L);
        DataManager dm = new DataManager(RuntimeEnvironment.getApplication());
        TrainingPlan plan = new TrainingPlan();
        long id = dm.saveRecord(plan);
        Calendar today = Calendar.getInstance();
        // toDayId takes seconds, hence the division; starting seven days back and ending at first
        // + 13 gives a fourteen-day plan with today as its eighth day.
        int first = util.NetworkUtils.toDayId(today.getTimeInMillis() / 1000L) - 7;
        TrainingPlan.WeekStats week = plan.generate(id, "Spring plan", first, first + 13);
        // Every generated day gets type 1 named Run before fill builds the sessions from the days.
        for (TrainingPlan.DayRecord d : week.days) {
            d.typeId = 1;
            d.typeName = "Run";
        }
        plan.fill(1200, 1800, 2400, week.days, 0);
        plan.setStatus(1);
        dm.replaceRecord(id, plan);

        // The saved id travels in the trainingPlanID extra; setup() runs the activity through
        // create, start and resume so its views and fragment exist before the lookups below.
        TrainingResultActivity activity = Robolectric.buildActivity(TrainingResultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TrainingResultActivity.class).putExtra("trainingPlanID", id))
                .setup().get();
        assertEquals("Spring plan", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        // the title, white on the dark action bar
        TextView title = (TextView) activity.getActionBar().getCustomView();
        assertEquals("Plan results", title.getText().toString());
        assertEquals(android.graphics.Color.WHITE, title.getCurrentTextColor());
        SummaryFragment summary = (SummaryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = null;
        // The adapter may be set only after queued work runs, so each pass drains the main looper
        // and checks for items, giving up after 500 passes of 10 ms; if none come, the checks
        // below fail.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = summary.getListView();
            if (list.getAdapter() != null && list.getAdapter().getCount() > 0) break;
            Thread.sleep(10);
        }
        assertTrue(list.getAdapter().getCount() > 3);
        // The first row must be the header item, of type TYPE_HEADER and titled Training plan.
        SummaryItem header = (SummaryItem) list.getAdapter().getItem(0);
        assertEquals(SummaryItem.TYPE_HEADER, header.type);
        assertEquals("Training plan", header.title);
        boolean sessions = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SummaryItem item = (SummaryItem) list.getAdapter().getItem(i);
            if ("Sessions".equals(item.title)) {
                sessions = true;
                // No session is done yet and the plan holds two weeks of the active days, so with
                // week.count = 3 the text must be 0/6.
                assertEquals("0/" + 2 * week.count, item.valueText);
            }
            // the calories' ninth: the grams of fat they burn
            if (item.iconIndex == SummaryItem.ICON_SPEED) assertEquals("Fat burned g", item.title + " " + item.subtitle);
        }
        assertTrue(sessions);
    }

    @Test
    public void aDoneSessionAddsItsWorkoutsTime() throws Exception {
        java.lang.reflect.Field key = DataManager.class.getDeclaredField("cachedRecordKey");
        key.setAccessible(true);
        key.setLong(null, -1L);
        DataManager dm = new DataManager(RuntimeEnvironment.getApplication());
        TrainingPlan plan = new TrainingPlan();
        long id = dm.saveRecord(plan);
        int first = util.NetworkUtils.toDayId(Calendar.getInstance().getTimeInMillis() / 1000L) - 7;
        TrainingPlan.WeekStats week = plan.generate(id, "Spring plan", first, first + 13);
        plan.fill(1200, 1800, 2400, week.days, 0);
        // the session was run at this time; its workout gets an id of its own
        long start = 1_650_000_000L;
        WorkoutSummary2 run = new WorkoutSummary2();
        run.setTime(start);
        run.setDuration(1800);
        // The workout is saved with id 0 and dated at start; the session is matched to it only
        // through that start time.
        new HealthStore(RuntimeEnvironment.getApplication()).saveDatedEntry(0, run, start);
        // Only the first plan day that has sessions gets its first session's bgnTime set, so
        // exactly one session is linked.
        for (TrainingPlan.PlanDay d : plan.getPlanDays()) {
            if (!d.items.isEmpty()) {
                d.items.get(0).bgnTime = start;
                break;
            }
        }
        dm.replaceRecord(id, plan);

        boolean time = false;
        // buildSummary is called directly, without an activity, and must yield an ICON_TIME item;
        // the workout's 1800 s are 30 minutes, shown as 00:30:00.
        for (SummaryItem item : new SummaryLoader(RuntimeEnvironment.getApplication(), id).buildSummary()) {
            if (item.iconIndex == SummaryItem.ICON_TIME) {
                time = true;
                assertEquals("00:30:00", item.valueText);
            }
        }
        assertTrue(time);
    }
}
