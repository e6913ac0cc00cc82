/*
 * Drives the login screen in Robolectric: it fills the email and password through the single-line
 * input dialog, then presses submit. It checks that the terms dialog comes first, that declining
 * stores false under the agreement preference and opens no input dialog, and that agreeing stores
 * true and lets an input dialog appear. Every step clicks a view, runs the main looper until idle
 * so the fragment transaction commits, and then fetches the AlertDialog from its DialogFragment by
 * tag.
 */
package app.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.pals.MALoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The terms of use as the login screen asks for them before the first sign-in. */
@RunWith(RobolectricTestRunner.class)
public class TermOfUseDialogTest {

    /**
     * Runs the tasks queued on the main looper; dialog fragments appear only once their
     * transaction commits, so findFragmentByTag would find nothing without this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts unchecked: this throws if no fragment holds the tag, or if it is not a DialogFragment
     * showing an android.app.AlertDialog.
     */
    private static AlertDialog dialog(FragmentManager fm, String tag) {
        return (AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    /**
     * Clicking the field opens the input dialog under the login fragment's child manager; the text
     * goes into its edit field and the positive button confirms it.
     */
    private static void type(Fragment login, int field, String text) {
        login.getView().findViewById(field).performClick();
        idle();
        AlertDialog input = dialog(login.getChildFragmentManager(), "SINGLE_TAG");
        ((EditText) input.findViewById(2131231312)).setText(text);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void signInWaitsForTheTermsToBeAgreed() {
        MALoginActivity activity = Robolectric.buildActivity(MALoginActivity.class).setup().get();
        idle();
        Fragment login = activity.getSupportFragmentManager().findFragmentById(R.id.club_container);
        type(login, R.id.tx_email, "ann@example.com");
        type(login, R.id.tx_password, "secret1");
        FragmentManager fm = login.getChildFragmentManager();

        login.getView().findViewById(R.id.btn_submit).performClick();
        idle();
        AlertDialog terms = dialog(fm, "DIALOG_TERM_OF_USED");
        assertEquals(activity.getString(R.string.term_of_used), shadowOf(terms).getTitle().toString());
        terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The default is true, so this passes only if false was actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("MA_AGREE_TERM_OF_USED", true));
        assertNull(fm.findFragmentByTag("SINGLE_TAG"));

        login.getView().findViewById(R.id.btn_submit).performClick();
        idle();
        dialog(fm, "DIALOG_TERM_OF_USED").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("MA_AGREE_TERM_OF_USED", false));
        // The fragment under this tag was gone after declining, and it is present again once the
        // terms are agreed.
        assertNotNull(fm.findFragmentByTag("SINGLE_TAG"));
    }
}
