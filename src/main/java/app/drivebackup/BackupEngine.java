package app.drivebackup;

/**
 * The backup and transfer engine. Written so far: the cancel flag that the database's XML backup
 * and restore check between their steps.
 */
public class BackupEngine {

    public interface TransferResultCallback {
        void onResult(int requestCode, int resultCode);
    }

    private static volatile boolean cancelled;

    public static boolean isCancelled() {
        return cancelled;
    }
}
