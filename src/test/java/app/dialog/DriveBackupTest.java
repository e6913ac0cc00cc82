package app.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.Fragment;

import app.fitness.AppSettings;
import app.fitness.StorageHelper;
import app.training.DayRecord;
import app.training.HealthStore;
import ble.BleUuids;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.TTSService;
import com.branotix.fenvazo.ui.history.WorkoutDetailsActivityTest;
import com.branotix.ilib.service.SensorService;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import driveserver.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drive backup from the drawer's transfer entry: sign in, back the database up, list the backups
 * and restore one, against the Drive replacement on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

    private Context context;
    private DriveServer drive;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void pairedBandAndDrive() throws Exception {
        WorkoutDetailsActivityTest.dropStore();
        context = RuntimeEnvironment.getApplication();
        drive = new DriveServer();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("drive_url", drive.start(0)).commit();
        // the band paired (the settings singletons bound to this test's application)
        StorageHelper.getInstance(context).saveDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:01", "Wristband HR"));
        // the services MainActivity binds, as Android hands them over
        for (Class<? extends Service> type : java.util.Arrays.asList(SensorService.class, TTSService.class, LocService.class)) {
            Intent intent = new Intent(context, type);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            services.add(service);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(context, type), service.get().onBind(intent));
        }
    }

    @After
    public void stopDrive() throws Exception {
        drive.stop();
        // the app closed: its screen and services go, and Google's sign-in with them
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        // the settings singletons bound to this application go with it, so the next test binds its own
        StorageHelper.instance = null;
        java.lang.reflect.Field settings = AppSettings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
    }

    /** Lets the Drive calls (on their worker thread) and the main looper run until done holds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private void saveDay(long date, long steps) {
        DayRecord day = new DayRecord();
        day.setDate(date);
        day.setStatus(1);
        day.setSteps(steps);
        new HealthStore(context).saveItem(day);
    }

    private long[] storedSteps() {
        return new HealthStore(context).listLogs(0, Long.MAX_VALUE / 2).stream().mapToLong(DayRecord::getSteps).toArray();
    }

    private void click(int button) {
        main.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void okOnLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two seconds of frames, as the display draws them (the drawer slides shut in them). */
    private void frames() {
        View decor = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 125; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Starts the main screen and taps the drawer's transfer row. */
    private void openTransferRow() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // the drawer's transfer row
        ListView rows = main.findViewById(2131231608);
        ((DrawerLayout) rows.getParent()).openDrawer(rows, false);
        rows.performItemClick(rows.getAdapter().getView(5, null, rows), 5, 5);
        frames();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(2131231196);
    }

    @Test
    public void backsUpListsAndRestoresTheDatabase() throws Exception {
        saveDay(1700006400L, 4321);
        openTransferRow();
        assertEquals(TransferFragment.class, shown().getClass());

        // start: confirm, sign in with Google, and the database goes up
        click(R.id.transfer_btn_start);
        okOnLatestDialog();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Completed.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        DriveServer.Entry backup = drive.files.values().stream().filter(e -> e.content.length > 0).findFirst().get();
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("q60_db_v01.db").toPath()), backup.content);

        // a day stored after the backup
        saveDay(1700092800L, 1234);
        assertEquals(2, storedSteps().length);

        // list: the backup is offered by its name, and restoring it puts the backed-up database back
        click(R.id.transfer_btn_list);
        until(() -> shown() instanceof RestoreFragment);
        ListView list = shown().getView().findViewById(R.id.restore_list);
        assertEquals(backup.metadata.getString("name"), list.getAdapter().getItem(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        click(R.id.restore_restore);
        okOnLatestDialog();
        until(() -> storedSteps().length == 1);
        assertArrayEquals(new long[] { 4321 }, storedSteps());
    }

    @Test
    public void anAuthorizationWhileTheWaitDialogIsShownKeepsThatDialog() throws Exception {
        openTransferRow();
        TransferFragment transfer = (TransferFragment) shown();
        // the wait dialog waits for the sensor service (it binds without creating it)
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, SensorService.class));
        transfer.handleTransferResult(2276, Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment wait = transfer.getChildFragmentManager().findFragmentByTag("DIALOG_WAIT_SYNC");
        assertTrue(wait instanceof ConnectingDialog);
        // a second authorization result while it is shown
        transfer.handleTransferResult(2276, Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wait, transfer.getChildFragmentManager().findFragmentByTag("DIALOG_WAIT_SYNC"));
        // the screen recreated while it is shown, then another result
        controller.recreate();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        transfer = (TransferFragment) shown();
        transfer.handleTransferResult(2276, Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(transfer.getChildFragmentManager().findFragmentByTag("DIALOG_WAIT_SYNC") instanceof ConnectingDialog);
    }
}
