package com.branotix.ilib.share.sns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 *
a) CCT redirect: this activity will receive the redirect URL and will start OAuthMainActivity, the Browser task will be destroyed, to return CANCELED to OAuthMainActivity.
b) Normal Browser redirect: it will call a RESULT_OK to OAuthMainActivity, and it will return RESULT_OK to the caller of OAuthMainActivity.
 */
public class OAuthRedirectActivity extends Activity {

    public static final String ACTION_BROWSER_REDIRECT = OAuthRedirectActivity.class.getSimpleName() + ".ACTION_BROWSER_REDIRECT";
    public static final String ACTION_DESTROY = OAuthRedirectActivity.class.getSimpleName() + ".ACTION_DESTROY";
    private BroadcastReceiver destroyReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The URL is sent again as a broadcast for OAuthMainActivity's redirect receiver. This
        // activity then stays open until ACTION_DESTROY arrives.
        if (resultCode == RESULT_CANCELED) {
            // happens when pop-up CCT get triggered
            Intent redirect = new Intent(ACTION_BROWSER_REDIRECT);
            Intent orig = getIntent();
            redirect.putExtra(OAuthMainActivity.EXTRA_URL, orig.getDataString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(redirect);

            // Lives until OAuthMainActivity.onNewIntent sends ACTION_DESTROY, just before it
            // finishes with RESULT_OK.
            destroyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(destroyReceiver,
                    new IntentFilter(ACTION_DESTROY));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // let the MainActivity judge, and forward the data back
        Intent orig = getIntent();
        // Forwards the redirect's data string as EXTRA_URL. CLEAR_TOP|SINGLE_TOP reuses a running
        // OAuthMainActivity through onNewIntent instead of creating a second one.
        Intent intent = new Intent(this, OAuthMainActivity.class);
        intent.setAction(ACTION_BROWSER_REDIRECT);
        intent.putExtra(OAuthMainActivity.EXTRA_URL, orig.getDataString());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // will be on-top, and will catch RESULT_CANCEL
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only after a canceled result.
        if (destroyReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(destroyReceiver);
        }
        super.onDestroy();
    }
}
