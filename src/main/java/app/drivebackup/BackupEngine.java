package app.drivebackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import app.training.HealthStore;
import app.training.StatusListener;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Backs the app's database up to the user's Google Drive (app data folder) and restores it, and
 * packs and unpacks the records for the phone-to-phone transfer.
 * <p>
 * Backup and restore report to the handler given: 4700 progress (arg1 percent, arg2 status: 500
 * copying the database, 501 finding the backup folder, 502 uploading, 503 downloading, 504
 * restoring, 506 done), 4701 result (1000 done, 1005 cancelled, 1001 failed), 4702 (201 when
 * Drive needs a new sign-in).
 */
public class BackupEngine {

    public interface TransferResultCallback {
        void onResult(int requestCode, int resultCode);
    }

    public interface TransferEventListener {
        void onPackProgress(int progress);
    }

    static final String FOLDER_NAME = "FenvazoBackup";
    static final String BACKUP_MIME_TYPE = "application/octet-stream";

    private static BackupEngine instance;
    private static volatile boolean cancelled;

    private Activity activity;
    private GoogleDriveBackup drive;
    private FileListCallback searchListener;
    private TransferEventListener packListener;
    private Handler unpackHandler;
    private final ArrayList<File> received = new ArrayList<>();
    private static int expectedFiles;

    public static synchronized BackupEngine getInstance() {
        if (instance == null) {
            instance = new BackupEngine();
        }
        return instance;
    }

    /** Checked by the database's export and import between their steps. */
    public static boolean isCancelled() {
        return cancelled;
    }

    public void init(Activity activity) {
        this.activity = activity;
        if (drive != null) {
            drive.attachActivity(activity, new BackupCallbackAdapter());
        }
    }

