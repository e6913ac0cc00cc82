package com.fenvazo.ui.workout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

/**
 * The live workout screen's panel before a workout: the start button, enabled once the host is
 * ready (setActive). A tap asks the host (StopListener) to start.
 */
public class WorkoutStatusStop extends Fragment {

    public interface StopListener {
        void onStartRequested();
    }

    private Button startButton;
    private boolean active;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        startButton = new Button(getContext());
        startButton.setText(R.string.workout_start);
        startButton.setEnabled(active);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() instanceof StopListener) {
                    ((StopListener) getParentFragment()).onStartRequested();
                }
            }
        });
        return startButton;
    }

    public void setActive(boolean canStart) {
        active = canStart;
        if (startButton != null) {
            startButton.setEnabled(canStart);
        }
    }
}
