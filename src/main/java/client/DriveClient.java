/*
 * Each public method wraps a blocking request in a Call and hands it to submit, which runs it on
 * the worker and sends the result or the failure to a Done adapter. The adapter then forwards it
 * to the caller's callback type. Inside a call, bearer builds the Authorization header and
 * refreshes the credential through tokenRequest when needed. execute turns every non-2xx reply
 * into a DriveException that carries the HTTP status as its code. The base URL is looked up again
 * for each request, so a changed "drive_url" setting applies to the next call.
 */
package client;

import android.content.Context;
import android.preference.PreferenceManager;

import app.drivebackup.DriveEntry;

import auth.DriveConfig;
import auth.TokenStore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import exceptions.DriveException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.Credential;
import model.DeleteResult;
import model.DownloadListener;
import model.FileList;
import model.UploadResult;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The Drive REST calls of the backup, on the app's data folder (appDataFolder). Calls run one at a
 * time on a worker thread, which also delivers the callbacks. An expired credential is renewed
 * with its refresh token first and stored again.
 */
public class DriveClient {

    /**
     * One shared instance, so every caller uses the same OkHttpClient and the same request queue.
     */
    private static final DriveClient INSTANCE = new DriveClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient http = new OkHttpClient();
    /**
     * A single thread, so requests run in the order they were submitted, and a long upload holds
     * back the calls queued after it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Gson gson = new Gson();

    public static DriveClient getInstance() {
        return INSTANCE;
    }

    private interface Call<T> {
        T run() throws IOException, DriveException;
    }

    private interface Done<T> {
        void onSuccess(T result);

        void onError(DriveException error);
    }

    /**
     * An IOException becomes a NETWORK error whose message is the exception text, and a
     * DriveException is passed on unchanged. onSuccess runs only when run() returned normally.
     */
    private <T> void submit(final Call<T> call, final Done<T> done) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = call.run();
                } catch (IOException e) {
                    done.onError(new DriveException(DriveException.NETWORK, e.toString()));
                    return;
                } catch (DriveException e) {
                    done.onError(e);
                    return;
                }
                // onSuccess is called outside the try, so an exception thrown by the callback is
                // never reported back through onError.
                done.onSuccess(result);
            }
        });
    }

    /**
     * The "drive_url" setting (default shared preferences), else the system property
     * "fenvazo.drive", else Google's hosts; the token endpoint is its "/token".
     */
    private static String baseUrl(Context context, boolean token) {
        // With a null context the setting is skipped and the system property is read.
        String url = context != null ? PreferenceManager.getDefaultSharedPreferences(context).getString("drive_url", null) : null;
        if (url == null) {
            url = System.getProperty("fenvazo.drive");
        }
        if (url == null) {
            // The token flag only picks between the two default hosts. An override serves both
            // token and API calls from the same base.
            return token ? "https://oauth2.googleapis.com" : "https://www.googleapis.com";
        }
        // One trailing slash is removed, so a base ending in "/" joined with "/token" gives a
        // single slash and not two.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static Context appContext() {
        // tokenRequest takes no context, so it reads its base URL through the app-wide context.
        return sns.AppContext.context;
    }

    private Response execute(Request request) throws IOException, DriveException {
        Response response = http.newCall(request).execute();
        if (!response.isSuccessful()) {
            int code = response.code();
            // On failure the error body becomes the exception message, and the response is closed
            // here because the caller never receives it.
            String body = response.body() != null ? response.body().string() : "";
            response.close();
            throw new DriveException(code, body);
        }
        // On success the caller owns the response and must close it. Every caller here uses
        // try-with-resources or close().
        return response;
    }

    private Credential tokenRequest(DriveConfig config, FormBody.Builder form) throws IOException, DriveException {
        // The client id and secret are added to whatever grant fields the caller already put on
        // the form.
        form.add("client_id", config.getClientId()).add("client_secret", config.getClientSecret());
        Request request = new Request.Builder().url(baseUrl(appContext(), true) + "/token").post(form.build()).build();
        String body;
        try (Response response = execute(request)) {
            body = response.body().string();
        } catch (DriveException e) {
            throw new DriveException(DriveException.INVALID_TOKEN, e.getMessage());
        }
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        Credential credential = new Credential();
        credential.accessToken = json.get("access_token").getAsString();
        // A response without a refresh token leaves the field null.
        credential.refreshToken = json.has("refresh_token") ? json.get("refresh_token").getAsString() : null;
        // expires_in is in seconds and is turned into an absolute time in milliseconds; for
        // example, 3600 gives now + 3,600,000.
        credential.expiresAt = System.currentTimeMillis() + json.get("expires_in").getAsLong() * 1000;
        return credential;
    }

    /**
     * Trades the server auth code of a sign-in for a credential.
     */
    public void requestCredential(final String serverAuthCode, final DriveConfig config, final Credential.Callback callback) {
        submit(new Call<Credential>() {
            @Override
            public Credential run() throws IOException, DriveException {
                // The check runs on the worker, so a missing code reaches callback.onError and
                // does not throw on the caller's thread.
                if (serverAuthCode == null) {
                    throw new DriveException(DriveException.INVALID_TOKEN, "No server auth code");
                }
                return tokenRequest(config, new FormBody.Builder().add("code", serverAuthCode)
                        .add("grant_type", "authorization_code").add("redirect_uri", config.getRedirectUri()));
            }
        }, new Done<Credential>() {
            public void onSuccess(Credential result) { callback.onSuccess(result); }
            public void onError(DriveException error) { callback.onError(error); }
        });
    }

    /**
     * A null credential gives UNAUTHORIZED. An expired credential with no refresh token gives
     * INVALID_TOKEN without a network request.
     */
    private String bearer(Context context, Credential credential, DriveConfig config) throws IOException, DriveException {
        if (credential == null) {
            throw new DriveException(DriveException.UNAUTHORIZED, "Not signed in");
        }
        if (credential.isExpired()) {
            if (credential.refreshToken == null) {
                throw new DriveException(DriveException.INVALID_TOKEN, "Credential expired");
            }
            Credential renewed = tokenRequest(config, new FormBody.Builder()
                    .add("refresh_token", credential.refreshToken).add("grant_type", "refresh_token"));
            // Only the access token and expiry are copied, so the existing refresh token is kept
            // when the refresh reply leaves it out. The caller's credential object is changed in
            // place, so it holds the new token as well.
            credential.accessToken = renewed.accessToken;
            credential.expiresAt = renewed.expiresAt;
            // Saved so that the renewed token is still there for later loads, even after a
            // restart.
            TokenStore.getInstance().save(context, credential);
        }
        return "Bearer " + credential.accessToken;
    }

    private FileList list(Context context, Credential credential, DriveConfig config, String query) throws IOException, DriveException {
        // spaces=appDataFolder limits the listing to the app's data space, and fields trims each
        // entry to id, name, mimeType, parents and trashed. The query is appended after q= exactly
        // as given.
        String url = baseUrl(context, false) + "/drive/v3/files?spaces=appDataFolder&fields=files(id,name,mimeType,parents,trashed)"
                + (query != null ? "&q=" + query : "");
        Request request = new Request.Builder().url(url).header("Authorization", bearer(context, credential, config)).build();
        try (Response response = execute(request)) {
            return gson.fromJson(response.body().string(), FileList.class);
        }
    }

    public void listFolders(final Context context, final Credential credential, final DriveConfig config, final FileList.Callback callback) {
        submit(new Call<FileList>() {
            @Override
            public FileList run() throws IOException, DriveException {
                // Only entries whose mimeType equals the folder type are listed.
                return list(context, credential, config, "mimeType='" + DriveEntry.FOLDER_MIME_TYPE + "'");
            }
        }, new Done<FileList>() {
            public void onSuccess(FileList result) { callback.onSuccess(result); }
            public void onError(DriveException error) { callback.onError(error); }
        });
    }

    public void listFiles(final Context context, final Credential credential, final DriveConfig config, final FileList.Callback callback) {
        submit(new Call<FileList>() {
            @Override
            public FileList run() throws IOException, DriveException {
                // With no query, every entry in the app data space is listed, folders included.
                return list(context, credential, config, null);
            }
        }, new Done<FileList>() {
            public void onSuccess(FileList result) { callback.onSuccess(result); }
            public void onError(DriveException error) { callback.onError(error); }
        });
    }

    /**
     * Creates a folder named name in the app's data folder.
     */
    public void createFolder(final Context context, final Credential credential, final DriveConfig config, final String name,
                             final UploadResult.Callback callback) {
        submit(new Call<UploadResult>() {
            @Override
            public UploadResult run() throws IOException, DriveException {
                JsonObject metadata = new JsonObject();
                metadata.addProperty("name", name);
                metadata.addProperty("mimeType", DriveEntry.FOLDER_MIME_TYPE);
                // Giving appDataFolder as the parent puts the new folder at the root of the app's
                // data space.
                metadata.add("parents", gson.toJsonTree(Collections.singletonList("appDataFolder")));
                Request request = new Request.Builder().url(baseUrl(context, false) + "/drive/v3/files")
                        .header("Authorization", bearer(context, credential, config))
                        .post(RequestBody.create(JSON, metadata.toString())).build();
                try (Response response = execute(request)) {
                    // The reply describes the created entry, which is wrapped as the upload
                    // result.
                    return new UploadResult(gson.fromJson(response.body().string(), DriveEntry.class));
                }
            }
        }, uploadDone(callback));
    }

    /**
     * The shared adapter for createFolder, createFile and updateFile, which all report an
     * UploadResult.
     */
    private Done<UploadResult> uploadDone(final UploadResult.Callback callback) {
        return new Done<UploadResult>() {
            public void onSuccess(UploadResult result) { callback.onSuccess(result); }
            public void onError(DriveException error) { callback.onError(error); }
        };
    }

    private UploadResult upload(Context context, Credential credential, DriveConfig config, String method, String path,
                                JsonObject metadata, File file) throws IOException, DriveException {
        // The metadata JSON part comes before the raw file bytes, in the order that Drive's
        // multipart upload expects.
        MultipartBody body = new MultipartBody.Builder().setType(MediaType.parse("multipart/related"))
                .addPart(RequestBody.create(JSON, metadata.toString()))
                .addPart(RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        // An empty path creates a new file. "/" plus an id targets an existing file.
        Request request = new Request.Builder().url(baseUrl(context, false) + "/upload/drive/v3/files" + path + "?uploadType=multipart")
                .header("Authorization", bearer(context, credential, config)).method(method, body).build();
        try (Response response = execute(request)) {
            return new UploadResult(gson.fromJson(response.body().string(), DriveEntry.class));
        }
    }

    public void createFile(final Context context, final Credential credential, final DriveConfig config, final String parentId,
                           final String name, final File file, final String description, final UploadResult.Callback callback) {
        submit(new Call<UploadResult>() {
            @Override
            public UploadResult run() throws IOException, DriveException {
                JsonObject metadata = new JsonObject();
                metadata.addProperty("name", name);
                metadata.addProperty("description", description);
                metadata.addProperty("mimeType", "application/octet-stream");
                // The new file goes under parentId, with its description and a generic binary
                // type.
                metadata.add("parents", gson.toJsonTree(Collections.singletonList(parentId)));
                return upload(context, credential, config, "POST", "", metadata, file);
            }
        }, uploadDone(callback));
    }

    public void updateFile(final Context context, final Credential credential, final DriveConfig config, final String fileId,
                           final File file, final String description, final UploadResult.Callback callback) {
        submit(new Call<UploadResult>() {
            @Override
            public UploadResult run() throws IOException, DriveException {
                JsonObject metadata = new JsonObject();
                metadata.addProperty("description", description);
                // Only the description is sent as metadata, so the name and parents stay as they
                // are while the content and description are replaced.
                return upload(context, credential, config, "PATCH", "/" + fileId, metadata, file);
            }
        }, uploadDone(callback));
    }

    public void deleteFile(final Context context, final Credential credential, final DriveConfig config, final String fileId,
                           final DeleteResult.Callback callback) {
        submit(new Call<DeleteResult>() {
            @Override
            public DeleteResult run() throws IOException, DriveException {
                Request request = new Request.Builder().url(baseUrl(context, false) + "/drive/v3/files/" + fileId)
                        .header("Authorization", bearer(context, credential, config)).delete().build();
                // The reply body is not needed, so the response is closed at once, and success
                // reports the id that was deleted.
                execute(request).close();
                return new DeleteResult(fileId);
            }
        }, new Done<DeleteResult>() {
            public void onSuccess(DeleteResult result) { callback.onSuccess(result); }
            public void onError(DriveException error) { callback.onError(error); }
        });
    }

    public void downloadFile(final Context context, final Credential credential, final DriveConfig config, final String fileId,
                             final DownloadListener listener) {
        submit(new Call<ByteBuffer>() {
            @Override
            public ByteBuffer run() throws IOException, DriveException {
                Request request = new Request.Builder().url(baseUrl(context, false) + "/drive/v3/files/" + fileId + "?alt=media")
                        .header("Authorization", bearer(context, credential, config)).build();
                try (Response response = execute(request)) {
                    // The whole file is read into memory before the listener receives it.
                    return ByteBuffer.wrap(response.body().bytes());
                }
            }
        }, new Done<ByteBuffer>() {
            public void onSuccess(ByteBuffer result) { listener.onSuccess(result); }
            public void onError(DriveException error) { listener.onError(error); }
        });
    }
}
