package com.branotix.fenvazo.ui.inspect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.branotix.fenvazo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import app.fitness.AppSettings;
import app.training.DataManager;
import ble.BleUuids;
import app.training.DayRecord;
import graph.GraphFragment;

@RunWith(RobolectricTestRunner.class)
public class InspectScreensTest {

    /** Today's day record as the band sync leaves it: its combined steps and calories. */
    private static void seedToday(Context context, long steps, long calories) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        DayRecord record = new DayRecord();
        record.setDate(day.getTimeInMillis() / 1000L);
        record.setRecordTime(day.getTimeInMillis() / 1000L);
        record.setYear(day.get(Calendar.YEAR));
        record.setMonth(day.get(Calendar.MONTH) + 1);
        record.setDay(day.get(Calendar.DAY_OF_MONTH));
        record.setStatus(1);
        record.setDeviceSteps(steps);
        record.setDeviceCalories(calories);
        new DataManager(context).saveItem(record);
    }

    private static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerChartsShowTheDaysStepsAndCaloriesThenTheWeeksAndMonthsTotals() {
        Context context = RuntimeEnvironment.getApplication();
        // a paired band, as the pairing wizard leaves it
        AppSettings.getInstance(context).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1090, "00:11:22:33:44:55", "Band"));
        seedToday(context, 6543, 2_100_000);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GraphFragment graph = GraphFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, graph).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        InspectController inspect = (InspectController) graph.getChildFragmentManager().findFragmentById(R.id.fragmentInspect);
        assertEquals("6,543 steps", text(activity, R.id.summary_value0));

        inspect.setPageType(InspectAttr.PageType.PAGE_COLORIE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2,100 calories", text(activity, R.id.summary_value0));

        inspect.setPageType(InspectAttr.PageType.PAGE_STEP);
        inspect.setGrouping(InspectAttr.Grouping.Weeks);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6543, inspect.attr.summaryGroups.anchor);

        inspect.setGrouping(InspectAttr.Grouping.Months);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6543, inspect.attr.summaryGroups.anchor);
    }
}
