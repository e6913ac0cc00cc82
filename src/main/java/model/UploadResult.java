package model;

import app.drivebackup.DeviceEntry;

import exceptions.DriveException;

/** The Drive entry an upload created or replaced. */
public class UploadResult {

    public interface Callback {
        void onSuccess(UploadResult result);

        void onError(DriveException error);
    }

    public final DeviceEntry file;

    public UploadResult(DeviceEntry file) {
        this.file = file;
    }
}
