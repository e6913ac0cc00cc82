/*
 * Opens the share activity with no active network and checks the message dialog it shows. The
 * dialog is looked up by tag, its text and buttons are checked, and the test confirms that its
 * single button finishes the activity.
 */
package app.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.branotix.fenvazo.ui.history.DirectShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sns.SnsPlatform;

/** A message as the share screen shows its error: title, text, one button, and what it does. */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void shareWithoutNetworkSaysSoAndCloses() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline when the share screen starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The share type and workout id are the extras the activity reads. Id 1 needs no stored
        // workout for this path.
        Intent intent = new Intent(app, DirectShareActivity.class)
                .putExtra("share_type", SnsPlatform.STRAVA).putExtra("workout_id", 1L);
        DirectShareActivity activity = Robolectric.buildActivity(DirectShareActivity.class, intent).setup().get();
        // Idling lets the activity post and show its dialog fragment.
        shadowOf(Looper.getMainLooper()).idle();

        MessageDialog message = (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_MESSAGE");
        AlertDialog dialog = (AlertDialog) message.getDialog();
        assertEquals("Something went wrong", shadowOf(dialog).getTitle().toString());
        assertEquals("No network connection. Connect and try again.", shadowOf(dialog).getMessage().toString());
        // The negative button is hidden, so only the positive one is left.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // The activity is still open while the message is showing. Only the button closes it.
        assertFalse(activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
