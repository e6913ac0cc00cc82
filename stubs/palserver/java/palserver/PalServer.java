// Stand-in: a small working replacement of the maker's server, on loopback, for the app's
// com.branotix.ilib.net.v2 client (POST /v2/<call>, JSON) and net.ixvito.HttpClient
// (POST /device/<login|sync|update|upload>). It keeps in memory what it is sent (accounts, friends,
// messages, daily stats, workouts, teams, invites, announcements, device accounts, pictures) and
// answers from it. Messages it would push are handed to a PushListener.
package palserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Runs an in-memory HTTP server on loopback that answers the app's v2 JSON calls and its device
 * calls from maps and lists held in this object. handle routes each request by path: stored
 * pictures under /img/, /v2/<name> to call, and /device/ to device. call answers the calls that
 * need no session itself, then checks the bearer token and passes the rest to authorized, which
 * passes names it doesn't know on to team. call and device run under this object's lock, as do the
 * public setters that seed coupons, announcements, firmware and third-party apps. start must run
 * before url or stop, which read the bound server.
 */
public class PalServer {

    /** Receives each message the server pushes to a user. */
    public interface PushListener {
        /**
         * uid is the recipient, from the sender tag ("ilife" for chat messages, "icareu" for
         * pairing results) and data the message text or JSON; it is called with the server's lock
         * held.
         */
        void onPush(long uid, String from, String data);
    }

    /**
     * Result codes put in each reply's "result" field; MORE marks a page with items left after it
     * (see page), and SESSION answers any session call made without a live token.
     */
    static final int OK = 0, MORE = 4, EXISTS = 1, WRONG = 2, NOT_FOUND = 3, FRIEND = 5, SESSION = 6,
            NOT_ALLOWED = 13, BAD_TEAM = 19, DENIED = 20, NO_FRIEND = 21, NO_COUPON = 21, LIMIT = 22;
    /**
     * Most members a team takes through a plain join or an accepted invite; a coupon join skips
     * this cap.
     */
    static final int TEAM_LIMIT = 50;

    /**
     * One user: account and password are the login pair (unset on SNS-only accounts), appType and
     * snsId the linked social login, friends the confirmed pals, requested the uids this user
     * asked and is still waiting on, daily and workouts the uploaded records keyed by their begin
     * or time second, and authorized each third-party app id mapped to {name, status}, where
     * status 1 means allowed and 0 not.
     */
    static class Account {
        long uid;
        String account, password, name = "", iconUrl = "", alias = "", intro = "", region = "", blogUrl = "";
        int gender = -1, sharing = 23;
        String appType, snsId;
        /**
         * Seconds since the epoch, like the other stored times here; only the login reply's
         * expires is in milliseconds.
         */
        long since = System.currentTimeMillis() / 1000;
        final Set<Long> friends = new LinkedHashSet<>();
        final Set<Long> requested = new LinkedHashSet<>();
        final Map<Long, JSONObject> daily = new HashMap<>();
        final Map<Long, JSONObject> workouts = new HashMap<>();
        final Map<Long, Object[]> authorized = new LinkedHashMap<>();
    }

    /**
     * A team; members keeps join order, and its first entry becomes captain when the captain
     * leaves (see leave).
     */
    static class Team {
        long id, captain;
        String name, description, country, logoUrl = "", coupon;
        /** True: the team is visible in searches and open to join. */
        boolean privacy = true;
        int activityMask;
        long created = System.currentTimeMillis() / 1000;
        JSONArray rules = new JSONArray();
        final List<Long> members = new ArrayList<>();
    }

    /**
     * uid to account in creation order, the order that pending and the uid scans follow.
     */
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    /**
     * Bearer token to uid; a user may hold several tokens at once, one per login.
     */
    private final Map<String, Long> sessions = new HashMap<>();
    /**
     * Each message as {from uid, to uid, text, time in seconds}, in send order; entries are never
     * removed.
     */
    private final List<Object[]> messages = new ArrayList<>();
    private final Map<Long, Team> teams = new LinkedHashMap<>();
    /**
     * Each invite as {invite id, team id, sender uid, receiver uid, status}, where status is 0
     * pending, 1 accepted, 2 declined.
     */
    private final List<Object[]> invites = new ArrayList<>();
    /**
     * Picture path under /img/ to its bytes, served as image/png by handle.
     */
    private final Map<String, byte[]> pictures = new HashMap<>();
    /**
     * Holds two kinds of entries in one map: pairing keys mapped to their owner's uid as text
     * (createPairingKey), and device user names mapped to their user key (device login);
     * deviceSync only checks that its key is present.
     */
    private final Map<String, String> deviceKeys = new HashMap<>();
    /**
     * Region to its announcements, oldest first.
     */
    private final Map<String, List<JSONObject>> announces = new HashMap<>();
    /**
     * Product code to its latest published firmware; publishing again replaces it.
     */
    private final Map<String, JSONObject> firmware = new HashMap<>();
    private final List<String> resetMails = new ArrayList<>();
    /**
     * One counter for uids, team ids, invite ids and picture names, so none of these numbers
     * repeats across kinds.
     */
    private long nextId = 1000;
    private HttpServer http;
    private PushListener pushListener;
    /** The remote-care relay's MQTT broker (tcp://host:port) that acks are passed on to; null: kept back. */
    public String relayBroker;

    /** Starts listening on loopback (port 0 picks a free one); returns the base URL. */
    public synchronized String start(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context for every path; handle splits them itself.
        http.createContext("/", this::handle);
        http.start();
        return url();
    }

    public String url() {
        // The port is read back from the bound socket, so after start(0) this gives the port
        // actually picked.
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for exchanges in progress.
        http.stop(0);
    }

    public synchronized void setPushListener(PushListener listener) {
        pushListener = listener;
    }

