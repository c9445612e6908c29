package com.garmetro.map.manager;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.garmetro.map.entity.audio.AudioAreaData;
import com.garmetro.map.entity.audio.AudioEntity;
import com.garmetro.map.entity.audio.AudioSetEntity;
import com.garmetro.map.service.AudioState;
import com.garmetro.map.network.AudioApi;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.EventPublisher;

import java.io.IOException;

import okhttp3.Request;

/**
 * The audio-guide player of the older audio screens: plays the audios of one audio set (the
 * playlist) with a MediaPlayer, one after the other, and publishes "PlayingAudioStateChanged"
 * on every change of state or audio.
 */
public class AudioManager2 {

    public static final String PLAYING_AUDIO_STATE_CHANGED = "PlayingAudioStateChanged";

    /** An audio set and the index of its current audio. */
    public static class Playlist {
        private final AudioSetEntity audioSet;
        private int index;

        public Playlist(AudioSetEntity audioSet, int index) {
            this.audioSet = audioSet;
            this.index = index;
        }

        public AudioSetEntity getAudioSet() {
            return audioSet;
        }

        public AudioEntity getCurrentAudio() {
            return audioSet.audio.get(index);
        }

        public String getSetId() {
            return audioSet.set_id;
        }

        public String getTabId() {
            return audioSet.tab_id;
        }
    }

    /** Answer of getAudioDataForArea. */
    public interface AudioDataCallback {
        void onSuccess(AudioAreaData areaData);

        void onFail();
    }

    private static AudioManager2 instance;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioState audioState = AudioState.Unknown;
    private int bufferingPercent;
    private boolean prepared;

    public static synchronized AudioManager2 getInstance() {
        if (instance == null) {
            instance = new AudioManager2();
        }
        return instance;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioState getAudioState() {
        return audioState;
    }

    public void playAudioList(Playlist playlist, String from) {
        this.playlist = playlist;
        play(from);
    }

    public void playAudio(int index, String from) {
        if (playlist == null || index < 0 || index >= playlist.audioSet.audio.size()) return;
        playlist.index = index;
        play(from);
    }

    public void playNext(String from) {
        playAudio(playlist == null ? -1 : playlist.index + 1, from);
    }

    public void playPrevious(String from) {
        playAudio(playlist == null ? -1 : playlist.index - 1, from);
    }

    /** While preparing, the audio stays paused once prepared. */
    public void pause() {
        if (player != null && (audioState == AudioState.Playing || audioState == AudioState.Preparing)) {
            if (prepared) {
                player.pause();
            }
            setState(AudioState.Paused);
        }
    }

    /** A paused audio goes on; after an error or the end, the current audio starts again. */
    public void resume() {
        if (player != null && (audioState == AudioState.Paused || audioState == AudioState.PausedByLoseFocus)) {
            if (prepared) {
                player.start();
                setState(AudioState.Playing);
            } else {
                setState(AudioState.Preparing);
            }
        } else if (playlist != null && audioState != AudioState.Playing && audioState != AudioState.Preparing) {
            play("resume");
        }
    }

    public void seekTo(int positionMs) {
        if (player != null && prepared) {
            player.seekTo(positionMs);
        }
    }

    /** Milliseconds; -1 while nothing is prepared. */
    public int getCurrentAudioDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public int getCurrentAudioPlayPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public int getCurrentBufferingPosition() {
        int duration = getCurrentAudioDuration();
        return duration <= 0 ? 0 : duration * bufferingPercent / 100;
    }

    /** The audio guide of an area (its tabs and their audio sets) from the server. */
    public void getAudioDataForArea(String areaCode, final AudioDataCallback callback) {
        AudioApi.getAudioAreaData(this, areaCode, new ResultCallback<CKHTTPJsonResponse>() {
            @Override
            public void onError(Request request, Exception e) {
                callback.onFail();
            }

            @Override
            public void onResponse(CKHTTPJsonResponse response) {
                if (response.isRespOK() && response.data != null) {
                    callback.onSuccess(response.data.toJavaObject(AudioAreaData.class));
                } else {
                    callback.onFail();
                }
            }
        });
    }

    private void play(String from) {
        release();
        AudioEntity audio = playlist.getCurrentAudio();
        bufferingPercent = 0;
        prepared = false;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (audioState == AudioState.Preparing) {
                mp.start();
                setState(AudioState.Playing);
            }
        });
        player.setOnBufferingUpdateListener((mp, percent) -> bufferingPercent = percent);
        player.setOnCompletionListener(mp -> {
            if (playlist.index + 1 < playlist.audioSet.audio.size()) {
                playNext("auto");
            } else {
                setState(AudioState.Stopped);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            setState(AudioState.Error);
            return true;
        });
        try {
            player.setDataSource(audio.audio.url);
            setState(AudioState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            setState(AudioState.Error);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(AudioState state) {
        audioState = state;
        EventPublisher.publishEvent(PLAYING_AUDIO_STATE_CHANGED, playlist);
    }
}
