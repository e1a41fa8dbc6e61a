package com.obdalor.overwatch.sounds.classes;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

/**
 * Plays the sound file named by the "VALOR" extra, which the widget's button sends. A new start
 * stops the sound already playing; the service stops itself when playback ends or the file
 * cannot be played.
 */
public class BackgroundAudioService extends Service implements MediaPlayer.OnCompletionListener {

    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(this, Uri.parse(intent.getStringExtra("VALOR")));
        // create returns null for a file it cannot decode.
        if (mediaPlayer == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
        mediaPlayer = null;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }
}
