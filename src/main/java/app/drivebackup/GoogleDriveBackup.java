/*
 * Wraps a Drive client to back up files into one Drive folder. Sign-in produces a credential,
 * findBackupFolder selects the folder, listBackups caches the matching files, and lookup and
 * upload work from that selection and cache. Results go out through BackupCallback as a step
 * number and an outcome code, and through DownloadCallback as an outcome and a buffer. Sign-in
 * results go to the transfer callback that startSignIn stores. The credential is cached in a field
 * and persisted in TokenStore; findBackupFolder and listBackups reload it when the field is null,
 * and the other calls pass it as is. Calls assume the order folder selection, then listing, then
 * hasBackup or uploadFile.
 */
package app.drivebackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import auth.DriveConfig;
import auth.TokenStore;

import client.DriveClient;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import exceptions.DriveException;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import model.Credential;
import model.DeleteResult;
import model.DownloadListener;
import model.FileList;
import model.UploadResult;

class GoogleDriveBackup {
    private final String TAG = GoogleDriveBackup.class.getSimpleName();
    private Activity activity;
    /**
     * Set by startSignIn; handleSignInResult reports sign-in outcomes to it and skips reporting
     * while it is null.
     */
    private BackupEngine.TransferResultCallback callback;
    private DriveConfig driveConfig;
    /**
     * Cached credential, null when loading failed or nothing is stored; findBackupFolder and
     * listBackups then try TokenStore again, while delete, download, upload and createFolder pass
     * it unchanged.
     */
    private Credential credential;
    /**
     * Last result of listBackups: the non-trashed files of the requested MIME type in the selected
     * folder. Null until a listing succeeds, and findFileId then finds nothing.
     */
    private ArrayList<DriveEntry> files;
    /**
     * Set by findBackupFolder on a match and never cleared here, so a later search that finds
     * nothing keeps the earlier folder.
     */
    private DriveEntry selectedFolder;

    /**
     * Sign-in starts right away. A DriveException leaves the credential null, and later calls
     * reload it through loadCredential.
     */
    GoogleDriveBackup(Activity main, int codeRequest, BackupEngine.TransferResultCallback tResult) {
        this.activity = main;
        ArrayList<DriveConfig.DriveScope> gScopes = new ArrayList<>();
        gScopes.add(DriveConfig.DriveScope.DRIVE);
        // The array holds the values in the order of the keys, and indexes 0 to 2 go to
        // DriveConfig in that order.
        String[] driveparams = sns.AppContext.getStrings(
                "backup.googledrive.redirect",
                "backup.googledrive.ClientId",
                "backup.googledrive.ClientSecret");
        try {
            this.driveConfig = new DriveConfig(driveparams[0], driveparams[1], driveparams[2], gScopes);
            this.credential = TokenStore.getInstance().load(main);
        } catch (DriveException e) {
            e.printStackTrace();
        }
        // Sign-in runs even when loading failed; startSignIn queries TokenStore itself and either
        // reports success at once or launches the sign-in screen.
        startSignIn(activity, codeRequest, tResult);
    }

    /**
     * Turns a missing activity or a DriveException into null, so each caller reports a single
     * outcome code for every kind of failure.
     */
    private Credential loadCredential() {
        Activity activity = this.activity;
        if (activity == null) {
            return null;
        }
        try {
            return TokenStore.getInstance().load(activity);
        } catch (DriveException e) {
            return null;
        }
    }

    /**
     * Looks up a cached entry by exact name. It returns null when listBackups has not filled the
     * cache, when no folder is selected, or when nothing matches; with duplicate names the first
     * in list order wins.
     */
    private String findFileId(String file) {
        ArrayList<DriveEntry> backups = this.files;
        if (backups == null) {
            return null;
        }
        if (this.selectedFolder == null) {
            return null;
        }
        Iterator<DriveEntry> it = backups.iterator();
        while (it.hasNext()) {
            DriveEntry e = it.next();
            // The parent check repeats the listBackups filter, so after a folder change, entries
            // listed for the old folder no longer match.
            if (!e.isTrashed() && e.getParentId().compareTo(this.selectedFolder.getId()) == 0 && e.getName().compareTo(file) == 0) {
                return e.getId();
            }
        }
        return null;
    }