    /** The team's coupon code, which lets its holder join even a full or hidden team. */
    public synchronized void setCoupon(long teamId, String code) {
        // An unknown team id makes the lookup give null and this line throw.
        teams.get(teamId).coupon = code;
    }

    /** Moves a team's founding the given days back, as if it had been made then. */
    public synchronized void backdateTeam(long teamId, int days) {
        // Shifts created back by whole days of 86400 seconds, e.g. 3 days moves it 259200 seconds;
        // day_index and getTeamHistory's weeks are counted from created.
        teams.get(teamId).created -= days * 86400L;
    }

    /** Posts an announcement to the club of a region ("TW", "US"). */
    public synchronized void announce(String region, String title, String url) throws JSONException {
        // The region's list is made on first use and each announcement is appended, so it runs
        // oldest first.
        if (!announces.containsKey(region)) announces.put(region, new ArrayList<>());
        announces.get(region).add(new JSONObject().put("title", title).put("url", url)
                .put("time", System.currentTimeMillis() / 1000));
    }

    /** A third-party app that asks for access to the user's data. */
    public synchronized void addThirdParty(long uid, long appId, String appName) {
        // Status 0 until the user allows the app through requestAuthorize.
        accounts.get(uid).authorized.put(appId, new Object[]{appName, 0});
    }

    /** Publishes a firmware for a product code; a device that last synced before it is offered it. */
    public synchronized void publishFirmware(String productCode, String version, String url, long size, String checksum,
                                             boolean force) throws JSONException {
        // time records when it was published; device compares it with the device's last_sync.
        firmware.put(productCode, new JSONObject().put("version", version).put("url", url).put("size", size)
                .put("checksum", checksum).put("force", force).put("time", System.currentTimeMillis() / 1000));
    }

    /** The e-mail addresses that asked for a password reset. */
    /**
     * A carer enters a pairing key in the care app: the key's owner gets the "pair" result 0 pushed
     * (from "icareu"); an unknown key pushes nothing. Returns whether it was known.
     */
    public synchronized boolean pairCarer(String key, String carerName) throws JSONException {
        // A pairing key maps to its owner's uid as text, as createPairingKey stores it.
        String owner = deviceKeys.get(key);
        // Nothing is pushed, and false is returned, without a listener or when the owner's account
        // no longer exists.
        if (owner == null || pushListener == null || !accounts.containsKey(Long.valueOf(owner))) return false;
        String result = new JSONObject().put("cmd", "pair").put("result", 0).toString();
        // The push wraps the result JSON as a string in message, addressed to the owner alone,
        // with the carer's name as the sender's name.
        JSONObject push = new JSONObject().put("time", System.currentTimeMillis() / 1000).put("from_uid", 0)
                .put("target_uids", new JSONArray().put(Long.parseLong(owner))).put("message", result)
                .put("user_name", carerName).put("user_gender", 0).put("type", 2);
        pushListener.onPush(Long.parseLong(owner), "icareu", push.toString());
        return true;
    }

    public synchronized List<String> resetMails() {
        // A copy, so callers can't change the server's list.
        return new ArrayList<>(resetMails);
    }

    public synchronized Long uidOf(String account) {
        // Scans in creation order; the first account whose login name matches wins.
        for (Account a : accounts.values()) {
            if (account.equals(a.account)) {
                return a.uid;
            }
        }
        return null;
    }

    // ---- transport

