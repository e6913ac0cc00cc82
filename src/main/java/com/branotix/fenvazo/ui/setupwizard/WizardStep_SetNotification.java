/*
 * Asks for notification listener access and moves on to WizardStep_Finished. onEnter disables next
 * and sets the steps. If access is already granted it hides the prompt and button, marks
 * notifications active, requests phone permissions with code 111 and posts refreshStatus;
 * otherwise it shows the warning text. The settings button opens the notification listener
 * settings with request code 1000, and onActivityResult repeats the granted path if access is now
 * on. onExit sets notifications active once more when access is enabled.
 */
package com.branotix.fenvazo.ui.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.util.AppUtils2;
import com.branotix.ilib.service.NotificationListener;
import com.branotix.fenvazo.R;
import wizard.BaseWizardStep;

public class WizardStep_SetNotification extends BaseWizardStep {

    private static final String TAG = WizardStep_SetNotification.class.getSimpleName();

    private Button settingsButton;
    private TextView statusText;

    @Keep
    public WizardStep_SetNotification() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity =
                (SetupWizardActivity)getActivity();
        SetupWizardFragment wizardFragment =
                (SetupWizardFragment)getWizardFragment();

        activity.setNextEnabled(false);
        setSteps(null, WizardStep_Finished.class);
        wizardFragment.setNavVisibility(View.INVISIBLE, View.VISIBLE);

        if (NotificationListener.isListenerEnabled(activity)) {
            statusText.setVisibility(View.INVISIBLE);
            settingsButton.setVisibility(View.INVISIBLE);

            activity.presenter.setNotificationsActive(true);
            AppUtils2.requestPhonePermissions(activity, 111);

            // Posted to the handler, so refreshStatus runs after onEnter returns and makes the
            // status text visible again with the granted message; the settings button stays
            // invisible.
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshStatus();
                }
            });
        }
        else {
            statusText.setText(activity.getLocalizedString(
                    R.string.setNotifications_warning_wizard));
        }
    }

    @Override
    public void onExit(int resultCode) {
        SetupWizardActivity activity =
                (SetupWizardActivity)getActivity();
        SetupWizardFragment wizardFragment =
                (SetupWizardFragment)getWizardFragment();

        wizardFragment.setNavVisibility(View.INVISIBLE, View.INVISIBLE);
        // Applied again on exit so the flag is set whenever access is on, even if it was granted
        // without passing through onActivityResult.
        if (NotificationListener.isListenerEnabled(activity)) {
            activity.presenter.setNotificationsActive(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 is the request code the settings button uses, so only the return from the
        // notification settings screen is handled here.
        if (requestCode == 1000) {
            SetupWizardActivity activity =
                    (SetupWizardActivity)getActivity();

            // If access is still off, nothing changes and the warning text and button stay as they
            // are.
            if (NotificationListener.isListenerEnabled(activity)) {
                activity.presenter.setNotificationsActive(true);
                AppUtils2.requestPhonePermissions(activity, 111);

                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshStatus();
                    }
                });
            }
        }
    }

    /** Access to notifications was granted: says so in place of the prompt. */
    private void refreshStatus() {
        // Returns early when onCreateView has not set statusText, since the call arrives through
        // the handler.
        if (statusText == null) return;
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.setnotifications_on);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        view = inflater.inflate(
                R.layout.setup_wizard_setnotification,
                container, false);
        statusText = (TextView)view.findViewById(
                R.id.message_text);

        settingsButton = (Button)view.findViewById(
                R.id.settings_button);
        settingsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;

                        intent = new Intent(
                    "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        // The result comes back through onActivityResult with request code 1000.
                        startActivityForResult(intent, 1000);
                    }
                });

        return view;
    }
}
