/*
 * Finishes an engine query once a text-to-speech instance has initialised. The engine list goes to
 * the receiver, with a null engine when initialisation failed, and the engine is then shut down
 * for this start id.
 */
package com.wellenix.tic;

import android.os.ResultReceiver;
import android.speech.tts.TextToSpeech;

final class TtsCheckInitListener implements TextToSpeech.OnInitListener {

    TextToSpeech tts;
    ResultReceiver receiver;
    int startId;

    private Service service;

    /**
     * tts, receiver and startId must be set before onInit runs.
     */
    TtsCheckInitListener(Service service) {
        this.service = service;
    }

    @Override
    public final void onInit(int status) {
        if (status == TextToSpeech.SUCCESS)
            Service.sendEngines(receiver, tts);
        else
            Service.sendEngines(receiver, null);

        service.shutdownEngine(tts, startId);
    }

}
