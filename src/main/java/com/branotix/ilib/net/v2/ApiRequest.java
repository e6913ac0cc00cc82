package com.branotix.ilib.net.v2;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One call to the server: POST {base}/v2/{name} with the arguments as a JSON object, the session
 * token in the Authorization header. Started from the main thread it runs in the background and
 * calls back on the main thread; started from any other thread it runs there and calls back before
 * it returns.
 */
public class ApiRequest {

    public interface ResponseCallback {
        void onResponse(ApiResponse response);
    }

    static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    final String name;
    final JSONObject params;
    private final ResponseCallback callback;
    private final ApiRequestHandle handle = new ApiRequestHandle();
    private boolean started;

    ApiRequest(String name, JSONObject params, ResponseCallback callback) {
        this.name = name;
        this.params = params;
        this.callback = callback;
    }

    public ApiRequestHandle execute() {
        started = true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final Handler main = new Handler(Looper.getMainLooper());
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    handle.thread = Thread.currentThread();
                    final ApiResponse response = call();
                    handle.thread = null;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(response);
                        }
                    });
                }
            });
        } else {
            deliver(call());
        }
        return handle;
    }

    public void send() {
        execute();
    }

    public ApiRequestHandle start() {
        return execute();
    }

    /** Starts the request unless it was started already. */
    public ApiRequestHandle getHandle() {
        return started ? handle : execute();
    }

    /** Runs the call on this thread and calls back before returning. */
    public ApiResponse sendSync() {
        started = true;
        ApiResponse response = call();
        deliver(response);
        return response;
    }

    /** Runs the call on this thread and returns once its callback has run. */
    public void close() {
        sendSync();
    }

    public void cancel() {
        handle.cancel(true);
    }

    private void deliver(ApiResponse response) {
        if (!handle.isCancelled() && callback != null) {
            callback.onResponse(response);
        }
    }

    /** Sends the request and reads the reply envelope. */
    ApiResponse call() {
        Request.Builder builder = new Request.Builder()
                .url(NetworkInit.getBaseUrl() + "/v2/" + name)
                .post(RequestBody.create(params.toString(), JSON));
        NetAccessToken token = NetAccessToken.getCurrent();
        if (token != null && token.getValue() != null) {
            builder.header("Authorization", "Bearer " + token.getValue());
        }
        String body;
        try (Response response = HTTP.newCall(builder.build()).execute()) {
            body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                return new ApiResponse(null, new ApiError(response.code(), body));
            }
        } catch (IOException e) {
            return new ApiResponse(null, new ApiError(-2, e.toString()));
        }
        try {
            JSONObject json = new JSONObject(body);
            int result = json.optInt("result", -1);
            if (json.has("token")) {
                NetAccessToken.setCurrent(new NetAccessToken(json.getString("token"),
                        json.optLong("uid"), json.optLong("expires")));
            }
            if (result == 6) {
                NetAccessToken.setCurrent(null);
            }
            return new ApiResponse(json, result == 0 ? null : new ApiError(result, json.optString("message", null)));
        } catch (JSONException e) {
            return new ApiResponse(null, new ApiError(-1, e.toString()));
        }
    }

    /** A picture travels as base64 PNG text. */
    static String encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
