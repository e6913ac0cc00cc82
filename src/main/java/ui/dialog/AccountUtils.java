package ui.dialog;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.fitness.UserProfile;
import com.branotix.fenvazo.ui.pals.FitnessPalsSettingsFragment;

/** The account checks of the settings screen (app.settings.ui.SettingsFragment). */
public class AccountUtils {

    /** Whether a user is logged in to the server (a user id and a current token). */
    public static boolean isLoggedIn(Context context) {
        return UserProfile.load(context).isLoggedIn();
    }

    /** The account's sync screen that the settings' sync button opens. */
    public static Fragment createFragment() {
        return FitnessPalsSettingsFragment.newInstance();
    }
}
