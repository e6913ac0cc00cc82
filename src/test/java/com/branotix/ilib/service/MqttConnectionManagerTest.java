/*
 * Tests MqttConnectionManager against a broker on localhost:1883, with a Paho MqttClient acting as
 * the care giver and subscribed to the band's whole topic tree. setUp binds the Paho Android
 * service through Robolectric, connects the care giver, builds the relay with a listener that
 * records release reasons, and points it at the test's band address. Everything the care giver
 * hears goes into a queue, and next() drains it until a message on the wanted subtopic arrives.
 * waitConnected polls isConnected while idling the main looper, where the Paho service reports.
 * tearDown resets the relay and then drops the care giver.
 */
package com.branotix.ilib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.fitness.AppSettings;
import mqtt.MqttConnection;
import mqtt.MqttMessage;

/** The remote-care relay against the mosquitto broker on this machine (.ci/run starts it). */
@RunWith(RobolectricTestRunner.class)
public class MqttConnectionManagerTest {
    // one band address per test run, so runs side by side on one broker don't hear each other
    private static final String BAND = String.format("00:18:8C:50:%02X:%02X",
            (ProcessHandle.current().pid() >> 8) & 0xff, ProcessHandle.current().pid() & 0xff);

    /**
     * Filled by Paho's callback thread and read by the test thread; each entry is {topic, UTF-8
     * payload}, and poll with a timeout lets the test wait for it.
     */
    private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    /**
     * Release reasons in the order onReleased reports them, compared whole against a list by the
     * tests.
     */
    private final List<Integer> released = new ArrayList<>();
    private MqttClient caregiver;
    private MqttConnectionManager relay;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android would bind the Paho service named in the manifest; Robolectric is told which one.
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent()));

        caregiver = new MqttClient("tcp://localhost:1883", "caregiver-" + UUID.randomUUID(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        caregiver.connect(options);
        // a state another run left retained on the broker is cleared first
        caregiver.publish(MqttConnectionManager.TOPIC_BASE + BAND + "/state", new byte[0], 1, true);
        // The "/#" wildcard covers both the state and the measure subtopics that the tests read.
        caregiver.subscribe(MqttConnectionManager.TOPIC_BASE + BAND + "/#", 1, (topic, message) ->
                received.add(new String[]{topic, new String(message.getPayload(), StandardCharsets.UTF_8)}));

        relay = new MqttConnectionManager(app, new MqttConnectionManager.ConnectionListener() {
            @Override
            public void onConnectionStateChanged(MqttConnection.ConnectionState newState, Throwable e) {
            }

            @Override
            public boolean isMessageAllowed(MqttMessage msg) {
                // Every message is allowed, so the relay filters nothing out.
                return true;
            }

            @Override
            public void onReleased(int reason) {
                released.add(reason);
            }
        });
        // Without a monitored device the relay would have no band address to build its topics
        // from.
        relay.updateMonitorDevice(new AppSettings.DeviceInfo((UUID) null, BAND, "Wristband HR"), false);
    }

    @After
    public void tearDown() throws Exception {
        if (relay != null) {
            relay.resetConnection();
        }
        caregiver.disconnectForcibly(1000);
        caregiver.close();
    }

    /** The Paho service works on threads of its own and reports on the main looper: idle it until it has. */
    private void waitConnected(boolean connected) throws InterruptedException {
        // At most 800 rounds of 25 ms, about 20 s, before the assertion below decides.
        for (int i = 0; i < 800 && relay.isConnected() != connected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(connected, relay.isConnected());
    }

    /** The care giver's next message on the topic (a state may be published again in between). */
    private String[] next(String topic) throws InterruptedException {
        // Each poll waits up to 20 s, and null is returned once one wait passes empty; messages on
        // other subtopics are consumed and dropped.
        for (String[] message = received.poll(20, TimeUnit.SECONDS); message != null; message = received.poll(20, TimeUnit.SECONDS)) {
            // Idling between messages lets the relay's main-looper callbacks advance while the
            // test waits.
            shadowOf(Looper.getMainLooper()).idle();
            if (message[0].equals(MqttConnectionManager.TOPIC_BASE + BAND + "/" + topic)) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void icuRequestRelaysStateAndLiveValuesUntilReleased() throws Exception {
        relay.setActive(true);
        relay.keepConnection(true, "ICUMON42", 600000L);
        waitConnected(true);

        // Consumes the state published on connect, so the next state read is the one the update
        // below causes.
        next("state");
        relay.updateSnrState(null, 2, 2, false);
        String[] update = next("state");
        // Skips repeated states until one carries snr 2; the loop also ends if next returns null.
        while (update != null && new JSONObject(update[1]).getInt("snr") != 2) {
            update = next("state"); // a state published twice on connect
        }
        assertEquals(2, new JSONObject(update[1]).getInt("snr"));

        relay.onMeasure(null, 72);
        // The measure payload holds the value as the string "72", not as a number.
        assertEquals("72", new JSONObject(next("measure")[1]).getString("value"));

        // The wildcard tag releases the held connection, which the relay reports as reason 0.
        relay.keepConnection(false, "ICUMON*", 0L);
        waitConnected(false);
        assertEquals(List.of(0), released);
    }

    @Test
    public void lastTagRunningOutReleasesWithReasonOne() throws Exception {
        relay.keepConnection(true, "ICUMON7", 1000L);
        waitConnected(true);
        // Advancing the looper 1500 ms passes the tag's 1000 ms hold, so it runs out and reason 1
        // is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitConnected(false);
        assertEquals(List.of(1), released);
        assertFalse(relay.isConnected());
    }
}
