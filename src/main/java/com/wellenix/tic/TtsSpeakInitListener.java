/*
 * Finishes a language query once a text-to-speech instance has initialised. The service sends the
 * languages to the receiver, with a null engine when initialisation failed, and the engine is then
 * shut down for this start id.
 */
package com.wellenix.tic;

import android.os.ResultReceiver;
import android.speech.tts.TextToSpeech;

final class TtsSpeakInitListener implements TextToSpeech.OnInitListener {
    
    TextToSpeech tts;
    ResultReceiver receiver;
    int startId;

    private Service service;

    /**
     * The package fields must be filled before onInit fires.
     */
    TtsSpeakInitListener(Service service) {
        this.service = service;
    }

    @Override
    public final void onInit(int status) {
        if (status == TextToSpeech.SUCCESS)
            service.sendLanguages(receiver, tts);
        else
            service.sendLanguages(receiver, null);

        service.shutdownEngine(tts, startId);
    }

}
