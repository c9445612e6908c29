/*
 * Stand-in for the Aliyun VOD player SDK (not served; a native player): a plain player that keeps
 * its state and position on the main looper clock and reports loading, prepared, first frame,
 * seek, completion and stop to the app's listeners. It decodes and draws nothing.
 */
package com.aliyun.vodplayer.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

public class AliyunVodPlayer implements IAliyunVodPlayer {
    /** Length the stand-in gives every source: it reads no media. */
    public static final long DURATION_MS = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerState state = PlayerState.Idle;
    private AliyunLocalSource source;
    private boolean autoPlay;
    private boolean muted;
    private int volume = 50;
    private int screenBrightness = 50;
    private long positionMs;
    private long startedAt;
    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            positionMs = DURATION_MS;
            state = PlayerState.Completed;
            if (onCompletionListener != null) onCompletionListener.onCompletion();
        }
    };

    private OnPreparedListener onPreparedListener;
    private OnFirstFrameStartListener onFirstFrameStartListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnLoadingListener onLoadingListener;
    private OnRePlayListener onRePlayListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnStoppedListener onStoppedListener;

    public AliyunVodPlayer(Context context) {
    }

    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public void setVideoScalingMode(VideoScalingMode mode) { }

    public void setOnPreparedListener(OnPreparedListener l) { onPreparedListener = l; }

    public void setOnFirstFrameStartListener(OnFirstFrameStartListener l) { onFirstFrameStartListener = l; }

    public void setOnCompletionListener(OnCompletionListener l) { onCompletionListener = l; }

    public void setOnErrorListener(OnErrorListener l) { onErrorListener = l; }

    public void setOnLoadingListener(OnLoadingListener l) { onLoadingListener = l; }

    public void setOnRePlayListener(OnRePlayListener l) { onRePlayListener = l; }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) { onSeekCompleteListener = l; }

    public void setOnStoppedListner(OnStoppedListener l) { onStoppedListener = l; }

    @Override
    public void setDisplay(SurfaceHolder holder) { }

    @Override
    public void surfaceChanged() { }

    /** Loads the source; an empty one reports an error, any other is prepared on the next loop. */
    public void prepareAsync(final AliyunLocalSource source) {
        this.source = source;
        positionMs = 0;
        handler.removeCallbacksAndMessages(null);
        if (onLoadingListener != null) onLoadingListener.onLoadStart();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onLoadingListener != null) {
                    onLoadingListener.onLoadProgress(100);
                    onLoadingListener.onLoadEnd();
                }
                if (source == null || source.getSource() == null || source.getSource().isEmpty()) {
                    state = PlayerState.Error;
                    if (onErrorListener != null) onErrorListener.onError(4001, 0, "no source");
                    return;
                }
                state = PlayerState.Prepared;
                if (onPreparedListener != null) onPreparedListener.onPrepared();
                if (autoPlay && state == PlayerState.Prepared) start();
            }
        });
    }

    public void start() {
        if (state != PlayerState.Prepared && state != PlayerState.Paused && state != PlayerState.Completed) return;
        boolean first = state == PlayerState.Prepared;
        if (state == PlayerState.Completed) positionMs = 0;
        state = PlayerState.Started;
        startedAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(completion);
        handler.postDelayed(completion, DURATION_MS - positionMs);
        if (first && onFirstFrameStartListener != null) onFirstFrameStartListener.onFirstFrameStart();
    }

    public void pause() {
        if (state != PlayerState.Started) return;
        positionMs = getCurrentPosition();
        state = PlayerState.Paused;
        handler.removeCallbacks(completion);
    }

    public void replay() {
        positionMs = 0;
        state = PlayerState.Prepared;
        start();
        if (onRePlayListener != null) onRePlayListener.onReplaySuccess();
    }

    public void seekTo(int ms) {
        boolean playing = state == PlayerState.Started;
        positionMs = Math.max(0, Math.min(ms, DURATION_MS));
        if (playing) {
            startedAt = SystemClock.uptimeMillis();
            handler.removeCallbacks(completion);
            handler.postDelayed(completion, DURATION_MS - positionMs);
        }
        if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete();
    }

    public void stop() {
        positionMs = getCurrentPosition();
        handler.removeCallbacks(completion);
        state = PlayerState.Stopped;
        if (onStoppedListener != null) onStoppedListener.onStopped();
    }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
        state = PlayerState.Idle;
        positionMs = 0;
        source = null;
    }

    public void release() {
        reset();
    }

    public boolean isPlaying() { return state == PlayerState.Started; }

    public PlayerState getPlayerState() { return state; }

    public long getDuration() { return state == PlayerState.Idle || state == PlayerState.Error ? 0 : DURATION_MS; }

    public long getCurrentPosition() {
        if (state == PlayerState.Started) {
            return Math.min(DURATION_MS, positionMs + SystemClock.uptimeMillis() - startedAt);
        }
        return positionMs;
    }

    public int getBufferingPosition() { return (int) getDuration(); }

    public void setMuteMode(boolean muted) { this.muted = muted; }

    public int getVolume() { return muted ? 0 : volume; }

    public void setVolume(int volume) { this.volume = volume; }

    public int getScreenBrightness() { return screenBrightness; }

    public void setScreenBrightness(int brightness) { this.screenBrightness = brightness; }
}
