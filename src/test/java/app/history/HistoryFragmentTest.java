package app.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.history.WorkoutDetailsActivity;
import com.branotix.fenvazo.ui.history.WorkoutDetailsActivityTest;

import app.fitness.AppSettings;
import ble.BleUuids;
import record.RecordPickerFragment;

/** The drawer's workout history: the list beside the charts, grouped as the charts are. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    private Context context;

    @Before
    public void freshInstall() throws Exception {
        WorkoutDetailsActivityTest.dropStore();
        context = RuntimeEnvironment.getApplication();
        // a band was paired in the setup wizard
        AppSettings.getInstance(context).saveDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:01", "Wristband HR"));
    }

    private static long at(int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2023, month, day, 7, 30);
        return c.getTimeInMillis() / 1000L;
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs the main thread's work for a while as the clock goes on. A bounded number of tasks a
     * step: the summary chart polls for its data with posts of its own.
     */
    private static void idle() {
        for (int step = 0; step < 20; step++) {
            for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void workoutsGroupByDayWeekAndMonthAndATapOpensTheWorkout() {
        // Wed 25 Oct, Mon 30 Oct, Wed 1 Nov and Tue 14 Nov 2023
        long[] starts = { at(Calendar.OCTOBER, 25), at(Calendar.OCTOBER, 30), at(Calendar.NOVEMBER, 1), at(Calendar.NOVEMBER, 14) };
        for (long s : starts) WorkoutDetailsActivityTest.saveWorkout(context, s, 0);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, RecordPickerFragment.newInstance()).commitNow();
        idle();
        View root = host.findViewById(android.R.id.content);
        ExpandableListView list = root.findViewById(R.id.listView);

        int[] groups = new int[3];
        int[] tabs = { R.string.inspect_days, R.string.inspect_weeks, R.string.inspect_months };
        for (int g = 0; g < 3; g++) {
            withText(root, context.getString(tabs[g])).performClick();
            idle();
            groups[g] = list.getExpandableListAdapter().getGroupCount();
        }
        // four days, three weeks (Sunday to Saturday), two months
        assertEquals(4, groups[0]);
        assertEquals(3, groups[1]);
        assertEquals(2, groups[2]);
        // a month's line: its two workouts' time, distance and steps (in thousands)
        View month = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("01:00:00 10.46km 10k steps", ((TextView) month.findViewById(R.id.group_bottombar)).getText().toString());

        // the workouts of a group are listed under it; a tap on one opens its details
        list.expandGroup(0);
        list.performItemClick(null, 1, list.getExpandableListAdapter().getChildId(0, 0));
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(WorkoutDetailsActivity.class.getName(), open.getComponent().getClassName());
    }
}
