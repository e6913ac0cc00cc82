/*
 * Confirmation dialog for a ringtone switch preference. A ringtone picked through onActivityResult
 * is stored and played through a MediaPlayer; OK turns the switch on and enables it, Cancel
 * restores previouslyChecked, and dismissing stops and releases the player. The preference must be
 * a SettingSwitchPreference and must be set before either button is tapped, or the casts fail.
 */
package ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.settings.SettingSwitchPreference;

import java.io.IOException;

import app.fitness.AppSettings;

public class RingtonePreferenceDialog extends DialogFragment {

    private Preference preference;

    /**
     * onActivityResult reacts only to results carrying this code.
     */
    public static int RINGTONE_REQUEST_CODE = 1113;

    /** The switch that OK turns on and Cancel puts back; set before the dialog is shown. */
    public void setPreference(Preference preference) {
        this.preference = preference;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reset to an empty Uri each time the dialog is built, so a length of zero means nothing
        // was picked.
        ringtoneUri = Uri.parse("");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        getActivity().getLayoutInflater();

        builder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.layout_ringtone_picker, null))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (ringtoneUri.toString().length() > 0) {
                            AppSettings.getInstance(getActivity());
                        }

                        SettingSwitchPreference sp = (SettingSwitchPreference) preference;
                        sp.updateValue(Boolean.TRUE);
                        sp.setEnabled(true);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SwitchPreference sp = (SettingSwitchPreference) preference;
                        // previouslyChecked is package-visible and false unless set, so Cancel
                        // unchecks the switch when nobody has set it.
                        sp.setChecked(previouslyChecked);
                        sp.setEnabled(true);
                    }
                });

        return builder.create();
    }

    boolean previouslyChecked;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        player.stop();
        player.release();
    }

    private Uri ringtoneUri;
    private MediaPlayer player = new MediaPlayer();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RINGTONE_REQUEST_CODE) {

            if (data != null) {
                // Stored before playback starts, so an IOException during playback still leaves
                // the pick in place for OK.
                ringtoneUri = data.getData();

                try {
                    // stop and reset return the player to its idle state, which setDataSource
                    // requires before it accepts a new source.
                    player.stop();
                    player.reset();

                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    player.setDataSource(getDialog().getContext(), data.getData());
                    // prepare is synchronous, so it blocks the calling thread until the source is
                    // ready.
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }
}
