/*
 * Runs an OAuth round trip through an external app or a Custom Tab and returns the redirect to its
 * caller as an activity result. The static launchers start this activity for a result with extras,
 * and onCreate launches the target once and registers a local receiver for the redirect broadcast.
 * A redirect arrives either directly through onNewIntent or, when OAuthRedirectActivity lands on a
 * fresh instance, as a broadcast that becomes an ACTION_REFRESH intent. awaitingReturn,
 * willAutoClose and the delayed cancelTask turn a return to this screen without a redirect into
 * RESULT_CANCELED.
 */
package com.branotix.ilib.share.sns;

import util.ShareContext;
import sns.AppContext;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.os.Handler;

public class OAuthMainActivity extends Activity {

    private static final String ACTION_REFRESH = OAuthMainActivity.class.getSimpleName() + ".ACTION_REFRESH";
    public static final String EXTRA_URL = OAuthMainActivity.class.getSimpleName() + ".EXTRA_URL";

    /**
     * Starts true so an instance that launched nothing cancels on its first resume; onCreate
     * clears it after launching.
     */
    private boolean awaitingReturn = true;
    private Handler handler = new Handler();
    private Runnable cancelTask = new Runnable() {
        @Override
        public void run() {
            finishWithResult(RESULT_CANCELED, null);
        }
    };

    private BroadcastReceiver redirectReceiver;
    private boolean willAutoClose;  // if I can get RESULT_CANCEL after launch

    private void finishWithResult(int result, Intent data) {

        // Drops a pending cancelTask so it cannot call setResult and finish again once a result
        // has been chosen.
        handler.removeCallbacks(cancelTask);
        if (redirectReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(redirectReceiver);
        }

        // On success the data is the redirect intent, whose EXTRA_URL holds the redirect URL
        // string for the caller.
        if (data != null) {
            setResult(result, data);
        } else {
            setResult(result);
        }
        finish();
    }

    public static void launchExtApp(ShareContext context, Intent extAppIntent, boolean autoClose, int requestCode) {
        Intent intent = new Intent(context.getContext(true), OAuthMainActivity.class);
        intent.putExtra(".EXTRA_EXTAPP_INTENT", extAppIntent);
        intent.putExtra(".EXTRA_WILL_AUTOCLOSE", autoClose);
        context.startForResult(intent, requestCode);
    }

    public static void launchBrowser(ShareContext context, Uri browserUrl, int requestCode) {
        Intent intent = new Intent(context.getContext(true), OAuthMainActivity.class);
        intent.putExtra(".EXTRA_BROWSE_URL", browserUrl);
        context.startForResult(intent, requestCode);
    }

    /**
     * @param cn ComponentName to launch in stead of defaultURI app
     * @param autoClose whether there's a reliable signal of returning from ComponentName
     */
    public static void launchBrowserComponent(ShareContext context, Uri browserUrl, ComponentName cn, boolean autoClose, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, browserUrl);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setComponent(cn);
        launchExtApp(context, intent, autoClose, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();

        // If this is a redirect across tasks, and nothing's running, close it.
        if (OAuthRedirectActivity.ACTION_BROWSER_REDIRECT.equals(action)) {
            // This new instance answers RESULT_CANCELED to OAuthRedirectActivity, which then
            // re-sends the URL as a local broadcast to the instance that is waiting.
            finishWithResult(RESULT_CANCELED, null);
            return;
        }

        // Only take action if necessary, don't repeat it
        if (savedInstanceState == null) {
            Intent extAppIntent = intent.getParcelableExtra(".EXTRA_EXTAPP_INTENT");
            if (extAppIntent != null) {
                startActivity(extAppIntent);
                // A missing extra counts as true, giving the 2000 ms grace period in onResume.
                willAutoClose = intent.getBooleanExtra(".EXTRA_WILL_AUTOCLOSE", true);
            } else {
                Uri browserUrl = intent.getParcelableExtra(".EXTRA_BROWSE_URL");
                if (browserUrl == null) {
                    // With neither extra nothing is launched: awaitingReturn stays true and
                    // willAutoClose false, so the first onResume posts cancelTask with no delay.
                    return;
                }

                // the basic launching
                CustomTabsIntent customTab = new CustomTabsIntent.Builder().build();
                customTab.intent.setPackage(AppContext.getCustomTabPackage());
                customTab.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                customTab.launchUrl(this, browserUrl);

                willAutoClose = false;
            }
            // Cleared so the onResume that directly follows creation does not cancel; onResume
            // sets it back, so only a later return cancels.
            awaitingReturn = false;

            redirectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Intent refresh = new Intent(OAuthMainActivity.this, OAuthMainActivity.class);
                    refresh.setAction(ACTION_REFRESH);
                    refresh.putExtra(EXTRA_URL, intent.getStringExtra(EXTRA_URL));
                    // CLEAR_TOP with SINGLE_TOP brings this existing instance forward and hands
                    // the intent to onNewIntent instead of creating another one.
                    refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(refresh);
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(redirectReceiver,
                    new IntentFilter(OAuthRedirectActivity.ACTION_BROWSER_REDIRECT));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (ACTION_REFRESH.equals(action)) {
            // first destroy pob-up Custom Tab, then continue to deliver results
            Intent destroy = new Intent(OAuthRedirectActivity.ACTION_DESTROY);
            // OAuthRedirectActivity registered a receiver for this action after getting
            // RESULT_CANCELED, so this broadcast finishes it before this activity finishes with
            // RESULT_OK and the refresh intent.
            LocalBroadcastManager.getInstance(this).sendBroadcast(destroy);
        } else if (!OAuthRedirectActivity.ACTION_BROWSER_REDIRECT.equals(action)) {
            return;
        }

        finishWithResult(RESULT_OK, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // cancel when coming back without a redirect
        if (awaitingReturn) {
            // Example: after an external app launched with autoClose true, cancelTask runs 2000 ms
            // after returning unless a redirect's finishWithResult removes it first; after a
            // Custom Tab the delay is 0.
            handler.postDelayed(cancelTask, willAutoClose ? 2000 : 0);
        }
        awaitingReturn = true;
    }

    @Override
    protected void onDestroy() {
        if (redirectReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(redirectReceiver);
        }
        super.onDestroy();
    }

}
