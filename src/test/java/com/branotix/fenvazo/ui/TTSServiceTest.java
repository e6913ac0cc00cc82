package com.branotix.fenvazo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.branotix.ilib.gcm.FcmTokenService;
import com.branotix.ilib.net.v2.NetAccessToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.HashMap;

import app.fitness.UserProfile;

/** The speech service that MainActivity and the workout bind: a friend's push is read aloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TTSServiceTest.ShadowSpeechWithSilence.class)
public class TTSServiceTest {

    /** Robolectric's engine has no service to play silence through; a device's does. */
    @Implements(TextToSpeech.class)
    public static class ShadowSpeechWithSilence extends ShadowTextToSpeech {
        @Implementation
        protected int playSilence(long durationInMs, int queueMode, HashMap<String, String> params) {
            return TextToSpeech.SUCCESS;
        }
    }

    @After
    public void tearDown() {
        NetAccessToken.setCurrent(null);
    }

    @Test
    public void aPushMessageDuringAWorkoutIsSpoken() {
        Context context = RuntimeEnvironment.getApplication();
        UserProfile me = new UserProfile();
        me.uid = "7";
        UserProfile.saveProfile(context, me);
        NetAccessToken.setCurrent(new NetAccessToken("token", 7, 0));
        TTSService.TtsBinder binder = (TTSService.TtsBinder) Robolectric.setupService(TTSService.class).onBind(new Intent());
        binder.getService().enableAlerts();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();

        UserProfile.PushMessage2 push = new UserProfile.PushMessage2(System.currentTimeMillis() / 1000, "8", "7", "Bob", "", 1, "See you at the gym", "");
        FcmTokenService.deliver(context, "ilife", push.toJsonString());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("See you at the gym", shadowOf(engine).getLastSpokenText());
    }
}
