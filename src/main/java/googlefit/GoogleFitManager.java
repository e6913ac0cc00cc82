/*
 * Forwards fitness calls to one client object kept, together with the context and the enabled
 * flag, in static fields shared by every instance. init must run first: it stores the context and
 * the persisted enabled flag, and most other calls create the client from that context when it is
 * missing. Activity inserts are queued as requests and sent in order, with this object as the
 * result callback. checkAccount installs a temporary secondary listener that answers one pending
 * AuthCallback and then removes itself. The enabled flag and the share record persist in one
 * private preferences file named after the class.
 */
package googlefit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import googlefit2.FitCallback;
import googlefit2.FitConnectionListener;
import googlefit2.FitDataPoint;
import googlefit2.FitRequest;
import googlefit2.FitResolutionObserver;
import googlefit2.FitStateListener;
import googlefit2.GoogleFitProxy;
import logging.Logger;

public class GoogleFitManager implements FitCallback, FitStateListener {
    /**
     * Created by ensureClient only once a context is known.
     */
    private static GoogleFitProxy fitClient;
    /**
     * In-memory copy of the persisted flag; setEnabled updates both, syncEnabled only this copy
     * and the client.
     */
    private static boolean enabled;
    private static Context context;
    private final String shareTimeKey = "LatestDataShareTime";
    private final String shareTypeKey = "FitLatestDataShareType";
    private final String btAddressKey = "FitLatestBTAddress";
    /**
     * First-in, first-out: sendNextRequest removes from the front.
     */
    ArrayList<FitRequest> pendingRequests;

    /**
     * The one AuthCallback still waiting for an answer; a new checkAccount call replaces it, and
     * it is cleared once answered.
     */
    private AuthCallback pendingCallback = null;
    private boolean pending;

    public static GoogleFitManager getInstance() {
        return InstanceHolder.instance;
    }

    public GoogleFitManager() {
        pendingRequests = new ArrayList<>();
    }

    /**
     * Leaves fitClient null when no context has been set, so callers that use the client
     * afterwards depend on init or a context-setting call having run.
     */
    private void ensureClient() {
        if (context == null) {
            return;
        }
        if (fitClient != null) {
            return;
        }

        fitClient = new GoogleFitProxy(context);
    }

    private final String tag = GoogleFitManager.class.getSimpleName();

    /**
     * Does not create the client; that waits for the first call that needs it.
     */
    public static void init(Context ctx) {

        // The stored flag is read and applied; the manager starts disabled when none is stored
        SharedPreferences preferences = ctx.getSharedPreferences(GoogleFitManager.class.getSimpleName(), Context.MODE_PRIVATE);
        boolean storedEnabled = preferences.getBoolean("GoogleFitEnable", false);
        context = ctx;
        enabled = storedEnabled;
    }

    /**
     * Sends at most one request per call and does nothing on an empty queue; fitClient must
     * already be non-null.
     */
    private void sendNextRequest() {
        if (pendingRequests.size () == 0) {
            return;
        }
        FitRequest request = pendingRequests.remove(0);
        fitClient.syncSessions(request, this);
    }

    @Override
    public synchronized void onFailed() {
    }

    @Override
    public void onWeightSaved(boolean saved) {
    }

    public boolean isReady() {
        return fitClient.hasFitPermissions();
    }

    public DataShareInfo getShareInfo(Context ctx) {

        // An existing context wins; ctx is used only when none is stored.
        if (context == null) {
            context = ctx;
        }
        SharedPreferences preferences = context.getSharedPreferences(GoogleFitManager.class.getSimpleName(), Context.MODE_PRIVATE);
        // Missing entries default to 0, 0 and an empty address.
        long shareTime = preferences.getLong(shareTimeKey, 0);
        int shareType = preferences.getInt(shareTypeKey, 0);
        String btAddress = preferences.getString(btAddressKey, "");
        DataShareInfo info = new DataShareInfo();
        info.setLastSyncTime(shareTime);
        info.setState(shareType);
        info.setAddress(btAddress);
        return info;
    }

    /**
     * Synchronized with flush so the queue is not changed by both at once.
     */
    public synchronized boolean insertActivities(String sessionName, ArrayList<FitDataPoint> dataPoints) {

        if (fitClient == null) {
            if (context == null) {
                // The only false result: no client and no context to build one.
                return false;
            }
            ensureClient();
        }

        FitRequest request = new FitRequest();
        request.setSessionName(sessionName);
        request.setDataPoints(dataPoints);
        pendingRequests.add(request);
        // Sends the oldest queued request, which is this one when the queue was empty; true is
        // returned whatever happens to the send.
        sendNextRequest();
        Logger.debug(tag, "[ALEX] GoogleFitAddFitnessDataList() <<<");
        Logger.debug(tag, "[ALEX] ***");
        return true;
    }

