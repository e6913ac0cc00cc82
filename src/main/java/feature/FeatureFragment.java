package feature;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.fitness.AppSettings;

import com.branotix.fenvazo.R;

/**
 * The drawer's firmware entry (shown only while the band needs an update): the band's firmware
 * and the version the server offers, with the way to update.
 */
public class FeatureFragment extends Fragment {

    public static FeatureFragment newInstance() {
        return new FeatureFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feature, container, false);
        AppSettings.FirmwareInfo info = AppSettings.getInstance(requireContext()).getFirmwareInfo();
        String current = info != null && info.currentVersion != null ? info.currentVersion : getString(R.string.feature_unknown);
        String offered = info != null && info.version != null ? info.version : getString(R.string.feature_unknown);
        ((TextView) view.findViewById(R.id.feature_current)).setText(getString(R.string.feature_current_version, current));
        ((TextView) view.findViewById(R.id.feature_offered)).setText(getString(R.string.feature_new_version, offered));
        return view;
    }
}
