package com.branotix.ilib.share.sns.strava;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.branotix.ilib.share.sns.SnsException;

import f1.m_2;
import f1.o_2;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import x4.a0_2;
import x4.b0_2;
import x4.e_2;
import x4.p_2;
import x4.t_2;
import x4.u_2;
import x4.v_2;
import x4.w_2;
import x4.z_2;

/**
 * Strava API
 */
abstract class Strava {
    /**
     * Access Token
     */
    static class AccessToken {
        @SerializedName("access_token")
        public String accessToken;
        @SerializedName("refresh_token")
        public String refreshToken;
        @SerializedName("expires_in")
        public long expiresIn;
        @SerializedName("expires_at")
        public long expiresAt;
        @SerializedName("scopes")
        public String[] scopes;

        @Keep
        AccessToken() {
        }

        /**
         * expiresAt is in epoch seconds, and multiplying by 1000 gives milliseconds, e.g. 86,400
         * becomes 86,400,000 ms. The token counts as expired once the current time is past that
         * instant.
         */
        public boolean isExpired() {
            Date expired = new Date(expiresAt * 1000);
            return new Date().after(expired);
        }

        /**
         * Needs both tokens and a positive expiresAt; it does not check whether the token has
         * expired.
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
         * Any parse failure returns null instead of throwing, so callers must check for null.
         */
        public static Athlete parse(String json) {
            try {
                f1.e_2 mapper = new f1.e_2();
                return mapper.j(json, Athlete.class);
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

    static class TokenInfo {
        /**
         * accToken is the key written by toJson and read back by parse when fromTokenResponse is
         * false.
         */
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
            AccessToken token = null;
            try {
                if (fromTokenResponse) {
                    f1.e_2 mapper = new f1.e_2();
                    // In the token response the token fields sit at the root and the athlete sits
                    // under its "athlete" key.
                    m_2 root = (m_2) o_2.c(json);
                    // token is assigned before the athlete is read, so a failure on the athlete
                    // still leaves the token for the catch block.
                    token = mapper.g(root, AccessToken.class);
                    Athlete athlete = mapper.g(root.j("athlete"), Athlete.class);
                    return new TokenInfo(token, athlete);
                }
                // Reads a TokenInfo stored by toJson; a failure here returns null because token is
                // still null.
                return new f1.e_2().j(json, TokenInfo.class);
            } catch (Exception e) {
                // Keep the token even when the athlete could not be read
                if (token != null) {
                    return new TokenInfo(token, null);
                }
                return null;
            }
        }

        public String getRefreshToken() {
            // A missing token gives an empty string, not null; getAthleteId does the same for a
            // missing athlete.
            return (token != null) ? token.refreshToken : "";
        }

        public String getAthleteId() {
            return (athlete != null) ? Long.toString(athlete.id) : "";
        }

        public boolean isExpired() {
            // Having no token counts as expired.
            return (token == null) || token.isExpired();
        }

        public String toJson() {
            try {
                // A serialisation failure yields an empty string.
                return new f1.e_2().t(this);
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        public String toString() {
            return "{token=" + token + ", athlete=" + athlete + "}";
        }
    }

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

        /**
         * trainer and commute act as flags: zero is off and any other value is sent as "1".
         */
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
                f1.e_2 mapper = new f1.e_2();
                return mapper.j(json, DetailedActivity.class);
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
         * uploadGpx sends this file as the multipart file part and derives dataType from its name,
         * overwriting any value set here.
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

        public static Upload parse(String json) {
            try {
                f1.e_2 mapper = new f1.e_2();
                return mapper.j(json, Upload.class);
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

    static class BadResponse {
        @SerializedName("message")
        public String message;
        @SerializedName("errors")
        public Cause[] errors;

        @Keep
        BadResponse() {
        }

        /**
         * Returns null on any parse failure, like the other parse methods.
         */
        public static BadResponse parse(String json) {
            try {
                f1.e_2 mapper = new f1.e_2();
                return mapper.j(json, BadResponse.class);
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
        // Without a parsed body the status code is dropped and only SnsException(0) is returned.
        return (response != null)
                ? new SnsException(statusCode, response.toString())
                : new SnsException(0);
    }


    // =======================================================================
    //                  IMPLEMENTATION
    // ==========================================================================

    static void fetchAthlete(AccessToken token, e_2 callback) {
        // token must be non-null; an empty access token fails with SnsException(6) before any
        // request is made.
        if (TextUtils.isEmpty(token.accessToken)) throw new SnsException(6);

        z_2 request = new z_2.a_2()
                .j("https://www.strava.com/api/v3/athlete")
                .b();

        w_2 client = createClient(token);
        client.s(request).b(callback);
    }

    static void refreshToken(String clientId, String clientSecret, String code,
                             e_2 callback) {
        p_2 body = new p_2.a_2()
                .a("client_id", clientId)
                .a("client_secret", clientSecret)
                .a("refresh_token", code)
                .a("grant_type", "refresh_token")
                .b();

        z_2 request = new z_2.a_2()
                .j("https://www.strava.com/api/v3/oauth/token")
                .h(body)
                .b();

        // No bearer header is added here; the client credentials and the refresh token travel in
        // the form body.
        w_2 client = createClient(null);
        client.s(request).b(callback);
    }

    static void exchangeCode(String appId, String appKey, String code, e_2 callback) {
        p_2 body = new p_2.a_2()
                .a("client_id", appId)
                .a("client_secret", appKey)
                .a("code", code)
                .a("grant_type", "authorization_code")
                .b();

        z_2 request = new z_2.a_2()
                .j("https://www.strava.com/api/v3/oauth/token")
                .h(body)
                .b();

        // As in refreshToken, the credentials go in the body, so the client carries no token.
        w_2 client = createClient(null);
        client.s(request).b(callback);
    }

    // ---------------------------------------------------------------
    // ACTIVITY

    /**
     * <b>Publish an Activity </b>
     */
    static void createActivity(AccessToken token, Activity info, e_2 callback) {
        // Same precondition as fetchAthlete: a non-null token with a non-empty access token.
        if (TextUtils.isEmpty(token.accessToken)) throw new SnsException(6);


        // nullToEmpty keeps every form value non-null, so missing fields are sent as empty
        // strings. Distance uses Float.toString, e.g. 1234.5f becomes "1234.5".
        p_2 body = new p_2.a_2()
                .a("name", nullToEmpty(info.name))
                .a("type", nullToEmpty(info.type))
                .a("start_date_local", nullToEmpty(info.startDateLocal))
                .a("elapsed_time", Long.toString(info.elapsedTime))
                .a("description", nullToEmpty(info.description))
                .a("distance", Float.toString(info.distance))
                .a("trainer", info.trainer != 0 ? "1" : "0")
                .a("commute", info.commute == 0 ? "0" : "1")
                .b();

        z_2 request = new z_2.a_2()
                .j("https://www.strava.com/api/v3/activities")
                .h(body)
                .b();

        w_2 client = createClient(token);
        client.s(request).b(callback);
    }

    static void uploadGpx(AccessToken token, ActivityGPX info, e_2 callback) {
        // Determine content type
        String mediaType, fileName = info.file.getName().toLowerCase();
        if (fileName.endsWith(".gpx")) {
            mediaType = "application/gpx+xml";
            // dataType is written back into info before the body is built, so the data_type field
            // always matches the file extension.
            info.dataType = "gpx";
        } else if (fileName.endsWith(".gpx.gz")) {
            mediaType = "application/gzip";
            info.dataType = "gpx.gz";
        } else {
            // Any other extension fails here, before a request is built.
            throw new SnsException(12);
        }
        // File Data
        v_2 body = new v_2.a_2()
                .e(v_2.j)
                .b("file", fileName,
                        a0_2.c(u_2.d(mediaType), info.file))
                // Information
                .a("name", nullToEmpty(info.name))
                .a("activity_type", nullToEmpty(info.activityType))
                .a("data_type", nullToEmpty(info.dataType))
                .a("description", nullToEmpty(info.description))
                .a("trainer", info.trainer != 0 ? "1" : "0")
                .a("commute", info.commute == 0 ? "0" : "1")
                .d();

        z_2 request = new z_2.a_2()
                .j("https://www.strava.com/api/v3/uploads")
                .h(body)
                .b();

        w_2 client = createClient(token);
        client.s(request).b(callback);
    }

    /**
     * Lets the form builders always receive a non-null value.
     */
    static String nullToEmpty(String s) {
        return (s != null) ? s : "";
    }

    // -------------------------------------------------------------------------
    // HELPERS

    private static w_2 createClient(final AccessToken token) {
        w_2.b_2 builder = new w_2.b_2();
        // Each API call builds its own client; no client is shared between calls.
        builder.c(30, TimeUnit.SECONDS);
        builder.d(50, TimeUnit.SECONDS);
        builder.f(50, TimeUnit.SECONDS);
        // Without a token, no Authorization header is added.
        if (token != null) {
            // Adds the bearer token to every request
            builder.a(new t_2() {
                @Override
                public b0_2 a(t_2.a_2 chain) throws IOException {
                    // token.accessToken is read when each request runs, so a later change to the
                    // same object's accessToken is picked up.
                    z_2 request = chain.e();
                    request = request.g()
                            .d("Authorization",
                                    "Bearer " + token.accessToken)
                            .b();
                    return chain.a(request);
                }
            });
        }
        return builder.b();
    }
}