    private void handle(HttpExchange exchange) throws IOException {
        // Only the path is routed on; the query string and method are not looked at.
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            // Only pictures stored by a device upload or by picture are served; any other /img/
            // path falls through to 404.
            if (path.startsWith("/img/") && pictures.containsKey(path)) {
                reply = pictures.get(path);
                type = "image/png";
            } else if (path.startsWith("/v2/")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                // A missing or non-Bearer header gives a null token, which call treats as no
                // session.
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
                // The name passed on drops "/v2/", e.g. /v2/login becomes "login"; an empty body
                // fails JSON parsing and answers 400.
                reply = call(path.substring(4), token, new JSONObject(new String(body, StandardCharsets.UTF_8)))
                        .toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/device/")) {
                // Strips "/device/", so /device/upload/x.png reaches device as "upload/x.png".
                reply = device(path.substring(8), body).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                reply = new byte[0];
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // For HttpServer, -1 means no body and 0 would mean a chunked one, so an empty reply must
        // pass -1.
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Every reply starts from this object; callers add their fields with put.
     */
    private static JSONObject result(int code) throws JSONException {
        return new JSONObject().put("result", code);
    }

    // ---- the v2 calls

    synchronized JSONObject call(String name, String token, JSONObject p) throws JSONException {
        // Calls that need no session; any other name falls through to the token check below.
        switch (name) {
            case "login": {
                // An unknown or empty account name answers NOT_FOUND before any password is
                // compared.
                Account a = byAccount(p.optString("account"));
                if (a == null) return result(NOT_FOUND);
                if (!a.password.equals(p.optString("password"))) return result(WRONG);
                // Each login issues a new token and leaves older ones valid.
                return login(a);
            }
            case "bindThirdParty": {
                // With a live token the login pair is attached to that account; without one a new
                // account is made.
                Account me = token != null ? accounts.get(sessions.get(token)) : null;
                Account other = byAccount(p.optString("account"));
                // An account name may be rebound to the user who holds it, but not taken from
                // another user.
                if (other != null && other != me) return result(EXISTS);
                if (me == null) {
                    me = newAccount();
                }
                me.account = p.optString("account");
                me.password = p.optString("password");
                // Name and gender keep their old values when the request leaves them out.
                me.name = p.optString("user_name", me.name);
                me.gender = p.optInt("gender", me.gender);
                return login(me);
            }
            case "oneStepLogin": {
                // Looks the user up by the (app_type, user_id) pair and creates the account on
                // first sight, named from the pair joined by a space.
                Account a = bySns(p.optString("app_type"), p.optString("user_id"));
                if (a == null) {
                    a = newAccount();
                    a.appType = p.optString("app_type");
                    a.snsId = p.optString("user_id");
                    a.gender = p.optInt("gender", -1);
                    a.name = a.appType + " " + a.snsId;
                }
                // user_id in this reply is the SNS id, not the uid.
                return login(a).put("user_id", a.snsId);
            }
            case "quickLogin": {
                Account a = newAccount();
                a.name = p.optString("user_name");
                a.gender = p.optInt("gender", -1);
                // The generated pair is "q" plus the uid (e.g. q1000 for the first account made)
                // and the first 8 characters of a random UUID as password, both returned as value1
                // and value2 for later logins.
                a.account = "q" + a.uid;
                a.password = UUID.randomUUID().toString().substring(0, 8);
                return login(a).put("value1", a.account).put("value2", a.password);
            }
            case "forgotPassword": {
                // Only a known login name is recorded; resetMails lists them in request order,
                // duplicates included.
                if (byAccount(p.optString("email")) == null) return result(NOT_FOUND);
                resetMails.add(p.optString("email"));
                return result(OK);
            }
            case "checkRegion":
                return result(OK);
            case "deviceSync":
                // Any key in deviceKeys passes, whether a pairing key or a device user name.
                return result(deviceKeys.containsKey(p.optString("device_key")) ? OK : SESSION);
            default:
        }
        // Everything past here needs a token that maps to an existing account.
        Long uid = token != null ? sessions.get(token) : null;
        Account me = uid != null ? accounts.get(uid) : null;
        if (me == null) return result(SESSION);
        return authorized(name, me, p);
    }

    /**
     * Session calls on the user's own profile, friends, messages and records; names not matched
     * here go on to team.
     */
    private JSONObject authorized(String name, Account me, JSONObject p) throws JSONException {
        switch (name) {
            case "logout":
                // Drops every token of this user, not just the one that made the call.
                sessions.values().removeAll(Collections.singleton(me.uid));
                return result(OK);
            case "deleteAccount":
                // Removes the user's tokens, account, every friend link and request naming them,
                // and their team places; teams left empty are deleted and captaincy passes on (see
                // leave). Their messages, invites and pictures stay.
                sessions.values().removeAll(Collections.singleton(me.uid));
                accounts.remove(me.uid);
                for (Account a : accounts.values()) {
                    a.friends.remove(me.uid);
                    a.requested.remove(me.uid);
                }
                // Iterates over a copy because leave may remove the team from teams during the
                // loop.
                for (Team t : new ArrayList<>(teams.values())) {
                    leave(t, me.uid);
                }
                return result(OK);
            case "linkQuickAccount":
                me.appType = p.optString("app_type");
                me.snsId = p.optString("user_id");
                return result(OK);
            case "updateAccount":
                // An empty or absent name keeps the old one; gender and sharing_permission change
                // only for values of 0 or more.
                if (p.has("user_name") && p.optString("user_name").length() > 0) me.name = p.optString("user_name");
                if (p.optInt("gender", -1) >= 0) me.gender = p.optInt("gender");
                if (p.has("password") && !p.isNull("password") && p.optString("password").length() > 0) {
                    me.password = p.optString("password");
                }
                if (p.optInt("sharing_permission", -1) >= 0) me.sharing = p.optInt("sharing_permission");
                // These four accept any string, even an empty one, but a JSON null or a missing
                // key leaves them as they were.
                for (String key : new String[]{"alias", "intro", "blog_url", "region"}) {
                    if (p.has(key) && !p.isNull(key)) {
                        String v = p.getString(key);
                        if (key.equals("alias")) me.alias = v;
                        else if (key.equals("intro")) me.intro = v;
                        else if (key.equals("blog_url")) me.blogUrl = v;
                        else me.region = v;
                    }
                }
                return result(OK);
            case "updateUserPic":
                // The picture is stored under a fresh name each time, e.g. /img/u1000-1005.png,
                // and the reply carries its full URL.
                me.iconUrl = picture("u" + me.uid, p.optString("picture"));
                return result(OK).put("user_icon_url", me.iconUrl);
            case "getFriends":
                // Friends in the order they were added, 20 per page by default.
                return page(persons(me.friends), p.optInt("offset"), p.optInt("max", 20));
            case "queryFriendAnchor":
                // Packs two counts in one number, friends plus 1000 per pending request, e.g. 3
                // friends and 2 requests give 2003, so it changes when either count changes.
                return result(OK).put("data", new JSONObject().put("anchor", me.friends.size() + 1000L * pending(me).size()));
            case "queryFriendList":
                // The users waiting for this user's answer, not the friends themselves.
                return result(OK).put("data", persons(pending(me)));
            case "fetchFriendRequests":
                // requested lists those this user asked; unconfirm those who asked this user.
                return result(OK).put("requested", persons(me.requested)).put("unconfirm", persons(pending(me)));
            case "requestFriend": {
                Account other = accounts.get(p.optLong("uid"));
                if (other == null || other == me) return result(NOT_FOUND);
                if (me.friends.contains(other.uid)) return result(FRIEND);
                if (me.requested.contains(other.uid)) return result(WRONG);
                // A request to someone who already asked this user befriends them at once and
                // clears both requests.
                if (other.requested.remove(me.uid)) {
                    befriend(me, other);
                } else {
                    me.requested.add(other.uid);
                }
                return result(OK);
            }
            case "acceptFriend": {
                Account other = accounts.get(p.optLong("uid"));
                // Only a pending request from that user can be accepted; anything else answers
                // NO_FRIEND.
                if (other == null || !other.requested.remove(me.uid)) return result(NO_FRIEND);
                befriend(me, other);
                return result(OK);
            }
            case "unfriend": {
                Account other = accounts.get(p.optLong("uid"));
                if (other == null) return result(NO_FRIEND);
                // Plain | rather than || so all four removals run even after one succeeds; the
                // call also withdraws a pending request in either direction.
                boolean known = me.friends.remove(other.uid) | other.friends.remove(me.uid)
                        | other.requested.remove(me.uid) | me.requested.remove(other.uid);
                return result(known ? OK : NO_FRIEND);
            }
            case "getFriendsOf": {
                Account other = accounts.get(p.optLong("uid"));
                if (other == null) return result(NOT_FOUND);
                // A max of 0 or less means no limit.
                int max = p.optInt("max") > 0 ? p.optInt("max") : Integer.MAX_VALUE;
                JSONObject r = page(persons(other.friends), p.optInt("anchor"), max);
                int next = p.optInt("anchor") + r.getJSONArray("data").length();
                // next_anchor is the offset of the next page, or 0 when none is left, e.g. 25
                // friends, anchor 20 and max 10 give 5 items and 0.
                return r.put("result", OK).put("next_anchor", next < other.friends.size() ? next : 0)
                        .put("total", other.friends.size());
            }
            case "queryUidsBySnsIds": {
                JSONArray ids = p.optJSONArray("ids");
                JSONArray data = new JSONArray();
                // A missing ids array gives an empty list.
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject id = ids.getJSONObject(i);
                    Account a = bySns(id.optString("app_type"), id.optString("user_id"));
                    // An unmatched id keeps its own entry with NOT_FOUND and its user_id, so the
                    // reply lines up with the request.
                    data.put(a == null ? result(NOT_FOUND).put("user_id", id.optString("user_id"))
                            : person(a).put("result", OK).put("app_lng", "en"));
                }
                return result(OK).put("data", data);
            }
            case "requestAuthorizeList": {
                JSONArray data = new JSONArray();
                for (Map.Entry<Long, Object[]> e : me.authorized.entrySet()) {
                    // status is 0 until allowed and 1 after.
                    data.put(new JSONObject().put("3rd_id", e.getKey()).put("3rd_name", e.getValue()[0])
                            .put("status", e.getValue()[1]));
                }
                return result(OK).put("authorize", new JSONObject().put("count", data.length()).put("data", data));
            }
            case "requestAuthorize":
                // allow sets status 1 and deny sets 0; ids the user has no entry for are skipped,
                // and an id in both lists ends denied because deny runs second.
                for (String key : new String[]{"allow", "deny"}) {
                    JSONArray ids = p.optJSONArray(key);
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        Object[] app = me.authorized.get(ids.getLong(i));
                        if (app != null) app[1] = key.equals("allow") ? 1 : 0;
                    }
                }
                return result(OK);
            case "sendMessage": {
                // A missing uids or message field throws and answers 400.
                JSONArray uids = p.getJSONArray("uids");
                // in seconds, as the app reads a message's time
                long time = System.currentTimeMillis() / 1000;
                // A push payload ({data:{topic, message}, gcm_options}) hands on its data's message, as FCM does.
                String text = p.getString("message");
                // Text that starts with { but is not valid JSON throws and answers 400.
                JSONObject payload = text.startsWith("{") ? new JSONObject(text) : null;
                if (payload != null && payload.optJSONObject("data") != null && payload.getJSONObject("data").has("message")) {
                    text = payload.getJSONObject("data").getString("message");
                }
                for (int i = 0; i < uids.length(); i++) {
                    long to = uids.getLong(i);
                    // Recipients are checked one at a time, so those before an unknown uid have
                    // already been stored and pushed when NOT_FOUND comes back.
                    if (!accounts.containsKey(to)) return result(NOT_FOUND);
                    messages.add(new Object[]{me.uid, to, text, time});
                    // Pushes the unwrapped text, tagged as coming from "ilife".
                    if (pushListener != null) pushListener.onPush(to, "ilife", text);
                }
                return result(OK);
            }
            case "fetchMessages":
            case "getTimeline": {
                boolean chat = name.equals("fetchMessages");
                // A chat names the pal in from; a timeline names in uid whose messages to read.
                long other = p.optLong(chat ? "from" : "uid");
                long anchor = p.optLong("anchor");
                JSONArray all = new JSONArray();
                long last = anchor;
                for (Object[] m : messages) {
                    long from = (Long) m[0], to = (Long) m[1], time = (Long) m[3];
                    // a chat answers the messages the pal sent me: the app keeps the ones I sent itself
                    boolean mine = chat ? from == other && to == me.uid
                            : from == other && (other == me.uid || to == me.uid || me.friends.contains(other));
                    // Only messages newer than the anchor count; the returned anchor is the newest
                    // time seen, or the given anchor when none is newer, so the next call can ask
                    // from there.
                    if (mine && time > anchor) {
                        all.put(new JSONObject().put("message", m[2]).put("time", time));
                        last = Math.max(last, time);
                    }
                }
                return page(all, p.optInt("offset"), p.optInt("max", 20)).put("anchor", last);
            }
            case "ackMessages":
                // Acks are accepted and ignored; stored messages are never marked or removed.
                return result(OK);
            case "uploadDailyStats":
            case "uploadWorkouts": {
                boolean daily = name.equals("uploadDailyStats");
                JSONArray data = p.getJSONArray("data");
                // Records are keyed by their begin (daily) or time (workouts) second, so uploading
                // the same one again replaces it.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject r = data.getJSONObject(i);
                    (daily ? me.daily : me.workouts).put(r.getLong(daily ? "begin" : "time"), r);
                }
                // The anchor is the time of the latest record kept: the client uploads from there on.
                long anchor = 0;
                // With nothing stored the anchor stays 0.
                for (long t : (daily ? me.daily : me.workouts).keySet()) anchor = Math.max(anchor, t);
                return result(OK).put("data", new JSONObject().put("anchor", anchor));
            }
            case "loadWorkouts":
            case "loadSteps": {
                Account other = accounts.get(p.optLong("uid"));
                if (other == null) return result(NOT_FOUND);
                // Another user's records are readable only by their friends; anyone else gets
                // DENIED.
                if (other != me && !me.friends.contains(other.uid)) return result(DENIED);
                Map<Long, JSONObject> records = name.equals("loadSteps") ? other.daily : other.workouts;
                List<Long> keys = new ArrayList<>(records.keySet());
                // Newest first by key, 10 per page by default.
                Collections.sort(keys, Collections.reverseOrder());
                JSONArray all = new JSONArray();
                for (Long k : keys) all.put(records.get(k));
                return page(all, p.optInt("offset"), p.optInt("max", 10));
            }
            case "getRecords": {
                // The user comes first, then friends in the order added; the stable sort keeps
                // that order among equal totals.
                List<Long> uids = new ArrayList<>(me.friends);
                uids.add(0, me.uid);
                final String factor = p.optString("factor", "steps");
                final Map<Long, double[]> sums = new HashMap<>();
                for (long u : uids) {
                    // category "daily" sums daily stats and anything else workouts, over [start,
                    // end] inclusive.
                    sums.put(u, totals(accounts.get(u), p.optString("category").equals("daily"),
                            p.optLong("start"), p.optLong("end")));
                }
                // factor picks the sort column: calories 1, distance 2, anything else steps 0.
                final int column = factor.equals("calories") ? 1 : factor.equals("distance") ? 2 : 0;
                // Sorts descending, b compared before a.
                Collections.sort(uids, (a, b) -> Double.compare(sums.get(b)[column], sums.get(a)[column]));
                JSONArray all = new JSONArray();
                for (int i = 0; i < uids.size(); i++) {
                    double[] s = sums.get(uids.get(i));
                    all.put(new JSONObject().put("uid", uids.get(i)).put("steps", (long) s[0]).put("calories", s[1])
                            .put("distance", s[2]).put("order", i + 1));
                }
                long records = 0;
                // The anchor counts every daily and workout record of the ranked users, so it
                // grows with each new upload.
                for (long u : uids) records += accounts.get(u).daily.size() + accounts.get(u).workouts.size();
                return page(all, p.optInt("offset"), p.optInt("max", 20)).put("anchor", records);
            }
            case "fetchRecords":
                // Only checks that the uid exists; no records are returned.
                return result(accounts.containsKey(p.optLong("uid")) ? OK : NOT_FOUND);
            case "fetchProfiles": {
                JSONArray uids = p.getJSONArray("uids");
                JSONArray data = new JSONArray();
                for (int i = 0; i < uids.length(); i++) {
                    Account a = accounts.get(uids.getLong(i));
                    // Unknown uids are left out rather than answered with an error.
                    if (a == null) continue;
                    // Lifetime totals of daily stats only; qscore is steps / 100, e.g. 12345 steps
                    // give 123.
                    double[] s = totals(a, true, 0, Long.MAX_VALUE);
                    long latest = 0;
                    // latestsync is the begin of the newest daily record, or 0 with none.
                    for (long t : a.daily.keySet()) latest = Math.max(latest, t);
                    data.put(person(a).put("since", a.since).put("latestsync", latest).put("steps", (long) s[0])
                            .put("calories", s[1]).put("distance", s[2]).put("aerobic_days", a.workouts.size())
                            .put("qscore", (long) (s[0] / 100)).put("ranking", 0).put("total", a.daily.size())
                            .put("achievement", new JSONArray()));
                }
                return result(OK).put("data", data);
            }
            case "sendIcuAck":
                // the ack's envelope names the topic its message is published on for the care giver
                if (relayBroker != null) {
                    // Without relayBroker the ack is accepted and dropped; with it, a missing ack,
                    // data, topic or message field throws and answers 400.
                    JSONObject data = p.getJSONObject("ack").getJSONObject("data");
                    try {
                        // A fresh client per ack: connect, publish at QoS 1 without retain, then
                        // disconnect and close.
                        org.eclipse.paho.client.mqttv3.MqttClient relay = new org.eclipse.paho.client.mqttv3.MqttClient(relayBroker,
                                org.eclipse.paho.client.mqttv3.MqttClient.generateClientId(),
                                new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
                        relay.connect();
                        relay.publish(data.getString("topic"), data.getString("message").getBytes(StandardCharsets.UTF_8), 1, false);
                        relay.disconnect();
                        relay.close();
                    } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
                        // A relay failure becomes a 400 through handle.
                        throw new IllegalStateException(e);
                    }
                }
                return result(OK);
            case "registerToken":
            case "updateCapabilities":
                // Accepted and ignored.
                return result(OK);
            case "createPairingKey": {
                // four digits, as the app shows them
                String key = String.valueOf(1000 + (nextId++ * 7919) % 9000);
                // The key maps to the uid as text, which pairCarer reads back.
                deviceKeys.put(key, String.valueOf(me.uid));
                return result(OK).put("pairing_key", key);
            }
            default:
                return team(name, me, p);
        }
    }

    // ---- teams

    private JSONObject team(String name, Account me, JSONObject p) throws JSONException {
        // Looked up before the switch; calls that name no team just leave it null.
        Team t = teams.get(p.optLong("team_id"));
        switch (name) {
            case "listTeams": {
                JSONArray all = new JSONArray();
                // Only teams the user belongs to, in one paged list whose next_anchor is always 0.
                for (Team team : teams.values()) if (team.members.contains(me.uid)) all.put(teamJson(team));
                return page(all, p.optInt("anchor"), p.optInt("max", 20)).put("next_anchor", 0);
            }
            case "searchTeams": {
                JSONArray all = new JSONArray();
                String text = p.optString("text").toLowerCase();
                for (Team team : teams.values()) {
                    // Only teams with privacy true, matched by case-insensitive substring of the
                    // name; an empty text matches all of them.
                    if (team.privacy && team.name.toLowerCase().contains(text)) all.put(teamJson(team));
                }
                JSONObject r = page(all, p.optInt("anchor"), p.optInt("max", 20));
                int next = p.optInt("anchor") + r.getJSONArray("data").length();
                return r.put("result", OK).put("next_anchor", next < all.length() ? next : 0).put("total", all.length());
            }
            case "createTeam": {
                // The creator is captain and first member; editTeam then fills in the fields the
                // request gives.
                t = new Team();
                t.id = nextId++;
                t.captain = me.uid;
                t.members.add(me.uid);
                teams.put(t.id, t);
                editTeam(t, p);
                return result(OK).put("teamid", t.id);
            }
            case "getClubInvites": {
                // type 2: an invitation to a team that the user received, to accept or decline
                JSONArray data = new JSONArray();
                for (Object[] inv : invites) {
                    Team team = teams.get((Long) inv[1]);
                    // Filters by receiver and by the asked status (absent means 0, the pending
                    // ones); invites to deleted teams are left out.
                    if ((Long) inv[3] == me.uid && (Integer) inv[4] == p.optInt("status") && team != null) {
                        data.put(new JSONObject().put("id", inv[0]).put("type", 2).put("team", teamJson(team))
                                .put("sender", person(accounts.get((Long) inv[2]))));
                    }
                }
                return result(OK).put("data", data);
            }
            case "answerClubInvite":
                for (Object[] inv : invites) {
                    if ((Long) inv[0] == p.optLong("invite_id") && (Long) inv[3] == me.uid) {
                        // The answer is recorded before the team checks, so an invite to a deleted
                        // or full team still counts as answered.
                        inv[4] = p.optBoolean("accept") ? 1 : 2;
                        Team team = teams.get((Long) inv[1]);
                        if (team == null) return result(BAD_TEAM);
                        if (p.optBoolean("accept") && !team.members.contains(me.uid)) {
                            // Accepting into a team already at 50 members answers LIMIT.
                            if (team.members.size() >= TEAM_LIMIT) return result(LIMIT);
                            team.members.add(me.uid);
                        }
                        return result(OK);
                    }
                }
                return result(NOT_FOUND);
            case "getAnnounces": {
                // The club is the region the app sends as "sport"; the page's time comes as the club id.
                List<JSONObject> posted = announces.containsKey(p.optString("sport")) ? announces.get(p.optString("sport")) : new ArrayList<>();
                JSONArray all = new JSONArray();
                // Newest first, keeping only those posted at or before the given time, e.g. a
                // team_id of 0 keeps none.
                for (int i = posted.size() - 1; i >= 0; i--) {
                    if (posted.get(i).getLong("time") <= p.optLong("team_id")) all.put(posted.get(i));
                }
                JSONObject r = page(all, p.optInt("anchor"), p.optInt("max", 10));
                int next = p.optInt("anchor") + r.getJSONArray("data").length();
                return r.put("result", OK).put("next_anchor", next < all.length() ? next : 0).put("total", all.length());
            }
            default:
        }
        // The calls below all need an existing team.
        if (t == null) return result(BAD_TEAM);
        switch (name) {
            case "getTeam":
                return teamJson(t).put("result", OK);
            case "getTeamMembers": {
                JSONArray members = new JSONArray();
                // captain is true only on the captain's entry.
                for (long u : t.members) members.put(person(accounts.get(u)).put("captain", u == t.captain));
                return teamJson(t).put("result", OK).put("members", members);
            }
            case "updateTeam":
                // Only the captain may edit the team.
                if (t.captain != me.uid) return result(DENIED);
                editTeam(t, p);
                return result(OK);
            case "joinTeam": {
                // Joining twice answers OK without adding the user again.
                if (t.members.contains(me.uid)) return result(OK);
                // A coupon, when sent, must equal the team's and then skips the privacy and size
                // checks; a team with no coupon set rejects any coupon. Without one the team must
                // be open and under TEAM_LIMIT.
                boolean coupon = p.has("coupon");
                if (coupon && !p.optString("coupon").equals(t.coupon)) return result(NO_COUPON);
                if (!coupon && !t.privacy) return result(NOT_ALLOWED);
                if (!coupon && t.members.size() >= TEAM_LIMIT) return result(DENIED);
                t.members.add(me.uid);
                return result(OK);
            }
            case "leaveTeam":
                if (!t.members.contains(me.uid)) return result(NOT_FOUND);
                leave(t, me.uid);
                return result(OK);
            case "addTeamMembers": {
                JSONArray uids = p.getJSONArray("uids");
                for (int i = 0; i < uids.length(); i++) {
                    long u = uids.getLong(i);
                    // An existing member or a pending invite to the same team stops the whole call
                    // with NOT_FOUND; invites already made for earlier uids in the list stay.
                    if (t.members.contains(u)) return result(NOT_FOUND);
                    for (Object[] inv : invites) {
                        if ((Long) inv[1] == t.id && (Long) inv[3] == u && (Integer) inv[4] == 0) return result(NOT_FOUND);
                    }
                    // Counts every uid in the request against the cap, e.g. 48 members and 3 uids
                    // give 51 > 50, so LIMIT comes before any invite.
                    if (t.members.size() + uids.length() > TEAM_LIMIT) return result(LIMIT);
                    // Invites start pending (0) with an id from nextId; the receiver answers them
                    // through answerClubInvite.
                    invites.add(new Object[]{nextId++, t.id, me.uid, u, 0});
                }
                return result(OK);
            }
            case "removeTeamMembers": {
                if (t.captain != me.uid) return result(DENIED);
                JSONArray uids = p.getJSONArray("uids");
                // The captain is skipped so this never removes them; uids not in the team are
                // ignored.
                for (int i = 0; i < uids.length(); i++) if (uids.getLong(i) != t.captain) t.members.remove(uids.getLong(i));
                return result(OK);
            }
            case "changeCaptain":
                if (t.captain != me.uid) return result(DENIED);
                // The new captain must already be a member.
                if (!t.members.contains(p.optLong("uid"))) return result(NOT_FOUND);
                t.captain = p.optLong("uid");
                return result(OK);
            case "getClubRank": {
                long now = System.currentTimeMillis() / 1000;
                // rank_type 1 ranks the last 30 days and any other value the last 7, ending now.
                JSONArray all = ranking(t, now - (p.optInt("rank_type") == 1 ? 30 : 7) * 86400L, now);
                JSONObject r = page(all, p.optInt("anchor"), p.optInt("max", 10));
                int next = p.optInt("anchor") + r.getJSONArray("data").length();
                return r.put("result", OK).put("next_anchor", next < all.length() ? next : 0).put("total", all.length());
            }
            case "getTeamHistory": {
                long week = 7 * 86400L, now = System.currentTimeMillis() / 1000;
                JSONArray all = new JSONArray();
                // Walks back in whole weeks counted from the team's founding, newest first,
                // leaving out the current partial week; e.g. a team 20 days old gives weeks ending
                // 14 and 7 days after its founding, and one under a week old gives none.
                for (long end = now - (now - t.created) % week; end > t.created; end -= week) {
                    JSONArray ranks = ranking(t, end - week, end);
                    // Stays 0 when the user is not in that week's ranking.
                    int mine = 0;
                    for (int i = 0; i < ranks.length(); i++) {
                        if (ranks.getJSONObject(i).getLong("uid") == me.uid) mine = i + 1;
                    }
                    all.put(new JSONObject().put("time", end - week).put("rank", mine).put("ranks", ranks));
                }
                JSONObject r = page(all, p.optInt("anchor"), p.optInt("max", 3));
                int next = p.optInt("anchor") + r.getJSONArray("data").length();
                return r.put("result", OK).put("next_anchor", next < all.length() ? next : 0).put("total", all.length());
            }
            default:
                // Unknown call names end here.
                return result(NOT_ALLOWED);
        }
    }

    /** The team's members by their steps between start and end, first the most. */
    private JSONArray ranking(Team t, long start, long end) throws JSONException {
        // Uses daily stats only and sorts members by steps, most first.
        final Map<Long, double[]> sums = new HashMap<>();
        List<Long> uids = new ArrayList<>(t.members);
        for (long u : uids) sums.put(u, totals(accounts.get(u), true, start, end));
        Collections.sort(uids, (a, b) -> Double.compare(sums.get(b)[0], sums.get(a)[0]));
        JSONArray all = new JSONArray();
        for (int i = 0; i < uids.size(); i++) {
            Account a = accounts.get(uids.get(i));
            double[] s = sums.get(a.uid);
            // qpoints is steps / 100, and aerobic is the member's total workout count, not limited
            // to the range.
            all.put(new JSONObject().put("uid", a.uid).put("user_name", a.name).put("rank", i + 1)
                    .put("thumb_url", a.iconUrl).put("steps", (long) s[0]).put("calories", s[1])
                    .put("distance", s[2]).put("qpoints", (long) (s[0] / 100)).put("aerobic", a.workouts.size()));
        }
        return all;
    }

    private void editTeam(Team t, JSONObject p) throws JSONException {
        // Each field keeps its value when the request leaves it out, so createTeam and updateTeam
        // share this; a logo stores a new picture and replaces the URL.
        t.name = p.optString("name", t.name);
        t.description = p.optString("description", t.description);
        t.country = p.optString("country", t.country);
        t.privacy = p.optBoolean("privacy", t.privacy);
        t.activityMask = p.optInt("activity_mask", t.activityMask);
        // rules is taken only when given as an array.
        if (p.optJSONArray("rules") != null) t.rules = p.getJSONArray("rules");
        if (p.has("logo") && !p.isNull("logo")) t.logoUrl = picture("t" + t.id, p.getString("logo"));
    }

    private void leave(Team t, long uid) {
        // uid is boxed to match remove(Object), so this removes by value rather than by index.
        t.members.remove(uid);
        if (t.members.isEmpty()) {
            // The last member leaving deletes the team.
            teams.remove(t.id);
        } else if (t.captain == uid) {
            // Captaincy passes to the earliest remaining member.
            t.captain = t.members.get(0);
        }
    }

    private JSONObject teamJson(Team t) throws JSONException {
        Account captain = accounts.get(t.captain);
        // A captain whose account is gone gives an empty name and photo; member_count is one less
        // than the members list, e.g. a captain alone gives 0; team_type is 1 when a coupon is
        // set; day_index counts whole days since created.
        return new JSONObject().put("team_id", t.id).put("name", t.name).put("description", t.description)
                .put("captain_id", t.captain).put("captain_name", captain != null ? captain.name : "")
                .put("captain_photo", captain != null ? captain.iconUrl : "").put("privacy", t.privacy)
                .put("activity_mask", t.activityMask).put("country", t.country).put("rules", t.rules)
                .put("logo_url", t.logoUrl).put("member_count", t.members.size() - 1)
                .put("team_type", t.coupon != null ? 1 : 0).put("created", t.created)
                .put("day_index", (System.currentTimeMillis() / 1000 - t.created) / 86400);
    }

    // ---- device account

    synchronized JSONObject device(String name, byte[] body) throws JSONException {
        // Uploads store the raw body as a picture with slashes in the name turned into
        // underscores, e.g. upload/a/b.png is served at /img/a_b.png; no user key is needed.
        if (name.startsWith("upload/")) {
            pictures.put("/img/" + name.substring(7).replace('/', '_'), body);
            return result(OK);
        }
        JSONObject p = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String user = p.optString("user_name");
        String known = deviceKeys.get(user);
        // A first login registers the user name with its key; later calls need that same key,
        // except update, which passes without an account.
        if (known == null && name.equals("login")) {
            deviceKeys.put(user, p.optString("user_key"));
        } else if (!name.equals("update") && (known == null || !known.equals(p.optString("user_key")))) {
            // an update is the firmware check of a band by its address: it needs no account
            return result(WRONG);
        }
        JSONObject r = result(OK);
        JSONObject fw = firmware.get(p.optString("product_code"));
        // Firmware is offered on any call but login when published at or after the device's
        // last_sync; a missing last_sync counts as 0, so any published firmware is offered.
        if (!name.equals("login") && fw != null && fw.getLong("time") >= p.optLong("last_sync")) {
            r.put("firmware", fw);
        }
        return r;
    }


    // ---- helpers

    private Account newAccount() {
        Account a = new Account();
        a.uid = nextId++;
        accounts.put(a.uid, a);
        return a;
    }

    private Account byAccount(String account) {
        // An empty name never matches, so accounts without a login name can't be found this way.
        Long uid = account.isEmpty() ? null : uidOf(account);
        return uid != null ? accounts.get(uid) : null;
    }

    private Account bySns(String appType, String snsId) {
        for (Account a : accounts.values()) {
            // Only accounts linked to an SNS can match.
            if (appType.equals(a.appType) && snsId.equals(a.snsId)) return a;
        }
        return null;
    }

    private JSONObject login(Account a) throws JSONException {
        // A random UUID token mapped to the uid; the reply adds it to the person fields.
        String token = UUID.randomUUID().toString();
        sessions.put(token, a.uid);
        // expires is 30 days ahead in milliseconds, unlike the second-based times elsewhere.
        JSONObject r = person(a).put("result", OK).put("token", token)
                .put("expires", System.currentTimeMillis() + 30L * 86400000L)
                .put("settings", new JSONObject().put("sharing_permission", a.sharing));
        // app_account is added only for accounts linked to an SNS.
        if (a.appType != null) {
            r.put("app_account", new JSONObject().put("app_type", a.appType).put("user_id", a.snsId));
        }
        return r;
    }

    private JSONObject person(Account a) throws JSONException {
        // The profile fields every list of people shares; both icon fields carry the same URL.
        return new JSONObject().put("uid", a.uid).put("user_name", a.name).put("user_gender", a.gender)
                .put("user_icon_url", a.iconUrl).put("thumb_url", a.iconUrl).put("alias", a.alias)
                .put("intro", a.intro).put("region", a.region).put("blog_url", a.blogUrl)
                .put("sharing_permission", a.sharing);
    }

    private JSONArray persons(Iterable<Long> uids) throws JSONException {
        JSONArray array = new JSONArray();
        // Unknown uids are skipped.
        for (long u : uids) if (accounts.containsKey(u)) array.put(person(accounts.get(u)));
        return array;
    }

    /**
     * Uids of users who asked this one, in account creation order, found by a scan over all
     * accounts.
     */
    private List<Long> pending(Account me) {
        List<Long> from = new ArrayList<>();
        for (Account a : accounts.values()) if (a.requested.contains(me.uid)) from.add(a.uid);
        return from;
    }

    private static void befriend(Account a, Account b) {
        a.friends.add(b.uid);
        b.friends.add(a.uid);
        // Clears a's request to b; every caller has already removed b's request to a.
        a.requested.remove(b.uid);
    }

    /** Steps, calories and distance of the daily stats (or workouts) that begin in [start, end]. */
    private static double[] totals(Account a, boolean daily, long start, long end) {
        // Sums into [steps, calories, distance]; missing fields count as 0 and both ends of the
        // range are inclusive.
        double[] s = new double[3];
        for (Map.Entry<Long, JSONObject> e : (daily ? a.daily : a.workouts).entrySet()) {
            if (e.getKey() >= start && e.getKey() <= end) {
                s[0] += e.getValue().optDouble("steps", 0);
                s[1] += e.getValue().optDouble("calories", 0);
                s[2] += e.getValue().optDouble("distance", 0);
            }
        }
        return s;
    }

    /** One page of all: result 4 while more follow. */
    private static JSONObject page(JSONArray all, int offset, int max) throws JSONException {
        JSONArray data = new JSONArray();
        // A negative offset starts at 0; e.g. 25 items, offset 0 and max 20 give 20 items and
        // MORE, while offset 20 gives the last 5 and OK.
        for (int i = Math.max(offset, 0); i < all.length() && data.length() < max; i++) data.put(all.get(i));
        return result(offset + data.length() < all.length() ? MORE : OK).put("data", data);
    }

    private String picture(String name, String base64) {
        // Each picture gets a fresh number from nextId, so a new one never overwrites an older
        // one.
        String path = "/img/" + name + "-" + (nextId++) + ".png";
        // Bad base64 throws IllegalArgumentException, which handle turns into a 400.
        pictures.put(path, Base64.getDecoder().decode(base64));
        // Returns the full URL, which handle serves from pictures.
        return url() + path;
    }
}
