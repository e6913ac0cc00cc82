/*
 * Sends requests to the device account server synchronously, using one shared OkHttp client.
 * Account requests (login, sync, update) are posted as JSON to an endpoint chosen by their type;
 * an upload posts the file's bytes, plus any extra bytes, to an upload path. send builds the body
 * and URL, posts them, and on a 200 reply parses the JSON into a Response whose body class follows
 * the request type; uploads then report completion to their callback. The static LoginRequest
 * fields are the fallback credentials that every account request copies when it is built.
 */
package net.ixvito;

import com.branotix.ilib.net.v2.NetworkInit;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okio.Buffer;

import util.DownloadProgress;

/**
 * The client of the device account server: login, sync (firmware check), update and file upload,
 * as POST {base}/device/{login|sync|update} with JSON and POST {base}/device/upload/{path} with
 * the file's bytes. The base URL is the same setting as the v2 client's; the stage flag selects
 * the server's test channel (?stage=1).
 */
public class HttpClient {

    /**
     * One client shared by every instance: 15 s to connect and 60 s between reads.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * When set, every URL gets ?stage=1 appended.
     */
    private final boolean stage;

    public HttpClient(boolean stage) {
        this.stage = stage;
    }

    public interface ProgressCallback {
        void onUploadProgress(URI filepath, int progressType, DownloadProgress p, int resultCode);

        void onDownloadProgress(URI uri, String filepath, DownloadProgress p);
    }

    public abstract static class Request {
        public final int type;

        Request(int type) {
            this.type = type;
        }
    }

    /** A request of the device account (type 1 login, 2 sync, 3 update). */
    public abstract static class AccountRequest extends Request {
        final String uuid, userName, userKey, label, productCode;
        final long lastSync;

        AccountRequest(int type, String uuid, String userName, String userKey, String label, String productCode, long lastSync) {
            super(type);
            this.uuid = uuid;
            // what the band's record lacks comes from the app's own login (LoginRequest's)
            this.userName = userName != null && userName.length() > 0 ? userName : LoginRequest.userName;
            // Name and key fall back when null or empty, but the label falls back only when null,
            // so an empty label is sent as is.
            this.userKey = userKey != null && userKey.length() > 0 ? userKey : LoginRequest.userKey;
            this.label = label != null ? label : LoginRequest.label;
            this.productCode = productCode;
            this.lastSync = lastSync;
        }

        /**
         * True when uuid, name and key are all non-empty after the fallback.
         */
        public boolean isValid() {
            return uuid != null && uuid.length() > 0 && userName != null && userName.length() > 0
                    && userKey != null && userKey.length() > 0;
        }
    }

    public static class LoginRequest extends AccountRequest {
        /** The app's own login, shared by all tasks. */
        public static String userKey, userName, label;
        public static int version;

        public LoginRequest(String uuid, String userName, String userKey, String label, String productCode, long lastSync) {
            super(1, uuid, userName, userKey, label, productCode, lastSync);
        }
    }

    public static class SyncRequest extends AccountRequest {
        public SyncRequest(String uuid, String userName, String userKey, String label, String productCode, long lastSync) {
            super(2, uuid, userName, userKey, label, productCode, lastSync);
        }
    }

    public static class UpdateRequest extends AccountRequest {
        public UpdateRequest(String uuid, String userName, String userKey, String label, String productCode, long lastSync) {
            super(3, uuid, userName, userKey, label, productCode, lastSync);
        }
    }

    public static class UploadRequest extends Request {
        public final URI uri;
        public DownloadProgress progress;
        final File file;
        final byte[] extra;
        final ProgressCallback callback;

        public UploadRequest(String path, File file, byte[] extra, ProgressCallback callback) {
            // Type 100 matches none of parse's account branches, so an upload's reply body becomes
            // a plain Result.
            super(100);
            this.uri = URI.create(path);
            this.file = file;
            this.extra = extra;
            this.callback = callback;
            // The total is the file's length when the request is built, or 0 without a file.
            this.progress = new DownloadProgress(0, file != null ? file.length() : 0);
        }

        public boolean isReady() {
            return file != null && file.canRead();
        }
    }

    /** A reply body: type and length say whether the server is still preparing it (type 2). */
    public static class Result {
        public int type;
        public int length;
    }

    public static class LoginResult extends Result {
        public int resultCode;
    }

