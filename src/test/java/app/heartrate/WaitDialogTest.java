/*
 * Stores one active training plan, binds the app's three services, and walks MainActivity to that
 * plan's detail page. It then changes the plan's level through the level dialog while the plan
 * worker thread's looper is paused. It checks that a non-cancelable wait dialog stays shown until
 * the worker runs, and that the new level is stored. settle follows each navigation step, and
 * shown finds the visible fragment it leads to.
 */
package app.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.fenvazo.ui.training_plan.PlanListFragment;
import com.branotix.fenvazo.ui.training_plan.TrainingPlanDetailFragment;
import com.branotix.ilib.service.SensorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import app.training.DataManager;
import app.training.TrainingPlan;
import ble.BleUuids;

/** A plan's level changed from its detail page: the wait indicator stays up while the plan is saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WaitDialogTest {
    /**
     * The Robolectric application; it is the context for settings, the plan store and the service
     * intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Does fifty short real sleeps, draining the main looper after each one (about half a second
     * in all), so results that background threads post back to the main thread get run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Walks the fragment tree depth-first, checking each fragment before its children, and returns
     * the first visible fragment of the type; it returns null if there is none.
     */
    private static <T> T shown(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
            T inner = shown(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** SensorService keeps the settings of this test's application for the whole process. */
    @After
    public void forgetTheSettingsCache() {
        // Nulling the static field keeps a later test from reusing the instance built around this
        // test's application.
        StorageHelper.instance = null;
    }

    @Test
    public void theWaitIndicatorStaysUpUntilTheNewLevelIsSaved() throws Exception {
        // The paired device and the reminder flag are written before the activity is built, so its
        // startup reads them.
        AppSettings.getInstance(app).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:25", "Wristband"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MA_KEY_REMINDER_MSG_SDK_26", true).commit();
        DataManager dm = new DataManager(app);
        // Every plan already stored gets status 2, so the plan saved below with status 1 is the
        // only one with that status.
        for (TrainingPlan earlier : dm.getAllRecords()) {
            earlier.setStatus(2);
            dm.updateRecord(earlier.getId(), earlier);
        }
        TrainingPlan stored = new TrainingPlan();
        long id = dm.saveRecord(stored);
        // The first day id is three days before today, so the plan covers days first to first+13
        // (14 days) and today is its fourth day.
        int first = util.NetworkUtils.toDayId(Calendar.getInstance().getTimeInMillis() / 1000L) - 3;
        TrainingPlan.WeekStats week = stored.generate(id, "Spring plan", first, first + 13);
        stored.fill(1200, 1800, 2400, week.days, 0);
        stored.setStatus(1);
        dm.replaceRecord(id, stored);
        // Each service is created and its binder registered with the shadow application, so
        // MainActivity's bindService calls connect to these instances.
        for (Class<? extends Service> type : java.util.Arrays.asList(SensorService.class, TTSService.class, LocService.class)) {
            Intent intent = new Intent(app, type);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), Robolectric.buildService(type, intent).create().get().onBind(intent));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectFunction(MainActivity.FUN_CHART);
        settle();
        ExpandableListView rows = shown(main.getSupportFragmentManager(), PlanListFragment.class).getView().findViewById(R.id.train_plan_listview);
        // The flat position of the first child of group 0; clicking that row opens the stored
        // plan.
        int position = rows.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getAdapter().getItemId(position));
        settle();
        shadowOf(main).clickMenuItem(R.id.menu_info);
        settle();
        TrainingPlanDetailFragment detail = shown(main.getSupportFragmentManager(), TrainingPlanDetailFragment.class);
        detail.getView().findViewById(R.id.change_level_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog levels = (AlertDialog) ((DialogFragment) detail.getChildFragmentManager().findFragmentByTag("PLAN_CHANGE_LEVEL")).getDialog();
        ListView list = levels.getListView();
        // For the stored plan, the level list opens with position 2 checked.
        assertEquals(2, list.getCheckedItemPosition());

        // the plan's worker is busy: the wait indicator shows, and no tap closes it
        Looper worker = null;
        // Finds the worker by thread name among all live threads; if there is none, worker stays
        // null and shadowOf fails below.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && "com.branotix.training_plan".equals(t.getName())) worker = ((HandlerThread) t).getLooper();
        }
        // Pausing holds the worker's queued tasks, so the save started by the level pick cannot
        // finish while the wait dialog is checked.
        shadowOf(worker).pause();
        list.performItemClick(list.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment wait = (DialogFragment) detail.getChildFragmentManager().findFragmentByTag("DIALOG_WAIT");
        assertTrue(wait.getDialog().isShowing());
        assertFalse(wait.isCancelable());

        // unPause lets the worker run the save; settle then lets the main thread take its result
        // and remove the wait dialog.
        shadowOf(worker).unPause();
        settle();
        assertNull(detail.getChildFragmentManager().findFragmentByTag("DIALOG_WAIT"));
        // Picking position 3 stored level 1.
        assertEquals(1, dm.getCachedRecord(id).getLevel());
    }
}
