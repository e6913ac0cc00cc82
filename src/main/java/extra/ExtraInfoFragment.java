/*
 * Builds the about screen each time its view is created. It reads the app's version from the
 * package manager and the band and firmware records from AppSettings, then fills four text rows
 * from format strings. The values are read only here, so a change to the settings shows on the
 * next view creation. A missing record or field falls back to the feature_unknown string.
 */
package extra;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.fitness.AppSettings;

import com.branotix.fenvazo.R;

/**
 * The drawer's last entry: about the app and the paired band (app version, band name and
 * address, firmware and serial number as the band reported them).
 */
public class ExtraInfoFragment extends Fragment {

    public static ExtraInfoFragment newInstance() {
        return new ExtraInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_extra_info, container, false);
        AppSettings settings = AppSettings.getInstance(requireContext());
        String version;
        try {
            PackageInfo pi = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the row still shows, with an empty version, rather than the
            // view failing to build.
            version = "";
        }
        // Either record may be null. The rows below check each one, and the firmware fields,
        // before reading them.
        AppSettings.DeviceInfo device = settings.getTargetDevice();
        AppSettings.FirmwareInfo fw = settings.getFirmwareInfo();
        String none = getString(R.string.feature_unknown);
        ((TextView) view.findViewById(R.id.extra_app_version)).setText(getString(R.string.extra_app_version, version));
        ((TextView) view.findViewById(R.id.extra_device)).setText(getString(R.string.extra_device,
            device != null ? device.name + " (" + device.address + ")" : none));
        ((TextView) view.findViewById(R.id.extra_firmware)).setText(getString(R.string.extra_firmware,
            fw != null && fw.firmwareRevision != null ? fw.firmwareRevision : none));
        ((TextView) view.findViewById(R.id.extra_serial)).setText(getString(R.string.extra_serial,
            fw != null && fw.serialNumber != null ? fw.serialNumber : none));
        return view;
    }
}