    public void checkAccount(AuthCallback callback) {
        // While disabled the check reports success at once without touching the client.
        if (!enabled) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            pendingCallback = callback;

            if (fitClient == null) {
                ensureClient();
            }
            fitClient.setSecondaryCallback(new FitConnectionListener() {
                @Override
                public void onConnectionResult(int cause) {
                    // Only this cause ends the check; any other cause is ignored and the listener
                    // stays installed.
                    if (cause == 5) {
                        if (pendingCallback != null) {
                            pendingCallback.onFailure();
                            pendingCallback = null;
                        }
                        fitClient.onReady();
                        fitClient.clearSecondaryCallback();
                    }
                }

                @Override
                public void onSignInResult(int error) {
                    if (pendingCallback != null) {
                        // Only these two codes count as success, anything else as failure; in both
                        // cases the client is then told it is ready and the listener is removed.
                        if (error == 11 || error == 13) {
                            pendingCallback.onSuccess();
                        } else {
                            pendingCallback.onFailure();
                        }
                        pendingCallback = null;
                    }
                    fitClient.onReady();
                    fitClient.clearSecondaryCallback();
                }
            });

            if (fitClient.hasFitPermissions() || fitClient.isAvailable()) {
                fitClient.onReady();
            }
            // The listener is installed before connecting so a result produced by this call
            // reaches it.
            fitClient.ensureConnected();
        }

        Logger.debug(tag, "[ALEX] DataShareMgr::GoogleFitAuthCheck() <<<");
        Logger.debug(tag, "[ALEX] ***");
    }

    public void connect() {
        if (!enabled) {
            return;
        }
        if (fitClient != null) {
            fitClient.ensureConnected();
        }
    }

    /**
     * Requires a stored context. The preference is written first, then the old in-memory flag is
     * compared with the new value before being overwritten at the end: false to true connects,
     * true to false starts sign-in, and an unchanged value only updates the client.
     */
    public void setEnabled(boolean enable) {
        context.getSharedPreferences(GoogleFitManager.class.getSimpleName(), Context.MODE_PRIVATE).edit().putBoolean("GoogleFitEnable", enable).apply();
        if (fitClient == null) {
            ensureClient();
        }
        fitClient.setFitEnabled(enable);

        if (!enabled && enable) {
            if (fitClient.hasFitPermissions()) {
                fitClient.onReady();
            }
            fitClient.ensureConnected();
        } else if (enabled && !enable) {
            fitClient.startSignIn();
        }
        enabled = enable;
    }

    public boolean isConnected() {

        if (fitClient == null) {
            return false;
        }
        return fitClient.hasFitPermissions();
    }

    public boolean isConnecting() {
        if (fitClient == null) {
            return false;
        }
        return fitClient.isAvailable();
    }

    /**
     * Sends every request still queued.
     */
    public synchronized void flush() {
        // Each pass removes one request, so the loop ends; with no client the requests stay
        // queued.
        while (fitClient != null && !pendingRequests.isEmpty()) {
            sendNextRequest();
        }
    }

    /**
     * Marks that switching Google Fit on waits (for the network or a permission screen).
     */
    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void onDisabled() {

    }

    /**
     * Unlike setEnabled, neither persists the flag nor connects or signs in.
     */
    public void syncEnabled(boolean newEnabled) {
        if (fitClient != null) {
            fitClient.setFitEnabled(newEnabled);
        }
        enabled = newEnabled;
    }

    public void setResolutionObserver(FitResolutionObserver observer) {

        // Without a context the observer is dropped and only a log line is written.
        if (context == null) {
            Logger.debug(tag, "[ALEX] DataShareMgr::GoogleFitSetResolutionOberver() <<<");
        } else {
            ensureClient();
            fitClient.setResultHandler(observer);
            Logger.debug(tag, "[ALEX] DataShareMgr::GoogleFitSetResolutionOberver() <<<<");
        }
        Logger.debug(tag, "[ALEX] ***");
    }

    /**
     * Installs the listener as the primary callback. Requires an existing client.
     */
    public void setListener(FitConnectionListener listener) {
        fitClient.setPrimaryCallback(listener);
    }

    public void insertWeight(long timeStamp, float weightKg) {

        // The weight is dropped when there is no client; the result arrives in onWeightSaved.
        if (fitClient == null) {
            return;
        }
        fitClient.saveWeight(timeStamp, weightKg, this);
    }

    /**
     * Writes the three fields under the keys getShareInfo reads, so a saved record reads back
     * unchanged apart from a null address.
     */
    public void saveShareInfo(Context ctx, DataShareInfo info) {

        if (context == null) {
            context = ctx;
        }
        context.getSharedPreferences(GoogleFitManager.class.getSimpleName(), Context.MODE_PRIVATE).edit().putLong(shareTimeKey, info.getLastSyncTime()).putInt(shareTypeKey, info.getState()).putString(btAddressKey, info.getAddress()).apply();
    }

    public void onResult(int requestCode, int resultCode) {
        // Requires an existing client.
        fitClient.onActivityResult(requestCode, resultCode);
    }

    /**
     * The shared instance is built on the first getInstance call, once, by class initialization.
     */
    private static class InstanceHolder {
        private static final GoogleFitManager instance = new GoogleFitManager();
    }
}
