/*
 * Callback for a file listing: the entries, an error code, or completion.
 */
package app.drivebackup;

import java.util.ArrayList;

public interface FileListCallback {
    void onFilesListed(ArrayList<DriveEntry> files);
    void onError(int errorCode);
    void onComplete();
}
