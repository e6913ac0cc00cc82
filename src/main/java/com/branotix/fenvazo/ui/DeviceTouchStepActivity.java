package com.branotix.fenvazo.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;

import com.branotix.fenvazo.R;
import com.branotix.ilib.service.SensorService;

/**
 * Shows a band of a kind the wizard does not know how to use its touch screen, opened after
 * pairing (the wizard leaves the band in UI config mode for it) and from help. Done ends the UI
 * config mode.
 */
public class DeviceTouchStepActivity extends FragmentActivity {
    private SensorService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((SensorService.SensorBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_touch_step);
        findViewById(R.id.touch_step_done).setOnClickListener(v -> finish());
        bindService(new Intent(this, SensorService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (service != null) service.setUiConfigMode(false);
        unbindService(connection);
        super.onDestroy();
    }
}
