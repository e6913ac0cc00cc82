/*
 * newInstance stores the day mode in the arguments, and onCreateView makes the panel a single
 * button coloured from it. The host later calls animateDayMode to fade between the two colours. A
 * tap shows the hint toast. A long press goes to the parent fragment, and only when that parent
 * implements LockListener.
 */
package com.fenvazo.ui.workout;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

/**
 * The live workout screen's panel while a workout runs: the screen is locked, and only holding
 * the pause button pauses the workout (LockListener). A short tap shows how.
 */
public class WorkoutStatusLock extends Fragment {

    public interface LockListener {
        void onPauseRequested();
    }

    private Button pauseButton;

    public static WorkoutStatusLock newInstance(boolean dayMode) {
        WorkoutStatusLock fragment = new WorkoutStatusLock();
        Bundle args = new Bundle();
        args.putBoolean("dayMode", dayMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pauseButton = new Button(getContext());
        pauseButton.setText(R.string.workout_hold_to_pause);
        // Missing arguments or a missing key count as day mode.
        pauseButton.setBackgroundColor(backgroundColor(getArguments() == null || getArguments().getBoolean("dayMode", true)));
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnlockHint();
            }
        });
        pauseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getParentFragment() instanceof LockListener) {
                    ((LockListener) getParentFragment()).onPauseRequested();
                }
                // Returning true consumes the long press, so the click listener's hint does not
                // also fire.
                return true;
            }
        });
        return pauseButton;
    }

    public void showUnlockHint() {
        Toast.makeText(getContext(), R.string.workout_unlock_hint, Toast.LENGTH_SHORT).show();
    }

    /** Fades the panel to the day or night colour over 300 ms. */
    public void animateDayMode(boolean day) {
        // Before onCreateView there is no button to colour. The next view takes its colour from
        // the arguments, which this call does not change.
        if (pauseButton == null) {
            return;
        }
        // The fade always starts at the other mode's colour, whatever the button shows now. ofInt
        // sets backgroundColor on each frame. ArgbEvaluator blends each colour channel, because
        // interpolating the packed ints directly would pass through unrelated hues.
        ObjectAnimator animator = ObjectAnimator.ofInt(pauseButton, "backgroundColor", backgroundColor(!day), backgroundColor(day));
        animator.setEvaluator(new ArgbEvaluator());
        animator.setDuration(300L);
        animator.start();
    }

    private static int backgroundColor(boolean day) {
        return day ? Color.parseColor("#E0E0E0") : Color.parseColor("#202020");
    }
}
