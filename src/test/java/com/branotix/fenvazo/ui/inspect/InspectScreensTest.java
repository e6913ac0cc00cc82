/*
 * Drives the inspect pages (steps, calories, sleep, heart rate, distance, weight) over days, weeks
 * and months. The helpers save DayRecords and per-day values through DataManager. Each test hosts
 * InspectController, or a GraphFragment that contains one, in a bare FragmentActivity, then
 * switches grouping by tapping views that show the grouping labels. The screen is then drawn onto
 * offscreen bitmaps so the charts compute what they show, and the tests read those chart views'
 * fields, found by depth-first walks of the view tree. Some tests pass Canvas subclasses that
 * intercept drawPath, drawRect or drawText to record what is painted. Before any view is read, the
 * main looper must be idled after every commit, tap or page change.
 */
package com.branotix.fenvazo.ui.inspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.branotix.fenvazo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import app.fitness.AppSettings;
import app.training.DataManager;
import app.training.HealthStore;
import com.branotix.ilib.service.RecordSyncer;
import ble.BleUuids;
import app.training.DayRecord;
import graph.GraphFragment;
import com.branotix.fenvazo.ui.history.WorkoutDetailsActivityTest;

@RunWith(RobolectricTestRunner.class)
public class InspectScreensTest {

    @Before
    public void freshInstall() throws Exception {
        WorkoutDetailsActivityTest.dropStore();
        // Called again in the weight test after it saves new days and before it opens the page.
        DataManager.resetFirstDayId();
    }

    /** Today's day record as the band sync leaves it: its combined steps and calories. */
    private static void seedToday(Context context, long steps, long calories) {
        // Today at local midnight. Dates are stored in seconds, the millisecond value divided by
        // 1000.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        DayRecord record = new DayRecord();
        record.setDate(day.getTimeInMillis() / 1000L);
        record.setRecordTime(day.getTimeInMillis() / 1000L);
        record.setYear(day.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so adding 1 stores months as 1 to 12.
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

    /** 2026-03-10, a Tuesday, as a band sync leaves it: every measure the pages show. */
    private static long seedDay(Context context) {
        Calendar day = Calendar.getInstance();
        // clear() drops the current time, so the unset fields are zero and the date is local
        // midnight of 10 March 2026.
        day.clear();
        day.set(2026, Calendar.MARCH, 10);
        DayRecord record = new DayRecord();
        record.setDate(day.getTimeInMillis() / 1000L);
        record.setRecordTime(day.getTimeInMillis() / 1000L);
        record.setYear(2026);
        record.setMonth(3);
        record.setDay(10);
        record.setStatus(1);
        record.setDeviceSteps(6543);
        // Shown as "2,100 calories", so the page divides the stored value by 1000: 2,100,000 /
        // 1000 = 2,100.
        record.setDeviceCalories(2_100_000);
        // The page shows 4250 as "4.25 km", while its week and month charts hold 425,000, a
        // hundred times the stored number.
        record.setCompDistance(4250);
        record.setTotalSleepTime(7 * 3600);
        record.setDeepSleepTime(2 * 3600);
        record.setWeight(70.5f);
        record.setRestHrValue(58f);
        record.setSleepMinHrValue(52f);
        new DataManager(context).saveItem(record);
        // the weight entered on the weight page that day
        new DataManager(context).saveDayValueForTime(70_500, day.getTimeInMillis() / 1000L);
        // Returns midnight in milliseconds. Callers add 12 hours so pages open at noon of that
        // day.
        return day.getTimeInMillis();
    }

    /** Taps the tab or selector that shows this text, as a finger would. */
    private static boolean tap(View view, String label) {
        // Needs an exact text match on a view that is shown, so hidden tabs with the same label
        // are skipped. The walk is depth-first and stops at the first view whose performClick
        // returns true.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isShown()) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (tap(((ViewGroup) view).getChildAt(i), label)) return true;
        }
        return false;
    }

    /** Draws the screen as a frame would (the charts' drawing runs on what they hold). */
    private static void draw(View screen) {
        // createBitmap throws on a zero width or height, so the screen must already be laid out
        // when this is called.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The days the week or month chart on screen holds. */
    private static InspectAttr.TimeBuckets periodDays(View view) {
        // Returns the first shown period chart in depth-first order. The two chart types keep
        // their buckets under different field names.
        if (view instanceof PeriodChartView && view.isShown()) return ((PeriodChartView) view).timeBuckets;
        if (view instanceof HRPeriodChartView && view.isShown()) return ((HRPeriodChartView) view).buckets;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                InspectAttr.TimeBuckets days = periodDays(((ViewGroup) view).getChildAt(i));
                if (days != null) return days;
            }
        }
        return null;
    }