    /**
     * Clears only the stored credential. The cached credential field keeps its value.
     */
    void clearAccount() {
        TokenStore.getInstance().clear(this.activity);
    }

    /**
     * The first non-trashed entry named folderName becomes the selected folder. Later listing,
     * lookup and upload all rely on its id.
     */
    void findBackupFolder(String folderName, BackupCallback callback) {
        // A null field triggers one reload from TokenStore; with nothing stored the result is step
        // 4, outcome 46, the same as an auth failure from the server.
        if (this.credential == null) {
            Credential credential = loadCredential();
            if (credential == null) {
                callback.onResult(4, 46);
                return;
            }
            this.credential = credential;
        }
        DriveClient.getInstance().listFolders(this.activity, this.credential, this.driveConfig, new FileList.Callback() {
            @Override
            public void onError(DriveException error) {
                int errorCode = error.getCode();
                // Unauthorized or invalid-token errors give outcome 46, so callers can tell them
                // from every other error, which gives 33.
                if (errorCode == DriveException.UNAUTHORIZED || errorCode == DriveException.INVALID_TOKEN) {
                    callback.onResult(4, 46);
                } else {
                    callback.onResult(4, 33);
                }
            }

            @Override
            public void onSuccess(FileList result) {
                // Scans in list order and stops at the first match, reporting 32; outcome 30 means
                // no non-trashed entry had that exact name.
                Iterator<DriveEntry> it = result.files.iterator();
                while (it.hasNext()) {
                    DriveEntry e = it.next();
                    if (!e.isTrashed() && e.getName().compareTo(folderName) == 0) {
                        GoogleDriveBackup.this.selectedFolder = e;
                        callback.onResult(4, 32);
                        return;
                    }
                }
                callback.onResult(4, 30);
            }
        });
    }

    /**
     * Uses the cached credential without reloading it, unlike findBackupFolder and listBackups.
     */
    void deleteFile(String fileId, BackupCallback callback) {
        // Step 2 reports 11 on success and 31 on any error. The cached files list is not changed,
        // so hasBackup and uploadFile can still see the deleted entry until listBackups runs
        // again.
        DriveClient.getInstance().deleteFile(this.activity, this.credential, this.driveConfig, fileId, new DeleteResult.Callback() {
            @Override
            public void onError(DriveException error) {
                callback.onResult(2, 31);
            }

            @Override
            public void onSuccess(DeleteResult result) {
                callback.onResult(2, 11);
            }
        });
    }

    /**
     * Outcome 11 comes with the downloaded buffer, and 41 with a null buffer on any error. Like
     * deleteFile, it uses the cached credential without reloading it.
     */
    void downloadFile(String fileId, DownloadCallback callback) {
        DriveClient.getInstance().downloadFile(this.activity, this.credential, this.driveConfig, fileId, new DownloadListener() {
            @Override
            public void onError(DriveException error) {
                callback.onResult(41, null);
            }

            @Override
            public void onSuccess(ByteBuffer buffer) {
                callback.onResult(11, buffer);
            }
        });
    }

