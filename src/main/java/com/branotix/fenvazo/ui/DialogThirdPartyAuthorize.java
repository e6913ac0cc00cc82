/*
 * Prompt asking the user to authorize a third party named in a push message. The request is parsed
 * from a JSON string under "message", taken from the intent extras or, after recreation, from the
 * saved state that onSaveInstanceState fills with the request's full JSON. OK opens an
 * AccountDialogFragment with the authorize command, the third-party id and state 1. On RESULT_OK
 * its onResult shows a confirmation MessageDialog whose buttons finish the activity. Cancel or a
 * tap on the outer view finishes directly.
 */
package com.branotix.fenvazo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.heartrate.MessageDialog;

import app.fitness.UserProfile;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.pals.AccountDialogFragment;

public class DialogThirdPartyAuthorize extends FragmentActivity
            implements AccountDialogFragment.ResultListener, MessageDialog.MessageDialogListener
{
    private Button okButton;
    private Button cancelButton;

    /**
     * thirdName fills the prompt text, and thirdId is passed to the authorize command.
     */
    private UserProfile.PushMessage2 request;
    private boolean resumed;


    /**
     * Shows the dialog only when no fragment already has the tag, so repeated taps don't stack
     * copies. The id and state travel as strings.
     */
    private void showAuthorizeDialog(String thirdId, int state)
    {
        String idString = "MAThirdPartyAuthorize";

        // String.valueOf turns a null id into the text "null".
        String thirdIdText = String.valueOf(thirdId);
        String stateText = String.valueOf(state);

        FragmentManager manager = this.getSupportFragmentManager();
        Fragment frag = manager.findFragmentByTag( idString );
        if ( frag == null ) {
            AccountDialogFragment dlg = AccountDialogFragment.newInstance( AccountDialogFragment.CMD_REQUEST_AUTHORIZE, new String[]{thirdIdText, stateText} );
            dlg.show( manager, "MAThirdPartyAuthorize" );
        }
    }

    private void closeDialog()
    {
        finish();
    }


    /**
     * The request is re-parsed only when the intent has extras; otherwise it keeps its earlier
     * value.
     */
    private void readRequest(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if ( extras != null ) {
            String jsonData = extras.getString("message");
            request = UserProfile.PushMessage2.parseGcmMessage( getApplicationContext(), jsonData );
        }
    }

    /**
     * The OK (positive) and the negative callback finish the activity and ignore requestId.
     */
    @Override
    public void onDialogNegative(int requestId)
    {
        closeDialog();
    }

    @Override
    public void onDialogPositive( int requestId)
    {
        closeDialog();
    }


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( 2131427362 );

        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            String jsonData = extras.getString("message");
            request = UserProfile.PushMessage2.parseGcmMessage( getApplicationContext(), jsonData );
        }
        // Parsed after the extras, so after recreation the saved JSON wins.
        if ( savedInstanceState != null ) {
            String jsonData = savedInstanceState.getString("message");
            request = UserProfile.PushMessage2.parseGcmMessage( getApplicationContext(), jsonData );
        }

        ViewGroup actionPanel = findViewById( R.id.action_panel );
        // Nothing in this class makes the panel visible again.
        actionPanel.setVisibility( View.GONE );

        TextView message = findViewById( R.id.message2 );
        // The template receives the third party's name and a second string resource.
        message.setText( String.format(getString(2131558515), request.thirdName, getString(2131559472)));
        TextView cancelText = findViewById(R.id.cancel_button);
        cancelText.setText(getString(android.R.string.cancel));


        okButton = findViewById(R.id.button1);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // State 1 is passed along with the id of the parsed request.
                showAuthorizeDialog(request.thirdId, 1 );
            }
        });

        cancelButton = findViewById(R.id.button2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        // Close dialog on click
        ViewGroup g = findViewById( 2131231655 );
        g.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        setFinishOnTouchOutside( false );
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent( intent );
        // Re-set the current intent to the activity.
        setIntent( intent );
        // onCreate isn't run again for a reused activity, so the prompt text is refreshed here for
        // the new request.
        readRequest(intent);
        TextView message = findViewById( R.id.message2 );
        message.setText( String.format(getString(2131558515), request.thirdName, getString(2131559472)));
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
        // Saves the full JSON, which onCreate parses back into the same request.
        outState.putString( "message", request.toFullJsonString() );
    }


    @Override
    public void onResult(int cmd, int result, Object extra)
    {
        // Only a successful authorize result shows the confirmation; other commands or results
        // change nothing and leave the activity open.
        if ( cmd == AccountDialogFragment.CMD_REQUEST_AUTHORIZE ) {
            if ( result == AccountDialogFragment.RESULT_OK ) {
                String message = getString(2131558516);
                message = String.format( message, getString(2131559472));
                String tag = "AUTHORIZE_DLG_OK";
                FragmentManager fm = getSupportFragmentManager();

                // Looked up by tag so a confirmation that is already shown isn't added twice.
                MessageDialog dlg = (MessageDialog) fm.findFragmentByTag( tag );
                if ( dlg == null ) {

                    // Request id 0 is passed here, and both callbacks ignore it and just finish.
                    MessageDialog dialog = MessageDialog.newInstance(0, 2131165590, getString(2131558486),
                            message, getString(android.R.string.ok), null);
                    dialog.show(fm, tag);
                }
            }
        }
    }
}
