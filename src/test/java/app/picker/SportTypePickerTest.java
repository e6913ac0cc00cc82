/*
 * Hosts SportTypeDialog in a small FragmentActivity that records the reported type and label, and
 * drives the picker through it. A preset sport shows the heart-rate reminder as a child dialog,
 * and the pick reaches the host only when the picker's own positive button is pressed. A custom
 * sport is named in a child input dialog and then listed, added to and deleted in the custom-type
 * list. Each step clicks a view and idles the main looper, so child dialog fragments are committed
 * before they are looked up by tag. Custom types persist in SportTypeSettings across picker
 * instances within one test.
 */
package app.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.branotix.fenvazo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sport-type picker as the plan editor opens it: a preset type behind the heart-rate reminder
 * (RemindHrDialog), and a custom type named through TextInputDialog, kept by SportTypeSettings and
 * listed, picked and deleted in TypeDialogFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class SportTypePickerTest {

    /** Takes the picked type, as PlanEditFragment does. */
    public static class Host extends FragmentActivity implements SportTypeDialog.WorkoutSelectListener {
        /**
         * Stays -1 until a pick is reported, so an assertion of -1 means nothing has reached the
         * host yet.
         */
        int type = -1;
        /**
         * Null until the first report.
         */
        String label;

        @Override
        public void onWorkoutSelected(int idx, String name) {
            type = idx;
            label = name;
        }

        @Override
        public void onDialogClosed() {
        }
    }

    /**
     * A new activity is built before each test, so no picked type carries over.
     */
    private Host host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The type and name are the day's current pick, passed to the picker along with the day
     * "Monday".
     */
    private SportTypeDialog open(int type, String name) {
        SportTypeDialog picker = SportTypeDialog.newInstance(type, "Monday", name);
        picker.show(host.getSupportFragmentManager(), "DIALOG_TRAINING_WEEK_TYPE");
        idle();
        return picker;
    }

    /**
     * Child dialogs live in the picker's own child fragment manager, not the activity's.
     */
    private static AlertDialog child(DialogFragment parent, String tag) {
        return (AlertDialog) ((DialogFragment) parent.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Presses the positive button, then idles so any dialog it opens or closes is committed.
     */
    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void presetTypeIsReportedOnceTheHeartRateReminderIsConfirmed() {
        SportTypeDialog picker = open(0, "");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        dialog.findViewById(R.id.SPORT_OUTDOOR_CYCLING).performClick();
        idle();

        AlertDialog remind = child(picker, "DIALOG_REMIND_HR");
        ShadowAlertDialog shadow = shadowOf(remind);
        assertEquals("Cycling", shadow.getTitle().toString());
        assertEquals("Wear the heart-rate strap for this sport?", shadow.getMessage().toString());
        press(remind);
        assertTrue(((CheckedTextView) dialog.findViewById(R.id.SPORT_OUTDOOR_CYCLING_CHECKED)).isChecked());
        // Confirming the reminder checks the row but reports nothing to the host.
        assertEquals(-1, host.type);

        press(dialog);
        // A preset reports its index (4 for outdoor cycling here) with an empty label.
        assertEquals(4, host.type);
        assertEquals("", host.label);
    }

    /**
     * Sets the text of the naming dialog's edit field and confirms it.
     */
    private void name(SportTypeDialog picker, String text) {
        AlertDialog input = child(picker, "EDIT_TYPE");
        ((EditText) input.findViewById(2131231312)).setText(text);
        press(input);
    }

    /**
     * Clicking the custom entry opens the list dialog under DIALOG_CUSTOM, and this returns that
     * dialog's list.
     */
    private ListView customTypes(SportTypeDialog picker) {
        picker.getDialog().findViewById(R.id.SPORT_OUTDOOR_OTHERS_CUSTOM).performClick();
        idle();
        return child(picker, "DIALOG_CUSTOM").findViewById(2131231624);
    }

    /**
     * Builds the row's view and reads its label text.
     */
    private static String label(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(2131232461)).getText().toString();
    }

    @Test
    public void customTypesAreNamedListedAndDeleted() {
        SportTypeDialog picker = open(0, "");
        picker.getDialog().findViewById(R.id.SPORT_OUTDOOR_OTHERS_CUSTOM).performClick();
        idle();
        // With no custom type saved yet, the custom entry opens the naming dialog directly, with
        // no list first.
        name(picker, "Rowing");
        assertEquals("Rowing", ((TextView) picker.getDialog().findViewById(R.id.SPORT_OUTDOOR_OTHER_CUSTOM_NAME)).getText().toString());
        press((AlertDialog) picker.getDialog());
        // A custom type is reported as index 2, together with its name.
        assertEquals(2, host.type);
        assertEquals("Rowing", host.label);

        // Opened again for that day: "Add new" names a second type.
        picker = open(2, "Rowing");
        ListView list = customTypes(picker);
        // Two rows: position 0 is the add row and position 1 is Rowing.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Rowing", label(list, 1));
        // Clicking row 0 opens the naming dialog for a new type.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        name(picker, "Kayak");
        press((AlertDialog) picker.getDialog());
        assertEquals("Kayak", host.label);

        // The type not in use can be deleted; the one in use is marked and kept.
        picker = open(2, "Kayak");
        list = customTypes(picker);
        assertEquals(3, list.getAdapter().getCount());
        // Row 2, Kayak, is the type in use, so its delete control is hidden.
        assertEquals(android.view.View.GONE, list.getAdapter().getView(2, null, list).findViewById(2131231693).getVisibility());
        list.getAdapter().getView(1, null, list).findViewById(2131231693).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Kayak", label(list, 1));
        // After the delete, one custom name remains stored.
        assertEquals(1, SportTypeSettings.load(host).getOutdoorNameCount());
    }
}
