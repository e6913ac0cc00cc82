/*
 * Wraps Android text-to-speech as a bound, sticky service that speaks string resources, raw text
 * and incoming push messages. It runs two engines. defaultTts is set to the device locale, or to
 * US when the locale is unavailable; its init result drives the ready flag and listener callbacks.
 * localeTts is fixed to US and is chosen only for push-notification sentences made entirely of
 * basic-Latin characters. Every speaking path is gated on enabled, callActive and ready. A
 * phone-event listener toggles callActive, a push receiver feeds announceEvent, and a connectivity
 * receiver rebuilds the default engine after going offline.
 */
package com.branotix.fenvazo.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.branotix.ilib.receiver.PhoneEventDetecter;
import com.branotix.fenvazo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.fitness.UserProfile;
import app.picker.SyncPreferences;

import util.NetworkUtils;

public class TTSService extends Service implements TextToSpeech.OnInitListener, StreetViewUpdateReceiver.StreetViewUpdateListener {

    /**
     * getService re-reads the TTS preference on every call, so a client that binds picks up a
     * changed setting before it speaks.
     */
    public class TtsBinder extends Binder {
        public TTSService getService() {
            SyncPreferences prefs = SyncPreferences.getInstance(getBaseContext());
            enabled = prefs.ttsEnabled;
            return TTSService.this;
        }
    }

    /**
     * Callbacks fan out from the default engine; utteranceId is the string form of the resId or
     * the caller's utteranceId, and error is true only from onError.
     */
    public interface TtsListener {
        void onUtteranceFinished(String utteranceId, boolean error);

        void onReady(boolean readyState);
    }

    /**
     * formatArgs holds Strings, used as given, or Integers, which speakItems resolves as string
     * resource ids before formatting resId.
     */
    public static class SpeechItem {
        public int resId;
        public ArrayList<Object> formatArgs = new ArrayList<>();
    }

    public TTSService() {
        listeners = new ArrayList<>();
    }

    private void speakAllWithSilence(ArrayList<String> items, int silenceMillis) {
        speakSequence(items, silenceMillis, false);
    }

    /**
     * Items are queued with QUEUE_ADD, each followed by silenceMillis of silence. For example, two
     * items with 500 gives A, 500 ms pause, B, 500 ms pause.
     */
    private void speakSequence(ArrayList<String> items, int silenceMillis, boolean isPushNotification) {
        String[] sentences = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            sentences[i] = items.get(i);
        }

