/*
 * Holds the Drive entries a listing returned; its Callback gets either this list or a
 * DriveException.
 */
package model;

import app.drivebackup.DriveEntry;

import exceptions.DriveException;

import java.util.ArrayList;

/** The entries a Drive listing returned. */
public class FileList {

    public interface Callback {
        void onSuccess(FileList result);

        void onError(DriveException error);
    }

    public ArrayList<DriveEntry> files = new ArrayList<>();
}
