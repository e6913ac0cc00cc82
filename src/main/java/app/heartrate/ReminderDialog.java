/*
 * Builds a vertical layout of the message, a SeekBar for the music stream's volume and a checkbox,
 * inside an alert with the title and an OK button. The slider runs from 0 to the stream's maximum.
 * It starts at the volume passed to create or, for -1, at the stream's current level, and the box
 * starts at the passed flag. On OK, the type, the box state and the slider position go to the
 * parent fragment if it implements ConfirmListener. Moving the slider does not change the device
 * volume itself; it only reports the chosen level.
 */
package app.heartrate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.R;

/**
 * Reminds to set the voice volume before a workout: a volume slider for the music stream (where
 * the spoken coaching plays) and "don't show again". OK hands both to the host's ConfirmListener.
 */
public class ReminderDialog extends DialogFragment {

    public interface ConfirmListener {
        void onReminderConfirmed(int type, boolean dontShowAgain, int volume);
    }

    /** volume -1 starts the slider at the stream's current volume. */
    public static ReminderDialog create(int type, String title, String message, boolean dontShowAgain, int volume) {
        ReminderDialog dialog = new ReminderDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("dontShowAgain", dontShowAgain);
        args.putInt("volume", volume);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments set in create are required here, together with an attached activity.
        final Bundle args = getArguments();
        Context context = getActivity();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(context);
        message.setText(args.getString("message"));
        final SeekBar volume = new SeekBar(context);
        // A stream maximum of 15 gives a slider from 0 to 15.
        volume.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int start = args.getInt("volume");
        // SeekBar clamps its progress to the range, so a passed 20 with a maximum of 15 shows 15.
        volume.setProgress(start != -1 ? start : audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        final CheckBox dontShow = new CheckBox(context);
        dontShow.setText(R.string.reminder_dont_show_again);
        // Each recreation starts again from the arguments' values.
        dontShow.setChecked(args.getBoolean("dontShowAgain"));
        layout.addView(message);
        layout.addView(volume);
        layout.addView(dontShow);
        return new AlertDialog.Builder(context).setTitle(args.getString("title")).setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the parent fragment is asked, not the target fragment or the
                        // activity. Shown from an activity, OK closes without a report.
                        if (getParentFragment() instanceof ConfirmListener) {
                            ((ConfirmListener) getParentFragment()).onReminderConfirmed(args.getInt("type"),
                                    dontShow.isChecked(), volume.getProgress());
                        }
                    }
                }).create();
    }
}
