package heartrate;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import app.fitness.AppSettings;
import app.picker.SyncPreferences;
import ble.BleUuids;

import com.branotix.fenvazo.R;

/**
 * The settings' optical heart-rate screen: picks the band sensor's mode (off, during workouts, all
 * day). A paired heart-rate strap takes over from the optical sensor (mode 3); modes above 8 are
 * the remote modes a care partner sets.
 */
public class OpticalHeartRateFragment extends Fragment {

    public static OpticalHeartRateFragment newInstance() {
        return new OpticalHeartRateFragment();
    }

    /** A heart-rate strap is paired. */
    public static boolean isSensorConnected(Context context) {
        return AppSettings.getInstance(context).findDevice(BleUuids.HEART_RATE_SERVICE_ALIAS) != null;
    }

    /** The optical mode gives way to the paired strap. */
    public static void resetSensorMode(Context context) {
        HeartRateSources.applySensorMode(3, context);
    }

    public static boolean isSyncEnabled(Context context) {
        return SyncPreferences.load(context).syncEnabled;
    }

    /** A remote mode ends: the sensor is off until a mode is picked. */
    public static void resetRemoteMode(Context context) {
        HeartRateSources.applySensorMode(0, context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_optical_heart_rate, container, false);
        RadioGroup group = (RadioGroup) root.findViewById(R.id.optical_modes);
        String[] names = getResources().getStringArray(R.array.optical_heart_rate_modes);
        int mode = SyncPreferences.load(requireContext()).sensorMode;
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(getContext());
            button.setId(i + 1);
            button.setText(names[i]);
            group.addView(button);
        }
        if (mode >= 0 && mode < names.length) group.check(mode + 1);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                HeartRateSources.applySensorMode(checkedId - 1, requireContext());
            }
        });
        return root;
    }
}