    /**
     * Needs a selected folder whose name equals parentFolderName. mimeType is compared against
     * each entry's MIME type. Only non-folder entries directly inside the selected folder count.
     */
    void listBackups(String parentFolderName, String mimeType, BackupCallback callback) {
        DriveEntry folder = this.selectedFolder;
        // A null selection or a name mismatch gives step 4, outcome 33 without contacting Drive;
        // the name check ties the listing to the folder the caller expects.
        if (folder == null || folder.getName().compareTo(parentFolderName) != 0) {
            callback.onResult(4, 33);
            return;
        }
        // Here a missing credential gives 33, not the 46 that findBackupFolder reports.
        if (this.credential == null) {
            Credential credential = loadCredential();
            if (credential == null) {
                callback.onResult(4, 33);
                return;
            }
            this.credential = credential;
        }
        DriveClient.getInstance().listFiles(this.activity, this.credential, this.driveConfig, new FileList.Callback() {
            @Override
            public void onSuccess(FileList result) {
                ArrayList<DriveEntry> matches = new ArrayList<>();
                Iterator<DriveEntry> it = result.files.iterator();
                while (it.hasNext()) {
                    DriveEntry e = it.next();
                    // Reads selectedFolder when the result arrives, not the folder checked above,
                    // so a selection made in between filters against the new folder.
                    if (!e.isTrashed() && !e.isFolder() && e.getMimeType().compareTo(mimeType) == 0 && e.getParentId().compareTo(GoogleDriveBackup.this.selectedFolder.getId()) == 0) {
                        matches.add(e);
                    }
                }
                // The cache is replaced, not merged, even when matches is empty. It is set before
                // the callbacks, so a callback can call hasBackup or uploadFile against the new
                // list.
                GoogleDriveBackup.this.files = matches;
                callback.onResult(4, 11);
                callback.onFilesListed(matches);
            }

            @Override
            public void onError(DriveException error) {
                // NOT_FOUND maps to 33, like the missing-folder case above; every other error
                // gives 40.
                if (error.getCode() == DriveException.NOT_FOUND) {
                    callback.onResult(4, 33);
                } else {
                    callback.onResult(4, 40);
                }
            }
        });
    }

    /**
     * True only for a name in the last listing of the selected folder; it makes no Drive call, so
     * it reflects the state when listBackups last succeeded.
     */
    boolean hasBackup(String file) {
        return findFileId(file) != null;
    }

    /**
     * Does nothing, and calls no callback, when no folder is selected. entryName is the entry name
     * on Drive and localPath is the local path. An existing entry with that name is updated; otherwise
     * a new one is created in the selected folder.
     */
    void uploadFile(String entryName, String localPath, String description, final BackupCallback callback) {
        if (this.selectedFolder != null) {
            File file = new File(localPath);
            // The create-or-update choice rests on the cached list: without a prior successful
            // listBackups, fileId is null and createFile runs even if Drive already holds an entry
            // of that name.
            String fileId = findFileId(entryName);
            DriveClient client = DriveClient.getInstance();
            Context context = this.activity;
            Credential token = this.credential;
            DriveConfig config = this.driveConfig;
            // no existing entry with that name: create it, otherwise overwrite it
            if (fileId == null) {
                // Both branches report step 3, with 11 on success and 45 on error.
                client.createFile(context, token, config, this.selectedFolder.getId(), entryName, file, description, new UploadResult.Callback() {
                    @Override
                    public void onError(DriveException error) {
                        callback.onResult(3, 45);
                    }

                    @Override
                    public void onSuccess(UploadResult result) {
                        callback.onResult(3, 11);
                    }
                });
                // Without this return, the update call below would also run for a new entry.
                return;
            }
            client.updateFile(context, token, config, fileId, file, description, new UploadResult.Callback() {
                @Override
                public void onError(DriveException error) {
                    callback.onResult(3, 45);
                }

                @Override
                public void onSuccess(UploadResult result) {
                    callback.onResult(3, 11);
                }
            });
        }
    }

