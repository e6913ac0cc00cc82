/*
 * Loads the club data with ClubDataManager.load on a background thread, asks the VM for a garbage
 * collection, and then passes the manager to the listener on the main thread. The context is held
 * weakly. If the context has been collected, the load is skipped and the listener receives null.
 */
package com.branotix.fenvazo.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import app.club.ClubDataManager;

import java.lang.ref.WeakReference;

/**
 * A background task that loads the club data
 */
public class CacheClearTask extends AsyncTask<String, Void, ClubDataManager> {
    private static String TAG = CacheClearTask.class.getSimpleName();
    private WeakReference<Context> contextRef;
    private CacheClearListener listener;

    public CacheClearTask(Context context, CacheClearListener listener) {
        this.contextRef = new WeakReference<Context>(context);
        this.listener = listener;
    }

    public interface CacheClearListener {
        void onCacheCleared(ClubDataManager manager);
    }

    @Override
    protected ClubDataManager doInBackground(String... params) {
        Context context = this.contextRef.get();
        if (context == null) {
            return null;
        }
        ClubDataManager manager = ClubDataManager.load(context);
        // System.gc is only a hint to the VM; the loaded manager is returned whether or not a
        // collection runs.
        System.gc();
        return manager;
    }


    @Override
    protected void onPostExecute(ClubDataManager manager) {
        if (listener != null) {
            listener.onCacheCleared(manager);
        }
    }
}
