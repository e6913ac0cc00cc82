/*
 * Receives Drive backup results as a step and outcome code, plus listed files.
 */
package app.drivebackup;

import java.util.ArrayList;

interface BackupCallback {
    void onFilesListed(ArrayList<DriveEntry> files);
    void onResult(int step, int outcome);
}
