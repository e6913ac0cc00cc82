package model;

import app.drivebackup.DriveEntry;

import exceptions.DriveException;

/** The Drive entry an upload created or replaced. */
public class UploadResult {

    public interface Callback {
        void onSuccess(UploadResult result);

        void onError(DriveException error);
    }

    public final DriveEntry file;

    public UploadResult(DriveEntry file) {
        this.file = file;
    }
}