    /**
     * An ApiException counts as no account. In that case no callback fires. When requestCredential
     * fails, the transfer callback gets Activity.RESULT_CANCELED.
     */
    void handleSignInResult(Task<GoogleSignInAccount> task, final int requestCode, int result) {
        GoogleSignInAccount signedInAccount;
        try {
            signedInAccount = task.getResult(ApiException.class);
        } catch (ApiException e) {
            signedInAccount = null;
        }
        if (signedInAccount != null) {
            // The client exchanges the server auth code for a Credential. Both result branches
            // switch to the activity's UI thread with runOnUiThread before they touch state or
            // callbacks.
            String access = signedInAccount.getServerAuthCode();
            DriveClient.getInstance().requestCredential(access, this.driveConfig, new Credential.Callback() {
                // Caches the credential, then persists it. A failed save is swallowed, so the
                // caller still gets -1, the value of Activity.RESULT_OK, for the original request
                // code.
                private void applyCredential(Credential credential, int requestCode) {
                    GoogleDriveBackup.this.credential = credential;
                    try {
                        TokenStore.getInstance().save(GoogleDriveBackup.this.activity, credential);
                    } catch (Exception e) {
                        // ignored: the credential is still kept in memory
                    }
                    if (GoogleDriveBackup.this.callback != null) {
                        GoogleDriveBackup.this.callback.onResult(requestCode, -1);
                    }
                }

                @Override
                public void onError(DriveException error) {
                    GoogleDriveBackup.this.activity.runOnUiThread(() -> {
                        if (GoogleDriveBackup.this.callback != null) {
                            GoogleDriveBackup.this.callback.onResult(requestCode, Activity.RESULT_CANCELED);
                        }
                    });
                }

                @Override
                public void onSuccess(final Credential credential) {
                    GoogleDriveBackup.this.activity.runOnUiThread(() -> applyCredential(credential, requestCode));
                }
            });
        }
    }

    /**
     * Makes the backup folder in the app's data folder; step 3 as an upload.
     */
    void createFolder(String name, final BackupCallback callback) {
        // Reports step 3 with the upload codes 11 or 45, so the step alone does not tell a folder
        // creation from a file upload. The new folder is not selected, so findBackupFolder must
        // run again before listing.
        DriveClient.getInstance().createFolder(this.activity, this.credential, this.driveConfig, name, new UploadResult.Callback() {
            @Override
            public void onError(DriveException error) {
                callback.onResult(3, 45);
            }

            @Override
            public void onSuccess(UploadResult result) {
                callback.onResult(3, 11);
            }
        });
    }

    /**
     * Replaces the activity used for all later Drive and TokenStore calls and reports step 5,
     * outcome 11 before returning.
     */
    void attachActivity(Activity activity, BackupCallback callback) {
        this.activity = activity;
        callback.onResult(5, 11);
    }

    void startSignIn(Activity activity, int requestCode, BackupEngine.TransferResultCallback callback) {
        // Stored first so that handleSignInResult can report to it later, including when the
        // stored-credential path below returns early.
        this.callback = callback;
        try {
            // A stored credential short-circuits sign-in: the callback gets -1 at once and no
            // sign-in screen is shown. The credential field itself is not updated here.
            if (TokenStore.getInstance().load(this.activity) != null) {
                callback.onResult(requestCode, -1);
                return;
            }
        } catch (DriveException e) {
            // no usable stored credential: fall through to the sign-in flow
        }
        // Cleared first so loadCredential cannot load an old entry while sign-in is pending.
        TokenStore.getInstance().clear(this.activity);
        // Requests a server auth code for the configured client id with a forced refresh token,
        // plus email and two Drive scopes. The result returns to the activity under requestCode,
        // and handleSignInResult turns it into a credential.
        Intent intent = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestServerAuthCode(this.driveConfig.getClientId(), true).requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata")).requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build()).getSignInIntent();
        activity.startActivityForResult(intent, requestCode);
    }

    void signOut(Activity activity) {
        // Signs out only when Google Sign-In has a cached account. Both listeners do nothing, and
        // the stored Drive credential stays until clearAccount runs.
        if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
            GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(new Scope(DriveConfig.DriveScope.APP_FOLDER.getValue())).build()).signOut().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                }
            });
        }
    }
}
