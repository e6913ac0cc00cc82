/*
 * Wraps the Strava REST API. Nested Gson models cover tokens, athletes, activities, uploads and
 * error bodies, and static calls build OkHttp requests and enqueue them asynchronously with the
 * caller's Callback. Token exchange and refresh post form data to the OAuth endpoint with a client
 * that adds no header, while athlete, activity and upload calls use a client whose interceptor
 * adds the bearer access token. Every URL starts from baseUrl, which a preference or system
 * property can redirect. Responses are not read here: callers pass the body to the parse helpers
 * and map failures through toSnsException.
 */
package com.branotix.ilib.share.sns.strava;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.branotix.ilib.share.sns.SnsException;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import android.preference.PreferenceManager;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import sns.AppContext;

/**
 * Strava API
 */
abstract class Strava {
    /**
     * Access Token
     */
    static class AccessToken {
        /**
         * Field names follow the OAuth token JSON; isExpired reads expiresAt as epoch seconds.
         */
        @SerializedName("access_token")
        public String accessToken;
        @SerializedName("refresh_token")
        public String refreshToken;
        @SerializedName("expires_in")
        public long expiresIn;
        @SerializedName("expires_at")
        public long expiresAt;
        /**
         * Stays null when the JSON has no scopes key, and StravaAccount treats null as having no
         * scopes.
         */
        @SerializedName("scopes")
        public String[] scopes;

        /**
         * Kept from code shrinking so Gson can build instances through the no-argument
         * constructor; the other models use the same pattern.
         */
        @Keep
        AccessToken() {
        }

        /**
         * Seconds are multiplied by 1000 for Date. For example, expiresAt 3600 becomes 3,600,000
         * ms after the epoch, long past, so the token is expired; a zero expiresAt is likewise
         * expired. The check is strict, so the token counts as expired only once now is after that
         * instant.
         */
        public boolean isExpired() {
            Date expired = new Date(expiresAt * 1000);
            return new Date().after(expired);
        }

        /**
         * Needs both tokens non-empty and a positive expiry but does not call isExpired, so an
         * expired token that can still be refreshed passes.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(accessToken)
                    && !TextUtils.isEmpty(refreshToken)
                    && (expiresAt > 0);
        }

        @Override
        public String toString() {
            return "{" +
                    "accessToken=" + accessToken +
                    ", refreshToken=" + refreshToken +
                    ", duration=" + expiresIn +
                    ", expired=" + expiresAt +
                    ", scopes=" + scopes +
                    '}';
        }
    }

    /**
     * Athlete fields: id stays 0 when absent, which getAthleteId turns into the string 0.
     */
    static class Athlete {
        @SerializedName("id")
        public long id;
        @SerializedName("username")
        public String username;
        @SerializedName("firstname")
        public String firstName;
        @SerializedName("lastname")
        public String lastName;
        @SerializedName("country")
        public String country;
        @SerializedName("sex")
        public String sex;
        @SerializedName("profile")
        public String profile;

        @Keep
        Athlete() {
        }

        /**
         * Returns null instead of throwing when the JSON cannot be read.
         */
        public static Athlete parse(String json) {
            try {
                Gson mapper = new Gson();
                return mapper.fromJson(json, Athlete.class);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return "{" +
                    "id=" + id +
                    ", name=" + username +
                    "(" + firstName + ", " + lastName + ")" +
                    ", sex=" + sex +
                    ", country=" + country +
                    ", photo=" + profile + '}';
        }
    }

    /**
     * Holds what a login keeps: toJson writes the token and athlete under the keys accToken and
     * athlete, and parse reads them back when fromTokenResponse is false.
     */
    static class TokenInfo {
        @SerializedName("accToken")
        public AccessToken token;
        @SerializedName("athlete")
        public Athlete athlete;

        @Keep
        TokenInfo() {
        }

        TokenInfo(AccessToken token, Athlete athlete) {
            this.token = token;
            this.athlete = athlete;
        }

