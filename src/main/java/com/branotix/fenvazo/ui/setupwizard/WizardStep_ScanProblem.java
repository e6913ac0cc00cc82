/*
 * Explains a failed scan or connection and lets the user go back and scan again. onEnter checks
 * mBleResultCode: 2 shows a connect-failed title with HTML preparation steps, and any other value
 * shows a bulleted checklist. The checklist has a tappable location item only when BtUtils reports
 * location is needed, and its final configuration bullet appears only when the activity already
 * has a device. The next step is the scan step when a device is ready, otherwise the status check
 * step.
 */
package com.branotix.fenvazo.ui.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ble.BtUtils;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.setupwizard.wizardcore.PersistProperty;

public class WizardStep_ScanProblem extends wizard.BaseWizardStep {
    private static final String TAG = WizardStep_ScanProblem.class.getSimpleName();

    @PersistProperty private int mBleResultCode;

    private TextView titleText;
    private TextView detailText;

    /**
     * Constructs a new fragment.
     */
    @Keep
    public WizardStep_ScanProblem() {
    }

    /**
     * Adds a newline at half text size, leaving a half-height gap after each item.
     */
    private void appendSmallLine(SpannableStringBuilder text) {
        int start = text.length();
        text.append("\n");
        text.setSpan(new RelativeSizeSpan(0.5f), start, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Each bullet's span starts at the length recorded before its text is appended and covers the
     * text plus its trailing gap.
     */
    private CharSequence buildMessage(boolean includeButtons) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(getString(R.string.scan_failure_check)).append("\n");
        appendSmallLine(text);
        if (BtUtils.isLocationNeeded(getActivity())) {
            int span = text.length();
            text.append(getString(R.string.scan_failure_check_location)).append("\n");
            appendSmallLine(text);
            text.setSpan(new BulletSpan(10), span, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            String replaceWith = getString(R.string.wizard_location_needed);
            // The search starts at this bullet's start, so only the location-settings phrase
            // inside this item becomes tappable. If the phrase is missing, no link is added.
            int start = text.toString().indexOf(replaceWith, span);
            if (start >= 0) {
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }, start, start + replaceWith.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // Without LinkMovementMethod the TextView would not pass taps to the
                // ClickableSpan.
                detailText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        int span = text.length();
        text.append(getString(R.string.scan_failure_check_power)).append("\n");
        appendSmallLine(text);
        text.setSpan(new BulletSpan(10), span, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        span = text.length();
        text.append(getString(R.string.scan_failure_mfl_on)).append("\n");
        appendSmallLine(text);
        text.setSpan(new BulletSpan(10), span, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        span = text.length();
        text.append(getString(R.string.scan_failure_retry)).append("\n");
        appendSmallLine(text);
        text.setSpan(new BulletSpan(10), span, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // The configuration bullet comes last, so it has no trailing newline or gap.
        if (includeButtons) {
            span = text.length();
            text.append(getString(R.string.scan_failure_config));
            text.setSpan(new BulletSpan(10), span, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        Class<? extends wizard.BaseWizardStep> next;
        boolean isDeviceKnown = activity.deviceReady;
        next = isDeviceKnown ? WizardStep_Scan.class : WizardStep_CheckStatus.class;
        setNextStep(next, null);

        // Code 2 means the scan step timed out while connecting.
        if (mBleResultCode == 2) {
            titleText.setText(activity.getLocalizedString(R.string.wizard_connect_failed));
            // Four localized strings, one per paragraph, with the first in bold.
            String html = String.format("<p><b>%1$s</b></p><p>%2$s</p><p>%3$s</p><p>%4$s</p>",
                    activity.getLocalizedString(R.string.prepare_connection),
                    activity.getLocalizedString(R.string.prepare_steps_1),
                    activity.getLocalizedString(R.string.prepare_steps_2),
                    activity.getLocalizedString(R.string.prepare_steps_3));
            detailText.setText(Html.fromHtml(html));
        } else {
            titleText.setText(getString(R.string.scan_failure_title));
            detailText.setText(buildMessage(isDeviceKnown));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_scan_problem, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleText = (TextView) view.findViewById(R.id.id_title);
        detailText = (TextView) view.findViewById(R.id.id_detail);
        // The retry button reuses the id_scan id and goes back to the scan step.
        Button retryButton = (Button) view.findViewById(R.id.id_scan);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(WizardStep_Scan.class);
            }
        });
   }
}
