/*
 * Robolectric tests of the training plans on a fixed 360x640 dp screen with native graphics, so
 * views get real sizes and can be drawn. The wizard test steps through the pager pages and reads
 * the stored plan back through DataManager. The other tests store a plan directly with storePlan,
 * open MainActivity with its bound services handed over by openMain, and drive the calendar, day
 * and details fragments. They use settle and frames to run the work those screens post to their
 * loopers. storePlan first marks every plan already stored as finished, so the plan it makes is
 * the only one in progress.
 */
package com.branotix.fenvazo.ui.training_plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.branotix.fenvazo.ui.MainActivity;

import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

import java.util.List;

/** The training plans: the new-plan wizard as the plan list opens it; the list, calendar and day in the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrainingPlanTest {

    /**
     * Runs everything already due on the paused main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theWizardBuildsAFourWeekPlanFromTheChosenLength() throws Exception {
        ActivityController<PlanWizardActivity> controller = Robolectric.buildActivity(PlanWizardActivity.class).setup();
        PlanWizardActivity activity = controller.get();
        // Runs what the activity and its pager posted while being set up, before the buttons are
        // used.
        idle();
        View next = activity.findViewById(R.id.nextBtn);
        ViewPager pager = activity.findViewById(R.id.pager);

        // basic page: take the wizard
        activity.findViewById(R.id.show_wizard).performClick();
        // Each next click is followed by idle, so the page change posted to the main looper takes
        // effect before the pager index is read.
        next.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        // schedule page: four weeks
        RadioGroup weeks = activity.findViewById(R.id.schedule_weeks);
        ((RadioButton) weeks.getChildAt(0)).setChecked(true);
        // The first radio child is the four-week choice; the plan length checked at the end
        // follows from it.
        next.performClick();
        idle();
        // target page: the first option, then the summary with the proposed week
        activity.findViewById(R.id.option_a).performClick();
        next.performClick();
        idle();
        // Index 3 is the summary page; the next click there builds and stores the plan.
        assertEquals(3, pager.getCurrentItem());
        next.performClick();
        // Finishing depends on work that completes in real time rather than on the looper's clock.
        // The loop therefore sleeps 10 ms and runs the main looper, up to 300 times (about 3 s),
        // stopping once the activity finishes; the assertions below fail if it never does.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // -1 is returned when the extra is missing; no plan would then be found under it.
        long id = shadowOf(activity).getResultIntent().getLongExtra("trainingInfoId", -1);
        TrainingPlan plan = new DataManager(RuntimeEnvironment.getApplication()).getCachedRecord(id);
        assertNotNull(plan);
        // Status 1 is the same in-progress value that storePlan sets.
        assertEquals(1, plan.getStatus());
        List<TrainingPlan.PlanDay> days = plan.getDays();
        // Four weeks of one entry a day: 4 × 7 = 28.
        assertEquals(28, days.size());
        int sessions = 0;
        for (TrainingPlan.PlanDay day : days) {
            // Only days with items count as sessions, and each must carry a positive amount in its
            // first item.
            if (!day.items.isEmpty()) {
                sessions++;
                assertTrue(day.items.get(0).getAmount() > 0);
            }
        }
        // At least three sessions a week over four weeks, so 12 or more.
        assertTrue(sessions >= 4 * 3);
    }

    /** The screens' worker loopers and the main looper run what is due, a few rounds. */
    private static void settle() {
        // Five rounds let work that one looper posts to another run in a later round. Loopers
        // whose queue has begun quitting are skipped; the queue's private mQuitting field is read
        // by reflection.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) if (!org.robolectric.util.ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) shadowOf(looper).idle();
        }
    }

    /** A two-week plan of outdoor runs from three days ago, in progress; plans of earlier tests count as finished. */
    private static long storePlan(DataManager dm, String name) {
        // 14 days gives the two-week plan whose day count and end date the calendar and day tests
        // rely on.
        return storePlan(dm, name, 14);
    }

    private static long storePlan(DataManager dm, String name, int length) {
        // Every stored plan is set to status 2 and written back first, so the plan made here is
        // the only one with status 1.
        for (TrainingPlan earlier : dm.getAllRecords()) {
            earlier.setStatus(2);
            dm.updateRecord(earlier.getId(), earlier);
        }
        TrainingPlan stored = new TrainingPlan();
        // An empty plan is saved first to obtain the id that generate takes.
        long id = dm.saveRecord(stored);
        // Day ids come from epoch seconds. Starting three days back puts today inside the plan as
        // its fourth day; with length 14 the days run from today − 3 to today + 10.
        int first = util.NetworkUtils.toDayId(Calendar.getInstance().getTimeInMillis() / 1000L) - 3;
        TrainingPlan.WeekStats week = stored.generate(id, name, first, first + length - 1);
        for (TrainingPlan.DayRecord d : week.days) {
            // Every day becomes an active workout of type 0 with an empty type name. The
            // day-screen test relies on that for its Run line.
            d.active = true;
            d.typeId = 0;
            d.typeName = "";
        }
        // The later check expects today's total to come out as 1500 or 2400 seconds from these
        // three values.
        stored.fill(1200, 1800, 2400, week.days, 0);
        stored.setStatus(1);
        // The filled plan is written over the empty record saved under the same id.
        dm.replaceRecord(id, stored);
        return id;
    }

    /** The services MainActivity binds, as Android hands them over; then the app's main screen. */
    private static MainActivity openMain() {
        // Each service is set up and its binder registered for its intent, so the bindService
        // calls MainActivity makes get that binder back.
        for (Class<? extends android.app.Service> service : java.util.Arrays.asList(
                com.branotix.ilib.service.SensorService.class, com.branotix.fenvazo.ui.TTSService.class,
                com.branotix.fenvazo.ui.LocService.class)) {
            android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), service);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), Robolectric.setupService(service).onBind(intent));
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Back to the main screen, as a user leaves the details and calendar (the drawer is locked there), then
     * the calendar's info button, as a finger taps it: the plan's details. (Piled on an earlier details
     * screen, the finish's two pops showed that one again for the deleted plan.)
     */
    private static TrainingPlanDetailFragment openDetails(MainActivity main, long id) {
        // Pops at most ten back-stack entries, settling after each, so the details open over a
        // bare main screen; the assertion then checks that the stack is empty.
        for (int i = 0; i < 10 && main.getSupportFragmentManager().getBackStackEntryCount() > 0; i++) {
            main.onBackPressed();
            settle();
        }
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        // The plan's calendar goes on the back stack, and its info menu item opens the details
        // over it.
        main.replaceFragmentWithBack(TrainingPlanFragment2.newInstance(id));
        settle();
        shadowOf(main).clickMenuItem(R.id.menu_info);
        settle();
        // Yields null when no visible details fragment is found, and the caller then fails on
        // getView.
        return (TrainingPlanDetailFragment) shown(main.getSupportFragmentManager(), TrainingPlanDetailFragment.class);
    }

    private static void clickOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void theDetailsRenameTheRunningPlanChangeItsLevelFinishItAndResetIt() throws Exception {
        DataManager dm = new DataManager(RuntimeEnvironment.getApplication());
        long id = storePlan(dm, "Spring plan");
        MainActivity main = openMain();
        TrainingPlanDetailFragment details = openDetails(main, id);
        View screen = details.getView();
        assertEquals("Spring plan", ((TextView) screen.findViewById(R.id.name)).getText().toString());

        // rename
        screen.findViewById(R.id.rename_btn).performClick();
        settle();
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText field = rename.findViewById(R.id.n7f080250);
        // The checks below expect the surrounding spaces trimmed from the shown and stored name.
        field.setText("  Summer plan ");
        clickOk();
        assertEquals("Summer plan", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertEquals("Summer plan", dm.getCachedRecord(id).getName());

        // level: the rows run from -2 to 2, the fourth is one step up
        screen.findViewById(R.id.change_level_btn).performClick();
        settle();
        // Rows for -2, -1, 0, 1 and 2 put level 1 at position 3.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        settle();
        // The level is read back through a new DataManager's getAllRecords; the rename must still
        // hold after the level change.
        dm = new DataManager(RuntimeEnvironment.getApplication());
        TrainingPlan saved = dm.getAllRecords().stream().filter(p -> p.getId() == id).findFirst().get();
        assertEquals(1, saved.getLevel());
        assertEquals("Summer plan", saved.getName());

        // a reset while the plan runs only tells so
        screen.findViewById(R.id.reset_button).performClick();
        // Confirming a reset while the plan runs leaves its status at 1.
        clickOk();
        assertEquals(1, dm.getCachedRecord(id).getStatus());

        // its course ended: the result screen gets the plan; a reset starts it again
        TrainingPlan ended = dm.getCachedRecord(id);
        // Status 3 marks the course as ended, which the details screen shows with its result and
        // finish buttons.
        ended.setStatus(3);
        dm.updateRecord(id, ended);
        // Reopened from the main screen, the details read the new status.
        details = openDetails(main, id);
        details.getView().findViewById(R.id.result_button).performClick();
        // The result button starts TrainingResultActivity with the plan id under "trainingPlanID".
        android.content.Intent result = shadowOf(main).getNextStartedActivity();
        assertEquals(TrainingResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(id, result.getLongExtra("trainingPlanID", -1));
        details.getView().findViewById(R.id.reset_button).performClick();
        clickOk();
        // A reset of the ended plan puts it back to status 1.
        assertEquals(1, dm.getCachedRecord(id).getStatus());

        // ended again, finish it: that closes the details and drops the finished course
        ended = dm.getCachedRecord(id);
        ended.setStatus(3);
        dm.updateRecord(id, ended);
        details = openDetails(main, id);
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.layout_finish_btn).getVisibility());
        // Finishing an ended plan removes its record. The next test finishes a running plan
        // instead, and that record stays with status 3.
        details.getView().findViewById(R.id.finish_button).performClick();
        clickOk();
        assertTrue(!details.isAdded());
        assertTrue(dm.getAllRecords().stream().noneMatch(p -> p.getId() == id));
    }

    @Test
    public void theDetailsFinishTheRunningPlan() throws Exception {
        DataManager dm = new DataManager(RuntimeEnvironment.getApplication());
        long id = storePlan(dm, "Spring plan");
        MainActivity main = openMain();
        TrainingPlanDetailFragment details = openDetails(main, id);
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.layout_finish_btn).getVisibility());
        details.getView().findViewById(R.id.finish_button).performClick();
        clickOk();
        assertTrue(!details.isAdded());
        dm = new DataManager(RuntimeEnvironment.getApplication());
        // A running plan that is finished is kept with status 3.
        assertEquals(3, dm.getAllRecords().stream().filter(p -> p.getId() == id).findFirst().get().getStatus());
    }

    @Test
    public void aOneWeekPlanOpensItsCalendar() throws Exception {
        // With the plan starting three days ago, today is day four of seven, so it falls in the
        // calendar's first row.
        long id = storePlan(new DataManager(RuntimeEnvironment.getApplication()), "Short plan", 7);
        MainActivity main = openMain();
        main.replaceFragmentWithBack(TrainingPlanFragment2.newInstance(id));
        settle();
        TrainingPlanFragment2 calendar = (TrainingPlanFragment2) shown(main.getSupportFragmentManager(), TrainingPlanFragment2.class);
        // Two seconds of drawn frames let layout finish and the spinner give way before visibility
        // is checked.
        frames(main);
        assertCalendarShown(calendar);
        assertEquals(0, calendar.todayRow);
    }

    @Test
    public void aDayOutsideThePlanClosesItsScreen() throws Exception {
        long id = storePlan(new DataManager(RuntimeEnvironment.getApplication()), "Spring plan");
        MainActivity main = openMain();
        // Thirty days after today lies past the two-week plan's last day (today + 10).
        int later = util.NetworkUtils.toDayId(Calendar.getInstance().getTimeInMillis() / 1000L) + 30;
        main.replaceFragmentWithBack(PlanDetailFragment.newInstance(id, later));
        frames(main);
        // The day screen closes itself, so no visible PlanDetailFragment remains.
        assertEquals(null, shown(main.getSupportFragmentManager(), PlanDetailFragment.class));
    }

    /**
     * Depth-first search through each fragment and its child manager; returns the first visible
     * instance of the type, or null.
     */
    private static Fragment shown(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return f;
            Fragment inner = shown(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    @Test
    public void theReportListsThePlanAndOpensItsCalendarAndToday() throws Exception {
        storePlan(new DataManager(RuntimeEnvironment.getApplication()), "Spring plan");
        MainActivity main = openMain();
        main.selectFunction(MainActivity.FUN_CHART);
        settle();
        PlanListFragment list = (PlanListFragment) shown(main.getSupportFragmentManager(), PlanListFragment.class);
        ExpandableListView rows = list.getView().findViewById(R.id.train_plan_listview);
        // The packed position of group 0, child 0 is turned into a flat position that counts the
        // group header, which locates the first plan row.
        int position = rows.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        // The row view is built straight from the adapter, so its text is checked even before the
        // list lays it out.
        View row = rows.getAdapter().getView(position, null, rows);
        assertEquals("Spring plan", ((android.widget.TextView) row.findViewById(R.id.plan_name)).getText().toString());

        // The click passes the row's adapter id, as a tap on that row would.
        rows.performItemClick(row, position, rows.getAdapter().getItemId(position));
        settle();
        TrainingPlanFragment2 calendar = (TrainingPlanFragment2) shown(main.getSupportFragmentManager(), TrainingPlanFragment2.class);
        assertNotNull(calendar);
        // the loaded calendar shows (the spinner goes)
        assertEquals(View.VISIBLE, calendar.getView().findViewById(R.id.planContent).getVisibility());
        // two weeks and their week rows, one row a day
        assertTrue(calendar.planModel.getDayCount() >= 14 + 2);
        PlanAttr.PlanDay today = null;
        for (int i = 0; i < calendar.planModel.getDayCount(); i++) {
            PlanAttr.PlanDay day = calendar.planModel.getDay(i);
            // Only NORMAL rows are days; week rows are skipped.
            if (day.kind == PlanAttr.DayKind.NORMAL && day.isToday()) today = day;
        }
        assertNotNull(today);
        // a session of 20 to 30 minutes, or 40 on the hard day
        int seconds = today.getTotalSeconds();
        // The total is passed as the message, so a failure shows the actual seconds.
        assertTrue(String.valueOf(seconds), seconds == 1500 || seconds == 2400);

        calendar.onItemClicked(today);
        settle();
        PlanDetailFragment day = (PlanDetailFragment) shown(main.getSupportFragmentManager(), PlanDetailFragment.class);
        // an outdoor run's day (workout type 0) lists its timed session: title, total, the run
        List<String> lines = texts(day.getView());
        // Integer minutes: 1500 / 60 = 25 and 2400 / 60 = 40.
        String minutes = String.valueOf(seconds / 60);
        assertTrue(lines.toString(), lines.contains("Training for Endurance"));
        assertTrue(lines.toString(), lines.contains("Total " + minutes + " min"));
        assertTrue(lines.toString(), lines.contains("Run " + minutes + " min"));

        // Back leaves the day, then the details, for the calendar; then the calendar for the list
        main.onBackPressed();
        frames(main);
        assertTrue(!day.isAdded() && calendar.isVisible());
        assertEquals("Spring plan", ((TextView) main.getActionBar().getCustomView()).getText().toString());
        assertCalendarShown(calendar);
        shadowOf(main).clickMenuItem(R.id.menu_info);
        settle();
        Fragment details = shown(main.getSupportFragmentManager(), TrainingPlanDetailFragment.class);
        // Back from the details returns to the calendar, not the list.
        main.onBackPressed();
        frames(main);
        assertTrue(!details.isAdded() && calendar.isVisible());
        assertCalendarShown(calendar);
        main.onBackPressed();
        settle();
        // The last Back pops the calendar and shows the plan list again.
        assertTrue(!calendar.isAdded() && list.isVisible());
    }

    /** Two seconds of frames as the display draws them, the screens' loopers running between. */
    private static void frames(MainActivity main) {
        // The canvas matches the decor view's laid-out size, which the fixed screen qualifiers
        // give.
        View decor = main.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // 125 frames of 16 ms make the two seconds, with settle run before each frame.
        for (int i = 0; i < 125; i++) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** The calendar's days show, not its spinner. */
    private static void assertCalendarShown(TrainingPlanFragment2 calendar) {
        assertEquals(View.VISIBLE, calendar.getView().findViewById(R.id.planContent).getVisibility());
        assertTrue(calendar.getView().findViewById(R.id.progressSpinner).getVisibility() != View.VISIBLE);
    }

    private static List<String> texts(View v) {
        // Collects the texts of all TextViews depth-first in view order; a view that is not a
        // ViewGroup runs the loop zero times.
        List<String> out = new java.util.ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
