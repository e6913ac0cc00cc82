package app.picker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The voice-volume reminder's choices: don't show it again, and the volume the workout sets for
 * the music stream (-1: leave the volume alone).
 */
public class ReminderSettings {
    private static final String PREFS = "KEY_REMINDER_TTS_VOLUME";

    public boolean dontShowAgain;
    public int volume = -1;

    public static ReminderSettings load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ReminderSettings settings = new ReminderSettings();
        settings.dontShowAgain = prefs.getBoolean("dontShowAgain", false);
        settings.volume = prefs.getInt("volume", -1);
        return settings;
    }

    public static void save(Context context, ReminderSettings settings) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("dontShowAgain", settings.dontShowAgain).putInt("volume", settings.volume).apply();
    }
}
