/*
 * Builds a horizontal row of two buttons of equal width, resume and finish. Each tap goes to the
 * parent fragment, and only when that parent implements PauseListener. The panel keeps no state of
 * its own, so it can be rebuilt at any time.
 */
package com.fenvazo.ui.workout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

/**
 * The live workout screen's panel while a workout is paused: resume it, or finish it (the host
 * then asks how, through FinishWorkoutDialog).
 */
public class WorkoutStatusPause extends Fragment {

    public interface PauseListener {
        void onResumeRequested();

        void onFinishRequested();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        Button resume = new Button(getContext());
        resume.setText(R.string.workout_resume);
        resume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs at tap time; with no parent, or one that is not a PauseListener,
                // the tap does nothing.
                if (getParentFragment() instanceof PauseListener) {
                    ((PauseListener) getParentFragment()).onResumeRequested();
                }
            }
        });
        Button finish = new Button(getContext());
        finish.setText(R.string.workout_finish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() instanceof PauseListener) {
                    ((PauseListener) getParentFragment()).onFinishRequested();
                }
            }
        });
        // Width 0 with weight 1 on both buttons splits the row's width evenly between them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        layout.addView(resume, params);
        // The finish button gets its own copy of the params, with the same width and weight.
        layout.addView(finish, new LinearLayout.LayoutParams(params));
        return layout;
    }
}
