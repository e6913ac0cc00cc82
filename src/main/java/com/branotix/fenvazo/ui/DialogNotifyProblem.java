/*
 * Problem dialog about the notification listener, with one OK action. When the event's srcHint is
 * 0, OK opens the listener settings; otherwise it asks NotificationListener to rebind. Either way
 * OK replies to the event with 60000 ms and finishes. A receiver registered in onCreate and
 * unregistered in onDestroy closes the dialog when an ACTION_NOTIFICATION broadcast arrives.
 */
package com.branotix.fenvazo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.util.AppUtils2;

import com.branotix.ilib.service.NotificationListener;
import com.branotix.ilib.service.UhOhEvent;
import com.branotix.fenvazo.R;

public class DialogNotifyProblem extends FragmentActivity
{
    private Button okButton;
    private UhOhEvent event;
    private boolean resumed;
    private boolean needsPermission = false;    // Does it need permission?


    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            // The filter admits only this action, and the check repeats it before finishing.
            if ( "com.branotix.fenvazo.listener.ACTION_NOTIFICATION".equals( action ) ) {
                closeDialog();
            }
        }
    };

    private void closeDialog()
    {
        finish();
    }

    /**
     * Whenever the intent has extras, event is replaced, becoming null if "event" is absent.
     */
    private void readEvent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if ( extras != null ) {
            this.event = extras.getParcelable( "event" );
        }
    }


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            this.event = extras.getParcelable( "event" );

        }

        // Saved state is read after the extras, so after recreation the saved event wins.
        if ( savedInstanceState != null ) {
            this.event = savedInstanceState.getParcelable("event");
        }

        setContentView( 2131427365 );

        TextView title = findViewById( R.id.title );
        title.setText( getString( 2131558563 ) );

        TextView message = findViewById( R.id.message2 );
        message.setText( String.format( getString( 2131559604 ), AppUtils2.getDeviceName(this) ) );

        // srcHint 0 selects the settings route, and a missing event selects the rebind route.
        if ( event != null && event.srcHint == 0 ) {
            needsPermission = true;
        }

        okButton = findViewById( R.id.button1 );
        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {

                if ( needsPermission ) {
                    NotificationListener.openListenerSettings(DialogNotifyProblem.this, 0);
                }
                else {
                    NotificationListener.rebindService(DialogNotifyProblem.this);
                }
                // pick 60 seconds
                if ( event != null ) { event.sendReply(DialogNotifyProblem.this, 60000); }
                closeDialog();
            }
        } );

        // Close dialog on click
        ViewGroup g = findViewById( 2131231655 );
        g.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                closeDialog();
            }
        } );

        setFinishOnTouchOutside( false );
        // Paired with unregisterReceiver in onDestroy, which runs before super.onDestroy.
        registerReceiver( notificationReceiver, new IntentFilter( "com.branotix.fenvazo.listener.ACTION_NOTIFICATION" ) );
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver( notificationReceiver );
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent( intent );
        // Re-set the current intent to the activity.
        setIntent( intent );
        readEvent(intent);
        // Unlike onCreate, this also resets the flag to false when the new event is missing or has
        // a non-zero srcHint.
        needsPermission = event != null && event.srcHint == 0;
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
        outState.putParcelable( "event", this.event );
    }
}
