package tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Knows the activity in the foreground, for code that must start a screen (sign-in, consent)
 * without one at hand. The application registers it at start.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private Activity current;

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    /**
     * The activity last resumed, until it is destroyed: a screen that started another for a result
     * gets the result while paused (before onResume), and still counts as current then.
     */
    public Activity getCurrentActivity() {
        return current;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (current == activity) {
            current = null;
        }
    }
}
