package com.belrador.utils.Other;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * SoundPool para los sonidos cortos de res/raw.
 */
public class SoundManager {

    private final Context context;
    private final SoundPool sndPool;

    public SoundManager(Context appContext) {
        this.context = appContext;
        // stream de musica/media, igual que setVolumeControlStream(STREAM_MUSIC) de las pantallas
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        sndPool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(attributes)
                .build();
    }

    /**
     * Carga un recurso raw y devuelve el id del sonido para play.
     */
    public int load(int soundId) {
        return sndPool.load(context, soundId, 1);
    }

    public void play(int soundId) {
        sndPool.play(soundId, 1f, 1f, 0, 0, 1f);
    }
}
