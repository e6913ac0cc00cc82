/*
 * Sets a StepHostFragment's settings to the defaults with step index 3, saves its instance state,
 * and expects the bundle's "settings" string to equal settings.toString().
 */
package ui.remotedisplay;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.fitness.ProfileSettings;

/** The remote display settings editor. */
@RunWith(RobolectricTestRunner.class)
public class StepHostFragmentTest {

    @Test
    public void savedStateKeepsTheSettingsBeingEdited() {
        StepHostFragment host = new StepHostFragment();
        host.settings = ProfileSettings.createDefault(RuntimeEnvironment.getApplication());
        host.settings.setStepIndex(3);

        Bundle state = new Bundle();
        host.onSaveInstanceState(state);

        assertEquals(host.settings.toString(), state.getString("settings"));
    }
}
