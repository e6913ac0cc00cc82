/*
 * Reads the UhOhEvent passed in the launching intent, picks the permission or the stopped message
 * from its issue, and wires the one button to the matching remedy before the activity closes.
 */
package com.branotix.fenvazo.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.util.AppUtils2;

import com.branotix.fenvazo.R;
import com.branotix.ilib.service.SensorService;
import com.branotix.ilib.service.UhOhEvent;

/**
 * Shown by UhOhEventReceiver for the app's own problems (group 1): the service was stopped or
 * killed, or a permission is missing. OK opens the app's settings for a missing permission, or
 * starts the service again.
 */
public class DialogAppProblem extends FragmentActivity {
    private UhOhEvent event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        event = getIntent().getParcelableExtra("event");
        setContentView(R.layout.n7f0b0025);
        // With no "event" extra the event is null, which counts as no permission problem, so the
        // stopped message and a service restart follow.
        boolean lacksPermission = event != null && event.issue == UhOhEvent.IssueType.APP_PERMISSION_LACKS;
        ((TextView) findViewById(R.id.title)).setText(R.string.app_problem_title);
        ((TextView) findViewById(R.id.message2)).setText(lacksPermission
            ? R.string.app_problem_permission : R.string.app_problem_stopped);
        findViewById(R.id.button1).setOnClickListener(v -> {
            if (lacksPermission) {
                // The package: URI points the system settings screen at this app's own details
                // page, where its permissions can be granted.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            } else {
                // The extras give the service the activity class, title, text and small icon for
                // its foreground notification.
                startService(new Intent(this, SensorService.class)
                    .setAction("com.branotix.ilib.service.ACTION_AUTO_START")
                    .putExtra("FRGND_NOTIFICATION_CLASS", MainActivity.class.getName())
                    .putExtra("FRGND_NOTIFICATION_TITLE", getString(R.string.app_name))
                    .putExtra("FRGND_NOTIFICATION_MESSAGE", getString(R.string.notification_connected_background))
                    .putExtra("FRGND_NOTIFICATION_IMAGEID", AppUtils2.getSmallIconRes()));
            }
            // Closes in both branches, so the dialog never stays open behind the settings screen
            // or the restarted service.
            finish();
        });
    }
}
