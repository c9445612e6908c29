/*
 * Stand-in for android-youtube-player 8.x (not served in that version; plays through a web
 * player): a plain player that keeps its state on the main looper clock and reports ready,
 * state changes, duration and seconds to the app's listeners. It loads and draws nothing.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayer {
    /** Length the stand-in gives every video: it loads nothing. */
    public static final float DURATION_SECONDS = 30f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<YouTubePlayerListener> listeners = new ArrayList<>();
    private PlayerConstants.PlayerState state = PlayerConstants.PlayerState.UNSTARTED;
    private float positionSeconds;
    private long startedAt;
    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            positionSeconds = DURATION_SECONDS;
            setState(PlayerConstants.PlayerState.ENDED);
        }
    };

    public boolean addListener(YouTubePlayerListener listener) {
        return !listeners.contains(listener) && listeners.add(listener);
    }

    public boolean removeListener(YouTubePlayerListener listener) {
        return listeners.remove(listener);
    }

    void ready() {
        for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onReady();
    }

    public void loadVideo(String videoId, float startSeconds) {
        handler.removeCallbacksAndMessages(null);
        if (videoId == null || videoId.isEmpty()) {
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onError(PlayerConstants.PlayerError.VIDEO_NOT_FOUND);
            return;
        }
        positionSeconds = startSeconds;
        for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
            l.onVideoId(videoId);
            l.onVideoDuration(DURATION_SECONDS);
        }
        setState(PlayerConstants.PlayerState.BUFFERING);
        play();
    }

    public void play() {
        if (state == PlayerConstants.PlayerState.PLAYING || state == PlayerConstants.PlayerState.UNSTARTED) return;
        startedAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(ended);
        handler.postDelayed(ended, (long) ((DURATION_SECONDS - positionSeconds) * 1000));
        setState(PlayerConstants.PlayerState.PLAYING);
    }

    public void pause() {
        if (state != PlayerConstants.PlayerState.PLAYING) return;
        positionSeconds = currentSecond();
        handler.removeCallbacks(ended);
        setState(PlayerConstants.PlayerState.PAUSED);
    }

    public void stop() {
        pause();
        handler.removeCallbacksAndMessages(null);
        positionSeconds = 0;
        setState(PlayerConstants.PlayerState.UNSTARTED);
    }

    public void seekTo(float seconds) {
        boolean playing = state == PlayerConstants.PlayerState.PLAYING;
        positionSeconds = Math.max(0, Math.min(seconds, DURATION_SECONDS));
        if (playing) {
            startedAt = SystemClock.uptimeMillis();
            handler.removeCallbacks(ended);
            handler.postDelayed(ended, (long) ((DURATION_SECONDS - positionSeconds) * 1000));
        }
        for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onCurrentSecond(positionSeconds);
    }

    private float currentSecond() {
        if (state != PlayerConstants.PlayerState.PLAYING) return positionSeconds;
        return Math.min(DURATION_SECONDS, positionSeconds + (SystemClock.uptimeMillis() - startedAt) / 1000f);
    }

    private void setState(PlayerConstants.PlayerState newState) {
        state = newState;
        for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onStateChange(newState);
    }
}
