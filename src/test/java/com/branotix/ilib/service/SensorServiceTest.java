package com.branotix.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import android.content.ComponentName;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.view.ViewGroup;
import android.widget.ListView;

import com.branotix.fenvazo.ui.LocService;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.TTSService;

import com.branotix.ilib.gcm.FcmTokenService;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.GenderTypes;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import com.branotix.bluetooth.le.profile.commands.DeviceSettings;
import com.branotix.bluetooth.le.profile.commands.Q6xHRMeasure;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ble.callback.BleCallbacks;
import app.ble.callback.ProfileListener;
import app.ble.gatt.BleGattConnection;
import app.fitness.AppSettings;
import app.fitness.ProfileSettings;
import app.fitness.StorageHelper;
import app.fitness.PairedUser;
import app.fitness.UserSettings;
import app.training.DataManager;
import app.training.DayRecord;
import band.StandInBand;
import ble.BleEnvironment;
import ble.BleUuids;
import palserver.PalServer;
import ui.remotedisplay.RemoteDisplayFragment;

/** SensorService against the stand-in band, started and bound as MainActivity does it. */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    // one band address per test run: the remote-care relay's topics on the shared broker carry it
    private static final String BAND = String.format("00:18:8C:51:%02X:%02X",
            (ProcessHandle.current().pid() >> 8) & 0xff, ProcessHandle.current().pid() & 0xff);
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> values = new CopyOnWriteArrayList<>();
    private final List<Integer> battery = new CopyOnWriteArrayList<>();
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private StandInBand band;
    private ServiceController<SensorService> controller;
    private SensorService service;

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
        }
    }

    /** A phone with Bluetooth LE on, the band paired; the service started, bound and connected, its live values asked for. */
    private void connect(String firmware) throws InterruptedException {
        connect(firmware, null);
    }

    private void connect(String firmware, java.util.function.Consumer<StandInBand> stored) throws InterruptedException {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleEnvironment.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        band = new StandInBand("Wristband HR", BAND, 77);
        band.firmware = firmware;
        if (stored != null) {
            stored.accept(band);
        }
        band.install();
        // the settings singletons bound to this test's application (an earlier test's outlive it)
        StorageHelper.getInstance(app).saveDevice(new AppSettings.DeviceInfo(BleUuids.VENDOR_CHARACTERISTIC_0X1066, band.address, band.name));

        Intent intent = new Intent(app, SensorService.class);
        controller = Robolectric.buildService(SensorService.class, intent).create().startCommand(0, 1);
        service = ((SensorService.SensorBinder) controller.get().onBind(intent)).getService();
        service.addDataListener(new BleCallbacks() {
            @Override
            public void onProfileValue(BleGattConnection connection, UUID uuid, Object value) {
                values.add(value);
            }

            @Override
            public void onStatus(BleGattConnection connection, int status) {
                battery.add(status);
            }
        });
        service.addStateListener(new ProfileListener() {
            @Override
            public void onStateChanged(BleGattConnection connection, int state) {
                states.add(state);
            }
        });
        service.scheduleConnect(1000);
        // the scan sees no band (the shadows give no scan results), so the service connects once it ends
        run(55000);
        // the resumed MainActivity asks for the band's live values
        service.startPpg("MainActivity");
        run(2000);
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void findsTheSavedBandConnectsAndHandsItsLiveValuesToTheListeners() throws Exception {
        // the manifest declares the service once (Android and the start create one per declaration)
        long declared = java.util.Arrays.stream(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services).filter(s -> s.name.equals(SensorService.class.getName())).count();
        assertEquals(1, declared);
        connect("1.0.1404.28C");
        assertEquals(2, service.getSyncState());
        assertEquals(77, (int) battery.get(0));

        band.notifyLive(768, 90, 1234, 56, 37, 72);
        run(1000);
        Q6xHRMeasure live = (Q6xHRMeasure) values.get(values.size() - 1);
        assertEquals(1234, live.getSteps(true));
        assertEquals(56000, live.getCalories(true));
        assertEquals(72, live.getHeartRate());
        assertTrue(states.contains(2));
    }

    @Test
    public void clockSettingsAndAlarmsLandInTheBandsMemory() throws Exception {
        connect("1.0.1404.28C");
        // the start-up sequence set the band's clock: a date frame (type 21) of day-since-2013 first
        byte[] clock = null;
        for (byte[] frame : band.commands) {
            if ((frame[3] & 0xff) == 21) {
                clock = frame;
            }
        }
        assertTrue(clock != null);
        long days = (System.currentTimeMillis() / 1000L - 1356998400L) / 86400L;
        assertEquals(days, (clock[4] & 0xff) | (clock[5] & 0xff) << 8, 1);

        band.notifyLive(0, 0, 10, 1, 0, 60);
        run(1000);
        DeviceSettings settings = new DeviceSettings().setUvAlert(5);
        settings.getAlarm(0).set((7 * 60 + 30) * 60, 0x7f, "Up");
        assertTrue(service.startMeasure(settings));
        run(6000);
        // UV alert 5 is record 2 (goals and reminders), a u16 of tenths at its byte 12
        int at = StandInBand.SETTINGS + 16 + 16 + 12;
        assertEquals(50, (band.memory.get(at) & 0xff) | (band.memory.get(at + 1) & 0xff) << 8);
        // the first alarm is record 1: its time in minutes, then further on its repeat days
        at = StandInBand.SETTINGS + 16;
        assertEquals(450, (band.memory.get(at) & 0xff) | (band.memory.get(at + 1) & 0xff) << 8);
    }

    @Test
    public void aPhoneNotificationReachesTheBandAsText() throws Exception {
        StorageHelper.getInstance(app).setNotificationsActive(true);
        // texts go to bands of the new protocol
        connect("3.3.1901.10P");
        band.notifyLive(0, 0, 10, 1, 0, 60);
        run(1000);

        Notification notification = new Notification.Builder(app, "c").setContentTitle("Ann")
                .setContentText("Lunch?\nAt noon").setWhen(1234L).build();
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification("com.google.android.gm", "com.google.android.gm", 1, null,
                0, 0, notification, Process.myUserHandle(), null, 1234L));
        run(3000);

        StringBuilder text = new StringBuilder();
        for (byte[] frame : band.commands) {
            if ((frame[3] & 0xff) == 0x8b) {
                text.append(new String(frame, 4, frame.length - 4, StandardCharsets.ISO_8859_1));
            }
        }
        assertTrue(text.toString(), text.toString().contains("Lunch?"));
    }

    @Test
    public void aSyncDownloadsTheBandsStoredRecordsIntoTheDayTheDashboardsRead() throws Exception {
        freshStore();
        // the band's clock started ten minutes after the midnight an hour ago (its records on that day
        // and in the past at any hour); its first stored record (an action record, type 4, in the
        // first page of the record region) holds 120 steps a second apart from clock 0 on, the
        // second (a list record, type 7) the day's step counter, 240, at 121 s (clock in us, CSR word order)
        long day = util.NetworkUtils.getDayStart(System.currentTimeMillis() / 1000 - 3600);
        connect("1.0.1404.28C", b -> {
            b.clockSeconds = (System.currentTimeMillis() / 1000 - day - 600) * 1000000L >> 16;
            b.recordCount = 2;
            int page = 0x40000;
            b.memory.put(page, (byte) 4);
            for (int i = 1; i < 8; i++) {
                b.memory.put(page + i, (byte) 0);
            }
            for (int i = 8; i < 128; i++) {
                b.memory.put(page + i, (byte) 50);
            }
            long clock = 121000000L;
            int[] list = {7, 0, 0, 0, (int) (clock >> 16) & 0xff, (int) (clock >> 24) & 0xff, (int) clock & 0xff,
                    (int) (clock >> 8) & 0xff, 0x00, 0x02, 240, 0};
            for (int i = 0; i < list.length; i++) {
                b.memory.put(page + 128 + i, (byte) list[i]);
            }
        });
        List<String> sync = new CopyOnWriteArrayList<>();
        service.addMeasureListener(new BaseListener() {
            @Override
            public void onConnectionEvent(BleGattConnection connection, int count, int status) {
                sync.add("begin " + count + " " + status);
            }

            @Override
            public void onGattStatus(BleGattConnection connection, int valid) {
                sync.add("end " + valid);
            }

            @Override
            public void onDataReceived(BleGattConnection connection, Object record, int status) {
            }

            @Override
            public void onMessage(int msgId, Object arg1) {
                sync.add("analysed");
            }

            @Override
            public void onProgress(int percent, util.DownloadProgress status) {
            }
        });
        band.notifyLive(0, 0, 10, 1, 0, 60);
        run(1000);
        assertTrue(service.requestSyncIfReady());
        run(30000);
        // the band's two records came down and went to the tracker, and the sync ended with them
        assertEquals(List.of("begin 2 0", "end 2"), sync.subList(0, 2));
        // the tracker's analysis (a thread of its own) wrote the record's steps into the day record
        for (int i = 0; i < 600 && !sync.contains("analysed"); i++) {
            run(100);
        }
        DayRecord record = new DataManager(app).getItemAt(day, 1);
        assertEquals(240, record.getSteps());
    }

    @Test
    public void theTimedSyncWaitsWhileTheBandShowsAScreenOfItsMode7() throws Exception {
        // the service's alarms go off as the clock passes them; a band whose firmware syncs while it
        // counts steps, with a record stored once connected
        ShadowAlarmManager.setAutoSchedule(true);
        connect("3.3.1805.03P");
        band.recordCount = 1;
        List<String> sync = new CopyOnWriteArrayList<>();
        service.addMeasureListener(new BaseListener() {
            @Override
            public void onConnectionEvent(BleGattConnection connection, int count, int status) {
                sync.add("begin " + count + " " + status);
            }

            @Override
            public void onGattStatus(BleGattConnection connection, int valid) {
            }

            @Override
            public void onDataReceived(BleGattConnection connection, Object record, int status) {
            }

            @Override
            public void onMessage(int msgId, Object arg1) {
            }

            @Override
            public void onProgress(int percent, util.DownloadProgress status) {
            }
        });
        // on a screen of the band's mode 7 (the app's UI mode 5) the sync ticks, 10 s apart, start no download
        band.screen = 0x0701;
        band.notifyLive(0, 0, 10, 1, 0, 60);
        run(40000);
        assertEquals(List.of(), sync);
        // back on a screen of its normal mode, the next tick starts it
        band.screen = 0x0300;
        band.notifyLive(0, 0, 10, 1, 0, 60);
        run(30000);
        assertEquals(List.of("begin 1 0"), sync.subList(0, Math.min(1, sync.size())));
    }

    /** A store of the test's own (the database singletons outlive an earlier test's application). */
    private static void freshStore() throws Exception {
        for (String[] f : new String[][] { { "app.training.HealthStore", "dataManager" }, { "app.training.DataManager", "database" } }) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void syncsAskedForRightAfterEachConnectSaveTheirDaysAndKeepTheBandsFirmwareVersion() throws Exception {
        freshStore();
        // a band that takes 0.3 s to answer each device information read; its clock started ten
        // minutes after the midnight an hour ago
        long day = util.NetworkUtils.getDayStart(System.currentTimeMillis() / 1000 - 3600);
        connect("1.0.1404.28C", b -> {
            b.clockSeconds = (System.currentTimeMillis() / 1000 - day - 600) * 1000000L >> 16;
            b.recordCount = 0;
            b.infoDelay = 300;
        });
        List<String> analysed = new CopyOnWriteArrayList<>();
        service.addMeasureListener(new BaseListener() {
            @Override
            public void onConnectionEvent(BleGattConnection connection, int count, int status) {
            }

            @Override
            public void onGattStatus(BleGattConnection connection, int valid) {
            }

            @Override
            public void onDataReceived(BleGattConnection connection, Object record, int status) {
            }

            @Override
            public void onMessage(int msgId, Object arg1) {
                analysed.add("analysed");
            }

            @Override
            public void onProgress(int percent, util.DownloadProgress status) {
            }
        });
        for (int k = 0; k < 3; k++) {
            // each sync finds one more stored list record: the day's step counter, 100 more, a minute later
            long clock = (121 + 60 * k) * 1000000L;
            int steps = 240 + 100 * k;
            int[] list = {7, 0, 0, 0, (int) (clock >> 16) & 0xff, (int) (clock >> 24) & 0xff, (int) clock & 0xff,
                    (int) (clock >> 8) & 0xff, 0x00, 0x02, steps & 0xff, steps >> 8};
            for (int i = 0; i < list.length; i++) {
                band.memory.put(0x40000 + 128 * k + i, (byte) list[i]);
            }
            band.recordCount = k + 1;
            // asked for as soon as the band measures after its (re)connect; each sync reconnects twice
            analysed.clear();
            boolean asked = false;
            for (int i = 0; i < 1200 && analysed.isEmpty(); i++) {
                if (!asked && service.getSyncState() == 2) {
                    band.notifyLive(0, 0, 10, 1, 0, 60);
                    asked = service.requestSyncIfReady();
                }
                run(100);
                // the version the tracker's analysis reads (from its own thread, at any time) stays the band's
                assertEquals(band.firmware, service.getAppState().getFirmwareInfo().version);
            }
            // the sync's analysis ran to its end and saved the day, which holds the band's day count
            // (a resumed day keeps the steps saved before the new ones)
            assertEquals("sync " + k, List.of("analysed"), analysed);
            run(3000);
            assertEquals("sync " + k, steps, new DataManager(app).getItemAt(day, 1).getSteps());
        }
    }

    @Test
    public void aRemoteCareRequestIsRelayedThroughTheBrokerAndItsAckComesBack() throws Exception {
        // the wearer signed in at the maker's server (its stand-in), which passes acks on to the
        // relay broker (the mosquitto .ci/run starts); care giver 77 in the wearer's care list
        PalServer server = new PalServer();
        server.relayBroker = "tcp://localhost:1883";
        NetworkInit.init(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        ApiClient.bindThirdParty("wearer@example.org", "pw", "Wearer", GenderTypes.GenderCode.FEMALE, r -> { }).sendSync();
        UserSettings care = UserSettings.get(app);
        PairedUser giver = new PairedUser();
        giver.userId = 77;
        care.addUser(giver);
        UserSettings.saveToPrefs(app, care);
        // Android would bind the Paho service named in the manifest; Robolectric is told which one
        MqttService paho = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), paho.onBind(new Intent()));
        MqttClient caregiver = new MqttClient("tcp://localhost:1883", "giver-" + UUID.randomUUID(), new MemoryPersistence());
        caregiver.connect();
        // a state an earlier run left retained on the broker is cleared first
        caregiver.publish("@indicator/icu/" + BAND + "/state", new byte[0], 1, true);
        BlockingQueue<String[]> heard = new LinkedBlockingQueue<>();
        caregiver.subscribe("@indicator/icu/#", 1, (topic, message) ->
                heard.add(new String[]{topic, new String(message.getPayload(), StandardCharsets.UTF_8)}));
        // the local broadcasts reach this test's service alone (the manager is a singleton that holds
        // the receivers of services earlier tests left running)
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        String ref = UUID.randomUUID().toString();
        try {
            connect("1.0.1404.28C");
            band.notifyLive(0, 0, 10, 1, 0, 72);
            run(1000);

            // the care giver's request arrives as a push, which hands it on to the service
            FcmTokenService.deliver(app, "icareu", "{\"userId\":77,\"ref\":\"" + ref + "\",\"flags\":2,\"msgId\":5,\"duration\":60}");
            String state = null;
            JSONObject ack = null;
            for (int i = 0; i < 300 && (state == null || ack == null); i++) {
                run(100);
                for (String[] m = heard.poll(); m != null; m = heard.poll()) {
                    if (m[0].equals("@indicator/icu/" + band.address + "/state") && !m[1].isEmpty()) {
                        state = m[1];
                    } else if (m[0].equals("@indicator/icu/mon_ack") && m[1].contains(ref)) {
                        ack = new JSONObject(m[1]);
                    }
                }
            }
            // the relay holds the band's link state for the care giver, and the ack answers the request: accepted
            assertEquals(2, new JSONObject(state).getInt("snr"));
            assertEquals(ref, ack.getString("ref"));
            assertEquals(5, ack.getLong("msgId"));
            assertEquals(0, ack.getInt("result"));
        } finally {
            caregiver.disconnectForcibly(1000);
            caregiver.close();
            server.stop();
            NetAccessToken.setCurrent(null);
        }
    }

    @Test
    public void theBandsScreensEditedOnTheRemoteDisplayAreWrittenToTheBand() throws Exception {
        connect("1.0.1404.28C");
        band.notifyLive(0, 0, 10, 1, 0, 60);
        run(1000);
        // MainActivity and the settings sync bind the services as Android hands them over
        Intent intent = new Intent(app, SensorService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, SensorService.class),
                controller.get().onBind(intent));
        for (Class<? extends android.app.Service> type : List.of(TTSService.class, LocService.class)) {
            Intent i = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, type),
                    Robolectric.buildService(type, i).create().get().onBind(i));
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        run(2000);
        RemoteDisplayFragment screen = new RemoteDisplayFragment();
        assertTrue(main.get().replaceFragmentWithBack(screen));
        run(1000);
        // the list, the repeat time and the sync row show on the screen
        for (int id : new int[] { com.branotix.fenvazo.R.id.list_area, com.branotix.fenvazo.R.id.repeat_value,
                com.branotix.fenvazo.R.id.sync_button }) {
            assertTrue(screen.getView().findViewById(id).getGlobalVisibleRect(new android.graphics.Rect()));
        }

        // the first screen switched on the list, then Up: asked to send, the user says yes
        ListView list = (ListView) ((ViewGroup) screen.getView().findViewById(com.branotix.fenvazo.R.id.list_area)).getChildAt(0);
        boolean on = !list.isItemChecked(0);
        shadowOf(list).performItemClick(0);
        shadowOf(main.get()).clickMenuItem(android.R.id.home);
        run(500);
        androidx.fragment.app.DialogFragment ask = (androidx.fragment.app.DialogFragment)
                screen.getChildFragmentManager().findFragmentByTag("DIALOG_ASK_SYNC_SETTING");
        ((android.app.AlertDialog) ask.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        run(8000);

        // settings record 0 holds the screens shown as a mask at its byte 12 (CSR: high half first)
        int at = StandInBand.SETTINGS + 12;
        int low = (band.memory.get(at + 2) & 0xff) | (band.memory.get(at + 3) & 0xff) << 8;
        assertEquals(on, (low & 1) != 0);
        assertEquals(on, ProfileSettings.load(app).getItem(0).state >= 1);
        main.pause().stop().destroy();
    }
}
