package com.branotix.fenvazo;

import android.app.Application;
import android.os.Environment;

import app.fitness.AppSettings;
import com.branotix.ilib.net.v2.NetworkInit;

import java.io.File;

/**
 * The application: holds the app-wide instance and hands out the storage directory that exports,
 * imports and temporary files go to.
 */
public class iLifeApp extends Application {

    private static iLifeApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppSettings.createInstance(this);
        NetworkInit.init(this);
        sns.AppContext.context = this;
        registerActivityLifecycleCallbacks(tracking.ActivityTracker.getInstance());
        // which Bluetooth LE stack the phone has: the band service and its sync thread ask
        ble.BleEnvironment.initialize(this);
    }

    /**
     * The app's storage directory: the app's folder on shared storage when publicDir is set (or
     * when no such storage is mounted, its private files folder), created if missing.
     */
    public static File getStorageDirectory(boolean publicDir) {
        File dir = null;
        if (publicDir && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = instance.getExternalFilesDir(null);
        }
        if (dir == null) {
            dir = instance.getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }

    /** The app-wide settings. */
    public AppSettings getAppComponent() {
        return AppSettings.getInstance(this);
    }

    public AppSettings getSettings() {
        return AppSettings.getInstance(this);
    }
}
