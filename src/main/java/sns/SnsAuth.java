package sns;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Sign-in to one network. The permission argument indexes the provider's permission sets; the
 * outcome of a login goes to the callback given to {@link #setCallback}.
 */
public abstract class SnsAuth {

    protected final AppContext provider;
    protected SnsSession session;

    protected SnsAuth(AppContext provider) {
        this.provider = provider;
    }

    /**
     * The current session, loaded from what the provider keeps when none is held; null when
     * signed out.
     */
    public SnsSession getSession() {
        if (session == null) {
            session = loadSession();
        }
        return session;
    }

    protected SnsSession loadSession() {
        return null;
    }

    public void setCallback(SnsSession.AccountCallback callback) {
        registerLoginCallback(callback);
    }

    protected void registerLoginCallback(SnsSession.AccountCallback callback) {
    }

    public abstract void loginWithActivity(Activity activity, int permission);

    public abstract void loginWithFragment(Fragment fragment, int permission);

    public abstract void logout(Activity activity);

    public abstract void logoutFromFragment(Fragment fragment);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