        /**
         * @param fromTokenResponse true for the OAuth token response, which carries the athlete inside
         */
        static TokenInfo parse(String json, boolean fromTokenResponse) {
            // Declared outside the try so the catch can still use a token that was read before the
            // athlete failed.
            AccessToken token = null;
            try {
                // The token response has the token fields at the top level and the athlete nested
                // under athlete, so the same root object is mapped twice.
                if (fromTokenResponse) {
                    Gson mapper = new Gson();
                    JsonObject root = (JsonObject) JsonParser.parseString(json);
                    token = mapper.fromJson(root, AccessToken.class);
                    Athlete athlete = mapper.fromJson(root.get("athlete"), Athlete.class);
                    return new TokenInfo(token, athlete);
                }
                // Stored form written by toJson, with the token under accToken.
                return new Gson().fromJson(json, TokenInfo.class);
            } catch (Exception e) {
                // Keep the token even when the athlete could not be read
                if (token != null) {
                    return new TokenInfo(token, null);
                }
                return null;
            }
        }

        /**
         * Returns an empty string, not null, when no token is held; getAthleteId likewise returns
         * an empty string when no athlete was read.
         */
        public String getRefreshToken() {
            return (token != null) ? token.refreshToken : "";
        }

        public String getAthleteId() {
            return (athlete != null) ? Long.toString(athlete.id) : "";
        }

        /**
         * A missing token counts as expired, so StravaAccount.isValid is false for it.
         */
        public boolean isExpired() {
            return (token == null) || token.isExpired();
        }

