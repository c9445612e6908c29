/*
 * Stand-in for the Aliyun VOD player SDK (not served; a native player): a plain player that keeps
 * its state and position on the main looper clock and reports loading, prepared, first frame,
 * seek, completion and stop to the app's listeners. It decodes and draws nothing.
 */
package com.aliyun.vodplayer.media;

import android.view.SurfaceHolder;

public interface IAliyunVodPlayer {

    enum VideoScalingMode { VIDEO_SCALING_MODE_SCALE_TO_FIT, VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING }

    enum PlayerState { Idle, Prepared, Started, Paused, Stopped, Replay, Completed, Error }

    void setDisplay(SurfaceHolder holder);

    void surfaceChanged();

    interface OnPreparedListener { void onPrepared(); }

    interface OnFirstFrameStartListener { void onFirstFrameStart(); }

    interface OnCompletionListener { void onCompletion(); }

    interface OnErrorListener { void onError(int what, int extra, String message); }

    interface OnLoadingListener {
        void onLoadStart();

        void onLoadEnd();

        void onLoadProgress(int progress);
    }

    interface OnRePlayListener { void onReplaySuccess(); }

    interface OnSeekCompleteListener { void onSeekComplete(); }

    interface OnStoppedListener { void onStopped(); }
}
