/*
 * Runs the phone-to-phone transfer between two ConnectionManager instances in one process, over
 * real loopback sockets. Sender uses a new manager of its own, and Receiver uses the one from
 * getInstance(); both record the statuses their manager reports. The tests poll those statuses
 * with until, which also advances the Robolectric main looper so posted callbacks run. loopback()
 * must run first in each test, because it stores the addresses and fresh ports and then calls
 * init. Each test stops the managers it started in a finally block and removes its listener from
 * the shared manager.
 */
package app.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The phone-to-phone transfer on this machine (loopback): the transfer screen's Install opens the
 * receive screen, which finds the other phone's announcement, asks once for the password that
 * phone shows and takes its records in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTransferTest {

    /** The other phone's screen: shows the password, and sends its files once this one connects. */
    static class Sender implements ConnectionManager.NetworkStateListener {
        /**
         * A manager of its own, separate from the getInstance() one the receiver uses, so both
         * sides can run in one process at once.
         */
        final ConnectionManager manager = new ConnectionManager();
        ArrayList<File> files;
        volatile String password;
        final List<Integer> statuses = new CopyOnWriteArrayList<>();

        /**
         * The list is copy-on-write so the test thread can read it while callbacks add to it.
         */
        public void onTransferStatus(int status, int packetCount, int transferCount) { statuses.add(status); }
        /**
         * Answers each connecting receiver by giving its manager the file count and the files,
         * then sending prepare result 0, so files must be set before the peer connects.
         */
        public void onPeerConnected(String address) {
            manager.setFileCount(files.size());
            manager.setFiles(files);
            manager.sendPrepareResult(0);
        }
        public void onTargetAddressFound(String address, int port) { }
        public void onChunkSent() { }
        public void setTotalCount(int count) { }
        public void onDataChunk(byte[] data) { }
        /**
         * Keeps the text after the "Password: " prefix; a status text shorter than that prefix
         * would throw.
         */
        public void onStatusMessage(String text) { password = text.substring("Password: ".length()); }
        public void onErrorMessage(String text) { }
        public void onDialogAction(int action) { }
        public void onNetworkUnavailable() { }
    }

    /**
     * This phone's receive side: connects to the first sender it hears with the password typed; a
     * failure dialog counts as failed (7).
     */
    static class Receiver implements ConnectionManager.NetworkStateListener {
        /**
         * The shared instance that loopback() prepares through init; tests remove this listener
         * afterwards so it does not hear events from later tests.
         */
        final ConnectionManager manager = ConnectionManager.getInstance();
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        volatile int total;
        volatile String typed;

        public void onTransferStatus(int status, int packetCount, int transferCount) { statuses.add(status); }
        public void onPeerConnected(String address) { }
        /**
         * Sets the typed password before connecting to the announced address, so typed must be set
         * before start(1) lets an announcement arrive.
         */
        public void onTargetAddressFound(String address, int port) {
            manager.checkPassword(typed);
            manager.connect(address);
        }
        public void onChunkSent() { }
        public void setTotalCount(int count) { total = count; }
        public void onDataChunk(byte[] data) { }
        public void onStatusMessage(String text) { }
        public void onErrorMessage(String text) { }
        /**
         * Any dialog action is recorded as 7, the failed status these tests check for.
         */
        public void onDialogAction(int action) { statuses.add(7); }
        public void onNetworkUnavailable() { }
    }

    /** Both phones on this machine: broadcast, announced address and ports on loopback. */
    private static Context loopback() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("transfer_broadcast_address", "127.0.0.1")
                .putString("transfer_local_address", "127.0.0.1")
                .putString("transfer_udp_port", Integer.toString(freePort()))
                .putString("transfer_tcp_port", Integer.toString(freePort())).commit();
        ConnectionManager.init(context);
        return context;
    }

    /**
     * Binds port 0 so the system picks an unused port, then closes the socket and returns its
     * number; the port is only known to be free at that moment.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs up to 500 rounds of 10 ms real sleep, so socket threads can progress, plus 100 ms of
     * main looper time. That is about 5 s real time; the final assert fails the test if done still
     * does not hold.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private static void saveDay(Context context, long date, long steps) {
        DayRecord day = new DayRecord();
        day.setDate(date);
        day.setStatus(1);
        day.setSteps(steps);
        new HealthStore(context).saveItem(day);
    }

    private static long[] storedSteps(Context context) {
        return new HealthStore(context).listLogs(0, Long.MAX_VALUE / 2).stream().mapToLong(DayRecord::getSteps).toArray();
    }

    /**
     * Keeps shown AlertDialogs whose custom frame has an EditText as its first child, so the test
     * can count how often the password was asked for.
     */
    private static List<Dialog> passwordPrompts() {
        List<Dialog> prompts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.findViewById(android.R.id.custom) != null
                    && ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0) instanceof EditText) prompts.add(d);
        }
        return prompts;
    }

    @Test
    public void theReceiveScreenAsksOnceAndTakesTheOtherPhonesRecords() throws Exception {
        // Empties the store, so only this test's two days exist.
        WorkoutDetailsActivityTest.dropStore();
        Context context = loopback();
        // the other phone's records: one day, packed as its transfer screen packs them
        Sender sender = new Sender();
        saveDay(context, 1700006400L, 5678);
        // Exports from 0 to now in seconds before the second day is saved, so the sender's files
        // hold only the 5678-step day.
        sender.files = new HealthStore(context).exportFiles(0, System.currentTimeMillis() / 1000, false);
        // this phone's own day, in the range the other phone's records replace
        saveDay(context, 1700092800L, 99);

        StorageHelper.getInstance(context).saveDevice(
                new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, "00:18:8C:50:00:01", "Wristband HR"));
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        // Registers each created service's binder, so MainActivity's bindService calls receive
        // these instances.
        for (Class<? extends Service> type : Arrays.asList(SensorService.class, TTSService.class, LocService.class)) {
            Intent intent = new Intent(context, type);
            services.add(Robolectric.buildService(type, intent).create());
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(context, type), services.get(services.size() - 1).get().onBind(intent));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            MainActivity main = controller.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            ListView rows = main.findViewById(2131231608);
            ((DrawerLayout) rows.getParent()).openDrawer(rows, false);
            rows.performItemClick(rows.getAdapter().getView(5, null, rows), 5, 5);
            View decor = main.getWindow().getDecorView();
            Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
            // Draws 125 frames of 16 ms, two seconds in all, onto an offscreen canvas so the
            // drawer can finish closing before the install button is tapped.
            for (int i = 0; i < 125; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                decor.draw(canvas);
            }
            main.findViewById(R.id.transfer_btn_install).performClick();
            // The install button must replace the shown fragment with HomeFragment before the home
            // screen's child can be tapped.
            until(() -> main.getSupportFragmentManager().findFragmentById(2131231196) instanceof HomeFragment);
            Fragment home = main.getSupportFragmentManager().findFragmentById(2131231196);
            ((ViewGroup) home.getView()).getChildAt(2).performClick();

            // The sender starts only after the receive screen is open, so its announcements reach
            // that screen.
            sender.manager.addListener(sender);
            sender.manager.start(0);
            // the other phone announces itself each second
            for (int i = 0; i < 40; i++) {
                // Forty rounds of 100 ms, about four seconds, let several announcements arrive; a
                // single prompt afterwards shows the screen asks only once.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals(1, passwordPrompts().size());
            AlertDialog prompt = (AlertDialog) passwordPrompts().get(0);
            ((EditText) ((ViewGroup) prompt.findViewById(android.R.id.custom)).getChildAt(0)).setText(sender.password);
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Only the sender's 5678 remains: the local 99-step day in that range is gone.
            until(() -> storedSteps(context).length == 1);
            assertArrayEquals(new long[] { 5678 }, storedSteps(context));
        } finally {
            // Stops the sender and tears down the screen and services even when an assertion
            // fails, so sockets and bindings do not carry into the next test.
            sender.manager.stop();
            controller.pause().stop().destroy();
            for (ServiceController<? extends Service> service : services) service.destroy();
        }
    }

    @Test
    public void aFileThatCannotBeReadEndsTheTransferAsFailedOnBothPhones() throws Exception {
        Context context = loopback();
        File day = new File(context.getCacheDir(), "day.bin");
        Files.write(day.toPath(), new byte[] { 1, 2, 3 });
        Sender sender = new Sender();
        // The second file is never written, so the sender cannot read it during the transfer.
        sender.files = new ArrayList<>(Arrays.asList(day, new File(context.getCacheDir(), "gone.bin")));
        Receiver receiver = new Receiver();
        receiver.manager.addListener(receiver);
        sender.manager.addListener(sender);
        try {
            sender.manager.start(0);
            // The password is read after start(0) and before the receiver starts, so Receiver has
            // it when it hears the announcement.
            receiver.typed = sender.password;
            receiver.manager.start(1);
            // Waits for either ending status. The 300 ms sleep then lets late statuses arrive
            // before checking that neither side reported 6, the status the header test waits for
            // after a complete stream.
            until(() -> receiver.statuses.contains(6) || receiver.statuses.contains(7));
            Thread.sleep(300);
            assertFalse(receiver.statuses.contains(6));
            assertFalse(sender.statuses.contains(6));
        } finally {
            sender.manager.stop();
            receiver.manager.stop();
            receiver.manager.removeListener(receiver);
        }
    }

    @Test
    public void aPhoneThatTypesAnotherPasswordGetsNoFiles() throws Exception {
        Context context = loopback();
        File day = new File(context.getCacheDir(), "day.bin");
        Files.write(day.toPath(), new byte[] { 1, 2, 3 });
        Sender sender = new Sender();
        sender.files = new ArrayList<>(Arrays.asList(day));
        Receiver receiver = new Receiver();
        receiver.manager.addListener(receiver);
        sender.manager.addListener(sender);
        try {
            sender.manager.start(0);
            // Chooses a value that differs from the sender's password either way.
            receiver.typed = sender.password.equals("1234") ? "4321" : "1234";
            receiver.manager.start(1);
            // Both sides must report 7, and total staying 0 shows setTotalCount was never reached
            // on the receiver.
            until(() -> sender.statuses.contains(7) && receiver.statuses.contains(7));
            assertFalse(receiver.statuses.contains(6));
            assertEquals(0, receiver.total);
        } finally {
            sender.manager.stop();
            receiver.manager.stop();
            receiver.manager.removeListener(receiver);
        }
    }

    @Test
    public void aHeaderThatArrivesInTwoPartsIsReadWhole() throws Exception {
        loopback();
        Receiver receiver = new Receiver();
        receiver.manager.addListener(receiver);
        // A bare ServerSocket on the receiver's TCP port plays the sending phone, so the bytes can
        // be written by hand.
        try (ServerSocket sender = new ServerSocket(receiver.manager.getTcpPort())) {
            receiver.manager.connect("127.0.0.1");
            try (Socket socket = sender.accept()) {
                OutputStream out = socket.getOutputStream();
                // the count packet (2, size 4, 1 file) split inside its id, then the end packet (4, size 0)
                out.write(new byte[] { 0, 0 });
                out.flush();
                // The pause makes the first two id bytes arrive on their own, so the receiver has
                // to keep reading until the header is whole.
                Thread.sleep(200);
                out.write(new byte[] { 0, 2, 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0, 4, 0, 0, 0, 0 });
                out.flush();
                until(() -> receiver.statuses.contains(6));
            }
            // A total of 1 comes from the count packet's single file, which shows the split header
            // was read as one.
            assertEquals(1, receiver.total);
        } finally {
            receiver.manager.stop();
            receiver.manager.removeListener(receiver);
        }
    }

    @Test
    public void theReceiveSideFailsWhenItsPortIsTaken() throws Exception {
        loopback();
        Receiver receiver = new Receiver();
        receiver.manager.addListener(receiver);
        // Holding the receiver's UDP port leaves start(1) unable to bind it, and that must end in
        // status 7.
        try (DatagramSocket taken = new DatagramSocket(receiver.manager.getUdpPort())) {
            receiver.manager.start(1);
            until(() -> receiver.statuses.contains(7));
        } finally {
            receiver.manager.stop();
            receiver.manager.removeListener(receiver);
        }
    }

    @Test
    public void theSendSideFailsWhenItsPortIsTaken() throws Exception {
        loopback();
        Sender sender = new Sender();
        sender.manager.addListener(sender);
        // Holding the sender's TCP port must make start(0) fail the same way.
        try (ServerSocket taken = new ServerSocket(sender.manager.getTcpPort())) {
            sender.manager.start(0);
            until(() -> sender.statuses.contains(7));
        } finally {
            sender.manager.stop();
            sender.manager.removeListener(sender);
        }
    }
}
