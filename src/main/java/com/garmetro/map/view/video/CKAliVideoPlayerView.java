/*
 * Wraps an Aliyun VOD player in a FrameLayout that plays one video at a time and drives its title
 * bar, control bar, cover image, drag-progress overlay and next-video panel. The constructor
 * inflates the layout, creates the player, binds it to the SurfaceView, finds the child views and
 * wires their listeners. doStartPlayVideo prepares a source from the video URL, and
 * onFirstFrameStart hides the cover and starts the progress and auto-hide timers. One Handler on
 * the constructing thread's Looper runs four message loops: toggling the bars, hiding the
 * play-state button, refreshing the seek bar each second, and reporting the current second each
 * second. Seek-bar drags and horizontal swipes share lastProgress as the seek target, vertical
 * swipes set brightness and volume, and status changes and status-bar visibility go to the base
 * class's eventListener.
 */
package com.garmetro.map.view.video;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunVodPlayer;
import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.garmetro.map.R;
import com.garmetro.map.entity.video.VideoEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 基于Ali播放器的视频播放组件
 */
public class CKAliVideoPlayerView extends CKVideoPlayerView
        implements SeekBar.OnSeekBarChangeListener,
        IAliyunVodPlayer.OnCompletionListener,
        IAliyunVodPlayer.OnErrorListener,
        IAliyunVodPlayer.OnFirstFrameStartListener,
        IAliyunVodPlayer.OnLoadingListener,
        IAliyunVodPlayer.OnPreparedListener,
        IAliyunVodPlayer.OnRePlayListener,
        IAliyunVodPlayer.OnSeekCompleteListener,
        IAliyunVodPlayer.OnStoppedListener,
        AliNextVideoView.PlayEventListener,
        AliVideoGestureController.GestureCallback,
        AliVideoPlayControllerView.ControllerEventListener,
        AliVideoPlayerTitleView.TitleEventListener {

    private static final String TAG = CKAliVideoPlayerView.class.getSimpleName();

    /**
     * Toggles the bars; while they stay shown after playback starts, it reposts itself with a
     * delay so they hide again.
     */
    private static final int MSG_SWITCH_INTERACTIVE = 1;

    /**
     * Hides the play/pause indicator after a delay unless the bars are shown or the player is
     * buffering.
     */
    private static final int MSG_HIDE_PLAY_STATE = 2;

    /**
     * Refreshes the seek bar and reposts itself each second, but only while the status is Playing
     * or Buffering.
     */
    private static final int MSG_UPDATE_PROGRESS = 3;

    /**
     * Reports the position each second and reposts itself unconditionally, so it runs until reset
     * or release clear the handler.
     */
    private static final int MSG_REPORT_SECOND = 4;

    /**
     * 5000 ms wait used both for auto-hiding the bars and for hiding the play-state button.
     */
    private static final int INTERACTIVE_DELAY_MS = 5 * 1000;

    private static final int ONE_SECOND_MS = 1000;

    /**
     * 阿里云视频播放器组件
     */
    private AliyunVodPlayer aliyunPlayer;

    /*================================ 内部变量 ==================================================*/

    private PlayerViewEventListener playerViewEventListener;

    // 顶部标题栏组件
    private AliVideoPlayerTitleView titleView;

    // 底部控制栏组件
    private AliVideoPlayControllerView controllerView;

    // 封面图
    private SimpleDraweeView placeHolderView;

    // 播放时拖拽进度条组件
    private AliVideoProgressView progressView;

    // 下一个视频推荐组件
    private AliNextVideoView nextVideoView;

    // 控制栏组件是否显示
    private boolean interactiveVisible;

    // 第一帧是否显示
    private boolean firstFrameStarted;

    // 保存的最后进度
    private int lastProgress;

    // 音量的移动距离
    private double volumeDistance;

    /**
     * Fetched lazily on the first right-side vertical swipe.
     */
    private AudioManager audioManager;

    /*============================================================================================*/

    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SWITCH_INTERACTIVE:
                    // Dropping pending toggles first stops an older delayed toggle from flipping
                    // the bars back right after a tap or a programmatic toggle.
                    handler.removeMessages(MSG_SWITCH_INTERACTIVE);
                    handler.removeMessages(MSG_HIDE_PLAY_STATE);
                    switchInteractiveViewVisible();
                    // 上下控制栏如果显示，过一段时间隐藏上下栏
                    if (interactiveVisible && firstFrameStarted) {
                        // Example: doStartPlayVideo shows the bars before the first frame, so no
                        // hide is scheduled here; onFirstFrameStart then posts the delayed toggle
                        // that hides them after 5 s.
                        sendEmptyMessageDelayed(MSG_SWITCH_INTERACTIVE, INTERACTIVE_DELAY_MS);
                    }
                    break;
                case MSG_HIDE_PLAY_STATE:
                    // While buffering, the play-state view keeps showing the buffering state, so
                    // it is not hidden.
                    if (interactiveVisible || getPlayerStatus() == PlayerStatus.Buffering) {
                        break;
                    }
                    controllerView.setPlayStateViewVisible(false);
                    break;
                case MSG_UPDATE_PROGRESS:
                    // Positions before the first frame are not shown; onFirstFrameStart restarts
                    // the loop.
                    if (!firstFrameStarted) {
                        break;
                    }
                    handler.removeMessages(MSG_UPDATE_PROGRESS);
                    // Positions are in milliseconds, matching the seek bar maximum set from
                    // duration * 1000.
                    controllerView.refreshVideoSeekBarProgress((int) aliyunPlayer.getCurrentPosition(), aliyunPlayer.getBufferingPosition());
                    // 仅在播放中或者缓冲时更新进度
                    if (getPlayerStatus() == PlayerStatus.Playing || getPlayerStatus() == PlayerStatus.Buffering) {
                        // When the status is Paused, Stopped or Error the loop ends;
                        // setPlayerStatus restarts it on Playing or Buffering.
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, ONE_SECOND_MS);
                    }
                    break;
                case MSG_REPORT_SECOND:
                    if (aliyunPlayer != null && eventListener != null) {
                        // Milliseconds to seconds, e.g. 12500 becomes 12.5.
                        float second = (float) (aliyunPlayer.getCurrentPosition() / 1000.0);
                        eventListener.onPlayerCurrentSecond(CKAliVideoPlayerView.this, second);
                    }
                    handler.sendEmptyMessageDelayed(MSG_REPORT_SECOND, ONE_SECOND_MS);
            }
        }
    };

    /*============================================================================================*/

    public CKAliVideoPlayerView(Context context) {
        this(context, null);
    }

    public CKAliVideoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: the layout must be inflated before findViewById, the player must exist before
     * the surface callback can use it, and initView must run before setAction because the
     * listeners go on the views it finds.
     */
    public CKAliVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_video_player_view, this);
        // 初始化阿里云播放器
        initAliPlayer();
        initPlayerSurfaceView();
        initView();
        setAction();
    }

    // 获取播放器实例
    private void initAliPlayer() {
        aliyunPlayer = new AliyunVodPlayer(getContext());
        // With autoplay on, onPrepared still calls start, so playback begins once the source is
        // prepared.
        aliyunPlayer.setAutoPlay(true);
        aliyunPlayer.setVideoScalingMode(IAliyunVodPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        // 监听视频资源是否准备完成
        aliyunPlayer.setOnPreparedListener(this);
        // 监听视频首帧播放出来
        aliyunPlayer.setOnFirstFrameStartListener(this);
        aliyunPlayer.setOnErrorListener(this);
        // 监听视频播放完成事件
        aliyunPlayer.setOnCompletionListener(this);
        aliyunPlayer.setOnSeekCompleteListener(this);
        aliyunPlayer.setOnStoppedListner(this);
        aliyunPlayer.setOnLoadingListener(this);
        aliyunPlayer.setOnRePlayListener(this);
    }

    // 设置阿里视频播放器的播放窗口
    private void initPlayerSurfaceView() {
        SurfaceView surfaceView = findViewById(R.id.playerSurfaceView);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The player renders only after it receives the holder of a created surface.
                aliyunPlayer.setDisplay(surfaceHolder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                aliyunPlayer.surfaceChanged();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });
    }

    @Override
    protected void setPlayerStatus(PlayerStatus playerStatus) {
        // The base class notifies eventListener of the transition before the progress loop is
        // adjusted.
        super.setPlayerStatus(playerStatus);
        // Removing first keeps a single progress loop running however often the status changes.
        handler.removeMessages(MSG_UPDATE_PROGRESS);
        // 开始更新播放进度
        if (playerStatus == PlayerStatus.Playing || playerStatus == PlayerStatus.Buffering) {
            handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        }
        // The play-state view is drawn hidden while the drag-progress overlay is visible.
        controllerView.refreshPlayState(playerStatus, isPlayStateViewVisible());
    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        controllerView = findViewById(R.id.playControllerView);
        placeHolderView = findViewById(R.id.videoPlaceHolder);
        progressView = findViewById(R.id.progressView);
        nextVideoView = findViewById(R.id.nextVideoView);
        // Applies the current orientation at construction so title visibility and padding match
        // the screen.
        onOrientationChanged(getResources().getConfiguration().orientation);
        // Moves the status from the base class's initial Initing to Inited.
        setPlayerStatus(PlayerStatus.Inited);
    }

    private void setAction() {
        controllerView.setOnSeekBarChangeListener(this);
        controllerView.setOnGestureListener(this);
        controllerView.setEventListener(this);
        nextVideoView.setEventListener(this);
        titleView.setEventListener(this);
    }

    /*================================ 私有方法 ==================================================*/

    // 切换控制栏可见性
    private void switchInteractiveViewVisible() {
        // 横屏透明遮罩是否显示
        if (interactiveVisible) {
            // Hiding branch: mask and title go away and the status bar is updated for the new
            // state.
            controllerView.setMaskViewVisible(false);
            // 除了缓冲状态，其它状态都隐藏播放控制状态
            if (getPlayerStatus() != PlayerStatus.Buffering) {
                controllerView.setPlayStateViewVisible(false);
            }
            interactiveVisible = false;
            switchTitleVisible();
            switchStatusBarVisible();
        } else {
            // 播放后续视频推荐的时候，不切换状态栏
            if (nextVideoView.getVisibility() == VISIBLE) {
                // Returns without setting interactiveVisible, so the handler schedules no
                // auto-hide while the next-video panel is up.
                return;
            }
            // 横屏上下边栏改为显示
            controllerView.setMaskViewVisible(true);
            controllerView.setPlayStateViewVisible(isPlayStateViewVisible());
            interactiveVisible = true;
            switchTitleVisible();
            switchStatusBarVisible();
        }
    }

    // 根据当前方向，切换信息栏可见性
    private void switchTitleVisible() {
        // The title shows only in landscape, and only with the bars shown or the next-video panel
        // visible.
        titleView.setVisibility(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                        (interactiveVisible || nextVideoView.getVisibility() == VISIBLE) ? VISIBLE : GONE);
    }

    // 切换状态栏可见性
    private void switchStatusBarVisible() {
        if (eventListener == null) {
            return;
        }
        // Portrait always keeps the status bar; landscape shows it only with the bars or the
        // next-video panel.
        eventListener.onStatusBarVisibleChanged(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ||
                interactiveVisible || nextVideoView.getVisibility() == VISIBLE);
    }

    public void setPlayerViewEventListener(PlayerViewEventListener listener) {
        this.playerViewEventListener = listener;
    }

    /*============================================================================================*/

    /**
     * 显示下一个视频推荐预览
     */
    private void showNextVideoView() {
        // videoInfo was stored by startPlayVideo before doStartPlayVideo ran.
        nextVideoView.setData(videoInfo.next_video, videoInfo.video.display_ar);
        nextVideoView.setVisibility(VISIBLE);
        switchTitleVisible();
        switchStatusBarVisible();
        // Gestures are turned off so swipes and taps on the finished video do nothing until
        // hideNextVideoView or play turn them back on.
        controllerView.enableGesture(false);
    }

    /**
     * 隐藏下一个视频推荐预览
     */
    private void hideNextVideoView() {
        nextVideoView.setVisibility(GONE);
        switchTitleVisible();
        switchStatusBarVisible();
        controllerView.enableGesture(true);
    }

    /**
     * 显示播放进度
     */
    private void showProgressView() {
        // The overlay never appears before the first frame, so early drags or swipes show no
        // preview.
        if (!firstFrameStarted) {
            return;
        }
        // The play-state button and the progress overlay are never shown together.
        controllerView.setPlayStateViewVisible(false);
        progressView.setVisibility(VISIBLE);
    }

    /**
     * 隐藏播放进度
     */
    private void hideProgressView() {
        progressView.setVisibility(GONE);
        // showProgressView hid the play-state view, so a buffering indicator has to be drawn again
        // once the overlay goes away.
        if (getPlayerStatus() == PlayerStatus.Buffering) {
            controllerView.refreshPlayState(getPlayerStatus(), true);
        }
    }

    /**
     * Clamps to 0..max, e.g. (-300, 60000) gives 0 and (70000, 60000) gives 60000.
     */
    private int formatGesturePosition(int position, int max) {
        return Math.max(Math.min(position, max), 0);
    }

    private void switchPlayAndPause() {
        // Any status other than Playing or Paused, such as Buffering or Stopped, is ignored.
        if (getPlayerStatus() == PlayerStatus.Playing) {
            pause();
        } else if (getPlayerStatus() == PlayerStatus.Paused) {
            play();
        }
    }

    private boolean isPlayStateViewVisible() {
        return progressView.getVisibility() != VISIBLE;
    }

    // 将音量转为移动距离
    private float formatVolumeToDistance(int volume) {
        // Maps volume 0..100 onto the view height, e.g. height 600 and volume 50 give 300.
        return getHeight() * volume / 100f;
    }

    // 将移动距离转换为音量
    private int formatDistanceToVolume(double distance) {
        // Inverse of formatVolumeToDistance, truncated: distance 305 with height 600 gives 50.
        return (int) (distance * 100d / getHeight());
    }

    /*================================ 接口回调重写 ==============================================*/

    @Override
    public void onLoadStart() {
        // Buffering starts and ends are reported as Buffering and Playing.
        setPlayerStatus(PlayerStatus.Buffering);
    }

    @Override
    public void onLoadEnd() {
        setPlayerStatus(PlayerStatus.Playing);
    }

    @Override
    public void onLoadProgress(int progress) {
    }

    @Override
    public void onPrepared() {
        // Starts playback as soon as the prepared callback arrives.
        aliyunPlayer.start();
    }

    @Override
    public void onFirstFrameStart() {
        // firstFrameStarted gates the progress loop, single taps and the progress overlay.
        firstFrameStarted = true;
        setIsFirstFrameReady(true);
        placeHolderView.setVisibility(GONE);
        // Seek bar maximum in milliseconds, e.g. a 90 second video gives 90000.
        controllerView.setSeekVideoDuration(videoInfo.video.duration * 1000);
        handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        // Schedules the first auto-hide of the bars that doStartPlayVideo showed.
        handler.sendEmptyMessageDelayed(MSG_SWITCH_INTERACTIVE, INTERACTIVE_DELAY_MS);
    }

    @Override
    public void onSeekComplete() {
        // Shows the new position at once and restarts the loop if the status is Playing or
        // Buffering.
        handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
    }

    @Override
    public void onError(int i, int i1, String s) {
        setPlayerStatus(PlayerStatus.Error);
    }

    @Override
    public void onCompletion() {
        // Stopped ends the progress loop before the next-video panel is shown.
        setPlayerStatus(PlayerStatus.Stopped);
        showNextVideoView();
        if (interactiveVisible) {
            // The bars are visible here, so the toggle takes its hiding branch; the title stays
            // because the next-video panel is visible.
            handler.sendEmptyMessage(MSG_SWITCH_INTERACTIVE);
        }
    }

    @Override
    public void onReplaySuccess() {
    }

    @Override
    public void onStopped() {
        setPlayerStatus(PlayerStatus.Stopped);
    }

    @Override
    public void onOrientationChangedClicked() {
        // Without a listener the click is dropped.
        if (playerViewEventListener == null) {
            return;
        }
        playerViewEventListener.onOrientationChangedClicked();
    }

    @Override
    public void onPlayStatesBtnClicked() {
        switchPlayAndPause();
    }

    @Override
    public void onPlayStatesBtnShown() {
        // 播放按钮显示时，过一段时间隐藏掉
        handler.removeMessages(MSG_HIDE_PLAY_STATE);
        handler.sendEmptyMessageDelayed(MSG_HIDE_PLAY_STATE, INTERACTIVE_DELAY_MS);
    }

    @Override
    public void onReplayClicked() {
        // Hiding the panel re-enables gestures, and setIsReplay(true) notifies eventListener of
        // the replay.
        aliyunPlayer.replay();
        hideNextVideoView();
        setIsReplay(true);
    }

    @Override
    public void onPlayNextClicked() {
        if (playerViewEventListener == null) {
            return;
        }
        playerViewEventListener.onPlayNextClicked();
    }

    /*============================================================================================*/

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags stop the timers and move the overlay; other changes just update
        // lastProgress.
        if (fromUser) {
            handler.removeMessages(MSG_UPDATE_PROGRESS);
            handler.removeMessages(MSG_SWITCH_INTERACTIVE);
            handler.removeMessages(MSG_HIDE_PLAY_STATE);
            controllerView.refreshVideoProgress(progress);
            // Direction comes from comparing with the previous value, e.g. 30000 to 32000 is
            // FORWARD.
            progressView.setStatus(lastProgress < progress ? AliVideoProgressView.Status.FORWARD : AliVideoProgressView.Status.BACKWARD,
                    seekBar.getMax(), seekBar.getProgress());
        }
        // lastProgress is the seek target used by onGestureEnd, so horizontal swipes depend on it
        // being updated here.
        lastProgress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stopping all three timers keeps the bars up and stops the progress loop from moving the
        // thumb during the drag.
        handler.removeMessages(MSG_UPDATE_PROGRESS);
        handler.removeMessages(MSG_SWITCH_INTERACTIVE);
        handler.removeMessages(MSG_HIDE_PLAY_STATE);
        showProgressView();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Restarts the auto-hide countdown, seeks to the thumb position in milliseconds, then
        // drops the overlay.
        handler.sendEmptyMessageDelayed(MSG_SWITCH_INTERACTIVE, INTERACTIVE_DELAY_MS);
        aliyunPlayer.seekTo(seekBar.getProgress());
        hideProgressView();
    }

    /*============================================================================================*/

    @Override
    public void onHorizontalDistance(float percent) {
        // Deltas that CKUtil.numberEquals treats as zero are ignored.
        if (CKUtil.numberEquals(percent, 0)) {
            return;
        }
        // The progress loop is stopped so it cannot overwrite the previewed position;
        // onSeekComplete restarts it after the seek.
        handler.removeMessages(MSG_UPDATE_PROGRESS);
        if (aliyunPlayer.getPlayerState() == IAliyunVodPlayer.PlayerState.Prepared ||
                aliyunPlayer.getPlayerState() == IAliyunVodPlayer.PlayerState.Paused ||
                aliyunPlayer.getPlayerState() == IAliyunVodPlayer.PlayerState.Started) {
            // Only Prepared, Paused or Started player states allow seeking previews.
            int duration = (int) aliyunPlayer.getDuration();
            // A swipe across the full width covers 4/3 of the duration, e.g. width 1080, duration
            // 90000 and percent 270 give a move of 30000 ms.
            int move = (int) (percent * duration * 4f / 3f / getWidth());
            int current = formatGesturePosition(lastProgress + move, duration);
            controllerView.refreshVideoSeekBarProgress(current, aliyunPlayer.getBufferingPosition());
            // Direction follows the sign of the swipe, not the change from the last value.
            progressView.setStatus(percent > 0 ? AliVideoProgressView.Status.FORWARD : AliVideoProgressView.Status.BACKWARD, duration, current);
            showProgressView();
        }
    }

    @Override
    public void onLeftVerticalDistance(float percent) {
        if (CKUtil.numberEquals(percent, 0)) {
            return;
        }
        // Adds the delta to the current brightness and clamps to 0..100, e.g. 40 + 15.7 gives 55.
        int brightness = formatGesturePosition((int) (aliyunPlayer.getScreenBrightness() + percent), 100);
        aliyunPlayer.setScreenBrightness(brightness);
    }

    @Override
    public void onRightVerticalDistance(float percent) {
        if (CKUtil.numberEquals(percent, 0)) {
            return;
        }
        if (audioManager == null) {
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        // ADJUST_SAME with FLAG_SHOW_UI leaves the stream volume alone and only shows the system
        // volume UI; the player volume is set below.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        // volumeDistance accumulates across swipes from the value set in doStartPlayVideo and is
        // not clamped itself, e.g. height 800: 400 gives 50, then +80 gives 480 and 60.
        volumeDistance += percent;
        int current = formatGesturePosition(formatDistanceToVolume(volumeDistance), 100);
        aliyunPlayer.setVolume(current);
    }

    @Override
    public void onGestureEnd(AliVideoGestureController.GestureMode mode) {
        // Only horizontal swipes commit a seek at the end; brightness and volume are applied while
        // swiping.
        if (mode == AliVideoGestureController.GestureMode.HORIZONTAL) {
            aliyunPlayer.seekTo(lastProgress);
            hideProgressView();
        }
    }

    @Override
    public void onSingleTap() {
        // Taps are ignored until the first frame is shown.
        if (!firstFrameStarted) {
            return;
        }

        // Removing pending toggles keeps a delayed auto-hide from undoing this tap right away.
        handler.removeMessages(MSG_SWITCH_INTERACTIVE);
        handler.sendEmptyMessage(MSG_SWITCH_INTERACTIVE);

    }

    @Override
    public void onDoubleTap() {
        switchPlayAndPause();
    }

    /*============================================================================================*/

    @Override
    public void onBackClick() {
        // Back goes to the listener as a request for portrait; without a listener nothing happens.
        if (playerViewEventListener == null) {
            return;
        }
        playerViewEventListener.onSetToPortraitClicked();
    }

    /*============================================================================================*/

    @Override
    public void release() {
        firstFrameStarted = false;
        // Stops only an active playback before releasing the player.
        if (aliyunPlayer.isPlaying()) {
            aliyunPlayer.stop();
        }
        aliyunPlayer.release();
        // Clears every pending message, which also ends the reporting loop.
        handler.removeCallbacksAndMessages(null);
        controllerView.release();
        if (eventListener != null) {
            // 释放资源时，显示状态栏
            eventListener.onStatusBarVisibleChanged(true);
        }
    }

    @Override
    public void reset() {
        // Like release, but the player is reset for reuse and the status and flags go back to
        // their initial values.
        firstFrameStarted = false;
        if (aliyunPlayer.isPlaying()) {
            aliyunPlayer.stop();
        }
        aliyunPlayer.reset();
        setPlayerStatus(PlayerStatus.Inited);
        setIsFirstFrameReady(false);
        // Clearing the replay flag sends no callback, because setIsReplay notifies only when set
        // to true.
        setIsReplay(false);
        handler.removeCallbacksAndMessages(null);
        controllerView.release();
        if (eventListener != null) {
            // 重置时，先显示状态栏
            eventListener.onStatusBarVisibleChanged(true);
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        nextVideoView.onOrientationChanged(orientation);
        controllerView.onOrientationChanged(orientation);
        // Padding is adjusted only on API 28 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            // In landscape rotated 90 degrees, the title and control bars get left padding equal
            // to the status bar height.
            if ((orientation == Configuration.ORIENTATION_LANDSCAPE && rotation == Surface.ROTATION_90)) {
                titleView.setPadding(CKUtil.getStatusBarHeight(getContext()),
                        titleView.getTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
                controllerView.setPadding(CKUtil.getStatusBarHeight(getContext()),
                        titleView.getTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
            } else {
                titleView.setPadding(0, titleView.getTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
                controllerView.setPadding(0, titleView.getTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
            }
        }
        // Title and status-bar visibility depend on orientation, so both are recomputed after a
        // change.
        switchTitleVisible();
        switchStatusBarVisible();
    }

    @Override
    protected void play() {
        // Re-enables gestures that showNextVideoView may have turned off.
        controllerView.enableGesture(true);
        aliyunPlayer.start();
        // Playing restarts the progress loop through setPlayerStatus.
        setPlayerStatus(PlayerStatus.Playing);
    }

    @Override
    protected void pause() {
        aliyunPlayer.pause();
        setPlayerStatus(PlayerStatus.Paused);
    }

    @Override
    protected void seekTo(int second) {
        // Seconds to milliseconds, e.g. 90 becomes 90000.
        aliyunPlayer.seekTo(second * 1000);
    }

    @Override
    protected void doStartPlayVideo() {
        // 重置进度状态
        firstFrameStarted = false;
        controllerView.release();
        lastProgress = 0;
        // Starting from the player's current volume lets the first right-side swipe continue from
        // the present level.
        volumeDistance = formatVolumeToDistance(aliyunPlayer.getVolume());
        // 隐藏下一条视频推荐
        hideNextVideoView();
        // 隐藏展开栏
        interactiveVisible = false;
        // With interactiveVisible forced to false, the toggle shows the bars; no auto-hide is
        // scheduled until onFirstFrameStart.
        handler.sendEmptyMessage(MSG_SWITCH_INTERACTIVE);
        // Zeroes the seek bar until onFirstFrameStart sets the real duration.
        controllerView.setSeekVideoDuration(0);
        controllerView.refreshVideoSeekBarProgress(0, 0);
        VideoEntity currentVideo = videoInfo.video;
        // 显示封面图
        int imageSize = CKUtil.getScreenWidth(getContext());
        // The cover is as wide as the screen and its height follows the aspect ratio, e.g. 1080
        // and display_ar 1.5 give 720.
        FrescoManager.setImageUri(placeHolderView, currentVideo.thumbnail, imageSize, (int) (imageSize / currentVideo.display_ar), null);
        placeHolderView.setVisibility(VISIBLE);
        // 标题设置为当前视频标题
        titleView.setTitle(currentVideo.title);
        setIsReplay(false);
        // Buffering starts the progress loop, which returns early until the first frame is shown.
        setPlayerStatus(PlayerStatus.Buffering);
        // 阿里云播放器播放视频
        AliyunLocalSource.AliyunLocalSourceBuilder builder = new AliyunLocalSource.AliyunLocalSourceBuilder();
        builder.setSource(currentVideo.url);
        // Preparation is asynchronous; onPrepared starts playback once it completes.
        aliyunPlayer.prepareAsync(builder.build());
        // Starts the once-per-second position report, which runs until reset or release clear the
        // handler.
        handler.sendEmptyMessageDelayed(MSG_REPORT_SECOND, ONE_SECOND_MS);
    }

    /*============================================================================================*/

    /**
     * 视频播放组件相关事件
     */
    public interface PlayerViewEventListener {

        /**
         * 用户确认切换到竖屏
         */
        void onSetToPortraitClicked();

        /**
         * 用户确认切换至全屏
         */
        void onOrientationChangedClicked();

        /**
         * 播放下一个视频
         */
        void onPlayNextClicked();

    }

}
