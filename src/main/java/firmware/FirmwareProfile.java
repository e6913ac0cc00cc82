package firmware;

import ble.DataCallback;
import com.branotix.bluetooth.le.profile.jpod.AbstractJPodProfile;
import com.branotix.bluetooth.le.profile.jpod.JPodServiceManager;
import util.DownloadProgress;

/**
 * Profile 3 of the band: writes a firmware image page by page (select 4 KB pages, then 16-byte
 * blocks). The result comes as message 140 (PodEventListener.onUpdateStatus).
 */
public class FirmwareProfile extends AbstractJPodProfile {

    public FirmwareProfile(JPodServiceManager manager) {
        super(3, manager);
    }

    /** Returns 0 when the upload started, 101 when it could not be sent. */
    public int startUpdate(FirmwareBundle bundle, DownloadProgress progress) {
        if (characteristic == null)
            return 101;
        writeChunks(bundle.address, bundle.data, progress, new DataCallback() {
            @Override
            public void onReceive(byte[] data, Object owner, int status) {
                manager.sendMessage(140, status, 0, null);
            }
        });
        return 0;
    }
}
