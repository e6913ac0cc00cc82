package com.fenvazo.ui.workout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branotix.fenvazo.R;

/**
 * The live workout screen's map page: it holds the live map (WorkoutMapFragment) and passes it
 * what the host broadcasts to its pages (lock, day mode, position, workout id, GPS lost). It tells
 * the host (PageListener) when it is attached and shown.
 */
public class CoachPageFragment extends Fragment {
    /** The map's container; the host looks the map up under this id. */
    private static final int MAP_ID = 2131231724;

    public interface PageListener {
        void onFragmentAttached(Fragment fragment);

        void onFragmentChanged(Fragment fragment);

        void onStatusChanged(int status);

        void onDialogAction(int action);
    }

    private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment f = getChildFragmentManager().findFragmentById(MAP_ID);
            if (!(f instanceof WorkoutMapFragment)) {
                return;
            }
            WorkoutMapFragment map = (WorkoutMapFragment) f;
            if (intent.hasExtra("lock")) {
                map.setLocked(intent.getBooleanExtra("lock", false));
            }
            if (intent.hasExtra("change_day_mode")) {
                map.animateDayMode(intent.getBooleanExtra("change_day_mode", true));
            }
            if (intent.hasExtra("update_loc")) {
                map.onLocationChanged((Location) intent.getParcelableExtra("update_loc"), intent.getBooleanExtra("add_loc", false));
            }
            if (intent.hasExtra("set_workoutId")) {
                map.setWorkoutId(intent.getLongExtra("set_workoutId", -1L));
            }
            if (intent.getBooleanExtra("gps_disconnected", false)) {
                map.gpsDisconnected();
            }
        }
    };

    public static CoachPageFragment newInstance(boolean dayMode) {
        CoachPageFragment fragment = new CoachPageFragment();
        Bundle args = new Bundle();
        args.putBoolean("dayMode", dayMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof PageListener) {
            ((PageListener) getParentFragment()).onFragmentAttached(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getContext());
        layout.setId(MAP_ID);
        if (getChildFragmentManager().findFragmentById(MAP_ID) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(MAP_ID, WorkoutMapFragment.newInstance(getArguments().getBoolean("dayMode", true))).commit();
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(pageReceiver,
                new IntentFilter(getString(R.string.n7f0d006b) + "PAGE_ACTION_COMMAND"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getParentFragment() instanceof PageListener) {
            ((PageListener) getParentFragment()).onFragmentChanged(this);
        }
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(pageReceiver);
        super.onStop();
    }
}
