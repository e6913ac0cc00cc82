/*
 * Problem dialog for a Bluetooth fault, letting the user retry now, retry next morning or dismiss,
 * and reporting a delay in milliseconds back through the event's sendReply. onCreate takes the
 * UhOhEvent from the intent or saved state and fills the message and device icon according to its
 * remedy. For RESTART_APP it starts SensorService in auto-start mode and finishes at once. It
 * binds SensorService so that any profile value closes the dialog, and binds TTSService to vibrate
 * and speak when connection alerts are enabled. onDestroy removes the listener and unbinds
 * whichever binds were requested.
 */
package com.branotix.fenvazo.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.util.AppUtils2;

import ble.BleEnvironment;
import ble.BleManager;

import app.ble.gatt.BleGattConnection;

import com.branotix.bluetooth.le.BleDevice;
import com.branotix.ilib.service.SensorService;
import com.branotix.ilib.service.UhOhEvent;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.iLifeApp;

import app.heartrate.WaitDialog;

import app.ble.callback.BleCallbacks;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DialogBTProblem extends FragmentActivity
{
    private Button primaryButton;
    private Button tomorrowButton;
    private Button dismissButton;
    /**
     * Replaced on each showWaitDialog call; the timer task finishes the activity, which takes the
     * dialog with it.
     */
    private WaitDialog waitDialog;
    /**
     * Non-null only between startTimer and cancelTimer.
     */
    private Timer timer;
    /**
     * Created in onCreate only when BleEnvironment reports Bluetooth ready; every use checks it
     * for null first.
     */
    private BleManager retryHelper;
    /**
     * Read from the "event" extra or from saved state; the three action buttons reply through it.
     */
    private UhOhEvent event;
    private SensorService sensorService;
    private boolean sensorBound;
    /**
     * These two flags record that bindService was called, so onDestroy unbinds only the
     * connections it requested.
     */
    private boolean sensorBindRequested;
    private boolean ttsBindRequested;
    private TTSService ttsService;

    private boolean resumed;


    // Returns the time of the given hour (on the hour) on the following day.
    private long getNextDayAtHour(int hour)
    {
        long timeNow = System.currentTimeMillis();
        // One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
        long extraDays = 24L * 3600L * 1000L;
        Date date = new Date(timeNow);
        // The Date setters work in the default time zone and leave the milliseconds of timeNow
        // unchanged. Called at 22:15:30.250 with hour 7, this gives today 07:00:00.250, then one
        // day is added.
        date.setHours(hour);
        date.setMinutes(0);
        date.setSeconds(0);
        return date.getTime() + extraDays;
    }

    /**
     * Whenever the intent has extras, event is replaced, becoming null if "event" is absent;
     * without extras the previous event stays.
     */
    private void readEvent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if ( extras != null ) {
            this.event = extras.getParcelable( "event" );
        }
    }

    /**
     * On connect, vibrates for 500 ms and speaks a string resource, but only when the app settings
     * enable connection alerts.
     */
    private ServiceConnection ttsConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ttsService = ((TTSService.TtsBinder) service).getService();
            if ( ((iLifeApp) DialogBTProblem.this.getApplication()).getSettings().isConnectionAlertEnabled() ) {
                AppUtils2.vibrate( getApplicationContext(), 500 );
                if ( ttsService != null ) {
                    ttsService.speakResourceFlushed(2131558709, 1.0f);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            ttsService = null;
        }
    };

    private void unbindSensorService()
    {
        unbindService( sensorConnection );
    }

    /**
     * Flags 0 omit BIND_AUTO_CREATE, so the bind does not create SensorService; the connection
     * arrives only once the service exists.
     */
    private void bindSensorService()
    {
        Intent intent = new Intent( this, SensorService.class );
        bindService( intent, sensorConnection, 0 );
        sensorBindRequested = true;
    }

    private void bindTtsService()
    {
        Intent intent = new Intent( getApplication(), TTSService.class );
        // BIND_AUTO_CREATE creates TTSService if needed, so the alert in ttsConnection can play.
        bindService( intent, ttsConnection, Context.BIND_AUTO_CREATE );
        ttsBindRequested = true;
    }

    /**
     * Any profile value reported by the sensor service finishes this activity; the connection and
     * discovery callbacks do nothing.
     */
    private BleCallbacks sensorListener = new BleCallbacks ()
    {
        @Override
        public void onProfileValue( BleGattConnection conn, UUID storeType, Object data )
        {
            closeDialog();
        }


        // Connection callbacks
        @Override
        public void onConnectionResult( BleGattConnection conn, BleDevice device, int status, int state )
        {

        }

        // Discovery callbacks
        @Override
        public void onStatus( BleGattConnection conn, int serviceQuantity )
        {

        }


    };

    private void cancelTimer()
    {
        // Nulling the field after cancel makes repeated calls, including the one from inside the
        // timer's own task, do nothing.
        if ( timer != null ) {
            timer.cancel();
            timer = null;
        }
    }

    private void showWaitDialog( int howlong )
    {
        // Dismisses any earlier wait dialog first, so at most one is shown.
        if ( waitDialog != null ) {
            waitDialog.dismiss();
        }
        waitDialog = WaitDialog.newInstance();
        waitDialog.show( this.getSupportFragmentManager(), "WaitDialog");
        startTimer( howlong );
    }

    private void startTimer( long seconds )
    {
        timer = new Timer();
        // Runs on the Timer thread: turns Bluetooth back on, stops the timer and finishes the
        // activity.
        TimerTask task = new TimerTask() {
            @Override
            public void run()
            {
                if ( DialogBTProblem.this.retryHelper != null ) {
                    DialogBTProblem.this.retryHelper.enableBluetooth();
                }
                cancelTimer();
                closeDialog();
            }
        };
        // The first run is after seconds*1000 ms, so 5 gives 5000 ms; the repeat period never
        // matters because the task cancels the timer on its first run.
        timer.schedule( task, seconds*1000, seconds*1000);
    }

    private void closeDialog()
    {
        finish();
    }

    private int getProblemIconResId()
    {
        // Several device types share an icon, e.g. types 3 and 4 return the same id, and any type
        // not listed falls through to the generic icon.
        int type = AppUtils2.getDeviceType( this );


        switch ( type ) {
            case 1:
            case 2:
                return 2131166153;

            case 3:
            case 4:
                return 2131166154;

            case 10:
            case 11:
            case 14:
                return 2131166155;

            case 15:
            case 16:
                return 2131166160;

            case 17:
            case 18:
                return 2131166161;

            case 13:
                return 2131166156;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
                return 2131166158;
        }
        return 2131166152;   // Use a generic icon

    }



    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( 2131427363 );

        // Extras are read first and saved state second, so after recreation the saved event wins
        // over the launching intent.
        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            this.event = extras.getParcelable( "event" );
        }
        if ( savedInstanceState != null ) {
            this.event = savedInstanceState.getParcelable( "event" );
        }

        ViewGroup actionPanel = findViewById( R.id.action_panel );
        // The panel stays hidden unless an event is present.
        actionPanel.setVisibility( View.GONE );

        if ( this.event != null ) {
            TextView message = findViewById( R.id.message2 );
            // RESTART_APP needs no choice from the user. SensorService is started in auto-start
            // mode with foreground-notification details, and the activity finishes before any
            // button is wired.
            if ( this.event.remedy == UhOhEvent.Remedy.RESTART_APP ) {
                Intent intent = new Intent(this, SensorService.class );
                intent.setAction( "com.branotix.ilib.service.ACTION_AUTO_START" )
                        .putExtra( "FRGND_NOTIFICATION_CLASS", MainActivity.class.getName() )
                        .putExtra( "FRGND_NOTIFICATION_TITLE", getString( 2131559031 ) )
                        .putExtra( "FRGND_NOTIFICATION_MESSAGE", getString( 2131559029 ) )
                        .putExtra( "FRGND_NOTIFICATION_IMAGEID", AppUtils2.getSmallIconRes() );
                startService( intent );
                closeDialog();
                return;
            }
            // RESET_QBAND shows only the reset text, with the device name filling all three
            // placeholders, and hides both ask_clock panels.
            if ( this.event.remedy == UhOhEvent.Remedy.RESET_QBAND) {
                String name = AppUtils2.getDeviceName( this );
                message.setText ( String.format( getString ( 2131559603 ), name, name, name));

                ViewGroup p = findViewById( R.id.ask_clock );
                p.setVisibility( View.GONE );
                p = findViewById( R.id.ask_clock2 );
                p.setVisibility( View.GONE );
            } else {
                String name = AppUtils2.getDeviceName(this);
                // Other remedies build an intro followed by steps 1 to 3, where step 3 reuses the
                // RESET_QBAND reset text.
                String step3 = String.format(getString( 2131559603 ), name, name, name );
                String step1 = String.format(getString( 2131559601 ), AppUtils2.getDeviceName(this));
                message.setText( getString( 2131559606 ) + "\n\n1."+step1+"\n\n2." + AppUtils2.getLocalizedString(this, 2131559602 )+"\n\n3."+step3 );

            }

            actionPanel.setVisibility( View.VISIBLE );
            ((ImageView) DialogBTProblem.this.findViewById(R.id.icon)).setImageResource(getProblemIconResId());
        }

        primaryButton = findViewById(R.id.button1);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup p = findViewById( 2131231195 );
                p.setVisibility( View.INVISIBLE );
                // Bluetooth is switched off now; the 5-second timer switches it back on and
                // closes, and the event is told to retry after 8000 ms, 3 s after the timer fires.
                if ( retryHelper != null) {
                    retryHelper.disableBluetooth();
                }
                DialogBTProblem.this.showWaitDialog( 5 );       // 5 seconds
                event.sendReply( DialogBTProblem.this, 8000 );  // 8 seconds
            }
        });

        tomorrowButton = findViewById(R.id.button2);
        tomorrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Try at 7am on the following day
                long tomorrow7am = DialogBTProblem.this.getNextDayAtHour( 7 );    // 7 am
                long timeNow = System.currentTimeMillis();
                // This is the delay until 7:00 next day; e.g. clicked at 22:00 it is 9 h =
                // 32,400,000 ms, which fits in an int.
                event.sendReply( DialogBTProblem.this, (int) (tomorrow7am - timeNow) );
                closeDialog();
            }
        });

        dismissButton = findViewById(R.id.button3);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                event.sendReply( DialogBTProblem.this, 0); //  Dismiss
                closeDialog();
            }
        });

        // Close dialog on click
        ViewGroup g = findViewById( 2131231655 );
        // A tap on the outer view closes without sending any reply to the event.
        g.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });


        // If Bluetooth isn't ready, retryHelper stays null and the retry button only shows the
        // wait dialog and replies.
        if ( BleEnvironment.isBluetoothReady() ) {
            retryHelper = new BleManager( this );
        }

        bindSensorService();
        // Touches outside the window don't finish it; only the buttons and the outer view close
        // it.
        setFinishOnTouchOutside( false );
        bindTtsService();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only non-null once onServiceConnected has run, so the listener is removed only if the
        // connection arrived. Unbinding follows whether a bind was requested.
        if ( sensorService != null ) {
            sensorService.removeDataListener( sensorListener );
        }
        if ( sensorBindRequested ) {
            unbindSensorService();
        }
        if ( ttsBindRequested ) {
            unbindService(ttsConnection);
        }

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent( intent );
        // Re-set the current intent to the activity.
        setIntent( intent );
        // Only the event is updated; the text, icon and panels built in onCreate are left as they
        // were.
        readEvent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        this.resumed = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this.resumed = true;
    }


    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Lets onCreate restore the same event after the activity is recreated.
        outState.putParcelable( "event", this.event );
    }

    private ServiceConnection sensorConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            DialogBTProblem.this.sensorService = ((SensorService.SensorBinder) service).getService();
            if ( sensorService != null ) {
                // Requests the same foreground-notice title, message and icon that the RESTART_APP
                // auto-start intent passes.
                sensorService.startForegroundNotice( MainActivity.class,
                                                     getString(2131559031),
                                                     getString(2131559029),
                                                     AppUtils2.getSmallIconRes() );
            }
            // Registered only after the connection arrives; onDestroy removes it if sensorService
            // is still set.
            DialogBTProblem.this.sensorService.addDataListener( sensorListener );
            sensorBound = true;
        }


        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            sensorService = null;
            sensorBound = false;
        }
    };
}
