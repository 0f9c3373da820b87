/*
 * Plays one sound file on the notification stream for a started service and then cleans up. play
 * prepares a MediaPlayer asynchronously and onPrepared starts it. Normal completion, a player
 * error and a caught exception all end in onCompletion, which releases the player, sends an empty
 * result to the optional receiver and stops the service for this start id.
 */
package com.wellenix.tic;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.ResultReceiver;

final class SoundPlayer
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    private Service service;
    private ResultReceiver receiver;
    private int startId;

    SoundPlayer(Service service, int startId, ResultReceiver receiver) {
        this.service  = service;
        this.startId  = startId;
        this.receiver = receiver;
    }

    final void play(String filename, float volume) {
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setDataSource(filename);

            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mp.setAudioAttributes(Service.createAudioAttributes());

            mp.setVolume(volume, volume);
            mp.setOnErrorListener(this);
            mp.setOnPreparedListener(this);
            mp.prepareAsync();
        } catch (Throwable e) {
            // mp is still null if the constructor threw; onCompletion skips the release in that
            // case.
            onCompletion(mp);
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        if (mp != null) {
            try {
                mp.release();
            } catch (Throwable e) {}
        }

        if (receiver != null)
            receiver.send(0, new Bundle());

        // stopSelf with a start id stops the service only if no later start request has arrived.
        service.stopSelf(startId);
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        onCompletion(mp);
        // Returning true marks the error as handled, so the player does not also report
        // completion.
        return true;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        try {
            mp.start();
            mp.setOnCompletionListener(this);
        } catch (Throwable e) {
            onCompletion(mp);
        }
    }

}
