/*
 * Speaks one utterance on a newly created engine and bounds how long it may take. onInit starts
 * speech through Service.speakTime. The first of three events ends the work: completion of the
 * utterance with id "r", an error, or the delayed timeout run. That event sends a result to the
 * receiver, cancels the timeout and shuts the engine down. The receiver is cleared after sending,
 * so later callbacks send nothing.
 */
package com.wellenix.tic;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

final class UtteranceTimeoutListener
        extends UtteranceProgressListener
        implements TextToSpeech.OnInitListener, Runnable {

    TextToSpeech              tts;
    ResultReceiver            receiver;
    String                    utteranceText;

    private Handler           handler;
    private Service           service;
    private int               startId;
    private boolean           test;

    UtteranceTimeoutListener(Service service, int startId, boolean test) {

        this.service = service;
        this.startId = startId;
        this.test = test;
        // The Handler binds to the constructing thread's Looper, where the timeout run later
        // executes.
        this.handler = new Handler();
        // run() is posted after 20000 ms for a test, otherwise after 300000 ms.
        this.handler.postDelayed(this,
                test ? 20000 : 5 * 60000);
    }

    @Override
    public final synchronized void onDone(String utteranceId) {
        // Completions of other utterance ids are ignored.
        if (!("r".equals(utteranceId)))
            return;

        if (receiver != null) {
            receiver.send(0, new Bundle());
            receiver = null;
        }

        handler.removeCallbacks(this);

        service.shutdownEngine(tts, startId);
        tts = null;
    }

    @Override
    public final synchronized void onError(String utteranceId) {
        if (receiver != null) {
            Bundle result = new Bundle();
            // Only a test run adds a string resource id under key "1"; otherwise the bundle is
            // empty, the same as on success.
            if (test)
                result.putInt("1", R.string.pht_demo);
            receiver.send(0, result);
            receiver = null;
        }

        handler.removeCallbacks(this);

        service.shutdownEngine(tts, startId);
        tts = null;
    }

    @Override
    public final void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                tts.setOnUtteranceProgressListener(this);
                service.speakTime(test, utteranceText, tts);
                return;
            }
        } catch (Throwable e) {
        }
        // A failed initialisation, or any exception while starting speech, ends as an error.
        onError(null);
    }

    @Override
    public final void onStart(String utteranceId) {
    }

    @Override
    public final void onStop(String utteranceId, boolean interrupted) {
        // A stop is treated like completion.
        onDone(utteranceId);
    }

    @Override
    public final void run() {
        onError(null);
    }

}
