/*
 * Starts Service directly with "t" intents or Service.sendRequest, then answers the TTS engine. It
 * checks the spoken times and templates, test-mode requests, failure toasts, voice-list parsing,
 * engine and language lists, and tone playback. The @Before method gives every test engine "tts",
 * the VOICE templates and speed 100.
 */
package com.wellenix.tic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class ServiceTest extends Phone {

    private Bundle reply;

    @Before
    public void speech() {
        set("engine", "tts");
        set("voice", VOICE);
        set("speed", "100");
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    private String chime(int h, int m) {
        // The clock is set before the intent is sent, so the spoken time is h:m.
        at(h, m);
        app.startService(new Intent("t", null, app, Service.class));
        return spoken();
    }

    private void request(String action, String utterance) {
        // The callback keeps the reply Bundle in reply; runServices then delivers the request.
        Service.sendRequest(app, action, utterance, (b, t) -> reply = b, null);
        runServices();
    }

    @Test
    public void spokenText() {
        assertEquals("It's 7 o'clock", chime(7, 0));
        assertEquals("It's 7:05", chime(7, 5));
        set("temp_en-US", "%H hundred|%h %m, %H:%M");
        assertEquals("07 hundred", chime(7, 0));
        assertEquals("7 5, 07:05", chime(7, 5));
        set("temp_en-US", "|");
        assertEquals("It's 7:05", chime(7, 5));
    }

    @Test
    public void testModeLines() {
        at(7, 5);
        request("x", "h");
        assertEquals("It's 7 o'clock", shadowOf(engineInit(TextToSpeech.SUCCESS)).getLastSpokenText());
        request("x", "m");
        assertEquals("It's 7:05", shadowOf(engineInit(TextToSpeech.SUCCESS)).getLastSpokenText());
        request("x", "m%m past %H");
        assertEquals("5 past 07", shadowOf(engineInit(TextToSpeech.SUCCESS)).getLastSpokenText());
        assertEquals(0, reply.getInt("1"));
    }

    @Test
    public void failuresShowTheDemoToast() {
        // The three cases are a voice without templates, a locale the engine lacks, and an engine
        // init that answers ERROR. None speaks, each shows the toast, and reset clears it so the
        // next pass checks its own.
        for (String voice : new String[] {"en-US", "xx-XX|a|b", VOICE}) {
            set("voice", voice);
            Service.sendRequest(app, "x", null, new TTSExamplePref(app), null);
            runServices();
            // == works here because set stores the same VOICE constant that the loop holds.
            TextToSpeech tts = engineInit(voice == VOICE ? TextToSpeech.ERROR : TextToSpeech.SUCCESS);
            assertNull(shadowOf(tts).getLastSpokenText());
            assertEquals("The voice could not speak", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    @Test
    public void voiceList() {
        // Both the available and the unavailable lists are read: "fra" and "xyz-QQQ" give no name,
        // while unavailable "deu-DEU-x" still gives German. Null data gives an empty array.
        Intent data = new Intent()
                .putStringArrayListExtra("availableVoices", new ArrayList<>(Arrays.asList("en-us", "fra", "xyz-QQQ")))
                .putStringArrayListExtra("unavailableVoices", new ArrayList<>(Arrays.asList("deu-DEU-x")));
        assertArrayEquals(new String[] {"English (United States)", "German (Germany)"},
                Service.buildVoiceList(app, data).getStringArray("1"));
        assertEquals(0, Service.buildVoiceList(app, null).getStringArray("1").length);
    }

    @Test
    public void engineAndLanguageLists() {
        set("engine", "");
        request("l", null);
        assertEquals(0, reply.getStringArray("2").length);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        set("engine", "tts");
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        start();
        // Makes starting an activity that cannot be resolved throw, so the language entries come
        // from the engine once it answers.
        shadowOf(app).checkActivities(true);
        tap(TTSPref.class);
        runServices();
        engineInit(TextToSpeech.SUCCESS);
        assertArrayEquals(new String[] {"English (United States)", "English (United Kingdom)", "German (Germany)"},
                ((TTSLanguagePref) item("voice")).getEntries());

        // An engine init of ERROR on an "e" request replies with an empty list.
        request("e", null);
        engineInit(TextToSpeech.ERROR);
        assertEquals(0, reply.getStringArray("1").length);
    }

    @Test
    public void tonePlaysTheRingAtTheVolume() {
        set("to", false);
        set("ring", "/r/beep.ogg");
        set("volume", "0.25");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/r/beep.ogg"), new ShadowMediaPlayer.MediaInfo(100, 0));
        app.startService(new Intent("t", null, app, Service.class));
        runServices();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(0.25f, players.get(0).getLeftVolume(), 0f);
    }
}
