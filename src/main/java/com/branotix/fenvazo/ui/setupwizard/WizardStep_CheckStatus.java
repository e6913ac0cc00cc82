package com.branotix.fenvazo.ui.setupwizard;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.branotix.fenvazo.R;

import wizard.BaseWizardStep;

/**
 * Wizard step where the user checks the device's status.
 * It displays a message and a link to the step that explains how to do so.
 */
public class WizardStep_CheckStatus extends BaseWizardStep {
    private TextView messageText;
    private TextView linkText;
    private ImageView iconView;
    private static final String TAG = WizardStep_CheckStatus.class.getSimpleName();
    private AnimationDrawable animation;

    @Keep
    public WizardStep_CheckStatus() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();

        // show the status check message and animation
        messageText.setText(activity
            .getLocalizedString(R.string.setupwizard_checkstatus_msg));

        // Phase 0 of checkstatus_animations_phases; loadAnimation() returns null if the current
        // model has no such resource.
        animation = activity.loadAnimation(
            R.drawable.checkstatus_animations_phases,
            null, 0, 2);

        animation.start();

        iconView.setImageDrawable(animation);
    }

    @Override
    public void onExit(int forward) {
        if (animation != null) {
            animation.stop();
            animation = null;
        }

        iconView.setImageDrawable(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View v = inflater.inflate(R.layout.activity_checkstatus_body, parent, false);

        iconView = v.findViewById(R.id.step_Icon);
        messageText = v.findViewById(R.id.status_message);
        linkText = v.findViewById(R.id.detail_message);

        // The string marks its link text with two '@' characters.
        String url =  getString(R.string.setupwizard_checkstatus_howlink);
        //Get link range (text between two '@' markers)
        int firstIndex = url.indexOf('@', 0);
        // Without a second '@' the layout text is kept and no link is set.
        int lastIndex = firstIndex != -1 ? url.indexOf('@', firstIndex + 1) : -1;
        // Example: "Tap @here@ now" gives firstIndex 4 and lastIndex 9; with both '@' removed,
        // "here" spans 4 to 8, hence lastIndex - 1 as the end. Any further '@' is removed as well.
        if (lastIndex != -1) {
            //Remove link markers
            url = url.replace("@", "");
            //Make the marked text a link
            SpannableString s = new SpannableString(url);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    //Show the how-to step
                    navigateTo(WizardStep_CheckStatusHow.class);
                }
            };
            //Assign span
            s.setSpan(clickableSpan, firstIndex, lastIndex - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            //Assign text to view
            linkText.setText(s);
            //Required to keep link clicks working
            linkText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return v;
    }
}
