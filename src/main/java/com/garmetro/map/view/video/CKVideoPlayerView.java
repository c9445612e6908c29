package com.garmetro.map.view.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garmetro.map.entity.video.VideoPlayInfoEntity;

public abstract class CKVideoPlayerView extends FrameLayout {

    public enum PlayerStatus {
        Initing,
        Inited,
        InitFailed,
        Buffering,
        Playing,
        Paused,
        Error,
        Stopped,

    }

    /*================================ 私有变量 ==================================================*/

    // 是否是重新播放已结束的视频
    private boolean replay;

    // 第一帧是否显示
    private boolean firstFrameReady;

    /*================================ 子类变量 ==================================================*/

    // 播放器事件回调
    protected PlayerEventListener eventListener;

    // 播放器状态
    protected PlayerStatus playerStatus = PlayerStatus.Initing;

    // 视频播放信息
    protected VideoPlayInfoEntity videoInfo;

    /*============================================================================================*/

    public CKVideoPlayerView(Context context) {
        super(context);
    }

    public CKVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CKVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CKVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /*================================ 属性区域 ==================================================*/

    /**
     * 第一帧图像是否准备好
     *
     * @return first frame image prepared or not.
     */
    public final boolean isFirstFrameReady() {
        return firstFrameReady;
    }

    /**
     * 改变第一帧图像是否准备好的状态时，触发状态回调
     *
     * @param firstFrameReady first frame ready or not.
     */
    protected final void setIsFirstFrameReady(boolean firstFrameReady) {
        // Repeated calls with the same value are ignored. Only the change to true notifies the
        // listener.
        if (this.firstFrameReady == firstFrameReady) {
            return;
        }
        this.firstFrameReady = firstFrameReady;
        if (firstFrameReady && eventListener != null) {
            eventListener.onPlayerFirstFrameIsReady(this);
        }
    }

    /**
     * 是否是当前在重新播放已结束的视频
     *
     * @return 重新播放 or not
     */
    public final boolean isReplay() {
        return replay;
    }

    /**
     * 设置是否是重播已结束的视频，并触发回调
     *
     * @param replay 重新播放 or not
     */
    protected final void setIsReplay(boolean replay) {
        this.replay = replay;
        // There is no change check here, so every call with true notifies again.
        if (replay && eventListener != null) {
            eventListener.onPlayerReplay(this);
        }
    }

    /**
     * 播放器状态
     *
     * @return the status of the player
     */
    public PlayerStatus getPlayerStatus() {
        return playerStatus;
    }

    protected void setPlayerStatus(PlayerStatus playerStatus) {
        PlayerStatus lastStatus = this.playerStatus;
        this.playerStatus = playerStatus;
        // Fires even when the status is unchanged, passing the previous status. The listener may
        // be null.
        if (eventListener != null) {
            eventListener.onPlayerStatusChanged(this, lastStatus, this.playerStatus);
        }
        getClass().getSimpleName();
        new StringBuilder("Player status changed from: ").append(lastStatus).append(" to: ").append(playerStatus);
    }

    /**
     * 获取播放器所有事件回调
     *
     * @return 播放器的所有事件回调
     */
    public PlayerEventListener getEventListener() {
        return eventListener;
    }

    /**
     * 设置播放器事件回调
     *
     * @param eventListener 播放器事件回调
     */
    public void setEventListener(PlayerEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /*============================================================================================*/

    /**
     * 开始播放视频
     *
     * @param videoInfo 视频播放信息
     */
    public final void startPlayVideo(VideoPlayInfoEntity videoInfo) {
        this.videoInfo = videoInfo;
        // Cleared directly, without a callback, before the subclass starts loading. The next true
        // then always notifies.
        firstFrameReady = false;
        doStartPlayVideo();
    }

    /**
     * Called by startPlayVideo after videoInfo is stored, so implementations can read it.
     */
    protected abstract void doStartPlayVideo();

    /**
     * 配置改变时触发，可对UI布局进行子类变更
     *
     * @param orientation screen orientation
     */
    public abstract void onOrientationChanged(int orientation);

    /**
     * 播放视频
     */
    protected abstract void play();

    /**
     * 暂停播放
     */
    protected abstract void pause();

    /**
     * 定位到某个时刻
     *
     * @param second 要定位过去的时刻
     */
    protected abstract void seekTo(int second);

    /**
     * 重置播放器
     */
    public abstract void reset();

    /**
     * 释放播放器资源
     */
    public abstract void release();

    /*================================ 回调接口 ==================================================*/

    /**
     * 播放器事件回调
     */
    public interface PlayerEventListener {

        /**
         * 通知是否显示状态栏
         *
         * @param visible 是否显示状态栏
         */
        void onStatusBarVisibleChanged(boolean visible);

        /**
         * 当重新播放后
         *
         * @param playerView the player instance.
         */
        void onPlayerReplay(CKVideoPlayerView playerView);

        /**
         * 播放器第一帧视频是否显示
         *
         * @param playerView the player instance.
         */
        void onPlayerFirstFrameIsReady(CKVideoPlayerView playerView);

        /**
         * 播放器状态变更
         *
         * @param playerView     the player instance.
         * @param lastStatus     the last status.
         * @param currentStatus  current status.
         */
        void onPlayerStatusChanged(CKVideoPlayerView playerView, PlayerStatus lastStatus, PlayerStatus currentStatus);

        /**
         * 当前播放秒数
         *
         * @param playerView the player instance.
         * @param second     current second.
         */
        void onPlayerCurrentSecond(CKVideoPlayerView playerView, float second);

    }

}
