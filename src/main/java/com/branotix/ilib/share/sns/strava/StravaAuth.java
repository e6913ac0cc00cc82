/*
 * Runs the OAuth sign-in for Strava and keeps the resulting token in the app's default shared
 * preferences, where it is restored as the session on load. A login first checks the current
 * session: if its token is valid and it has the requested permission, it refreshes the token;
 * otherwise it opens the authorize page in the Strava app or a browser. The redirect comes back
 * through onActivityResult, its code is exchanged for a token, and the outcome reaches the
 * registered AccountCallback. Results from the network calls are posted through a Handler, which
 * StravaRequest also uses for its own responses.
 */
package com.branotix.ilib.share.sns.strava;

import sns.AppContext;
import sns.SnsAuth;
import sns.SnsPlatform;
import sns.SnsSession;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.branotix.ilib.share.sns.OAuthMainActivity;
import com.branotix.ilib.share.sns.SnsException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import util.ShareContext;

class StravaAuth extends SnsAuth {
  private static final String TAG = "b";

  static final String[] SCOPES = {"read", "activity:write"};

  // OAuth authorize request code
  private static final int REQUEST_CODE = SnsPlatform.STRAVA.ordinal() * 10 + 32500;

  /**
   * Created without a Looper argument, so it binds to the thread that constructs this object;
   * notifyResult and StravaRequest post results through it.
   */
  Handler handler = new Handler();

  private SnsSession.AccountCallback callback;

  StravaAuth(SvProvider provider) {
    super(provider);
  }

  @Override
  protected SnsSession loadSession() {
    Strava.TokenInfo info = loadSavedToken();
    return info != null ? new StravaAccount(info) : null;
  }

  @Override
  public void setCallback(SnsSession.AccountCallback callback) {
    this.callback = callback;
  }

  @Override
  public void loginWithActivity(Activity activity, int flags) {
    authorize(new ShareContext(activity), flags);
  }