    /** The value a page's week or month chart draws for a day. */
    private static long dayValue(InspectAttr.PageType page, InspectAttr.Bucket day) {
        // Heart-rate buckets are ZoneBucket, and what is compared there is zoneStart. Every other
        // page compares the bucket's sum.
        return page == InspectAttr.PageType.PAGE_HRATE ? ((InspectAttr.ZoneBucket) day).zoneStart : day.sum;
    }

    @Test
    public void eachPageShowsItsDayThenTheDayAmongItsWeeksAndMonthsDays() {
        Context context = RuntimeEnvironment.getApplication();
        // Saves a paired device in the settings before the pages open, as every test in this class
        // does.
        AppSettings.getInstance(context).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1090, "00:11:22:33:44:55", "Band"));
        long day = seedDay(context);
        InspectAttr.PageType[] pages = {InspectAttr.PageType.PAGE_STEP, InspectAttr.PageType.PAGE_COLORIE,
                InspectAttr.PageType.PAGE_SLEEP, InspectAttr.PageType.PAGE_HRATE, InspectAttr.PageType.PAGE_DISTANCE,
                InspectAttr.PageType.PAGE_WEIGHT};
        // the day's value (heart rate: its resting rate), then the value the week's and month's charts hold for it
        String[] dayTexts = {"6,543 steps", "2,100 calories", "7:00", "Fat burn:58", "4.25 km", "70.5 kg"};
        long[] values = {6543, 2_100_000, 7 * 3600, 58, 425_000, 70_500};
        for (int p = 0; p < pages.length; p++) {
            // as a dashboard's button opens it: the page, the day, by days
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            activity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, InspectController.newInstance(0, pages[p], day + 12 * 3600_000L, 0)).commitNow();
            shadowOf(Looper.getMainLooper()).idle();
            // The heart-rate page shows its day value in a different view from the other pages.
            int dayView = pages[p] == InspectAttr.PageType.PAGE_HRATE ? R.id.summary_rhr_value1 : R.id.summary_value0;
            assertEquals(dayTexts[p], text(activity, dayView));

            View screen = activity.getWindow().getDecorView();
            assertTrue(tap(screen, context.getString(R.string.inspect_weeks)));
            shadowOf(Looper.getMainLooper()).idle();
            draw(screen);
            InspectAttr.TimeBuckets week = periodDays(screen);
            // maxIndex 6 means seven day buckets, 0 to 6. With Tuesday 10 March at index 2, the
            // week runs from Sunday 8 March at index 0.
            assertEquals(pages[p].name(), 6, week.maxIndex);
            assertEquals(pages[p].name(), values[p], dayValue(pages[p], week.getOrCreate(2)));

            assertTrue(tap(screen, context.getString(R.string.inspect_months)));
            shadowOf(Looper.getMainLooper()).idle();
            draw(screen);
            InspectAttr.TimeBuckets month = periodDays(screen);
            // maxIndex 30 means 31 buckets for March. Index 9 is the 10th, counting 1 March as 0.
            assertEquals(pages[p].name(), 30, month.maxIndex);
            assertEquals(pages[p].name(), values[p], dayValue(pages[p], month.getOrCreate(9)));
        }
    }

    @Test
    public void weightPageByMonthStartsAtTheFirstWeighedDay() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(context).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1090, "00:11:22:33:44:55", "Band"));
        long day = seedDay(context);
        // a band diary of 5 March with 69 kg, before the first weighed day (10 March)
        DayRecord diary = new DayRecord();
        // Five days of milliseconds before midnight of 10 March gives 5 March, stored in seconds.
        diary.setDate((day - 5 * 86_400_000L) / 1000L);
        diary.setRecordTime(diary.getDate());
        diary.setYear(2026);
        diary.setMonth(3);
        diary.setDay(5);
        diary.setStatus(1);
        diary.setWeight(69f);
        new DataManager(context).saveItem(diary);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, InspectController.newInstance(0, InspectAttr.PageType.PAGE_WEIGHT, day + 12 * 3600_000L, 0)).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        assertTrue(tap(screen, context.getString(R.string.inspect_months)));
        shadowOf(Looper.getMainLooper()).idle();
        draw(screen);
        InspectAttr.TimeBuckets month = periodDays(screen);
        // history starts on the first weighed day: 7 March has no weight, 10 March and the days after it have
        assertEquals(0L, month.getOrCreate(6).sum);
        assertEquals(70_500L, month.getOrCreate(9).sum);
        assertEquals(70_500L, month.getOrCreate(20).sum);
    }

    @Test
    public void drawerChartsShowTheDaysStepsAndCaloriesThenTheWeeksAndMonthsTotals() {
        Context context = RuntimeEnvironment.getApplication();
        // a paired band, as the pairing wizard leaves it
        AppSettings.getInstance(context).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1090, "00:11:22:33:44:55", "Band"));
        // Only today is saved, so each week or month total below equals that single day.
        seedToday(context, 6543, 2_100_000);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GraphFragment graph = GraphFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, graph).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // The inspect page sits inside GraphFragment as a child fragment, so it is found through
        // the child manager by its container id.
        InspectController inspect = (InspectController) graph.getChildFragmentManager().findFragmentById(R.id.fragmentInspect);
        assertEquals("6,543 steps", text(activity, R.id.summary_value0));

        // setPageType switches the page in place, and the text is read only after the looper has
        // run the update.
        inspect.setPageType(InspectAttr.PageType.PAGE_COLORIE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2,100 calories", text(activity, R.id.summary_value0));

        inspect.setPageType(InspectAttr.PageType.PAGE_STEP);
        inspect.setGrouping(InspectAttr.Grouping.Weeks);
        shadowOf(Looper.getMainLooper()).idle();
        // anchor holds 6,543 for both weeks and months, since today's steps are the only ones
        // saved.
        assertEquals(6543, inspect.attr.primaryGroups.anchor);

        inspect.setGrouping(InspectAttr.Grouping.Months);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6543, inspect.attr.primaryGroups.anchor);
    }

    @Test
    public void heartRatePageOfADayWithNoRecordOpens() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(context).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1090, "00:11:22:33:44:55", "Band"));
        Calendar day = Calendar.getInstance();
        day.clear();
        // Noon of 12 March 2026, a day with no DayRecord saved.
        day.set(2026, Calendar.MARCH, 12, 12, 0);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, InspectController.newInstance(0, InspectAttr.PageType.PAGE_HRATE, day.getTimeInMillis(), 0)).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        draw(activity.getWindow().getDecorView());
        // the chart takes its zones from the settings' max rate and the panel shows no rate
        assertEquals("Fat burn:--", text(activity, R.id.summary_rhr_value1));
    }

    /**
     * Unlike periodDays and periodChart, this walk does not check isShown.
     */
    private static HRateChartView heartChart(View view) {
        if (view instanceof HRateChartView) return (HRateChartView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                HRateChartView chart = heartChart(((ViewGroup) view).getChildAt(i));
                if (chart != null) return chart;
            }
        }
        return null;
    }

    @Test
    public void heartRatePageOfADayDrawsTheDaysCurve() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(context).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1090, "00:11:22:33:44:55", "Band"));
        long day = seedDay(context);
        // two minutes at 72 bpm from 9:00, as the sync's analysis writes heart rates (nibble blocks of local type 1)
        HealthStore store = new HealthStore(context);
        RecordSyncer.NibbleRecordBlock writer = new RecordSyncer.NibbleRecordBlock();
        // Midnight in seconds plus 9 × 3600 gives 9:00 local time on 10 March.
        long nine = day / 1000L + 9 * 3600;
        // 120 samples, one per second, of type 1 at 72 bpm, so they cover 9:00:00 to 9:01:59.
        for (int s = 0; s < 120; s++) writer.add(store, 1, nine + s, 72);
        writer.flush(store, 1);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, InspectController.newInstance(0, InspectAttr.PageType.PAGE_HRATE, day + 12 * 3600_000L, 0)).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        draw(activity.getWindow().getDecorView());

        // the chart holds the day's series: 72 from 9:00 for two minutes, gaps elsewhere
        HRateChartView chart = heartChart(activity.getWindow().getDecorView());
        assertTrue(chart.hasData);
        InspectAttr.SeriesBuffer series = chart.attr.seriesBuffer;
        int rated = 0;
        for (int i = 0; i < series.size(); i++) {
            InspectAttr.DataPoint point = series.getPoint(i);
            // A null value marks a gap. Every non-null point must be 72 and fall inside the
            // 120-second window, and rated > 0 requires at least one such point.
            if (point.value == null) continue;
            assertEquals(72.0, point.value, 0.0);
            assertTrue(point.time >= nine && point.time < nine + 120);
            rated++;
        }
        assertTrue(rated > 0);
        // the day is as wide as its scroll, and the curve is a line (not a filled shape)
        assertTrue(chart.chartFragment.scrollView.getChildAt(0).getWidth() > chart.getWidth());
        android.graphics.Paint[] curve = new android.graphics.Paint[1];
        java.util.Set<Integer> fills = new java.util.HashSet<>();
        java.util.List<String> texts = new java.util.ArrayList<>();
        // The overrides record instead of drawing and never call super. curve keeps the paint of
        // the last path, fills the colours of every rect, and texts every string.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(android.graphics.Path path, android.graphics.Paint paint) {
                curve[0] = paint;
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, android.graphics.Paint paint) {
                fills.add(paint.getColor());
            }

            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.add(text);
            }
        });
        // If the chart drew no path, curve[0] stays null and this line throws
        // NullPointerException.
        assertEquals(android.graphics.Paint.Style.STROKE, curve[0].getStyle());
        // behind the curve the five zones are filled, and the bounds and hours are labelled
        for (int zone : InspectUtils.zoneColors) assertTrue(fills.contains(InspectUtils.withAlpha(zone, 0.5f)));
        assertFalse(texts.isEmpty());
    }

    /** A frame that keeps the summary chart's bars of the picked range (their colour) as drawn. */
    private static class BarFrame extends Canvas {
        final java.util.List<float[]> bars = new java.util.ArrayList<>();

        BarFrame(View view) {
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, android.graphics.Paint paint) {
            // Only rects in exactly this colour are recorded as bars. Every rect is still drawn
            // through super.
            if (paint.getColor() == 0xFF40BEF4) bars.add(new float[]{left, top, right, bottom});
            super.drawRect(left, top, right, bottom, paint);
        }
    }

    private static SummaryChartView summaryChart(View view) {
        if (view instanceof SummaryChartView) return (SummaryChartView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SummaryChartView chart = summaryChart(((ViewGroup) view).getChildAt(i));
                if (chart != null) return chart;
            }
        }
        return null;
    }

    @Test
    public void summaryChartDrawsThisWeeksStepsBarInItsColumn() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(context).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1090, "00:11:22:33:44:55", "Band"));
        seedToday(context, 6543, 2_100_000);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, InspectController.newInstance(0, InspectAttr.PageType.PAGE_STEP, System.currentTimeMillis(), 0)).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        assertTrue(tap(screen, context.getString(R.string.inspect_weeks)));
        shadowOf(Looper.getMainLooper()).idle();
        // frames go by while the bars grow (half a second), the pages under the chart load once
        for (int frame = 0; frame < 3; frame++) {
            draw(screen);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        }
        SummaryChartView chart = summaryChart(screen);
        BarFrame frame = new BarFrame(chart);
        chart.draw(frame);
        // one bar, this week's, in the last column, as tall as 6,543 of the axis' 9,000 steps
        assertEquals(1, frame.bars.size());
        float[] bar = frame.bars.get(0);
        // The bar's left edge must lie past seven eighths of the width, computed with integer
        // division. For a width of 800, that is past 700, and the right edge must not pass 800.
        assertTrue(bar[0] > chart.getWidth() * 7 / 8 && bar[2] <= chart.getWidth());
        // Expected top = bottom − (bottom − top) × 6543 / 9000, within 1 px. For a bottom of 900
        // and a top of 0, that is 900 − 654.3 = 245.7.
        assertEquals(chart.getBottomY() - (chart.getBottomY() - chart.getTopY()) * 6543 / 9000f, bar[1], 1f);
    }

    /** A day of March 2026 as a band sync leaves it, with its steps and (kg, 0 for none) the weight entered that day. */
    private static long seedMarch(Context context, int day, long steps, float kg) {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(2026, Calendar.MARCH, day);
        // Delegates to the general seedDay with the March date. Calories are fixed there at
        // 1,800,000.
        return seedDay(context, date, steps, kg);
    }

    private static long seedDay(Context context, Calendar date, long steps, float kg) {
        DayRecord record = new DayRecord();
        record.setDate(date.getTimeInMillis() / 1000L);
        record.setRecordTime(date.getTimeInMillis() / 1000L);
        record.setYear(date.get(Calendar.YEAR));
        record.setMonth(date.get(Calendar.MONTH) + 1);
        record.setDay(date.get(Calendar.DAY_OF_MONTH));
        record.setStatus(1);
        record.setDeviceSteps(steps);
        record.setDeviceCalories(1_800_000);
        record.setWeight(kg);
        new DataManager(context).saveItem(record);
        // Rounding is needed because 81.6f × 1000 is 81599.997 in float, which Math.round turns
        // into 81,600. The day value is saved only when kg is above zero.
        if (kg > 0) new DataManager(context).saveDayValueForTime(Math.round(kg * 1000), date.getTimeInMillis() / 1000L);
        return date.getTimeInMillis();
    }

    /** Opens the page on a day (at noon) by the grouping given, as a dashboard's button does, and lets its frames go by. */
    private static View open(InspectAttr.PageType page, long day, int grouping) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, InspectController.newInstance(0, page, day + 12 * 3600_000L, grouping)).commitNow();
        View screen = activity.getWindow().getDecorView();
        frames(screen);
        return screen;
    }

    /**
     * Idles before each draw so pending updates are applied, then advances 600 ms of looper time
     * after it, three times over.
     */
    private static void frames(View screen) {
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idle();
            draw(screen);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        }
    }

    /** The value the summary chart's header shows for its picked bar. */
    private static String header(View screen) {
        // The header lives in the summary chart's host fragment view, so it is looked up there
        // rather than in the screen.
        return ((TextView) summaryChart(screen).host.getView().findViewById(R.id.header_headline_text)).getText().toString();
    }

    @Test
    public void stepsPageShowsTheDaysValueTheWeeksAverageAndGoalAndKeepsTheDay() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(context).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1090, "00:11:22:33:44:55", "Band"));
        seedMarch(context, 9, 4000, 0);
        long day = seedMarch(context, 10, 5432, 0);
        seedMarch(context, 11, 12000, 0);
        View screen = open(InspectAttr.PageType.PAGE_STEP, day, 0);
        // the day's bar on the summary chart carries the day's steps
        assertEquals("5,432 Steps", header(screen));

        assertTrue(tap(screen, context.getString(R.string.inspect_weeks)));
        frames(screen);
        java.util.Map<String, Float> texts = new java.util.HashMap<>();
        View list = periodChart(screen);
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.put(text, y);
            }
        });
        // the week's lines are its average (over the days with steps) and the step goal
        assertTrue(texts.containsKey("Average") && texts.containsKey("7,144 steps"));
        assertTrue(texts.containsKey("Goal") && texts.containsKey("10,000 steps"));
        // the days' rows are a text line apart
        assertTrue(texts.get("Tue 10") - texts.get("Mon 9") >= TimeChartView.getTextHeight(context) * 0.9f);

        assertTrue(tap(screen, context.getString(R.string.inspect_months)));
        frames(screen);
        // After switching to months and back to days, the page must again show 10 March's 5,432
        // steps.
        assertTrue(tap(screen, context.getString(R.string.inspect_days)));
        frames(screen);
        // back by days: the day viewed, not the 1st of its month
        assertEquals("5,432 steps", ((TextView) screen.findViewById(R.id.summary_value0)).getText().toString());
    }

    @Test
    public void weightPageShowsItsWeightsAndTheBmiCategoryOnceByDayAndWeek() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(context).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1090, "00:11:22:33:44:55", "Band"));
        // a week of no weight yet
        long none = seedMarch(context, 3, 2500, 0);
        assertEquals("--.-- kg", header(open(InspectAttr.PageType.PAGE_WEIGHT, none, 1)));
        // weighed yesterday and today (the user's height from the settings)
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        seedDay(context, yesterday, 0, 81.6f);
        long day = seedDay(context, today, 0, 81.6f);
        // Reset after the new days are saved and before the page opens.
        DataManager.resetFirstDayId();
        View screen = open(InspectAttr.PageType.PAGE_WEIGHT, day, 0);
        // the days' chart spans the weight (grams), and the panel's category is the BMI's
        SummaryChartView chart = summaryChart(screen);
        // The chart's y range must strictly bracket 81,600.
        assertTrue(chart.yMin < 81_600 && chart.yMax > 81_600);
        String bmi = ((TextView) screen.findViewById(R.id.text_sum_desc)).getText().toString();
        // Takes the text between the first '(' and the first ')'. If either is missing, indexOf
        // returns −1 and substring throws.
        String category = bmi.substring(bmi.indexOf('(') + 1, bmi.indexOf(')'));
        assertTrue(((TextView) screen.findViewById(R.id.summary_value2)).getText().toString().contains(category));

        assertTrue(tap(screen, context.getString(R.string.inspect_weeks)));
        frames(screen);
        assertEquals("81.6 kg", header(screen));
    }

    @Test
    public void aPastDaysWeightPageShowsTheBmiOfTheHeightStoredByThenAndWithoutOneTheHintAlone() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(context).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1090, "00:11:22:33:44:55", "Band"));
        // 12 March: weighed on the weight page, 64.2 kg, no day kept with a height by then
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(2026, Calendar.MARCH, 12);
        long day = date.getTimeInMillis();
        // Only the weight page's day value is saved here, with no DayRecord.
        new DataManager(context).saveDayValueForTime(64_200, day / 1000L);
        View screen = open(InspectAttr.PageType.PAGE_WEIGHT, day, 0);
        assertEquals(context.getString(R.string.empty_message_no_setting),
                ((TextView) screen.findViewById(R.id.text_sum_desc)).getText().toString());
        // Without a height, the panel's second value is empty.
        assertEquals("", ((TextView) screen.findViewById(R.id.summary_value2)).getText().toString());

        // 9 March synced, with the user's height then, 181 cm: 64.2 / 1.81² = 19.6
        DayRecord synced = new DayRecord();
        // Three days of seconds before 12 March gives 9 March.
        synced.setDate(day / 1000L - 3 * 86400L);
        synced.setYear(2026);
        synced.setMonth(3);
        synced.setDay(9);
        synced.setStatus(1);
        synced.setHeight(181f);
        new DataManager(context).saveItem(synced);
        screen = open(InspectAttr.PageType.PAGE_WEIGHT, day, 0);
        // 1.81² = 3.2761, and 64.2 / 3.2761 = 19.596, shown as 19.6 in the normal category.
        assertEquals("19.6 (" + context.getString(R.string.bmi_label_normal) + ")",
                ((TextView) screen.findViewById(R.id.text_sum_desc)).getText().toString());
        assertEquals(context.getString(R.string.you_are_normal), ((TextView) screen.findViewById(R.id.summary_value2)).getText().toString());
    }

    /**
     * Same depth-first walk as periodDays, but it returns the first shown chart view itself.
     */
    private static PeriodChartView periodChart(View view) {
        if (view instanceof PeriodChartView && view.isShown()) return (PeriodChartView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PeriodChartView chart = periodChart(((ViewGroup) view).getChildAt(i));
                if (chart != null) return chart;
            }
        }
        return null;
    }
}