    public static class SyncResult extends Result {
        public boolean hasNewFirmware;
        public boolean forceUpdate;
        public String firmwareVersion = "";
        public String firmwareUrl = "";
        public long firmwareSize;
        public String firmwareChecksum = "";
    }

    public static class Response {
        public int httpStatus;
        public int resultCode = -1;
        public Result body;
    }

    /** Sends the request on this thread; a failed connection gives httpStatus 0. */
    public Response send(String path, Request request) {
        // resultCode stays -1 and body stays null unless a 200 reply with a JSON body arrives.
        Response response = new Response();
        String base = NetworkInit.getBaseUrl() + "/device/";
        String query = stage ? "?stage=1" : "";
        RequestBody body;
        String url;
        try {
            if (request instanceof UploadRequest) {
                UploadRequest upload = (UploadRequest) request;
                Buffer buffer = new Buffer();
                // The whole file is read into memory, and the extra bytes are appended after it in
                // the same body.
                try (InputStream in = new FileInputStream(upload.file)) {
                    buffer.readFrom(in);
                }
                if (upload.extra != null) {
                    buffer.write(upload.extra);
                }
                body = RequestBody.create(buffer.readByteString(), MediaType.get("application/octet-stream"));
                // path and the request's uri are joined with no separator: path "band/" and uri
                // "log.bin" post to {base}/device/upload/band/log.bin.
                url = base + "upload/" + path + upload.uri + query;
            } else {
                // Any request other than an upload must be an AccountRequest, or this cast throws.
                AccountRequest account = (AccountRequest) request;
                JSONObject json = new JSONObject().put("uuid", account.uuid).put("user_name", account.userName)
                        .put("user_key", account.userKey).put("label", account.label)
                        .put("product_code", account.productCode).put("last_sync", account.lastSync);
                body = RequestBody.create(json.toString(), JSON);
                // Type 1 posts to login, 2 to sync, and any other type to update.
                url = base + (request.type == 1 ? "login" : request.type == 2 ? "sync" : "update") + query;
            }
        } catch (IOException | JSONException e) {
            // If the file cannot be read or the JSON cannot be built, this returns without
            // sending, with httpStatus 0.
            return response;
        }
        try (okhttp3.Response http = HTTP.newCall(new okhttp3.Request.Builder().url(url).post(body).build()).execute()) {
            response.httpStatus = http.code();
            // A non-200 status is kept in httpStatus, but the body is not read.
            if (http.code() != 200 || http.body() == null) {
                return response;
            }
            JSONObject json = new JSONObject(http.body().string());
            response.resultCode = json.optInt("result", -1);
            response.body = parse(request, json);
        } catch (IOException | JSONException e) {
            // Status is reset to 0 here even when the server answered, so a 200 reply whose body
            // is not JSON also reads as a failed connection.
            response.httpStatus = 0;
            return response;
        }
        // Uploads report no intermediate progress. Once the reply has parsed, progress is set to
        // full (size of size) and the callback gets type 100 with the server's result code.
        if (request instanceof UploadRequest) {
            UploadRequest upload = (UploadRequest) request;
            long size = upload.file.length();
            upload.progress = new DownloadProgress(size, size);
            if (upload.callback != null) {
                upload.callback.onUploadProgress(upload.uri, 100, upload.progress, response.resultCode);
            }
        }
        return response;
    }

    /**
     * Builds a LoginResult for type 1, a SyncResult for types 2 and 3, and a plain Result
     * otherwise.
     */
    private static Result parse(Request request, JSONObject json) {
        Result result;
        if (request.type == 1) {
            LoginResult login = new LoginResult();
            login.resultCode = json.optInt("result", -1);
            result = login;
        } else if (request.type == 2 || request.type == 3) {
            SyncResult sync = new SyncResult();
            JSONObject fw = json.optJSONObject("firmware");
            // A firmware object alone marks new firmware; any of its fields that are missing take
            // optString's empty string, 0 or false.
            if (fw != null) {
                sync.hasNewFirmware = true;
                sync.forceUpdate = fw.optBoolean("force");
                sync.firmwareVersion = fw.optString("version");
                sync.firmwareUrl = fw.optString("url");
                sync.firmwareSize = fw.optLong("size");
                sync.firmwareChecksum = fw.optString("checksum");
            }
            result = sync;
        } else {
            result = new Result();
        }
        // Every result type takes type and length from the top level of the reply.
        result.type = json.optInt("type");
        result.length = json.optInt("length");
        return result;
    }
}