  @Override
  public void loginWithFragment(Fragment fragment, int flags) {
    authorize(new ShareContext(fragment), flags);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE) {
      // A cancelled result may carry no data, so the Intent is not read; the sentinel string makes
      // parseAuthRedirect report error code 3 instead.
      String url = resultCode == Activity.RESULT_OK ? data.getStringExtra(OAuthMainActivity.EXTRA_URL) : "@RESULT_CANCELED";
      handleRedirect(url);
    }
  }

  @Override
  public void logout(Activity activity) {
    logging.Logger.debug(TAG, "[SNS:STV] logout");
    // Clears both the in-memory session and the stored token, so the next login starts the full
    // authorize flow.
    session = null;
    saveToken(null);
  }

  @Override
  public void logoutFromFragment(Fragment fragment) {
    logout(null);
  }

  /////////////////////////////////////////////////////////////////////////////////

  private SnsSession.AccountResult wrapError(Throwable error) {
    // An SnsException is passed on unchanged; any other error is wrapped, so the callback always
    // receives an SnsException.
    return error instanceof SnsException ?
        new SnsSession.AccountResult(null, (SnsException) error) :
        new SnsSession.AccountResult(null, new SnsException(error));
  }

  /**
   * Looks for an installed activity that handles the authorize URL and picks the first one whose
   * package name contains "strava"; null means none matched and startAuthCodeFlow falls back to a
   * browser.
   */
  private ActivityInfo findStravaActivity() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.strava.com/oauth/mobile/authorize"));
    PackageManager manager = AppContext.context.getPackageManager();
    List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    ActivityInfo info = null;
    for (ResolveInfo resolveInfo : infos) {
      if (resolveInfo.activityInfo == null) {
        continue;
      }
      if (resolveInfo.activityInfo.packageName != null && resolveInfo.activityInfo.packageName.contains("strava")) {
        info = resolveInfo.activityInfo;
        break;
      }
    }
    return info;
  }

  /**
   * The type is used as an index into SCOPES, so an out-of-range value throws here and is reported
   * to the callback like any other failure. Errors in this method go straight to the callback on
   * the calling thread, not through the handler.
   */
  private void authorize(ShareContext context, int type) {
    try {
      StravaAccount account = (StravaAccount) session;
      if (account != null && account.hasValidToken() && account.hasPermission(type)) {
        // With a usable session, only the refresh call is made; no authorize page is shown.
        refreshAccessToken(context, account.getRefreshToken());
      } else {
        startAuthCodeFlow(context, type);
      }
    } catch (Throwable error) {
      if (callback != null) {
        callback.onResult(wrapError(error));
      }
    }
  }

  /**
   * Error codes here are 2 for a missing URL or an error parameter, and 3 for a cancelled result.
   * Any failure throws; handleRedirect turns it into a callback result.
   */
  private void parseAuthRedirect(String url) {
    logging.Logger.debug(TAG, "[SNS:STV] onAuthCodeGrantResult");

    if (TextUtils.isEmpty(url)) {
      throw new SnsException(2, "No redirect URL");
    }

    if ("@RESULT_CANCELED".equals(url)) {
      throw new SnsException(3, "User no action");
    }

    if (callback != null) {
      callback.onProgress(0);
    }

    Uri uri = Uri.parse(url);
    String error = uri.getQueryParameter("error");
    if (!TextUtils.isEmpty(error)) {
      logging.Logger.warn(TAG, "[SNS:STV] onAuthCodeGrantResult, error=" + error);
      throw new SnsException(2, error);
    }

    String authCode = uri.getQueryParameter("code");
    String scope = uri.getQueryParameter("scope");
    // The granted scopes come from the redirect itself, so "read,activity:write" becomes two
    // entries that are stored with the new token.
    exchangeAccessToken(authCode, scope.split(","));
  }

  private void handleRedirect(String url) {
    try {
      parseAuthRedirect(url);
    } catch (Throwable error) {
      if (callback != null) {
        callback.onResult(wrapError(error));
      }
    }
  }

  /**
   * Synchronized together with saveToken, so a load never sees a half-finished update from this
   * object.
   */
  private synchronized Strava.TokenInfo loadSavedToken() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
    String json = preferences.getString("sns.strava.KEY_SAVED_TOKEN", null);
    return TextUtils.isEmpty(json) ? null : Strava.TokenInfo.parse(json, false);
  }

  /**
   * Passing null removes the key, which is how logout and failed exchanges drop the stored token;
   * apply() writes asynchronously.
   */
  private synchronized void saveToken(Strava.TokenInfo info) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
    SharedPreferences.Editor editor = info != null ?
        preferences.edit().putString("sns.strava.KEY_SAVED_TOKEN", info.toJson()) :
        preferences.edit().remove("sns.strava.KEY_SAVED_TOKEN");
    editor.apply();
  }

  private void notifyResult(StravaAccount account, Throwable error) {
    if (callback == null) {
      return;
    }

    final SnsSession.AccountResult result = account != null ?
        new SnsSession.AccountResult(account, null) : wrapError(error);
    // The callback is checked again inside the Runnable because setCallback may have replaced or
    // cleared it before the post runs.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (callback != null) {
          callback.onResult(result);
        }
      }
    });
  }

  private Uri buildAuthUri(int type) {
    String clientId = ((SvProvider) provider).getAppId();
    if (clientId.isEmpty()) {
      return null;
    }

    String redirectUri = "strava" + clientId + "://localhost";
    return Uri.parse(Strava.baseUrl() + "/oauth/mobile/authorize").buildUpon()
        .appendQueryParameter("client_id", clientId)
        .appendQueryParameter("redirect_uri", redirectUri)
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("approval_prompt", "force")
        .appendQueryParameter("scope", SCOPES[type]).build();
  }

  private void startAuthCodeFlow(ShareContext context, int type) {
    Uri uri = buildAuthUri(type);
    if (uri == null) {
      logging.Logger.warn(TAG, "[SNS:STV] doAuthCodeGrantFlow failed! URI empty!");
      throw new SnsException(11, "No meta-data 'sns.strava.ApplicationId' found!");
    }

    ActivityInfo activityInfo = findStravaActivity();
    if (activityInfo != null) {
      logging.Logger.debugf(TAG, "[SNS:STV] doAuthCodeGrantFlow, app=\"%s/%s\"", activityInfo.packageName, activityInfo.name);
      ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
      // Targets the matched Strava activity directly, so the authorization happens in that app
      // rather than in a browser chooser.
      OAuthMainActivity.launchBrowserComponent(context, uri, componentName, true, REQUEST_CODE);
    } else {
      OAuthMainActivity.launchBrowser(context, uri, REQUEST_CODE);
    }
  }

  /**
   * Runs asynchronously; every outcome, including parse errors, ends in a single notifyResult call
   * on the handler's thread.
   */
  private void exchangeAccessToken(String authCode, final String[] scopes) {
    logging.Logger.debug(TAG, "[SNS:STV] doExchangeAccessToken, scope=" + Arrays.toString(scopes));

    Strava.exchangeCode(((SvProvider) provider).getAppId(), ((SvProvider) provider).getAppKey(), authCode, new okhttp3.Callback() {
      @Override
      public void onFailure(okhttp3.Call call, IOException error) {
        logging.Logger.error(TAG, "[SNS:STV] doExchangeAccessToken/onFailure", error);
        notifyResult(null, error);
      }

      @Override
      public void onResponse(okhttp3.Call call, okhttp3.Response resp) {
        try {
          int respCode = resp.code();
          String body = resp.body().string();
          logging.Logger.debugf(TAG, "[SNS:STV] doExchangeAccessToken/onResponse, resp={HTTP%d %s}", respCode, resp.message());

          if (resp.isSuccessful()) {
            Strava.TokenInfo info = Strava.TokenInfo.parse(body, true);
            if (info == null || info.token == null) {
              notifyResult(null, new SnsException());
              return;
            }
            info.token.scopes = scopes;
            saveToken(info);

            session = new StravaAccount(info);
            notifyResult((StravaAccount) session, null);
          } else {
            // A rejected exchange leaves no session and no stored token, so the next login starts
            // the authorize flow again.
            session = null;
            saveToken(null);

            Strava.BadResponse error = Strava.BadResponse.parse(body);
            notifyResult(null, Strava.toSnsException(2, error));
          }
        } catch (Exception error) {
          notifyResult(null, new SnsException(error));
        }
      }
    });
  }

  /**
   * The current session must be a StravaAccount, because the new token takes its scopes and
   * athlete from that session.
   */
  private void refreshAccessToken(final ShareContext context, String refreshToken) {
    logging.Logger.debug(TAG, "[SNS:STV] doRefreshAccessToken");

    Strava.refreshToken(((SvProvider) provider).getAppId(), ((SvProvider) provider).getAppKey(), refreshToken, new okhttp3.Callback() {
      @Override
      public void onFailure(okhttp3.Call call, IOException error) {
        logging.Logger.error(TAG, "[SNS:STV] doRefreshAccessToken/onFailure", error);
        notifyResult(null, error);
      }

      @Override
      public void onResponse(okhttp3.Call call, okhttp3.Response resp) {
        try {
          int respCode = resp.code();
          String body = resp.body().string();
          logging.Logger.debugf(TAG, "[SNS:STV] doRefreshAccessToken/onResponse, resp={HTTP%d %s}", respCode, resp.message());

          if (resp.isSuccessful()) {
            Strava.TokenInfo info = Strava.TokenInfo.parse(body, true);
            if (info == null || info.token == null) {
              notifyResult(null, new SnsException());
              return;
            }
            StravaAccount account = (StravaAccount) session;
            info.token.scopes = account.getScopes();
            info.athlete = account.getAthlete();
            saveToken(info);

            session = new StravaAccount(info);
            notifyResult((StravaAccount) session, null);
          } else {
            Strava.BadResponse error = Strava.BadResponse.parse(body);
            // Only an error whose first entry is field "code" with code "invalid" drops the stored
            // token and restarts the authorize flow, at scope index 1 ("activity:write"); any
            // other error goes to the callback.
            if (error != null && (error.errors != null && error.errors.length != 0) &&
                "code".equalsIgnoreCase(error.errors[0].fieldName) &&
                "invalid".equalsIgnoreCase(error.errors[0].code)) {
              session = null;
              saveToken(null);

              startAuthCodeFlow(context, 1);
            } else {
              notifyResult(null, Strava.toSnsException(2, error));
            }
          }
        } catch (Exception error) {
          notifyResult(null, new SnsException(error));
        }
      }
    });
  }
}
