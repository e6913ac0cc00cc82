/*
 * Tests the route replay screen from a saved workout. The test saves a workout through
 * WorkoutDetailsActivityTest's helpers and launches the activity with that workout's START as the
 * workout_id extra. It polls until the route view holds coloured segments and checks the exact set
 * of colours they use. It then clicks one control repeatedly and checks that the elapsed-time and
 * zone texts fill in and move on.
 */
package com.branotix.fenvazo.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import com.fenvazo.ui.workout.WorkoutRouteView;

/** The route replay, opened as a long press in the history list opens it (extra workout_id). */
@RunWith(RobolectricTestRunner.class)
public class WorkoutRouteActivityTest {
    /**
     * Shared with WorkoutDetailsActivityTest, so the workout saved under this start time is the
     * one the intent's extra names.
     */
    private static final long START = WorkoutDetailsActivityTest.START;
    private Context context;

    @Before
    public void freshInstall() throws Exception {
        WorkoutDetailsActivityTest.dropStore();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Retries check up to 100 times. Each round first advances the main looper clock by 100 ms, so
     * at most 10 s of looper time pass in total. It returns on the first pass and rethrows the
     * last AssertionError once all rounds have failed.
     */
    private static void waitFor(Runnable check) throws InterruptedException {
        AssertionError last = null;
        for (int i = 0; i < 100; i++) {
            // the route waits for the camera to settle, which it checks every 200 ms
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                last = e;
                // idleFor only runs main-looper tasks, so the real sleep gives work on other
                // threads time to finish before the next check.
                Thread.sleep(50);
            }
        }
        // This is reached only after all 100 rounds have failed, so last holds the most recent
        // failure and is not null.
        throw last;
    }

    @Test
    public void routeIsColouredBySpeedAndTheSliderStepsThroughItsPoints() throws Exception {
        // the first half at 9 km/h, the second at 15 km/h; heart rate climbs from 110 to 168
        WorkoutDetailsActivityTest.saveWorkout(context, START, 0);
        Intent intent = new Intent(context, WorkoutRouteActivity.class).putExtra("workout_id", START);
        // setup() drives the activity through create, start and resume, so its views exist before
        // they are looked up.
        WorkoutRouteActivity a = Robolectric.buildActivity(WorkoutRouteActivity.class, intent).setup().get();

        WorkoutRouteView route = a.findViewById(0x7f08049a);
        // The segments are not there right after setup, so the test polls rather than asserting
        // once.
        waitFor(() -> assertFalse(route.getSegments().isEmpty()));
        // The set collapses repeats, so the assertion below requires exactly these two distinct
        // colours across both ends of every segment.
        Set<Integer> colours = new HashSet<>();
        for (WorkoutRouteView.ColorSegment s : route.getSegments()) {
            colours.add(s.beginColor);
            colours.add(s.endColor);
        }
        // 2.5 m/s falls in the ninth speed band, 4.2 m/s above the last one
        assertEquals(new HashSet<>(java.util.Arrays.asList(0xFFFFCA01, 0xFFFF0000)), colours);

        TextView elapsed = a.findViewById(0x7f080664);
        TextView zone = a.findViewById(0x7f080662);
        // After one click, elapsed must read as hours 0 with two-digit minutes and seconds, and
        // zone as one digit, a dash and a number from 100 to 199.
        a.findViewById(0x7f0802d7).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String first = elapsed.getText().toString();
        assertTrue(first, first.matches("0:\\d\\d:\\d\\d"));
        assertTrue(zone.getText().toString(), zone.getText().toString().matches("\\d-1\\d\\d"));
        // Five more clicks must move the elapsed text away from the value read after the first
        // click.
        for (int i = 0; i < 5; i++) a.findViewById(0x7f0802d7).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(first, elapsed.getText().toString());
    }
}