    /**
     * Signs in to Drive: at once when a credential is stored, else through Google sign-in, whose
     * result comes back through handleActivityResult. The callback gets (requestCode, RESULT_OK).
     */
    public void requestAuthorization(int requestCode, TransferResultCallback callback) {
        if (drive == null) {
            drive = new GoogleDriveBackup(activity, requestCode, callback);
        } else {
            drive.startSignIn(activity, requestCode, callback);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (drive != null) {
            drive.handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data), requestCode, resultCode);
        }
    }

    /**
     * Lists the backups: entries of the backup folder, none when there is no folder yet. A lost
     * sign-in asks the listener (onError) to authorize again with 2277.
     */
    public void searchBackups(final FileListCallback listener) {
        searchListener = listener;
        drive.findBackupFolder(FOLDER_NAME, new BackupCallbackAdapter() {
            @Override
            public void onResult(int step, int outcome) {
                if (searchListener != listener) {
                    return;
                }
                if (outcome == 32) {
                    drive.listBackups(FOLDER_NAME, BACKUP_MIME_TYPE, new BackupCallbackAdapter() {
                        @Override
                        public void onFilesListed(ArrayList<DriveEntry> files) {
                            if (searchListener == listener) {
                                listener.onFilesListed(files);
                                listener.onComplete();
                            }
                        }

                        @Override
                        public void onResult(int step, int outcome) {
                            if (outcome != 11 && searchListener == listener) {
                                listener.onError(outcome);
                            }
                        }
                    });
                } else if (outcome == 30) {
                    listener.onFilesListed(new ArrayList<DriveEntry>());
                    listener.onComplete();
                } else {
                    listener.onError(outcome == 46 ? 2277 : outcome);
                }
            }
        });
    }

    public void cancelSearch() {
        searchListener = null;
    }

    public void clearListener() {
        searchListener = null;
        packListener = null;
    }

    private static void post(Handler handler, int what, int arg1, int arg2) {
        handler.sendMessage(Message.obtain(handler, what, arg1, arg2));
    }

    private Context context() {
        return activity.getApplicationContext();
    }

    /**
     * Copies the database, finds (or makes) the backup folder and uploads the copy under a name
     * of the time ("backup_20240501_073000.db").
     */
    public void startBackup(final Handler handler) {
        cancelled = false;
        post(handler, 4700, 0, 500);
        final File copy = new File(context().getCacheDir(), "backup_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".db");
        if (!new HealthStore(context()).backupTo(copy.getPath())) {
            post(handler, 4701, 1008, 0);
            return;
        }
        post(handler, 4700, 30, 501);
        withFolder(handler, true, new Runnable() {
            @Override
            public void run() {
                post(handler, 4700, 60, 502);
                drive.uploadFile(copy.getName(), copy.getPath(), android.os.Build.MODEL, new BackupCallbackAdapter() {
                    @Override
                    public void onResult(int step, int outcome) {
                        copy.delete();
                        if (outcome == 11) {
                            post(handler, 4700, 100, 506);
                        }
                        finish(handler, outcome == 11);
                    }
                });
            }
        });
    }

    private void finish(Handler handler, boolean ok) {
        post(handler, 4701, cancelled ? 1005 : ok ? 1000 : 1001, 0);
    }

    /**
     * Runs then once the backup folder is selected and listed; with create, a missing folder is
     * made first.
     */
    private void withFolder(final Handler handler, final boolean create, final Runnable then) {
        drive.findBackupFolder(FOLDER_NAME, new BackupCallbackAdapter() {
            @Override
            public void onResult(int step, int outcome) {
                if (cancelled) {
                    finish(handler, false);
                } else if (outcome == 32) {
                    drive.listBackups(FOLDER_NAME, BACKUP_MIME_TYPE, new BackupCallbackAdapter() {
                        @Override
                        public void onResult(int step, int outcome) {
                            if (outcome == 11) {
                                then.run();
                            } else {
                                finish(handler, false);
                            }
                        }
                    });
                } else if (outcome == 30 && create) {
                    drive.createFolder(FOLDER_NAME, new BackupCallbackAdapter() {
                        @Override
                        public void onResult(int step, int outcome) {
                            if (outcome == 11) {
                                withFolder(handler, false, then);
                            } else {
                                finish(handler, false);
                            }
                        }
                    });
                } else if (outcome == 46) {
                    post(handler, 4702, 201, 0);
                } else {
                    finish(handler, false);
                }
            }
        });
    }

    /**
     * Downloads the backup of the given Drive id and puts it in place of the database.
     */
    public void startRestore(String driveId, final Handler handler) {
        cancelled = false;
        post(handler, 4700, 0, 503);
        drive.downloadFile(driveId, new DownloadCallback() {
            @Override
            public void onResult(int outcome, ByteBuffer buffer) {
                if (buffer == null || cancelled) {
                    finish(handler, false);
                    return;
                }
                post(handler, 4700, 50, 504);
                File copy = new File(context().getCacheDir(), "restore.db");
                boolean ok;
                try (FileOutputStream out = new FileOutputStream(copy)) {
                    out.getChannel().write(buffer);
                    out.close();
                    ok = new HealthStore(context()).restoreFrom(copy.getPath());
                } catch (IOException e) {
                    ok = false;
                }
                copy.delete();
                if (ok) {
                    post(handler, 4700, 100, 506);
                }
                finish(handler, ok);
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    public void shutdown() {
        searchListener = null;
        packListener = null;
        unpackHandler = null;
    }

    // ---------------------------------------------------------------------------------------
    // phone-to-phone transfer

    public void setPackListener(TransferEventListener listener) {
        packListener = listener;
    }

    public void setUnpackHandler(Handler handler) {
        unpackHandler = handler;
    }

    public void cancelTransfer() {
        cancelled = true;
    }

    /**
     * All records packed into files for sending, progress going to the pack listener; null when
     * packing fails.
     */
    public ArrayList<File> getPackedFiles() {
        cancelled = false;
        HealthStore store = new HealthStore(context());
        store.setRange(0, 100, new StatusListener() {
            @Override
            public void onProgress(int status) {
                if (packListener != null) {
                    packListener.onPackProgress(status);
                }
            }
        });
        ArrayList<File> files = store.exportFiles(0, System.currentTimeMillis() / 1000, false);
        if (packListener != null) {
            packListener.onPackProgress(100);
        }
        return files == null || files.isEmpty() ? null : files;
    }

    /**
     * A file received from the other phone (index, count, name and content, as ConnectionManager
     * sends it), written to the cache folder.
     */
    public static File writeData(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        in.getInt();
        expectedFiles = in.getInt();
        byte[] name = new byte[in.getInt()];
        in.get(name);
        File dir = new File(getInstance().context().getCacheDir(), "received");
        dir.mkdirs();
        File file = new File(dir, new File(new String(name, StandardCharsets.UTF_8)).getName());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.getChannel().write(in);
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * Keeps a received file; once all have come, imports them, reporting 4700 (arg1 percent) to
     * the unpack handler.
     */
    public void unpack(File file) {
        if (file == null) {
            return;
        }
        received.add(file);
        if (received.size() < expectedFiles) {
            return;
        }
        HealthStore store = new HealthStore(context());
        store.setRange(0, 100, new StatusListener() {
            @Override
            public void onProgress(int status) {
                if (unpackHandler != null) {
                    post(unpackHandler, 4700, status, 0);
                }
            }
        });
        store.importFiles(new ArrayList<>(received));
        for (File done : received) {
            done.delete();
        }
        received.clear();
        if (unpackHandler != null) {
            post(unpackHandler, 4700, 100, 0);
        }
    }

    /** Ignores what it is not told about. */
    static class BackupCallbackAdapter implements BackupCallback {
        @Override
        public void onFilesListed(ArrayList<DriveEntry> files) {
        }

        @Override
        public void onResult(int step, int outcome) {
        }
    }
}
