package model;

import app.drivebackup.DeviceEntry;

import exceptions.DriveException;

import java.util.ArrayList;

/** The entries a Drive listing returned. */
public class FileList {

    public interface Callback {
        void onSuccess(FileList result);

        void onError(DriveException error);
    }

    public ArrayList<DeviceEntry> files = new ArrayList<>();
}