        try {
            for (int x = 0; x < sentences.length; x++) {
                // For push notifications the engine is picked per sentence, so one sequence can
                // mix localeTts and defaultTts.
                TextToSpeech engine = isPushNotification ? selectEngine(sentences[x]) : defaultTts;
                String lang = getString(R.string.language);
                // When the language resource equals "hr" the rate is pinned to 0.5 whatever the
                // caller wants.
                if (TextUtils.equals(lang, "hr")) {
                    engine.setSpeechRate(0.5f);
                } else {
                    engine.setSpeechRate(1.0f);
                }

                // An ERROR return from speak or playSilence rebuilds both engines and drops the
                // rest of the sequence, since the queued items went to the old engines.
                if (engine.speak(sentences[x], TextToSpeech.QUEUE_ADD, null) == TextToSpeech.ERROR) {
                    resetEngines();
                    break;
                }
                if (engine.playSilence(silenceMillis, TextToSpeech.QUEUE_ADD, null) == TextToSpeech.ERROR) {
                    resetEngines();
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception also rebuilds the engines; ready becomes false until the new default
            // engine reports back through onInit.
            resetEngines();
        }
    }

    private void speakResource(int resId, float speed, boolean flush) {
        speakResourceRate(resId, speed, flush, false);
    }

    private void speakResourceRate(int resId, float speed, boolean flush, boolean isPushNotification) {
        // A busy or uninitialised engine or an active call silently drops the request instead of
        // queuing it.
        if (!isEngineReady() || callActive)
            return;

        // An empty result means language is still null, which happens before a successful onInit.
        String sentence = getFormattedString(resId, null);
        if (sentence.isEmpty())
            return;

        try {
            TextToSpeech engine = isPushNotification ? selectEngine(sentence) : defaultTts;
            String lang = getString(R.string.language);
            if (TextUtils.equals(lang, "hr")) {
                engine.setSpeechRate(0.5f);
            } else {
                engine.setSpeechRate(speed);
            }

            HashMap<String, String> params = new HashMap<>();
            // The resource id becomes the utterance id, so listeners receive it back as a string
            // in onUtteranceFinished.
            params.put("utteranceId", String.valueOf(resId));

            // Exceptions from the engine are swallowed, so a failed utterance here gives the
            // caller no signal beyond any listener onError.
            engine.speak(sentence, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params);

        } catch (Exception e) {
        }
    }

    private void speakText(String sentence, float speed, boolean flush, boolean isPushNotification, int utteranceId) {
        if (!isEngineReady() || callActive)
            return;

        if (sentence.isEmpty())
            return;

        try {
            TextToSpeech engine = isPushNotification ? selectEngine(sentence) : defaultTts;
            String lang = getString(R.string.language);
            if (TextUtils.equals(lang, "hr")) {
                engine.setSpeechRate(0.5f);
            } else {
                engine.setSpeechRate(speed);
            }

            HashMap<String, String> params = new HashMap<>();
            // The caller's numeric utteranceId is sent as a string, matching what
            // TtsListener.onUtteranceFinished receives.
            params.put("utteranceId", String.valueOf(utteranceId));

            engine.speak(sentence, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params);

        } catch (Exception e) {
        }
    }

    private void unregisterAlertReceiver() {
        if (alertReceiver != null) {
            unregisterReceiver(alertReceiver);
            alertReceiver = null;
        }
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            // The receiver was registered on the application context, so it must be unregistered
            // from that same context.
            getApplicationContext().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /**
     * Shuts down any existing engines before creating new ones, and clears ready and
     * defaultLocaleSupported so nothing speaks until onInit runs again. defaultTts reports to this
     * service's onInit; localeTts uses its own callback.
     */
    private void resetEngines() {
        if (defaultTts != null) {
            defaultTts.stop();
            defaultTts.shutdown();
        }

        if (localeTts != null) {
            localeTts.stop();
            localeTts.shutdown();
        }

        ready = false;
        defaultLocaleSupported = false;

        defaultTts = new TextToSpeech(TTSService.this, TTSService.this);
        localeTts = new TextToSpeech(TTSService.this, new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = TextToSpeech.LANG_NOT_SUPPORTED;

                    // Both branches try US; only the available branch maps a thrown exception to
                    // LANG_NOT_SUPPORTED, while the other keeps the initial LANG_NOT_SUPPORTED.
                    int na = localeTts.isLanguageAvailable(Locale.US);
                    if (na == TextToSpeech.LANG_AVAILABLE || na == TextToSpeech.LANG_COUNTRY_AVAILABLE || na == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                        try {
                            result = localeTts.setLanguage(Locale.US);
                        } catch (Exception e) {
                            result = TextToSpeech.LANG_NOT_SUPPORTED;
                        }
                    } else {
                        try {
                            result = localeTts.setLanguage(Locale.US);
                        } catch (Exception e) {
                        }
                    }

                    if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        return;
                    }
                }

                // A failed init or an unusable US voice nulls localeTts, which makes selectEngine
                // fall back to defaultTts.
                localeTts = null;
            }
        });

    }

    /**
     * For example, "Hello" goes to localeTts when it exists, while a sentence containing "é" goes
     * to defaultTts because that character lies outside BASIC_LATIN.
     */
    private TextToSpeech selectEngine(String sentence) {
        if (isBasicLatin(sentence) && localeTts != null) {
            return localeTts;
        }
        return defaultTts;
    }

    /**
     * Returns false at the first character outside the BASIC_LATIN block; an empty string yields
     * true.
     */
    private boolean isBasicLatin(String sentence) {
        char[] chars = sentence.toCharArray();
        boolean isBasicLatin = true;
        for (char ch : chars) {
            if (Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.BASIC_LATIN) {
                isBasicLatin = true;
            } else {
                return false;
            }
        }
        return isBasicLatin;
    }

    private boolean isEnabled() {
        return enabled;
    }

    /**
     * Requires both an engine object and a successful language setup from onInit.
     */
    private boolean isEngineReady() {
        if (defaultTts == null)
            return false;
        return ready ? true : false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity; failures such as no
     * matching settings screen are ignored.
     */
    public static void openTtsSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * @param resId  resource id
     * @param values resource arguments
     * @return the formatted text, or an empty string if no language is set
     */
    private String getFormattedString(int resId, String[] values) {
        if (language == null)
            return "";

        String sentence = null;
        // Text is taken from US resources when the engine could not use the device locale or its
        // language is an English or US form, so the words match the voice; otherwise the app's
        // current-locale resources are used.
        if (!defaultLocaleSupported || language.toString().equals("eng_USA")
                || language.toString().equals(Locale.ENGLISH.toString())
                || language.toString().equals(Locale.US.toString())) {
            sentence = getLocalizedString(resId);
        } else
            sentence = getString(resId);
        // Only one to five arguments are applied; with more than five the raw resource text is
        // returned unformatted. For example, a resource with one %s and values {"Ann"} returns the
        // text with Ann substituted.
        if (values != null && values.length > 0) {
            if (values.length == 1) {
                sentence = String.format(sentence, values[0]);
            }
            if (values.length == 2) {
                sentence = String.format(sentence, values[0], values[1]);
            }
            if (values.length == 3) {
                sentence = String.format(sentence, values[0], values[1], values[2]);
            }
            if (values.length == 4) {
                sentence = String.format(sentence, values[0], values[1], values[2], values[3]);
            }
            if (values.length == 5) {
                sentence = String.format(sentence, values[0], values[1], values[2], values[3], values[4]);
            }
        }
        return sentence;
    }

    private void announceEvent(UserProfile.PushMessage2 pushMessage) {
        // The message is cut to 128 characters so one push cannot occupy the speech queue for
        // long.
        String msg = pushMessage.stripEmojiPrefix(getApplicationContext());
        if (msg.length() > 128)
            msg = msg.substring(0, 128);
        final ArrayList<String> items = new ArrayList<>();
        getString(R.string.push_message_received_alert);
        items.add(getFormattedString(R.string.push_message_received_alert, new String[]{pushMessage.userName}));
        items.add(msg);
        // Speaks the sender alert, then the message body, with 500 ms between them, choosing an
        // engine per sentence.
        speakSequence(items, 500, true);
    }

    private void registerAlertReceiver() {
        if (alertReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Priority 100 orders this receiver among ordered-broadcast receivers; it is
            // registered not exported, so only this app's broadcasts reach it.
            filter.setPriority(100);
            alertReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {
                @Override
                public void onMessageReceived(UserProfile.PushMessage2 pushMessage) {
                    // An announcement needs TTS enabled, alerts switched on via enableAlerts, a
                    // ready engine and the profile's sharing permission check to pass.
                    if (isEnabled() && alertsEnabled && isEngineReady()) {
                        if (!settings.hasSharingPermission(16))
                            return;

                        announceEvent(pushMessage);
                    }
                }
            });
            ContextCompat.registerReceiver(this, alertReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void registerConnectivityReceiver() {
        if (connectivityReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            connectivityReceiver = new StreetViewUpdateReceiver(this);
            // Registered on the application context, which unregisterConnectivityReceiver mirrors.
            getApplicationContext().registerReceiver(connectivityReceiver, filter);
        }
    }

    /***** public interface ***/

    @Override
    public void onStreetViewUpdate() {
        // Rebuilds only when the service was online at onCreate and is now offline. Because
        // restarting is only ever set to true, this happens at most once per service instance;
        // localeTts is left as is.
        if (!restarting && online && !NetworkUtils.isOnline(getApplicationContext())) {
            ready = false;
            if (defaultTts != null) {
                defaultTts.stop();
                defaultTts.shutdown();
                // The new engine reports to onInit, which sets ready again and notifies listeners
                // with onReady.
                defaultTts = new TextToSpeech(TTSService.this, TTSService.this);
            }
            restarting = true;
        }
    }

    public void speakItems(ArrayList<SpeechItem> speechItems, int silenceMillis) {
        if (!enabled || callActive || !isEngineReady()) {
            return;
        }

        // Each item becomes one sentence: String arguments are used directly and Integer arguments
        // are resolved as resource ids, so formatArgs ["5", someResId] yields args ["5", text of
        // someResId]. Any other type leaves a null argument.
        ArrayList<String> sentences = new ArrayList<>();
        for (int i = 0; i < speechItems.size(); i++) {
            SpeechItem item = speechItems.get(i);
            String[] args = new String[item.formatArgs.size()];
            for (int j = 0; j < item.formatArgs.size(); j++) {
                Object obj = item.formatArgs.get(j);
                if (obj instanceof String) {
                    args[j] = (String) obj;
                } else if (obj instanceof Integer) {
                    args[j] = getFormattedString((Integer) obj, null);
                }
            }
            String sentence = getFormattedString(item.resId, args);
            sentences.add(sentence);
        }
        // Goes through speakSequence without push handling, so defaultTts speaks every sentence.
        speakAllWithSilence(sentences, silenceMillis);
    }

    public void speakItem(SpeechItem speechItem, int silenceMillis) {
        if (!enabled || callActive) {
            return;
        }

        ArrayList<SpeechItem> speechItems = new ArrayList<>();
        speechItems.add(speechItem);
        // Wraps the single item so it follows the same checks and silence handling as speakItems.
        speakItems(speechItems, silenceMillis);
    }

    public void speakResourceFlushed(int resId, float speed) {
        if (enabled && !callActive) {
            // Flushing discards anything already queued on defaultTts before this resource is
            // spoken.
            speakResource(resId, speed, true);
        }
    }

    public void speakResourceFlag(int resId, float speed, boolean flush) {
        if (enabled && !callActive) {
            speakResource(resId, speed, flush);
        }
    }

    /**
     * Speaks the text on the default engine, flushing the queue.
     *
     * @param sentence  string to speak
     * @param speed     speed
     * @param utteranceId utterance id
     */
    public void speak(String sentence, float speed, int utteranceId) {
        if (callActive)
            return;

        speakText(sentence, speed, true, false, utteranceId);
    }

    /**
     * Uses a device-specific engine. If the language is not supported, it reverts to US engine.
     *
     * @param sentence  string to speak
     * @param speed     speed
     * @param utteranceId utterance id
     * @param flush     true to flush the queue
     */
    public void speakWithFlush(String sentence, float speed, int utteranceId, boolean flush) {
        if (callActive)
            return;

        // isPushNotification is false here, so selectEngine is skipped and defaultTts speaks.
        speakText(sentence, speed, flush, false, utteranceId);
    }

    public boolean isReady() {
        return ready;
    }

    public void addListener(TtsListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the listener if this exact instance is registered, otherwise adds it, so calling
     * twice with the same listener restores the original state.
     */
    public void toggleListener(TtsListener listener) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i) == listener) {
                    listeners.remove(listener);
                    return;
                }
            }
            listeners.add(listener);
        }
    }

    public void enableAlerts() {
        alertsEnabled = true;
    }

    public void disableAlerts() {
        alertsEnabled = false;
    }

    /**
     * Only stops current and queued speech; the engines are not shut down and stay usable.
     */
    public void stopSpeech() {
        if (localeTts != null)
            localeTts.stop();
        if (defaultTts != null)
            defaultTts.stop();
    }

    /*** android service overrides ***/

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // Engine creation starts first so initialisation can proceed while the rest of setup runs.
        resetEngines();

        SyncPreferences prefs = SyncPreferences.getInstance(getBaseContext());
        enabled = prefs.ttsEnabled;

        phoneListener = new PhoneEventDetecter.Listener() {
            @Override
            public void onPhoneEvent(PhoneEventDetecter.Event event) {
                // Only events of type 1 change callActive; state 0 marks a call, states 2 and 3
                // clear it, and other states keep the current value.
                if (event.type != 1)
                    return;
                int state = event.state;
                if (state == 0) {
                    // a call is active: stop speaking
                    callActive = true;
                    if (defaultTts != null)
                        defaultTts.stop();
                    if (localeTts != null)
                        localeTts.stop();
                } else if (state == 2 || state == 3) {
                    callActive = false;
                }
            }
        };
        phoneDetector = new PhoneEventDetecter(this, phoneListener);
        phoneDetector.start();

        // The profile is loaded before the alert receiver is registered because its callback reads
        // settings.
        settings = UserProfile.load(getApplicationContext());
        registerAlertReceiver();

        // online is captured before the connectivity receiver is registered, since
        // onStreetViewUpdate compares against it.
        online = NetworkUtils.isOnline(getApplicationContext());
        registerConnectivityReceiver();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (defaultTts != null) {
            defaultTts.stop();
            defaultTts.shutdown();
        }

        if (localeTts != null) {
            localeTts.stop();
            localeTts.shutdown();
        }

        if (phoneDetector != null)
            phoneDetector.stop();

        unregisterAlertReceiver();
        unregisterConnectivityReceiver();

        // Clears the listeners after the engines are shut down, so no later callbacks reach them.
        while (listeners.size() > 0) {
            listeners.remove(0);
        }

        super.onDestroy();
    }

    @Override
    public void onInit(int status) {

        // Handles init of defaultTts only; localeTts has its own callback in resetEngines.
        if (status == TextToSpeech.SUCCESS) {

            // Progress callbacks are forwarded to every listener under the listeners lock, and
            // each listener's exception is swallowed so one failure does not stop the others.
            defaultTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onError(String utteranceId) {
                    try {
                        synchronized (listeners) {
                            for (int i = 0; i < listeners.size(); i++) {
                                TtsListener listener = listeners.get(i);
                                if (listener != null) {
                                    try {
                                        listener.onUtteranceFinished(utteranceId, true);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                    }
                }

                @Override
                public void onDone(String utteranceId) {
                    synchronized (listeners) {
                        for (int i = 0; i < listeners.size(); i++) {
                            TtsListener listener = listeners.get(i);
                            if (listener != null) {
                                try {
                                    listener.onUtteranceFinished(utteranceId, false);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            });

            int result = TextToSpeech.LANG_NOT_SUPPORTED;

            int na = defaultTts.isLanguageAvailable(Locale.getDefault());
            if (na == TextToSpeech.LANG_AVAILABLE || na == TextToSpeech.LANG_COUNTRY_AVAILABLE || na == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                try {
                    result = defaultTts.setLanguage(Locale.getDefault());
                    // Set only after setLanguage returns without throwing, so the US fallback
                    // below leaves defaultLocaleSupported false and getFormattedString then uses
                    // US text.
                    defaultLocaleSupported = true;
                } catch (Exception e) {
                    try {
                        result = defaultTts.setLanguage(Locale.US);
                    } catch (Exception e1) {
                        result = TextToSpeech.LANG_NOT_SUPPORTED;
                    }
                }
            } else {
                try {
                    result = defaultTts.setLanguage(Locale.US);
                } catch (Exception e) {
                    result = TextToSpeech.LANG_NOT_SUPPORTED;
                }

            }

            // language is captured only on success, which is what lets getFormattedString return
            // real text.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                ready = false;
            } else {
                ready = true;
                language = defaultTts.getLanguage();
            }
        } else {
            ready = false;
        }

        // onReady is sent after every init attempt, successful or not, so clients also learn about
        // failures and rebuilds.
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                TtsListener listener = listeners.get(i);
                if (listener != null) {
                    try {
                        listener.onReady(ready);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    String getLocalizedString(int id) {
        final Configuration configuration = getResources().getConfiguration();
        // A cloned configuration switched to US builds a separate Resources, so the app's own
        // configuration and locale stay unchanged.
        final Configuration configurationClone = new Configuration(configuration);

        final Locale locale = configurationClone.locale;
        configurationClone.locale = Locale.US;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getBaseContext().getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        Resources res = new Resources(getAssets(), dm, configurationClone);
        String text = res.getString(id);
        configurationClone.locale = locale;
        res = new Resources(getAssets(), dm, configurationClone);
        return text;
    }

    /**
     * Handed to every binding client; its getService refreshes enabled before returning this
     * service.
     */
    private final IBinder binder = new TtsBinder();

    private static final String TAG = TTSService.class.getSimpleName();

    private TextToSpeech defaultTts = null;
    /**
     * Null when the US engine failed to initialise; selectEngine then uses defaultTts.
     */
    private TextToSpeech localeTts = null;

    private PhoneEventDetecter phoneDetector;
    private PhoneEventDetecter.Listener phoneListener;
    private PushMessageReceiver2 alertReceiver;
    /**
     * Set only by onInit and cleared whenever an engine is rebuilt; gates every speaking path.
     */
    private boolean ready = false;
    private boolean defaultLocaleSupported = false;
    private boolean enabled = false;
    private boolean alertsEnabled = false;
    private Locale language = null;
    /**
     * Written by the phone-event listener; while true, every public speak method returns without
     * speaking.
     */
    private boolean callActive;
    /**
     * Guarded by its own lock when listeners are added, toggled or notified of utterance progress.
     */
    private ArrayList<TtsListener> listeners = null;
    private UserProfile settings;
    private StreetViewUpdateReceiver connectivityReceiver;
    private boolean online;
    private boolean restarting = false;

}
