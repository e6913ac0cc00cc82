package sync;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.bluetooth.le.profile.jpod.JPodRecord;

import java.util.List;

/** Takes the records downloaded from the band for analysis and storage. */
public interface SyncCallback {
    void onRecordsDownloaded(List<JPodRecord> records, BleDevice device);
}
