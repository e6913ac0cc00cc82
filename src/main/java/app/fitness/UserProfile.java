/*
 * Keeps the signed-in user's profile as one JSON string in default shared preferences, encrypted
 * through NetworkUtils when that succeeds, and builds a fresh UserProfile on every load instead of
 * caching one. The static helpers use that profile to build PushMessage2 command messages, both
 * plain commands and SOS alerts with the latest known location, and hand them to SendMessageTask.
 * That task reparses the JSON in the background, wraps it in a push payload with a topic and
 * time-to-live, sends it through ApiClient and reports the result code to a weakly held callback.
 * startSync runs a contact sync alongside a preload task that starts the data sync when it
 * finishes; the running tasks live in static fields that their completion callbacks or cancelTasks
 * clear. Anchor keeps one long per slot under its own preference key, and messageResIds maps
 * predefined message numbers to localized strings when incoming pushes are parsed.
 */
package app.fitness;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import logging.Logger;
import app.training.BlobTable;
import app.training.DataManager;
import app.training.EventRecord;
import app.training.HealthStore;
import app.training.Message;
import util.NetworkUtils;

import com.branotix.ilib.UserLocation;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.GenderTypes;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    // String resource ids of the predefined messages, indexed by preDef
    public static final int[] messageResIds;
    /**
     * Tag passed to Logger by stripEmojiPrefix and SendMessageTask; assigned in the static
     * initializer.
     */
    private static final String logTag;
    /**
     * Running data sync task, or null; startSync creates it only from the preload task's
     * completion callback, and its own completion callback clears it.
     */
    private static DataSyncTask syncTask;
    /**
     * Running preload task; while it is non-null, startSync returns before starting another
     * preload or data sync.
     */
    private static PreferenceKeys preloadTask;
    /**
     * Contact sync task; startSync starts a new one whenever this is null, regardless of the other
     * two tasks.
     */
    private static AccountSync contactTask;
    private static SendMessageTask.SendCallback uploadCallback;
    /**
     * resetProfile keeps the account type and email only when this is 1 and keepAccount is true.
     */
    public int accountType;
    public String competitionType;
    public String email;
    public int gender;
    public String name;
    public String nickname;
    public String password;
    public String personalUrl;
    public String picUrl;
    public String quickAccount;
    public String quickPwd;
    /**
     * The one field resetProfile always carries over to the reset profile.
     */
    public String region;
    /**
     * Bit mask tested by hasSharingPermission; the default 23 is binary 10111, so the bits worth
     * 1, 2, 4 and 16 are set.
     */
    public int sharingPermission;
    public String thirdPartyId;
    public String uid;
    /**
     * Written as "ver"; parseProfile keeps the default 1 when the stored JSON has no "ver" key.
     */
    public int version;
    public String whatsup;

    /**
     * Every field starts non-null, so toJson and getDisplayName work on a profile that was never
     * stored; uid is empty, so isLoggedIn is false until a stored profile supplies one.
     */
    public UserProfile() {
        this.version = 1;
        this.uid = "";
        this.accountType = 0;
        this.name = "";
        this.email = "";
        this.picUrl = "";
        this.password = "";
        this.thirdPartyId = "";
        this.gender = 0;
        this.sharingPermission = 23;
        this.competitionType = "steps";
        this.nickname = "";
        this.whatsup = "";
        this.personalUrl = "";
        this.region = "";
        this.quickAccount = "";
        this.quickPwd = "";
    }

    /**
     * Maps the stored int to the network gender code: 0 gives FEMALE, 1 gives MALE and any other
     * value UNKNOWN, so the constructor default of 0 counts as FEMALE.
     */
    public static GenderTypes.GenderCode toGender(final int gender) {
        return gender == 0 ? GenderTypes.GenderCode.FEMALE
                : gender == 1 ? GenderTypes.GenderCode.MALE : GenderTypes.GenderCode.UNKNOWN;
    }

    /**
     * Cancels each running sync task and nulls its field, which lets the next startSync start
     * fresh ones instead of returning early on a non-null field.
     */
    public static void cancelTasks() {
        if (UserProfile.contactTask != null) {
            UserProfile.contactTask.cancel(true);
            UserProfile.contactTask = null;
        }
        if (UserProfile.preloadTask != null) {
            UserProfile.preloadTask.cancel(true);
            UserProfile.preloadTask = null;
        }
        if (UserProfile.syncTask != null) {
            UserProfile.syncTask.cancel(true);
            UserProfile.syncTask = null;
        }
    }

    /**
     * Map handed to each new AccountSync by startSync; set through setContactCache and null until
     * then.
     */
    private static HashMap<Long, String[]> contactCache;

    /**
     * An absent or empty stored string leaves the constructor defaults; the result of parseProfile
     * is ignored, so after a failed parse any field not yet reached keeps its default.
     */
    private void loadSettings(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String stored = preferences.getString("MA_KEY_FITNESS_PALS_SETTING", "");
        if (stored.length() > 0) {
            this.parseProfile(stored);
        }
    }

    /**
     * Returns false when the text is neither decryptable nor valid JSON, or when a required key
     * (uid, accType, name, email, userPicUrl, password, thirdPartyId, gender, sharingPermission,
     * competitionType) is missing; fields assigned before the failing key keep their new values.
     * For example, JSON lacking "email" sets uid, accountType and name and leaves email and every
     * later field at its default.
     */
    private boolean parseProfile(final String stored) {
        try {
            // The stored value is encrypted; fall back to plain JSON
            String decrypted = NetworkUtils.decrypt(stored);
            JSONObject jsonObject;
            // A null or empty decrypt result is treated as an unencrypted value, so a profile
            // saved by toJson's plain-JSON fallback still loads.
            if (decrypted != null && decrypted.length() > 0) {
                jsonObject = new JSONObject(decrypted);
            } else {
                jsonObject = new JSONObject(stored);
            }
            // ver is optional; every other key read before the nested try blocks is required.
            if (jsonObject.has("ver")) {
                this.version = jsonObject.getInt("ver");
            }
            this.uid = jsonObject.getString("uid");
            this.accountType = jsonObject.getInt("accType");
            this.name = jsonObject.getString("name");
            this.email = jsonObject.getString("email");
            this.picUrl = jsonObject.getString("userPicUrl");
            this.password = jsonObject.getString("password");
            this.thirdPartyId = jsonObject.getString("thirdPartyId");
            this.gender = jsonObject.getInt("gender");
            this.sharingPermission = jsonObject.getInt("sharingPermission");
            this.competitionType = jsonObject.getString("competitionType");
            // The four text fields share one try, so a missing nickname also skips whatsup,
            // personalUrl and region, which keep their defaults.
            try {
                this.nickname = jsonObject.getString("nickname");
                this.whatsup = jsonObject.getString("whatsup");
                this.personalUrl = jsonObject.getString("personalUrl");
                this.region = jsonObject.getString("region");
            } catch (Exception ex) {
            }
            // These two are optional as a pair; if quickAccount is missing, neither field changes.
            try {
                this.quickAccount = jsonObject.getString("quickAccount");
                this.quickPwd = jsonObject.getString("quickPwd");
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Reads preferences afresh on every call and returns a new instance, so changes made to a
     * returned profile are seen elsewhere only after save or saveProfile.
     */
    public static UserProfile load(final Context context) {
        final UserProfile userProfile = new UserProfile();
        userProfile.loadSettings(context);
        return userProfile;
    }

    /**
     * Same as load; no single shared instance is kept.
     */
    public static UserProfile getInstance(final Context context) {
        return load(context);
    }

    public static void save(final Context context, final UserProfile userProfile) {
        saveProfile(context, userProfile);
    }

    /**
     * Returns 0 when no upload time has been stored, the same value resetUploadTime writes.
     */
    public static long getUploadTime(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("KEY_ICARE_UPLOAD_TIME", 0L);
    }

    public static void resetUploadTime(final Context context) {
        setUploadTime(context, 0L);
    }

    /**
     * Writes defaults back, always keeping region; when keepAccount is true and accountType is
     * 1, accountType and email are kept too.
     */
    public static void resetProfile(final Context context, final boolean keepAccount) {
        // The current profile is loaded before the defaults are written so that region, and
        // optionally the account fields, can be carried over; uid is not copied, so the reset
        // profile is logged out.
        final UserProfile current = load(context);
        final UserProfile profile = new UserProfile();
        if (keepAccount && current.accountType == 1) {
            profile.accountType = 1;
            profile.email = current.email;
        }
        profile.region = current.region;
        saveProfile(context, profile);
    }

    /**
     * apply() writes asynchronously, unlike saveProfile, which uses commit().
     */
    public static void setUploadTime(final Context context, final long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("KEY_ICARE_UPLOAD_TIME", time).apply();
    }

    /**
     * Sends {"cmd","result","data"} as a command push to the single target targetUid. When not
     * logged in, nothing is sent and the callback is never called.
     */
    public static void sendCommand(final Context context, final long targetUid, final String cmd, final long result, final String data,
            final SendMessageTask.SendCallback sendCallback) {
        // put exceptions are swallowed, so a failure leaves keys out instead of stopping the send.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", cmd);
            jsonObject.put("result", result);
            jsonObject.put("data", data);
        } catch (Exception ex) {
        }
        final UserProfile profile = load(context);
        // isLoggedIn needs both a non-empty uid and an unexpired current access token.
        if (profile.isLoggedIn()) {
            // Time is in whole seconds, from currentTimeMillis divided by 1000; the message goes
            // from the current user to one target and carries the user's name, picture URL and
            // gender.
            final PushMessage2 pushMessage2 = new PushMessage2(System.currentTimeMillis() / 1000L, profile.uid,
                    String.valueOf(targetUid), profile.name, profile.picUrl, profile.gender, jsonObject.toString(),
                    "ILIFE_CMD");
            pushMessage2.type = PushMessage2.TYPE_CMD;
            // The two-argument constructor keeps updateStatus true, so a result of 0 also stores
            // the sent message in HealthStore as read message records.
            final SendMessageTask sendMessageTask = new SendMessageTask(context, sendCallback);
            // SendMessageTask.doInBackground reparses the full JSON on a pool thread;
            // THREAD_POOL_EXECUTOR lets several sends run at once instead of queuing on the serial
            // executor.
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] { pushMessage2.toFullJsonString() });
        }
    }

    /**
     * Like sendCommand, but sends {"cmd","parameter"} and returns the started task, or null when
     * not logged in. It passes extraData and extraPayload through: a non-null extraPayload becomes
     * the payload's notification block. This constructor sets updateStatus false, so nothing is
     * stored locally on success.
     */
    public static SendMessageTask sendCommandTask(final Context context, final long targetUid, final String cmd,
            final String parameter, final Object extraData, final JSONObject extraPayload,
            final SendMessageTask.SendCallback sendCallback) {
        final JSONObject command = new JSONObject();
        try {
            command.put("cmd", cmd);
            command.put("parameter", parameter);
        } catch (Exception ex) {
        }
        final UserProfile profile = load(context);
        if (profile.isLoggedIn()) {
            final PushMessage2 pushMessage2 = new PushMessage2(System.currentTimeMillis() / 1000L, profile.uid,
                    String.valueOf(targetUid), profile.name, profile.picUrl, profile.gender, command.toString(),
                    "ILIFE_CMD");
            pushMessage2.type = PushMessage2.TYPE_CMD;
            final SendMessageTask sendMessageTask = new SendMessageTask(context, sendCallback, extraData, extraPayload);
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] { pushMessage2.toFullJsonString() });
            return sendMessageTask;
        }
        return null;
    }

    /**
     * Sends an SOS command to targetUid and returns the running task, or null when context is null
     * or the user is not logged in. A given location is stamped with the current time; otherwise
     * the newest stored location is used. A non-null extraData goes to the callback's
     * onResultData, and updateStatus is false, so the SOS is not stored as a message.
     */
    public static SendMessageTask sendSos(final Context context, final long targetUid, final String sosMessage,
            final Location location, final String link, final Object extraData, final SendMessageTask.SendCallback sendCallback) {
        if (context == null) {
            return null;
        }
        final UserProfile profile = load(context);
        if (!profile.isLoggedIn()) {
            return null;
        }
        UserLocation userLocation;
        if (location == null) {
            // Use the newest location stored within the last two hours
            userLocation = null;
            final DataManager dataManager = new DataManager(context);
            final long now = System.currentTimeMillis() / 1000L;
            // Reads blobs of type 8 over [now - 7200, now]. Blobs that do not parse are skipped,
            // and an empty range leaves userLocation null, so the SOS goes out with only its text.
            final ArrayList<BlobTable.BlobRecord> blobsInRange = dataManager.getBlobsInRange(now - 7200L, now, 8L);
            for (int i = 0; i < blobsInRange.size(); ++i) {
                final UserLocation candidate = new UserLocation();
                final BlobTable.BlobRecord blobRecord = blobsInRange.get(i);
                // The strict greater-than keeps the first of several blobs with equal time; for
                // times 100, 250 and 250, the first 250 wins.
                if (candidate.fromBlob(blobRecord.blob)
                        && (userLocation == null || candidate.time > userLocation.time)) {
                    userLocation = candidate;
                }
            }
        } else {
            userLocation = new UserLocation(location, System.currentTimeMillis() / 1000L);
        }
        // The event record carries type 1000, the target uid as its long value and the send time;
        // its text is the SOS JSON built below.
        final EventRecord eventRecord = new EventRecord();
        eventRecord.setType(1000L);
        eventRecord.setLongValue(targetUid);
        eventRecord.setTime(System.currentTimeMillis() / 1000L);
        final JSONObject jsonObject = new JSONObject();
        try {
            final JSONObject sos = new JSONObject();
            sos.put("sos_msg", sosMessage);
            if (userLocation != null) {
                sos.put("loc_time", userLocation.time);
                sos.put("lat", userLocation.latitude);
                sos.put("lng", userLocation.longitude);
                // An accuracy of -1.0 is left out of the JSON, while any other value is sent.
                if (userLocation.accuracy != -1.0) {
                    sos.put("accuracy", userLocation.accuracy);
                }
                // The link is sent only together with a location; with no location, the text holds
                // only sos_msg.
                if (link != null && link.length() > 0) {
                    sos.put("link", link);
                }
            }
            eventRecord.setTextValue(sos.toString());
            jsonObject.put("cmd", "sos");
            // The whole event record is nested as the parameter, so the receiver gets the sos JSON
            // as a string inside the event record's JSON.
            jsonObject.put("parameter", eventRecord.toJson());
        } catch (Exception ex) {
        }
        final PushMessage2 pushMessage2 = new PushMessage2(System.currentTimeMillis() / 1000L, profile.uid,
                String.valueOf(targetUid), profile.name, profile.picUrl, profile.gender, jsonObject.toString(),
                "ILIFE_CMD");
        pushMessage2.type = PushMessage2.TYPE_CMD;
        final SendMessageTask sendMessageTask = new SendMessageTask(context, sendCallback, extraData);
        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[] { pushMessage2.toFullJsonString() });
        return sendMessageTask;
    }

    /**
     * Copies into the existing twelve-slot array only when the lengths match; null or any other
     * length is ignored without error. Entries left at -1 make parseGcmMessage keep the incoming
     * text for that preDef.
     */
    public static void setMessageResIds(final int[] array) {
        if (array != null && array.length == UserProfile.messageResIds.length) {
            for (int i = 0; i < array.length; ++i) {
                UserProfile.messageResIds[i] = array[i];
            }
        }
    }

    /**
     * Takes effect on the next AccountSync that startSync creates; a task already running keeps
     * the map it was given.
     */
    public static void setContactCache(final HashMap<Long, String[]> contactCache) {
        UserProfile.contactCache = contactCache;
    }

    /**
     * Writes the same keys parseProfile reads, with ver always present. The encrypted form is
     * preferred; a null or empty encrypt result falls back to plain JSON, and a JSONException
     * returns "", which loadSettings later treats as no stored profile.
     */
    private String toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ver", this.version);
            jsonObject.put("uid", this.uid);
            jsonObject.put("accType", this.accountType);
            jsonObject.put("name", this.name);
            jsonObject.put("email", this.email);
            jsonObject.put("userPicUrl", this.picUrl);
            jsonObject.put("password", this.password);
            jsonObject.put("thirdPartyId", this.thirdPartyId);
            jsonObject.put("gender", this.gender);
            jsonObject.put("sharingPermission", this.sharingPermission);
            jsonObject.put("competitionType", this.competitionType);
            jsonObject.put("nickname", this.nickname);
            jsonObject.put("whatsup", this.whatsup);
            jsonObject.put("personalUrl", this.personalUrl);
            jsonObject.put("region", this.region);
            jsonObject.put("quickAccount", this.quickAccount);
            jsonObject.put("quickPwd", this.quickPwd);
            final String encrypted = NetworkUtils.encrypt(jsonObject.toString());
            if (encrypted != null && encrypted.length() > 0) {
                return encrypted;
            }
            return jsonObject.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Starts background sync only when a network is available, the user is logged in and the
     * AppSettings sync time is not negative; any negative sync time skips all three tasks.
     */
    public static void startSync(final Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        if (!load(context).isLoggedIn()) {
            return;
        }
        if (AppSettings.getInstance(context).getSyncTime() < 0L) {
            return;
        }
        // The contact sync runs independently and starts even when a preload or data sync is
        // already running.
        if (UserProfile.contactTask == null) {
            (UserProfile.contactTask = new AccountSync(context, UserProfile.contactCache,
                    new AccountSync.ContactSyncCallback() {
                        @Override
                        public void onComplete(final int n) {
                            UserProfile.contactTask = null;
                        }
                    })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
        }
        // A running preload or data sync means the chain is already in progress, so a second call
        // does not start a duplicate.
        if (UserProfile.preloadTask != null) {
            return;
        }
        if (UserProfile.syncTask != null) {
            return;
        }
        // The data sync starts once the preload task has finished
        UserProfile.preloadTask = new PreferenceKeys(context, new PreferenceKeys.PreloadCallback() {
            @Override
            public void onComplete(final int n) {
                // Cleared before the data sync is created, so a startSync call during the data
                // sync sees preloadTask null but syncTask set and still returns early.
                UserProfile.preloadTask = null;
                (UserProfile.syncTask = new DataSyncTask(context, new DataSyncTask.DataSyncCallback() {
                    @Override
                    public void onComplete(final int n) {
                        UserProfile.syncTask = null;
                    }
                })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
            }
        });
        UserProfile.preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
    }

    /**
     * commit() writes synchronously, so a load right after this returns the saved values.
     */
    public static void saveProfile(final Context context, final UserProfile userProfile) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("MA_KEY_FITNESS_PALS_SETTING", userProfile.toJson()).commit();
    }

    /**
     * A non-empty nickname wins; otherwise name is returned, and it may itself be empty.
     */
    public String getDisplayName() {
        if (this.nickname != null && this.nickname.length() > 0) {
            return this.nickname;
        }
        return this.name;
    }

    /**
     * True only when every bit of n is set. With the default 23, n = 3 gives 3 & 23 = 3, which is
     * true; n = 8 gives 0, which is false; and n = 0 is always true.
     */
    public boolean hasSharingPermission(final int n) {
        return (this.sharingPermission & n) == n;
    }

    // Logged in only with a stored uid and a usable access token
    public boolean isLoggedIn() {
        boolean loggedIn = !TextUtils.isEmpty(this.uid);
        final NetAccessToken token = NetAccessToken.getCurrent();
        // An expired or absent token overrides a stored uid, so a profile can hold a uid and still
        // count as logged out.
        if (token == null || token.isExpired()) {
            loggedIn = false;
        }
        return loggedIn;
    }

    /**
     * Returns the stored form, normally the encrypted string rather than readable JSON.
     */
    @Override
    public String toString() {
        return this.toJson();
    }

    static {
        logTag = "f";
        // Twelve slots, all -1 until setMessageResIds fills them; -1 means no localized string
        // exists for that preDef.
        messageResIds = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        UserProfile.uploadCallback = new SendMessageTask.SendCallback() {
            @Override
            void onResultData(final Context context, final long resultCode, final Object extraData) {
                super.onResultData(context, resultCode, extraData);
                final DataManager dataManager = new DataManager(context);
                final long recordTime = (Long) extraData;
                if (resultCode == 0L) {
                    dataManager.removeRecords(recordTime, recordTime, 11L);
                }
            }
        };
    }

    /**
     * A long kept per slot in default preferences as {"anchor": value}, under "MA_FP_ANCHOR_"
     * followed by the slot number; slot 2, for example, uses MA_FP_ANCHOR_2.
     */
    public static class Anchor {
        public long anchor;
        public int slot;

        public Anchor(final int slot, final long anchor) {
            this.slot = slot;
            this.anchor = anchor;
        }

        /**
         * A missing key or empty string leaves anchor at whatever the caller set, which is 0 when
         * called from load.
         */
        private void loadFromPrefs(final Context context, final int slot) {
            final String stored = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(String.format("%s_%d", "MA_FP_ANCHOR", slot), "");
            if (stored.length() > 0) {
                this.parseAnchor(stored);
            }
        }

        /**
         * A parse failure or a missing key returns false and leaves anchor unchanged.
         */
        private boolean parseAnchor(final String json) {
            try {
                this.anchor = new JSONObject(json).getLong("anchor");
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        /**
         * Never returns null; an absent or unreadable stored value gives anchor 0.
         */
        public static Anchor load(final Context context, final int slot) {
            final Anchor anchor = new Anchor(slot, 0L);
            anchor.loadFromPrefs(context, slot);
            return anchor;
        }

        /**
         * Resets slots 0 to 3 only; anchors stored under any other slot number keep their values.
         */
        public static void resetAll(final Context context) {
            for (int i = 0; i < 4; ++i) {
                final Anchor anchor = load(context, i);
                anchor.anchor = 0L;
                save(context, anchor);
            }
        }

        /**
         * Writes 0 for one slot, creating the key if it did not exist.
         */
        public static void reset(final Context context, final int slot) {
            final Anchor anchor = load(context, slot);
            if (anchor != null) {
                anchor.anchor = 0L;
                save(context, anchor);
            }
        }

        /**
         * The key is built the same way as in loadFromPrefs, so a slot saved here is read back by
         * load with the same slot number.
         */
        public static void save(final Context context, final Anchor anchor) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String key = String.format("%s_%d", "MA_FP_ANCHOR", anchor.slot);
            preferences.edit().putString(key, anchor.toJson()).commit();
        }

        /**
         * Returns "" on failure, which loadFromPrefs treats as absent.
         */
        private String toJson() {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("anchor", this.anchor);
                return jsonObject.toString();
            } catch (Exception ex) {
                return "";
            }
        }

        @Override
        public String toString() {
            return this.toJson();
        }
    }

    /**
     * Label, icon and numeric id of one sign-in choice.
     */
    public static class LoginSource {
        public String label;
        public Bitmap icon;
        public int sourceId;

        public LoginSource(final String label, final int sourceId, final Bitmap icon) {
            this.label = label;
            this.sourceId = sourceId;
            this.icon = icon;
        }

        /**
         * Maps ids 1, 2 and 3 to fixed short names; any other id, including 0 or a negative, gives
         * "unknown".
         */
        public static String getSourceName(final int sourceId) {
            switch (sourceId) {
                case 1:
                    return "mobileaction";
                case 2:
                    return "fb";
                case 3:
                    return "google";
                default:
                    return "unknown";
            }
        }
    }

    /**
     * Message pushed between users, with a compact JSON form for the push data and a full form
     * that SendMessageTask reparses. Uids are kept as strings but must be numeric wherever
     * Long.valueOf converts them or they are written to target_uids.
     */
    public static class PushMessage2 {
        private static long DEFAULT_TTL;
        private static String[] EMOJIS_ALL;
        private static String[] EMOJIS_PREFIX;
        private static String KEY_3RD_ID;
        private static String KEY_3RD_NAME;
        private static String KEY_ACTION;
        private static String KEY_DELIVER_STATUS;
        private static String KEY_PRE_DEF;
        private static String KEY_TIME_TO_LIVE;
        private static String KEY_TYPE;
        private static String KEY_URL;
        private static String KEY_VER;
        private static int defaultVersion;
        public static int STATUS_FAILED;
        public static int STATUS_INIT;
        public static int STATUS_PENDING;
        public static int STATUS_SENT;
        public static int TYPE_ACTION;
        public static int TYPE_ALERT;
        public static int TYPE_AUTH;
        public static int TYPE_CMD;
        public static int TYPE_INIT;
        public static int TYPE_LOG;
        public static int TYPE_PLAIN;
        private static long SHORT_TTL;
        /**
         * Written only when non-empty; "BUTTON_ACTION_OPEN_AUTH_DLG" makes parseGcmMessage also
         * read the third-party id and name, and parseFitLogMessage sets "BUTTON_ACTION_OPEN_URL"
         * when a link is present.
         */
        public String action;
        public int deliverStatus;
        public long time;
        /**
         * -1 when the message is not predefined; otherwise an index into messageResIds and, for 0
         * and 1, into EMOJIS_PREFIX as well.
         */
        public int preDef;
        public String highlight;
        public String thirdId;
        public String thirdName;
        public String title;
        public ArrayList<String> targetUids;
        public String fromUid;
        public int formatVersion;
        public String message;
        public String url;
        public long timeToLive;
        public int type;
        public String userName;
        public String userIconUrl;
        public int userGender;
        /**
         * Not written by either JSON form, so it is lost across toJsonString, toFullJsonString and
         * parsing.
         */
        public String ownerUid;

        /**
         * Defaults are no targets, empty texts, userGender 1, status and type INIT and the default
         * time-to-live; the parsers and fromRecord start from these and fill fields afterwards.
         */
        public PushMessage2() {
            this.formatVersion = PushMessage2.defaultVersion;
            this.preDef = -1;
            this.time = 0L;
            this.fromUid = "";
            this.targetUids = new ArrayList<String>();
            this.message = "";
            this.action = "";
            this.userName = "";
            this.userIconUrl = "";
            this.userGender = 1;
            this.deliverStatus = PushMessage2.STATUS_INIT;
            this.type = PushMessage2.TYPE_INIT;
            this.preDef = -1;
            this.url = "";
            this.title = "";
            this.highlight = "";
            this.timeToLive = PushMessage2.DEFAULT_TTL;
        }

        /**
         * Builds a message to a single target uid; type and status start at INIT, so callers set
         * the type afterwards, as the send helpers above do with TYPE_CMD.
         */
        public PushMessage2(final long time, final String fromUid, final String targetUid, final String userName,
                String userIconUrl, final int userGender, final String message, final String action) {
            this.formatVersion = PushMessage2.defaultVersion;
            this.preDef = -1;
            this.time = time;
            this.fromUid = fromUid;
            (this.targetUids = new ArrayList<String>()).add(targetUid);
            this.message = message;
            this.action = action;
            this.userName = userName;
            this.userIconUrl = userIconUrl;
            this.userGender = userGender;
            this.deliverStatus = PushMessage2.STATUS_INIT;
            this.type = PushMessage2.TYPE_INIT;
            this.preDef = -1;
            this.url = "";
            this.title = "";
            this.highlight = "";
            this.timeToLive = PushMessage2.DEFAULT_TTL;
        }

        /**
         * Keeps the caller's list itself, so addTarget on this message also changes that list.
         */
        public PushMessage2(final long time, final String fromUid, final ArrayList<String> targetUids,
                final String userName, String userIconUrl, final int userGender, final String message,
                final String action) {
            this.formatVersion = PushMessage2.defaultVersion;
            this.time = time;
            this.fromUid = fromUid;
            this.targetUids = targetUids;
            this.message = message;
            this.action = action;
            this.userName = userName;
            this.userIconUrl = userIconUrl;
            this.userGender = userGender;
            this.deliverStatus = PushMessage2.STATUS_INIT;
            this.type = PushMessage2.TYPE_INIT;
            this.preDef = -1;
            this.url = "";
            this.title = "";
            this.highlight = "";
            this.timeToLive = PushMessage2.DEFAULT_TTL;
        }

        /**
         * If encoded is not valid Base64, encoded itself is returned.
         */
        public static String decodeBase64(final String encoded) {
            // Base64.decode throws IllegalArgumentException on bad input, which reaches the outer
            // catch; the inner catch returns null only if UTF-8 were unsupported.
            try {
                final byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                String decoded = null;
                try {
                    decoded = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                return decoded;
            } catch (Exception e) {
                return encoded;
            }
        }

        /**
         * Alias for parseGcmMessage.
         */
        public static PushMessage2 parse(final Context context, final String json) {
            return parseGcmMessage(context, json);
        }

        /**
         * Alias for parseFitLogMessage.
         */
        public static PushMessage2 parseFitLog(final Context context, final String json) {
            return parseFitLogMessage(context, json);
        }

        /**
         * Copies only sender, receiver, text and date; every other field keeps the no-argument
         * defaults, including preDef -1, so stripEmojiPrefix returns the text unchanged.
         */
        public static PushMessage2 fromRecord(final Message record) {
            final PushMessage2 pushMessage2 = new PushMessage2();
            pushMessage2.fromUid = String.valueOf(record.getSenderId());
            pushMessage2.targetUids.add(String.valueOf(record.getReceiverId()));
            pushMessage2.message = record.getText();
            pushMessage2.time = record.getDate();
            return pushMessage2;
        }

        /**
         * Returns null when json is not an object or lacks time, from_uid, target_uids, message,
         * user_name or user_gender; every other key is optional and keeps its default when it is
         * missing or has the wrong type. from_uid and each target must read as longs; org.json
         * also accepts numeric strings, so the string from_uid that toJsonString writes reads
         * back.
         */
        public static PushMessage2 parseGcmMessage(final Context context, final String json) {
            final PushMessage2 pushMessage2 = new PushMessage2();
            try {
                final JSONObject jsonObject = new JSONObject(json);
                try {
                    pushMessage2.formatVersion = jsonObject.getInt(PushMessage2.KEY_VER);
                } catch (JSONException ignored) {
                }
                pushMessage2.time = jsonObject.getLong("time");
                pushMessage2.fromUid = String.valueOf(jsonObject.getLong("from_uid"));
                final JSONArray jsonArray = jsonObject.getJSONArray("target_uids");
                for (int i = 0; i < jsonArray.length(); ++i) {
                    final long targetUid = jsonArray.getLong(i);
                    pushMessage2.targetUids.add(String.valueOf(targetUid));
                }
                pushMessage2.message = jsonObject.getString("message");
                pushMessage2.userName = jsonObject.getString("user_name");
                if (jsonObject.has("fromUserIconURL")) {
                    pushMessage2.userIconUrl = jsonObject.getString("fromUserIconURL");
                }
                pushMessage2.userGender = jsonObject.getInt("user_gender");
                // If action is present but the third-party keys are missing, the catch leaves
                // action set and thirdId and thirdName null.
                try {
                    pushMessage2.action = jsonObject.getString(PushMessage2.KEY_ACTION);
                    if (pushMessage2.action.equals("BUTTON_ACTION_OPEN_AUTH_DLG")) {
                        pushMessage2.thirdId = jsonObject.getString(PushMessage2.KEY_3RD_ID);
                        pushMessage2.thirdName = jsonObject.getString(PushMessage2.KEY_3RD_NAME);
                    }
                } catch (JSONException ignored) {
                }
                try {
                    pushMessage2.type = jsonObject.getInt(PushMessage2.KEY_TYPE);
                } catch (JSONException ignored) {
                }
                try {
                    pushMessage2.timeToLive = jsonObject.getLong(PushMessage2.KEY_TIME_TO_LIVE);
                } catch (JSONException ignored) {
                }
                try {
                    pushMessage2.deliverStatus = jsonObject.getInt(PushMessage2.KEY_DELIVER_STATUS);
                } catch (JSONException ignored) {
                }
                try {
                    // A predefined message replaces the text with a localized one
                    pushMessage2.preDef = jsonObject.getInt(PushMessage2.KEY_PRE_DEF);
                    // Replacement needs 0 <= preDef < 12 and a mapped resource. preDef 0 or 1, the
                    // EMOJIS_PREFIX range, gives the decoded prefix, a space and the localized
                    // text; preDef 5 with a resource gives only the localized text; an unmapped
                    // preDef keeps the received message, but preDef stays set.
                    if (pushMessage2.preDef >= 0 && pushMessage2.preDef < UserProfile.messageResIds.length
                            && UserProfile.messageResIds[pushMessage2.preDef] != -1) {
                        if (pushMessage2.preDef < 0 || pushMessage2.preDef >= PushMessage2.EMOJIS_PREFIX.length) {
                            pushMessage2.message = context.getString(UserProfile.messageResIds[pushMessage2.preDef]);
                        } else {
                            pushMessage2.message = decodeBase64(PushMessage2.EMOJIS_PREFIX[pushMessage2.preDef]) + " "
                                    + context.getString(UserProfile.messageResIds[pushMessage2.preDef]);
                        }
                    }
                } catch (JSONException ignored) {
                }
                try {
                    pushMessage2.url = jsonObject.getString(PushMessage2.KEY_URL);
                } catch (JSONException ignored) {
                }
                // title and highlight are checked with has, so a missing one keeps "".
                if (jsonObject.has("highlight")) {
                    pushMessage2.highlight = jsonObject.getString("highlight");
                }
                if (jsonObject.has("title")) {
                    pushMessage2.title = jsonObject.getString("title");
                }
                return pushMessage2;
            } catch (JSONException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Builds a local log entry instead of a user message: type TYPE_LOG, a fixed sender name,
         * sender uid "-2" and the single target "-1". Returns null only when json is not an object
         * or a present key cannot be read as a string.
         */
        public static PushMessage2 parseFitLogMessage(final Context context, final String json) {
            final PushMessage2 pushMessage2 = new PushMessage2();
            try {
                final JSONObject jsonObject = new JSONObject(json);
                pushMessage2.type = PushMessage2.TYPE_LOG;
                pushMessage2.userName = "My Fit Log";
                pushMessage2.fromUid = "-2";
                if (jsonObject.has("title")) {
                    pushMessage2.title = jsonObject.getString("title");
                }
                if (jsonObject.has("text")) {
                    pushMessage2.message = jsonObject.getString("text");
                }
                if (jsonObject.has("highlight")) {
                    pushMessage2.highlight = jsonObject.getString("highlight");
                }
                // Read after highlight, so when both spellings are present, highLight wins.
                if (jsonObject.has("highLight")) {
                    pushMessage2.highlight = jsonObject.getString("highLight");
                }
                // A link becomes the url together with the open-URL action; without one, action
                // stays "".
                if (jsonObject.has("link")) {
                    pushMessage2.url = jsonObject.getString("link");
                    pushMessage2.action = "BUTTON_ACTION_OPEN_URL";
                }
                pushMessage2.targetUids.add("-1");
                return pushMessage2;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Has no duplicate check, so a uid added twice appears twice in target_uids and yields two
         * records in toMessageRecords.
         */
        public void addTarget(final String uid) {
            this.targetUids.add(uid);
        }

        /**
         * Wraps the compact toJsonString form as data.message under the topic "/topics/ilife" and
         * adds gcm_options.time_to_live. TYPE_PLAIN messages always get SHORT_TTL (21600); every
         * other type uses its own timeToLive, which defaults to 604800. Returns null on
         * JSONException.
         */
        public JSONObject buildPayload() {
            final String jsonString = this.toJsonString();
            final JSONObject payload = new JSONObject();
            try {
                final JSONObject data = new JSONObject();
                data.put("topic", "/topics/ilife");
                data.put("message", jsonString);
                payload.put("data", data);
                final JSONObject options = new JSONObject();
                String ttlKey;
                long ttl;
                if (PushMessage2.TYPE_PLAIN == this.type) {
                    ttlKey = PushMessage2.KEY_TIME_TO_LIVE;
                    ttl = PushMessage2.SHORT_TTL;
                } else {
                    ttlKey = PushMessage2.KEY_TIME_TO_LIVE;
                    ttl = this.timeToLive;
                }
                options.put(ttlKey, ttl);
                payload.put("gcm_options", options);
                return payload;
            } catch (JSONException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Same as buildPayload, plus a top-level notification object when one is given;
         * SendMessageTask uses this form when it holds an extraPayload.
         */
        public JSONObject buildPayloadWithNotification(final JSONObject notification) {
            final String jsonString = this.toJsonString();
            final JSONObject payload = new JSONObject();
            try {
                final JSONObject data = new JSONObject();
                data.put("topic", "/topics/ilife");
                data.put("message", jsonString);
                payload.put("data", data);
                if (notification != null) {
                    payload.put("notification", notification);
                }
                final JSONObject options = new JSONObject();
                String ttlKey;
                long ttl;
                if (PushMessage2.TYPE_PLAIN == this.type) {
                    ttlKey = PushMessage2.KEY_TIME_TO_LIVE;
                    ttl = PushMessage2.SHORT_TTL;
                } else {
                    ttlKey = PushMessage2.KEY_TIME_TO_LIVE;
                    ttl = this.timeToLive;
                }
                options.put(ttlKey, ttl);
                payload.put("gcm_options", options);
                return payload;
            } catch (JSONException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * If the current user sent this message, one record is built per target, all with the same
         * text and time; otherwise a single record goes from the sender to the current user. Uids
         * are compared ignoring case and must parse with Long.valueOf, so an empty current uid in
         * the second branch throws NumberFormatException.
         */
        public ArrayList<Message> toMessageRecords(final Context context, final boolean read) {
            final UserProfile profile = UserProfile.load(context);
            final ArrayList<Message> list = new ArrayList<Message>();
            if (profile.uid.equalsIgnoreCase(this.fromUid)) {
                for (int i = 0; i < this.targetUids.size(); ++i) {
                    final Message record = new Message();
                    record.setDate(this.time);
                    record.setSenderId(Long.valueOf(this.fromUid));
                    record.setReceiverId(Long.valueOf(this.targetUids.get(i)));
                    record.setText(this.message);
                    record.setRead(read);
                    list.add(record);
                }
            } else {
                final Message record = new Message();
                record.setDate(this.time);
                record.setSenderId(Long.valueOf(this.fromUid));
                record.setReceiverId(Long.valueOf(profile.uid));
                record.setText(this.message);
                record.setRead(read);
                list.add(record);
            }
            return list;
        }

        /**
         * Long.valueOf throws NumberFormatException for any non-numeric uid, such as "".
         */
        public long[] getTargetUidsArray() {
            final long[] array = new long[this.targetUids.size()];
            for (int i = 0; i < this.targetUids.size(); ++i) {
                array[i] = Long.valueOf(this.targetUids.get(i));
            }
            return array;
        }

        /**
         * Only preDef 0 and 1 have a prefix to strip. The decoded prefix is compared with the
         * start of message and removed when they match; the space that parseGcmMessage put after
         * it stays, so "<prefix> Hi" becomes " Hi". A message shorter than the prefix makes
         * substring throw, and the catch returns the message unchanged.
         */
        public String stripEmojiPrefix(final Context context) {
            try {
                if (this.preDef >= 0 && this.preDef < PushMessage2.EMOJIS_PREFIX.length) {
                    final String prefix = decodeBase64(PushMessage2.EMOJIS_PREFIX[this.preDef]);
                    Logger.log(UserProfile.logTag, "sEmoji -> " + prefix + " len -> "
                            + prefix.length());
                    final String head = this.message.substring(0, prefix.length());
                    Logger.log(UserProfile.logTag,
                            "first -> " + head + " len -> " + head.length());
                    if (head.equals(prefix)) {
                        Logger.log(UserProfile.logTag, "result -> "
                                + this.message.substring(prefix.length()));
                        return this.message.substring(prefix.length());
                    }
                }
            } catch (Exception ex) {
            }
            return this.message;
        }

        /** Marks whose history this message was fetched into (the signed-in user's uid). */
        public void setOwnerUid(final String ownerUid) {
            this.ownerUid = ownerUid;
        }

        public void setPreDef(final int preDef) {
            this.preDef = preDef;
        }

        /**
         * Compact form for the push data, leaving out time_to_live, the third-party fields,
         * highlight and title. from_uid is written as a string and targets as numbers, so a
         * non-numeric target throws NumberFormatException out of this method.
         */
        public String toJsonString() {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(PushMessage2.KEY_VER, this.formatVersion);
                jsonObject.put("time", this.time);
                jsonObject.put("from_uid", this.fromUid);
                final JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < this.targetUids.size(); ++i) {
                    jsonArray.put(Long.valueOf(this.targetUids.get(i)).longValue());
                }
                jsonObject.put("target_uids", jsonArray);
                jsonObject.put("message", this.message);
                jsonObject.put("user_name", this.userName);
                jsonObject.put("fromUserIconURL", this.userIconUrl);
                jsonObject.put("user_gender", this.userGender);
                if (!TextUtils.isEmpty(this.action)) {
                    jsonObject.put(PushMessage2.KEY_ACTION, this.action);
                }
                jsonObject.put(PushMessage2.KEY_TYPE, this.type);
                jsonObject.put(PushMessage2.KEY_DELIVER_STATUS, this.deliverStatus);
                jsonObject.put(PushMessage2.KEY_PRE_DEF, this.preDef);
                jsonObject.put(PushMessage2.KEY_URL, this.url);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return jsonObject.toString();
        }

        /**
         * Full form that SendMessageTask reparses; it adds time_to_live, the third-party fields,
         * highlight and title. org.json's put with a null value removes the key, so a null thirdId
         * or thirdName is left out.
         */
        public String toFullJsonString() {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(PushMessage2.KEY_VER, this.formatVersion);
                jsonObject.put("time", this.time);
                jsonObject.put("from_uid", this.fromUid);
                final JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < this.targetUids.size(); ++i) {
                    jsonArray.put(Long.valueOf(this.targetUids.get(i)).longValue());
                }
                jsonObject.put("target_uids", jsonArray);
                jsonObject.put("message", this.message);
                jsonObject.put("user_name", this.userName);
                jsonObject.put("fromUserIconURL", this.userIconUrl);
                jsonObject.put("user_gender", this.userGender);
                if (!TextUtils.isEmpty(this.action)) {
                    jsonObject.put(PushMessage2.KEY_ACTION, this.action);
                }
                jsonObject.put(PushMessage2.KEY_TYPE, this.type);
                jsonObject.put(PushMessage2.KEY_TIME_TO_LIVE, this.timeToLive);
                jsonObject.put(PushMessage2.KEY_DELIVER_STATUS, this.deliverStatus);
                jsonObject.put(PushMessage2.KEY_PRE_DEF, this.preDef);
                jsonObject.put(PushMessage2.KEY_URL, this.url);
                jsonObject.put(PushMessage2.KEY_3RD_ID, this.thirdId);
                jsonObject.put(PushMessage2.KEY_3RD_NAME, this.thirdName);
                jsonObject.put("highlight", this.highlight);
                jsonObject.put("title", this.title);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return this.toFullJsonString();
        }

        static {
            // The same key strings are used by the writers and by parseGcmMessage, so a key
            // changed here no longer matches messages written with the old one.
            PushMessage2.KEY_VER = "formatVer";
            PushMessage2.KEY_ACTION = "action";
            PushMessage2.KEY_TYPE = "type";
            PushMessage2.KEY_DELIVER_STATUS = "deliverStatus";
            PushMessage2.KEY_PRE_DEF = "preDef";
            PushMessage2.KEY_URL = "url";
            PushMessage2.KEY_3RD_ID = "3rd_id";
            PushMessage2.KEY_3RD_NAME = "3rd_name";
            // Default time-to-live for every new message; the payload builders use SHORT_TTL
            // instead for TYPE_PLAIN.
            PushMessage2.DEFAULT_TTL = 604800L;
            PushMessage2.SHORT_TTL = 21600L;
            PushMessage2.KEY_TIME_TO_LIVE = "time_to_live";
            // Delivery states; onPostExecute moves a message sent with updateStatus from INIT to
            // SENT or FAILED.
            PushMessage2.STATUS_INIT = 0;
            PushMessage2.STATUS_PENDING = 1;
            PushMessage2.STATUS_FAILED = 2;
            PushMessage2.STATUS_SENT = 3;
            // Type codes; parseGcmMessage keeps TYPE_INIT when no type key is present, and
            // parseFitLogMessage uses TYPE_LOG.
            PushMessage2.TYPE_INIT = 0;
            PushMessage2.TYPE_PLAIN = 1;
            PushMessage2.TYPE_CMD = 3;
            PushMessage2.TYPE_ACTION = 2;
            PushMessage2.TYPE_ALERT = 100;
            PushMessage2.TYPE_LOG = 101;
            PushMessage2.TYPE_AUTH = 102;
            PushMessage2.EMOJIS_ALL = new String[]{"8J+TnQ==", "8J+RjQ==", "8J+Rjg=="};
            // Base64 strings passed through decodeBase64; EMOJIS_PREFIX has two entries, so only
            // preDef 0 and 1 get a prefix.
            PushMessage2.EMOJIS_PREFIX = new String[]{"8J+RjQ==", "8J+Rjg=="};
        }
    }

    /**
     * Sends one PushMessage2, given as its full JSON in params[0], on a background thread and
     * returns an int result code. onPostExecute treats 0 as success; other codes are the server's
     * "result" or error code, 9 when the message or payload cannot be built, and 10 when the
     * context is gone or nothing set a code.
     */
    public static class SendMessageTask extends AsyncTask<String, Void, Integer> {
        /**
         * Written by the response callback during sendSync and read by onPostExecute;
         * doInBackground sets it to 10 first.
         */
        private int resultCode;
        private JSONObject extraPayload;
        private Object extraData;
        private PushMessage2 message;
        /**
         * True only with the two-argument constructor; only then does onPostExecute update
         * deliverStatus and store sent messages.
         */
        private boolean updateStatus;
        /**
         * Context and callback are held weakly, so the caller must keep its own reference to the
         * callback for it to be called, and a collected context stops both the send and the result
         * report.
         */
        private WeakReference<Context> contextRef;
        private WeakReference<SendCallback> callbackRef;

        public SendMessageTask(final Context context, final SendCallback sendCallback) {
            this.callbackRef = null;
            this.extraData = null;
            this.updateStatus = true;
            this.extraPayload = null;
            this.message = null;
            this.contextRef = new WeakReference<Context>(context);
            this.updateStatus = true;
            if (sendCallback != null) {
                this.callbackRef = new WeakReference<SendCallback>(sendCallback);
            }
        }

        /**
         * Sets updateStatus false and keeps extraData, which routes the result to onResultData
         * instead of onResult.
         */
        public SendMessageTask(final Context context, final SendCallback sendCallback, final Object extraData) {
            this.callbackRef = null;
            this.extraData = null;
            this.updateStatus = true;
            this.extraPayload = null;
            this.message = null;
            this.contextRef = new WeakReference<Context>(context);
            this.extraData = extraData;
            this.updateStatus = false;
            if (sendCallback != null) {
                this.callbackRef = new WeakReference<SendCallback>(sendCallback);
            }
        }

        /**
         * Same as the three-argument form; a non-null extraPayload also makes the payload carry it
         * as the notification object.
         */
        public SendMessageTask(final Context context, final SendCallback sendCallback, final Object extraData,
                final JSONObject extraPayload) {
            this.callbackRef = null;
            this.extraData = null;
            this.updateStatus = true;
            this.extraPayload = null;
            this.message = null;
            this.contextRef = new WeakReference<Context>(context);
            this.extraData = extraData;
            this.updateStatus = false;
            this.extraPayload = extraPayload;
            if (sendCallback != null) {
                this.callbackRef = new WeakReference<SendCallback>(sendCallback);
            }
        }

        @Override
        protected Integer doInBackground(final String... params) {
            // Starts at 10, and that value is returned unchanged if the context is gone, the
            // request is null or the response sets no code.
            Integer result = this.resultCode = 10;
            if (this.contextRef.get() == null) {
                return this.resultCode;
            }
            final Context context = this.contextRef.get();
            final String messageJson = params[0];
            try {
                // The full JSON is reparsed here, so the message fields come from that string and
                // not from the caller's object.
                this.message = PushMessage2.parseGcmMessage(context, messageJson);
            }
            catch (Exception e) {
                this.resultCode = 9;
                return this.resultCode;
            }
            // Logging only; an exception here, such as an empty target list, is logged and sending
            // continues.
            try {
                Logger.log(UserProfile.logTag, "SendGCMMessageTask , from -> " + this.message.fromUid + " toUid -> " + this.message.targetUids.get(0) + " fromName " + this.message.userName + " gender -> " + this.message.userGender + " message -> \n " + this.message.message + " \naction -> " + this.message.action);
            }
            catch (Exception ex) {
                Logger.log(UserProfile.logTag, ex.toString());
            }
            JSONObject payload;
            if (this.extraPayload != null) {
                payload = this.message.buildPayloadWithNotification(this.extraPayload);
            }
            else {
                payload = this.message.buildPayload();
            }
            if (payload == null) {
                this.resultCode = 9;
                result = this.resultCode;
            }
            else {
                // The request targets the numeric uids; on success the callback sets resultCode
                // from the JSON "result", on error from the error code, and a response without a
                // "result" key leaves 10.
                final ApiRequest sendRequest = ApiClient.sendRequest(this.message.getTargetUidsArray(), payload, new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(final ApiResponse apiResponse) {
                        if (apiResponse.getError() == null) {
                            final JSONObject json = apiResponse.getJson();
                            try {
                                final long code = json.getLong("result");
                                {
                                    SendMessageTask.this.resultCode = (int)code;
                                }
                            }
                            catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        else {
                            SendMessageTask.this.resultCode = apiResponse.getError().code;
                        }
                    }
                });
                if (sendRequest != null) {
                    // The value returned is whatever resultCode holds once sendSync returns.
                    sendRequest.sendSync();
                    return this.resultCode;
                }
                return this.resultCode;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // When the context has been collected, neither the callback nor the status update
            // runs.
            final Context context = this.contextRef.get();
            if (context == null) {
                return;
            }
            if (this.callbackRef != null && this.callbackRef.get() != null) {
                final SendCallback sendCallback = this.callbackRef.get();
                // A non-null extraData selects onResultData, otherwise onResult; both get
                // resultCode as a long, the same value doInBackground returned.
                if (this.extraData != null) {
                    sendCallback.onResultData(context, (long)this.resultCode, this.extraData);
                }
                else {
                    sendCallback.onResult((long)this.resultCode);
                }
            }
            // message is null when doInBackground returned before parsing, for example because the
            // context was collected.
            if (this.message == null) {
                return;
            }
            if (this.updateStatus) {
                if (result == 0) {
                    // Store the sent message locally once delivered
                    this.message.deliverStatus = PushMessage2.STATUS_SENT;
                    final HealthStore healthStore = new HealthStore(context);
                    // Records are marked read and inserted one by one; a sent message with three
                    // targets inserts three rows, while deliverStatus changes only on the
                    // in-memory object.
                    final ArrayList<Message> messageRecords = this.message.toMessageRecords(context, true);
                    for (int i = 0; i < messageRecords.size(); ++i) {
                        healthStore.insertMessage(messageRecords.get(i));
                    }
                }
                else {
                    // Only the in-memory message changes; nothing is stored for a failed send.
                    this.message.deliverStatus = PushMessage2.STATUS_FAILED;
                }
            }
        }

        /**
         * Both methods are package-private no-ops, so a subclass overrides only the one it needs:
         * onResultData when the task has extraData, onResult otherwise.
         */
        public abstract static class SendCallback {
            void onResult(final long resultCode) {
            }

            void onResultData(final Context context, final long resultCode, final Object extraData) {
            }
        }
    }
}