        public String toJson() {
            try {
                return new Gson().toJson(this);
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        public String toString() {
            return "{token=" + token + ", athlete=" + athlete + "}";
        }
    }

    /**
     * Fields of a manually created activity, sent as form fields by createActivity. trainer and
     * commute are flags: any non-zero value is sent as 1.
     */
    static class Activity {
        @SerializedName("name")
        public String name;
        @SerializedName("type")
        public String type;
        @SerializedName("start_date_local")
        public String startDateLocal;
        @SerializedName("elapsed_time")
        public long elapsedTime;
        @SerializedName("description")
        public String description;
        @SerializedName("distance")
        public float distance;

        @SerializedName("trainer")
        public int trainer;
        @SerializedName("commute")
        public int commute;

        @Keep
        Activity() {
        }

        @Override
        public String toString() {
            return "{" +
                    "name=" + name +
                    ", type=" + type +
                    ", startTime" + startDateLocal +
                    ", duration=" + elapsedTime +
                    ", distance=" + distance + '}';
        }
    }

    /**
     * Adds the ids found in an activity response; parse returns null when the JSON cannot be read.
     */
    static class DetailedActivity extends Activity {
        @SerializedName("id")
        public long id;
        @SerializedName("external_id")
        public String externalId;
        @SerializedName("upload_id")
        public long uploadId;

        @Keep
        DetailedActivity() {
        }

        public static DetailedActivity parse(String json) {
            try {
                Gson mapper = new Gson();
                return mapper.fromJson(json, DetailedActivity.class);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return "{" +
                    "id=" + id +
                    ", externalId=" + externalId +
                    ", uploadId" + uploadId +
                    '}';
        }
    }

    /**
     * Metadata and local file for uploadGpx, which overwrites dataType from the file name, so a
     * value set by the caller is replaced.
     */
    static class ActivityGPX {
        @SerializedName("name")
        public String name;
        @SerializedName("activity_type")
        public String activityType;
        @SerializedName("data_type")
        public String dataType;
        @SerializedName("description")
        public String description;
        @SerializedName("trainer")
        public int trainer;
        @SerializedName("commute")
        public int commute;
        /**
         * Read by uploadGpx both for the extension check and as the file part, so it must be set
         * before uploading.
         */
        public File file;

        @Keep
        ActivityGPX() {
        }

        @Override
        public String toString() {
            return "{" +
                    "name" + name +
                    ", type=" + activityType +
                    ", dataType" + dataType +
                    ", description=" + description +
                    ", file=" + file.getPath() +
                    '}';
        }
    }

    /**
     * Upload Response
     */
    static class Upload {
        @SerializedName("id")
        public long id;
        @SerializedName("id_str")
        public String idStr;
        @SerializedName("activity_id")
        public long activityId;
        @SerializedName("external_id")
        public String externalId;
        @SerializedName("status")
        public String status;
        @SerializedName("error")
        public String error;

        @Keep
        Upload() {
        }

        /**
         * Gson leaves fields missing from the JSON at their defaults, so a reply without
         * activity_id leaves activityId at 0.
         */
        public static Upload parse(String json) {
            try {
                Gson mapper = new Gson();
                return mapper.fromJson(json, Upload.class);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return "{" +
                    "id" + id + " (" + idStr + ")" +
                    ", activityId" + activityId +
                    ", externalId=" + externalId +
                    ", status=" + status +
                    ", error=" + error +
                    '}';
        }
    }

    /**
     * Error body of a failed call; toSnsException turns it into an exception.
     */
    static class BadResponse {
        @SerializedName("message")
        public String message;
        /**
         * Stays null when absent, and Arrays.toString then prints null in toString.
         */
        @SerializedName("errors")
        public Cause[] errors;

        @Keep
        BadResponse() {
        }

        public static BadResponse parse(String json) {
            try {
                Gson mapper = new Gson();
                return mapper.fromJson(json, BadResponse.class);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return "{" +
                    "message=" + message +
                    ", causes=" + Arrays.toString(errors) +
                    '}';
        }

        public static class Cause {
            @SerializedName("resource")
            public String resource;
            @SerializedName("field")
            public String fieldName;
            @SerializedName("code")
            public String code;

            @Keep
            Cause() {
            }

            @Override
            public String toString() {
                return "{resource=" + resource +
                        ", field=" + fieldName +
                        "code=" + code + '}';
            }
        }
    }

    /**
     * Kept so shrinking does not rename the constant names.
     */
    @Keep
    enum ActivityType {
        AlpineSki, BackcountrySki, Canoeing, Crossfit, EBikeRide, Elliptical,
        Golf, Handcycle, Hike, IceSkate, InlineSkate, Kayaking, Kitesurf,
        NordicSki, Ride, RockClimbing, RollerSki, Rowing, Run, Sail,
        Skateboard, Snowboard, Snowshoe, Soccer, StairStepper, StandUpPaddling,
        Surfing, Swim, Velomobile, VirtualRide, VirtualRun, Walk,
        WeightTraining, Wheelchair, Windsurf, Workout, Yoga
    }

    // -----------------------------------------------------------------------
    // BAD RESPONSE

    static SnsException toSnsException(int statusCode, BadResponse response) {
        // The HTTP status becomes the exception code and the parsed body its message. With no
        // parsed body the code is 0 and the status is dropped.
        return (response != null)
                ? new SnsException(statusCode, response.toString())
                : new SnsException(0);
    }


    // =======================================================================
    //                  IMPLEMENTATION
    // ==========================================================================

    static void fetchAthlete(AccessToken token, Callback callback) {
        // token itself must be non-null. An empty access token throws SnsException 6 on the
        // caller's thread instead of reaching the callback.
        if (TextUtils.isEmpty(token.accessToken)) throw new SnsException(6);

        Request request = new Request.Builder()
                .url(baseUrl() + "/api/v3/athlete")
                .build();

        OkHttpClient client = createClient(token);
        client.newCall(request).enqueue(callback);
    }

    /**
     * Posts the refresh_token grant to the same endpoint that exchangeCode uses, with no bearer
     * header, because the client credentials travel in the form body.
     */
    static void refreshToken(String clientId, String clientSecret, String code,
                             Callback callback) {
        FormBody body = new FormBody.Builder()
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("refresh_token", code)
                .add("grant_type", "refresh_token")
                .build();

        Request request = new Request.Builder()
                .url(baseUrl() + "/api/v3/oauth/token")
                .post(body)
                .build();

        OkHttpClient client = createClient(null);
        client.newCall(request).enqueue(callback);
    }

    /**
     * Exchanges an authorization code with the authorization_code grant; appId and appKey fill the
     * client_id and client_secret fields.
     */
    static void exchangeCode(String appId, String appKey, String code, Callback callback) {
        FormBody body = new FormBody.Builder()
                .add("client_id", appId)
                .add("client_secret", appKey)
                .add("code", code)
                .add("grant_type", "authorization_code")
                .build();

        Request request = new Request.Builder()
                .url(baseUrl() + "/api/v3/oauth/token")
                .post(body)
                .build();

        OkHttpClient client = createClient(null);
        client.newCall(request).enqueue(callback);
    }

    // ---------------------------------------------------------------
    // ACTIVITY

    /**
     * <b>Publish an Activity </b>
     */
    static void createActivity(AccessToken token, Activity info, Callback callback) {
        if (TextUtils.isEmpty(token.accessToken)) throw new SnsException(6);


        // Null strings are sent as empty fields, and numbers use Java's decimal form. For example,
        // a distance of 5.0f is sent as 5.0 and an elapsedTime of 3600 as 3600.
        FormBody body = new FormBody.Builder()
                .add("name", nullToEmpty(info.name))
                .add("type", nullToEmpty(info.type))
                .add("start_date_local", nullToEmpty(info.startDateLocal))
                .add("elapsed_time", Long.toString(info.elapsedTime))
                .add("description", nullToEmpty(info.description))
                .add("distance", Float.toString(info.distance))
                .add("trainer", info.trainer != 0 ? "1" : "0")
                .add("commute", info.commute == 0 ? "0" : "1")
                .build();

        Request request = new Request.Builder()
                .url(baseUrl() + "/api/v3/activities")
                .post(body)
                .build();

        OkHttpClient client = createClient(token);
        client.newCall(request).enqueue(callback);
    }

    static void uploadGpx(AccessToken token, ActivityGPX info, Callback callback) {
        // Determine content type
        String mediaType, fileName = info.file.getName().toLowerCase();
        if (fileName.endsWith(".gpx")) {
            mediaType = "application/gpx+xml";
            info.dataType = "gpx";
        } else if (fileName.endsWith(".gpx.gz")) {
            mediaType = "application/gzip";
            info.dataType = "gpx.gz";
        } else {
            throw new SnsException(12);
        }
        // File Data
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName,
                        RequestBody.create(MediaType.parse(mediaType), info.file))
                // Information
                .addFormDataPart("name", nullToEmpty(info.name))
                .addFormDataPart("activity_type", nullToEmpty(info.activityType))
                .addFormDataPart("data_type", nullToEmpty(info.dataType))
                .addFormDataPart("description", nullToEmpty(info.description))
                .addFormDataPart("trainer", info.trainer != 0 ? "1" : "0")
                .addFormDataPart("commute", info.commute == 0 ? "0" : "1")
                .build();

        Request request = new Request.Builder()
                .url(baseUrl() + "/api/v3/uploads")
                .post(body)
                .build();

        OkHttpClient client = createClient(token);
        client.newCall(request).enqueue(callback);
    }

    /**
     * The "strava_url" setting (default shared preferences), else the system property
     * "fenvazo.strava", else Strava's own address.
     */
    static String baseUrl() {
        String url = null;
        // Without an app context the preference lookup is skipped, and only the system property or
        // the built-in default applies.
        if (AppContext.context != null) {
            url = PreferenceManager.getDefaultSharedPreferences(AppContext.context).getString("strava_url", null);
        }
        if (url == null) {
            url = System.getProperty("fenvazo.strava", "https://www.strava.com");
        }
        // Trims one trailing slash so paths can be appended. For example, host/ becomes host, so
        // appending /api/v3/athlete gives no double slash; a second trailing slash would remain.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    static String nullToEmpty(String s) {
        return (s != null) ? s : "";
    }

    // -------------------------------------------------------------------------
    // HELPERS

    private static OkHttpClient createClient(final AccessToken token) {
        // Each call builds a new client with a 30 s connect timeout and 50 s read and write
        // timeouts.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(50, TimeUnit.SECONDS);
        builder.writeTimeout(50, TimeUnit.SECONDS);
        if (token != null) {
            // Adds the bearer token to every request
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request();
                    // accessToken is read each time a request runs, so changing it on the same
                    // token object affects later requests through this client.
                    request = request.newBuilder()
                            .header("Authorization",
                                    "Bearer " + token.accessToken)
                            .build();
                    return chain.proceed(request);
                }
            });
        }
        return builder.build();
    }
}
