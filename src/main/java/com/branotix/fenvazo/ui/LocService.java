package com.branotix.fenvazo.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** The location service MainActivity starts and binds while it runs; it hands out itself. */
public class LocService extends Service {

    public class LocalBinder extends Binder {
        public LocService getService() {
            return LocService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
