package speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone's speech engine (not rebuilt): a Robolectric shadow of
 * android.speech.tts.TextToSpeech, built with the tests and named in the shadows of the start's or
 * a test's config. As a phone's engine, it binds and then tells the init listener SUCCESS (on the
 * main thread, after the constructor returned); it has US and UK English and the phone's own
 * locale, takes one of them by setLanguage and reports the voice set as engines do (ISO3 codes,
 * e.g. eng_USA); it speaks its queue in order (speak and playSilence, QUEUE_ADD or QUEUE_FLUSH),
 * each sentence lasting by its length and the speech rate, and tells the UtteranceProgressListener
 * onStart and onDone of each utterance that has an id (onStop of those a flush or stop cuts).
 * What the phone said, of all its engines, is kept in order: spoken().
 */
@Implements(TextToSpeech.class)
public class StandInSpeech {
    private static final List<String> SPOKEN = new CopyOnWriteArrayList<>();
    /** About 14 characters a second at rate 1.0. */
    private static final long MS_PER_CHAR = 70;

    private static class Utterance {
        final String text;
        final String id;
        final long millis;

        Utterance(String text, String id, long millis) {
            this.text = text;
            this.id = id;
            this.millis = millis;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Utterance> queue = new ArrayDeque<>();
    private final List<Locale> voices = Arrays.asList(Locale.US, Locale.UK, Locale.getDefault());
    private Utterance playing;
    private UtteranceProgressListener progress;
    private Locale language;
    private volatile float rate = 1.0f;
    private boolean bound;
    private boolean shutdown;

    /** What the phone said, in order (silences left out). */
    public static List<String> spoken() {
        return new ArrayList<>(SPOKEN);
    }

    /** The constructor the app's TextToSpeech(context, listener) runs into. */
    @Implementation
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
            String packageName, boolean useFallback) {
        Locale voice = voiceFor(Locale.getDefault());
        language = iso3(voice != null ? voice : Locale.US);
        main.post(() -> {
            synchronized (this) {
                if (shutdown) return;
                bound = true;
            }
            if (listener != null) listener.onInit(TextToSpeech.SUCCESS);
        });
    }

    @Implementation
    protected synchronized int isLanguageAvailable(Locale locale) {
        Locale voice = voiceFor(locale);
        if (voice == null) return TextToSpeech.LANG_NOT_SUPPORTED;
        return !locale.getCountry().isEmpty() && locale.getCountry().equals(voice.getCountry())
            ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE;
    }

    @Implementation
    protected synchronized int setLanguage(Locale locale) {
        int result = isLanguageAvailable(locale);
        if (result >= TextToSpeech.LANG_AVAILABLE) language = iso3(voiceFor(locale));
        return result;
    }

    @Implementation
    protected synchronized Locale getLanguage() {
        return language;
    }

    @Implementation
    protected synchronized int setSpeechRate(float speechRate) {
        if (speechRate > 0.0f) rate = speechRate;
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected synchronized int setOnUtteranceProgressListener(UtteranceProgressListener listener) {
        progress = listener;
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected int speak(String text, int queueMode, HashMap<String, String> params) {
        return enqueue(text, queueMode, params, (long) (Math.max(1, text.length()) * MS_PER_CHAR / rate));
    }

    @Implementation
    protected int playSilence(long durationInMs, int queueMode, HashMap<String, String> params) {
        return enqueue(null, queueMode, params, durationInMs);
    }

    @Implementation
    protected int stop() {
        cut();
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected void shutdown() {
        cut();
        synchronized (this) {
            shutdown = true;
            bound = false;
        }
    }

    private int enqueue(String text, int queueMode, HashMap<String, String> params, long millis) {
        synchronized (this) {
            if (!bound) return TextToSpeech.ERROR;
        }
        if (queueMode == TextToSpeech.QUEUE_FLUSH) cut();
        synchronized (this) {
            queue.add(new Utterance(text, params == null ? null : params.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID), millis));
        }
        main.post(this::next);
        return TextToSpeech.SUCCESS;
    }

    /** Starts the next utterance when none plays; it ends after its time unless cut first. */
    private void next() {
        Utterance u;
        UtteranceProgressListener listener;
        synchronized (this) {
            if (playing != null || queue.isEmpty()) return;
            u = playing = queue.poll();
            listener = progress;
        }
        if (u.text != null) SPOKEN.add(u.text);
        if (listener != null && u.id != null) listener.onStart(u.id);
        main.postDelayed(() -> {
            UtteranceProgressListener l;
            synchronized (this) {
                if (playing != u) return;
                playing = null;
                l = progress;
            }
            if (l != null && u.id != null) l.onDone(u.id);
            next();
        }, u.millis);
    }

    /** Stops what plays and drops what waits (a flush, stop or shutdown). */
    private void cut() {
        List<Utterance> cut = new ArrayList<>();
        UtteranceProgressListener listener;
        Utterance was;
        synchronized (this) {
            was = playing;
            playing = null;
            cut.addAll(queue);
            queue.clear();
            listener = progress;
        }
        if (listener == null) return;
        if (was != null && was.id != null) listener.onStop(was.id, true);
        for (Utterance u : cut) {
            if (u.id != null) listener.onStop(u.id, false);
        }
    }

    private Locale voiceFor(Locale locale) {
        Locale match = null;
        for (Locale voice : voices) {
            if (!voice.getLanguage().equals(locale.getLanguage())) continue;
            if (voice.getCountry().equals(locale.getCountry())) return voice;
            if (match == null) match = voice;
        }
        return match;
    }

    private static Locale iso3(Locale locale) {
        return new Locale(locale.getISO3Language(), locale.getCountry().isEmpty() ? "" : locale.getISO3Country());
    }
}
