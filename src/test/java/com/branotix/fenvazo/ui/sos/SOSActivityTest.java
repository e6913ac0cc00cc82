/*
 * Robolectric tests of the emergency flow. One test saves a contact through the settings screen,
 * then lets the SOS screen's countdown run on the main looper's virtual clock until a text goes to
 * that number. The other cancels the countdown and checks that no text is sent. Both read sent
 * messages from the shadow of the platform SmsManager.
 */
package com.branotix.fenvazo.ui.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.settings.EmergencySettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SOSActivityTest {

    /**
     * Looks the manager up on each call, so the assertions see the shadow of the current test's
     * application.
     */
    private static ShadowSmsManager sms() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(SmsManager.class));
    }

    @Test
    public void emergencyContactIsKeptThenSosCountsDownAndTextsIt() {
        // setup() drives the activity through create, start and resume, so its views exist before
        // they are clicked.
        EmergencySettingActivity setting = Robolectric.buildActivity(EmergencySettingActivity.class).setup().get();
        // an empty number is refused
        setting.findViewById(R.id.emergency_save).performClick();
        // The activity still running after the click means the empty input was refused rather than
        // saved.
        assertFalse(setting.isFinishing());
        ((EditText) setting.findViewById(R.id.emergency_name)).setText("Ann");
        ((EditText) setting.findViewById(R.id.emergency_phone)).setText("5550100");
        setting.findViewById(R.id.emergency_save).performClick();
        // The save shows only as a finishing activity with RESULT_OK; the stored contact is
        // checked later, through the number the SOS screen texts.
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(setting).getResultCode());

        SOSActivity sos = Robolectric.buildActivity(SOSActivity.class).setup().get();
        // The main looper is paused under Robolectric, so idleFor advances virtual time. After 2 s
        // nothing may be sent; after 4 s more (6 s in all) the text must be out. That places the
        // send between those two points.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("nothing is sent during the countdown", sms().getLastSentTextMessageParams());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(sms().getLastSentTextMessageParams());
        assertEquals("5550100", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(sos.getString(R.string.sos_sent), ((TextView) sos.findViewById(R.id.sos_status)).getText().toString());
    }

    @Test
    public void cancelStopsTheSos() {
        SOSActivity sos = Robolectric.buildActivity(SOSActivity.class).setup().get();
        sos.findViewById(R.id.sos_cancel).performClick();
        // Ten virtual seconds run well past the six that sufficed above, so a send still scheduled
        // after the cancel would show up here.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(sos.isFinishing());
        assertNull(sms().getLastSentTextMessageParams());
    }
}
