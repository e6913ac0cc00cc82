/*
 * Walks the main screen of a paired phone through its drawer rows and a few taps on the screens
 * they open, and after each step hands the window, plus any dialog still showing, to ScreenCheck.
 * It reuses Start's pairedPhone and bindableServices for setup, and its settle, tapDrawerRow and
 * find for the taps. Each tap is followed by two seconds of drawn frames before the check. Faults
 * are collected rather than thrown, so one run reports every step's problems together.
 */
package com.branotix.fenvazo;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.pals.FitnessPalsSettingsActivity;

import app.training.EventRecord;
import app.training.HealthStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import speech.StandInSpeech;

/**
 * The walk from the start on a phone of 360 by 740 dp: each screen a touch on the drawer opens, and
 * what the first touches on them open (the day's events, the month view, the friends' account settings,
 * a settings switch), has no control or text that is 0 px, off the screen, covered
 * or out of a touch's reach (ScreenCheck).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi", shadows = StandInSpeech.class)
public class WalkTest {
    /**
     * Each fault found, prefixed with the step where it was seen.
     */
    private final List<String> faults = new ArrayList<>();

    @Test
    public void eachScreenReachedFromTheDrawerCanBeUsed() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Start.pairedPhone(app);
        Start.bindableServices(app);
        // a weekly report in the day's events
        new HealthStore(app).insertNote(new EventRecord(System.currentTimeMillis() / 1000 - 60, 102, "{}"));
        // Built with no intent, as the launcher opens it; the band stored by pairedPhone keeps it
        // on the main screen, and nothing it starts is followed.
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle(main);
        check(main, "start");
        // Rows 8 and 9 are left out: in MainActivityTest row 8 sends a view intent for help and
        // row 9 finishes the main screen, so neither leaves a screen to check.
        for (int row : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 10}) {
            Start.tapDrawerRow(main, row);
            check(main, "drawer row " + row);
            if (row == 0) {
                tap(main, R.id.action_button);
                check(main, "dashboard, Events");
                tap(main, R.id.txtUiShowDate);
                check(main, "dashboard, month view");
            }
            if (row == 2) {
                tap(main, R.id.btn_settings);
                // The settings button shows a dialog whose list is its menu; item 0 is the entry
                // that starts the account settings screen.
                ListView menu = Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
                menu.performItemClick(menu.getChildAt(0), 0, 0);
                Start.settle(main);
                // Robolectric records the started intent but opens nothing, so the screen is built
                // from that very intent and checked on its own window.
                FragmentActivity account = Robolectric.buildActivity(FitnessPalsSettingsActivity.class,
                    Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
                Start.settle(account);
                check(account, "friends, Settings, Account settings");
            }
            if (row == 6) {
                tapPreference(main, "setting_auto_start_app");
                check(main, "settings, Start with the phone");
            }
        }
        // Comparing with an empty list, rather than asserting isEmpty, prints every collected
        // fault in the failure message.
        assertEquals(new ArrayList<String>(), faults);
    }

    private static void tap(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        Start.settle(activity);
    }

    private static void tapPreference(FragmentActivity activity, String key) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Scrolls the row into view first, so the click lands on a laid-out row as a
                // finger's would.
                list.setSelection(i);
                Start.settle(activity);
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                Start.settle(activity);
            }
        }
    }

    private void check(FragmentActivity activity, String where) {
        // getLatestDialog can return a dialog already closed at an earlier step, so only one still
        // showing is checked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            for (String f : ScreenCheck.faults(dialog.getWindow().getDecorView())) faults.add(where + ", dialog: " + f);
            // Dismissed so it neither covers the screen in this check nor is counted again at the
            // next one.
            dialog.dismiss();
        }
        View screen = activity.getWindow().getDecorView();
        for (String f : ScreenCheck.faults(screen)) faults.add(where + ": " + f);
    }
}
