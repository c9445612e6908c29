/*
 * Shows a carousel of video-intro entries in a ViewPager with a BannerComponent indicator. On
 * Wi-Fi with storage write permission, the selected page plays its video muted through one shared
 * AliyunVodPlayer. Otherwise the page is shown as an image for a fixed time. A single Handler runs
 * two loops that fill the indicator and advance the pages: a video-progress tick every second and
 * an image-progress tick every 30 ms. Visibility is the AND of the parent flag, which callers push
 * in, and the window flag, and visibility changes pause or resume whichever loop is active.
 * cleanup() releases the player and unregisters from network events.
 */
package com.garmetro.map.view.video;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunVodPlayer;
import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.garmetro.map.R;
import com.garmetro.map.entity.video.VideoIntroEntity;
import com.garmetro.map.manager.VideoPositionManager;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.CustomViewPager;
import com.shizhefei.view.indicator.BannerComponent;
import com.shizhefei.view.indicator.FixedIndicatorView;

import java.util.Calendar;
import java.util.List;

public class VideoBannerView extends FrameLayout implements ViewPager.OnPageChangeListener,
        IAliyunVodPlayer.OnCompletionListener, IAliyunVodPlayer.OnErrorListener,
        IAliyunVodPlayer.OnFirstFrameStartListener, IAliyunVodPlayer.OnLoadingListener,
        IAliyunVodPlayer.OnPreparedListener, IAliyunVodPlayer.OnRePlayListener,
        IAliyunVodPlayer.OnSeekCompleteListener, IAliyunVodPlayer.OnStoppedListener,
        EventObserver {

    private static final String TAG = "VideoBannerView";

    //轮播间隔
    private static final int IMAGE_DISPLAY_DURATION_MS = 5000;
    /**
     * Video progress is sampled once a second. Each sample also saves the playback position.
     */
    private static final int VIDEO_PROGRESS_INTERVAL_MS = 1000;
    /**
     * Image progress is recomputed this often, so the indicator fills smoothly over the display
     * time.
     */
    private static final int IMAGE_PROGRESS_INTERVAL_MS = 30;

    /**
     * The Handler dispatches on these two message codes; each loop removes only its own code.
     */
    private static final int MSG_VIDEO_PROGRESS = 1;
    private static final int MSG_IMAGE_PROGRESS = 2;

    private CustomViewPager viewPager;
    private FixedIndicatorView indicatorView;
    private BannerComponent indicatorHelper;
    private VideoBannerPagerAdapter adapter;

    /**
     * Created lazily the first time Video mode is entered. The same instance is attached to each
     * page's view in turn.
     */
    private AliyunVodPlayer player;

    private VideoBannerPagerAdapter.OnItemClickListener itemClickListener;

    enum DisplayMode {
        UNKNOWN, Image, Video
    }

    /**
     * Stays UNKNOWN until the first page is selected. onViewVisibilityChanged handles UNKNOWN like
     * Video, and those calls return early while player is null.
     */
    private DisplayMode displayMode = DisplayMode.UNKNOWN;
    /**
     * switchToNextItem increments this without wrapping. onNewSelectedPosition takes it modulo the
     * adapter count to find the page view.
     */
    private int currentPosition;

    enum PlayerState {
        Preparing, Buffering, Playing, Paused, Error, Stopped
    }

    /**
     * Null until the first prepare. pauseVideoPlayer and resumeVideoPlayer branch on it.
     */
    private PlayerState playerState;

    //region 可见性
    private boolean windowVisible;
    /**
     * Both flags start false, so nothing counts as visible until the window is shown and the
     * parent reports visible, or switchToNextItem forces the parent flag on.
     */
    private boolean parentVisible;

    /**
     * The page view that currently holds the player. When another page is selected, it is recycled
     * with prepareForReuse.
     */
    private VideoBannerViewPagerItemView currentItemView;
    //endregion

    private boolean seekOnPrepare;
    /**
     * Milliseconds the current image has been shown. It is reset each time Image mode is entered
     * and only grows while the image loop runs.
     */
    private int imageElapsedMs = 0;

    public VideoBannerView(Context context) {
        this(context, null);
    }

    public VideoBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_video_banner_view, this);
        initView();
        setAction();
    }

    private void initView() {
        // The matching removeObserver is in cleanup().
        EventPublisher.addObserver(this, "NetworkStatusChanged");

        viewPager = findViewById(R.id.viewpager);
        indicatorView = findViewById(R.id.indicator);
        indicatorHelper = new BannerComponent(indicatorView, viewPager, false);
        indicatorHelper.stopAutoPlay();
        // Limits the pager to one off-screen page on each side of the selected page.
        indicatorHelper.setPageOffscreenLimit(1);
    }

    private void initAliPlayer() {
        // Every player callback is routed back to this view.
        player = new AliyunVodPlayer(getContext());
        //设置自动播放
        player.setAutoPlay(true);
        //设置缩放模式
        player.setVideoScalingMode(IAliyunVodPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        // 播放准备完成事件
        player.setOnPreparedListener(this);
        // 首帧显示事件
        player.setOnFirstFrameStartListener(this);
        // 拖动播放完成事件
        player.setOnSeekCompleteListener(this);
        // 视频一加载事件
        player.setOnLoadingListener(this);
        // 视频停止完成事件
        player.setOnStoppedListner(this);
        // 视频播放结束事件
        player.setOnCompletionListener(this);
        // 视频重新播放事件
        player.setOnRePlayListener(this);
        //视频播放出错事件
        player.setOnErrorListener(this);
    }

    private void setAction() {
        viewPager.addOnPageChangeListener(this);
    }

    public void setOnItemClickListener(VideoBannerPagerAdapter.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setData(List<VideoIntroEntity> entities) {
        // Passing an equal list again keeps the current page and playback untouched.
        if (isSameWithLastData(entities)) {
            return;
        }

        // The old player session is stopped before the adapter is replaced, because its page views
        // are about to be discarded.
        stopVideoPlayer();
        adapter = new VideoBannerPagerAdapter(entity -> {
            if (itemClickListener == null) {
                return;
            }
            itemClickListener.onItemClickListener(entity);
        }, null);
        indicatorHelper.setAdapter(adapter);
        adapter.entities.clear();
        adapter.seekBars.clear();
        adapter.pageViews.clear();
        adapter.entities.addAll(entities);
        adapter.notifyDataSetChanged();

        currentPosition = 0;
        // With a single entry, swiping is disabled; only switchToNextItem re-triggers that page.
        viewPager.setPagingEnabled(entities.size() > 1);

        //重置状态
        indicatorHelper.setAutoPlayTime(0);

        //延迟选中第一页
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (indicatorHelper == null) {
                    return;
                }
                if (indicatorView == null) {
                    return;
                }
                indicatorHelper.setCurrentItem(0, false);
                indicatorHelper.setAutoPlayTime(IMAGE_DISPLAY_DURATION_MS);
                indicatorView.setCurrentItem(0, false);
                onPageSelected(0);
            }
        }, 100);
    }

    /**
     * Compares the lists element by element with equals. Example: [a, b] against a new list [a, b]
     * gives true, while [a, b] against [a] gives false on size. Before any adapter exists, the
     * result is always false.
     */
    private boolean isSameWithLastData(List<VideoIntroEntity> currentEntities) {
        if (adapter == null) {
            return false;
        }
        List<VideoIntroEntity> lastEntities = adapter.entities;
        if (currentEntities == lastEntities) {
            return true;
        }

        if (lastEntities.size() != currentEntities.size()) {
            return false;
        }
        for (int i = 0; i < lastEntities.size(); i++) {
            if (!lastEntities.get(i).equals(currentEntities.get(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean canAutoPlayVideo() {
        // Video autoplays only on Wi-Fi and when storage write permission is granted. Otherwise
        // every page is shown as an image.
        return NetworkMonitor.getInstance().getNetworkType() == ConnectivityManager.TYPE_WIFI
                && CKUtil.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    //region 可见性
    private boolean isViewVisible() {
        return parentVisible && windowVisible;
    }

    /**
     * Runs on every selection in this order: sync the indicator, stop and recycle the old page's
     * video, pick the new page view, then choose Video or Image mode.
     */
    private void onNewSelectedPosition() {
        new StringBuilder("onNewSelectedPosition: ").append(currentPosition);
        if (adapter == null) {
            return;
        }

        //region 同步indicator的进度
        adapter.syncIndicatorProgress(currentPosition);
        //endregion

        //释放原视频资源
        stopVideoPlayer();
        if (currentItemView != null) {
            currentItemView.prepareForReuse();
            currentItemView = null;
        }

        //region 新视图
        VideoBannerViewPagerItemView view = null;
        if (adapter.getCount() > 0) {
            // Example: with 3 pages and currentPosition 4, page view 1 is used.
            view = adapter.pageViews.get(currentPosition % adapter.getCount());
        }
        if (view == null) {
            return;
        }
        currentItemView = view;
        //endregion

        //开始轮播
        if (canAutoPlayVideo()) {
            setCurrentMode(DisplayMode.Video);
        } else {
            setCurrentMode(DisplayMode.Image);
        }
    }

    private void setCurrentMode(DisplayMode mode) {
        if (adapter == null) {
            return;
        }

        // Both loops are cancelled first so that only the loop for the new mode keeps ticking.
        progressHandler.removeMessages(MSG_IMAGE_PROGRESS);
        progressHandler.removeMessages(MSG_VIDEO_PROGRESS);

        displayMode = mode;
        if (displayMode == DisplayMode.Image) {
            if (currentItemView != null) {
                currentItemView.setVideoPlayerViewVisible(false);
            }

            imageElapsedMs = 0;
            // Only a multi-page carousel runs the image timer. A single page gets a full indicator
            // at once and no timer, so it never advances by itself.
            if (adapter.hasMultiplePages()) {
                progressHandler.sendMessageDelayed(refreshImageProgressMsg(), IMAGE_PROGRESS_INTERVAL_MS);
            } else {
                //没有轮播task，一次性设置
                adapter.setIndicatorProgress(currentPosition, IMAGE_DISPLAY_DURATION_MS, IMAGE_DISPLAY_DURATION_MS);
            }
            if (!isViewVisible()) {
                // Cancels the loop just scheduled; resumeImageProgress restarts it when the view
                // becomes visible.
                pauseImageProgress();
            }
        } else if (displayMode == DisplayMode.Video) {
            if (currentItemView == null) {
                return;
            }
            if (player == null) {
                initAliPlayer();
            }

            currentItemView.setPlayer(player);
            currentItemView.setVideoPlayerViewVisible(true);

            AliyunLocalSource.AliyunLocalSourceBuilder builder = new AliyunLocalSource.AliyunLocalSourceBuilder();
            builder.setSource(adapter.getEntity(currentPosition).video_url);
            setCurrentPlayerStatus(PlayerState.Preparing);
            player.prepareAsync(builder.build());
            // A single-page carousel resumes from the saved position, while pages in a rotation
            // start from the beginning; onPrepared reads and clears this flag.
            seekOnPrepare = !adapter.hasMultiplePages();
        }
    }

    private void setCurrentPlayerStatus(PlayerState state) {
        playerState = state;

        // A failed video falls back to Image mode, so the page still shows and the rotation keeps
        // going.
        if (state == PlayerState.Error) {
            setCurrentMode(DisplayMode.Image);
        }
    }

    public void onParentVisibilityChanged(boolean isVisible) {
        boolean wasVisible = isViewVisible();
        parentVisible = isVisible;
        // Acts only when the combined visibility actually flips, not on every call.
        if (wasVisible != isViewVisible()) {
            onViewVisibilityChanged();
        }
    }

    private void onViewVisibilityChanged() {
        boolean isVisible = isViewVisible();
        new StringBuilder("onViewVisibilityChanged: ").append(isVisible);

        if (displayMode == DisplayMode.Image) {
            if (isVisible) {
                resumeImageProgress();
            } else {
                pauseImageProgress();
            }
        } else {
            if (isVisible) {
                resumeVideoPlayer();
            } else {
                pauseVideoPlayer();
            }
        }
    }

    /**
     * Forces the parent flag on. With several pages, it moves the pager to the next position,
     * which arrives through onPageSelected. With one page, it reruns the selection so the mode is
     * chosen again.
     */
    public void switchToNextItem() {
        parentVisible = true;
        if (adapter == null) {
            return;
        }
        if (indicatorHelper == null) {
            return;
        }
        //当前只有一个Item Position, 手动触发“item切换
        if (adapter.hasMultiplePages()) {
            indicatorHelper.setCurrentItem(++currentPosition, true);
        } else {
            onNewSelectedPosition();
        }
    }
    //endregion

    //region 图片相关
    private Message refreshImageProgressMsg() {
        // The message carries the time it was scheduled. The handler adds the real gap, so a late
        // delivery still counts the full time that passed. Example: scheduled at 1000 ms and
        // handled at 1034 ms adds 34.
        Message msg = new Message();
        msg.what = MSG_IMAGE_PROGRESS;
        msg.obj = Calendar.getInstance().getTimeInMillis();
        return msg;
    }

    private void resumeImageProgress() {
        // The message is sent immediately, so the first gap is about zero and time spent paused is
        // not counted.
        progressHandler.sendMessage(refreshImageProgressMsg());
    }

    private void pauseImageProgress() {
        progressHandler.removeMessages(MSG_IMAGE_PROGRESS);
    }
    //endregion

    //region 视频相关
    private void resumeVideoPlayer() {
        // A paused player simply restarts together with the progress loop. A stopped player
        // prepares the same source again and seeks to the saved position when it is ready.
        if (player == null) {
            return;
        }
        if (isViewVisible()) {
            if (playerState == PlayerState.Paused) {
                setCurrentPlayerStatus(PlayerState.Playing);
                player.start();

                progressHandler.sendEmptyMessage(MSG_VIDEO_PROGRESS);
            } else if (playerState == PlayerState.Stopped) {
                VideoIntroEntity entity = adapter.getEntity(currentPosition);
                if (entity != null) {
                    AliyunLocalSource.AliyunLocalSourceBuilder builder = new AliyunLocalSource.AliyunLocalSourceBuilder();
                    builder.setSource(entity.video_url);
                    setCurrentPlayerStatus(PlayerState.Preparing);
                    player.prepareAsync(builder.build());
                    seekOnPrepare = true;
                }
            }
            if (currentItemView != null) {
                currentItemView.setVideoPlayerViewVisible(true);
            }
        }
    }

    private void pauseVideoPlayer() {
        if (player == null) {
            return;
        }
        // Skips a repeated pause; the progress loop is cancelled either way.
        if (playerState != PlayerState.Paused) {
            setCurrentPlayerStatus(PlayerState.Paused);
            player.pause();
        }
        progressHandler.removeMessages(MSG_VIDEO_PROGRESS);
    }

    public void stopVideoPlayer() {
        if (player == null) {
            return;
        }
        progressHandler.removeMessages(MSG_VIDEO_PROGRESS);
        // stop followed by reset returns the player to a state where a new source can be prepared.
        // playerState is updated later, by the onStopped callback.
        player.stop();
        player.reset();
        if (currentItemView != null) {
            currentItemView.setVideoPlayerViewVisible(false);
        }
    }

    /**
     * 释放Player
     */
    private void releaseVideoPlayer() {
        if (player == null) {
            return;
        }
        progressHandler.removeMessages(MSG_VIDEO_PROGRESS);
        player.release();
    }

    public void cleanup() {
        releaseVideoPlayer();
        EventPublisher.removeObserver(this);
    }

    private void refreshTabProgressForVideo() {
        if (player == null) {
            return;
        }

        // Removing pending ticks first keeps a single tick chain, even when an extra immediate
        // tick was sent.
        progressHandler.removeMessages(MSG_VIDEO_PROGRESS);

        //设置进度
        long currentMs = player.getCurrentPosition();
        int durationMs = (int) player.getDuration();
        adapter.setIndicatorProgress(currentPosition, (int) currentMs, durationMs);

        //下一秒检查
        progressHandler.sendEmptyMessageDelayed(MSG_VIDEO_PROGRESS, VIDEO_PROGRESS_INTERVAL_MS);

        //region 保存当前播放时间
        VideoIntroEntity entity = adapter.getEntity(currentPosition);
        if (entity != null) {
            // The position is saved in whole seconds. Example: 12345 ms is stored as 12.
            VideoPositionManager.getInstance().setVideoCurrentPosition(entity.id, player.getCurrentPosition() / 1000);
        }
        //endregion
    }

    private void refreshTabProgressForImage(Message msg) {
        progressHandler.removeMessages(MSG_IMAGE_PROGRESS);

        if (adapter == null) {
            return;
        }
        if (adapter.hasMultiplePages()) {
            // Example: at 4980 ms, a tick that arrives 30 ms later brings the total to 5010, which
            // is at least 5000, so the carousel advances instead of rescheduling.
            imageElapsedMs += Calendar.getInstance().getTimeInMillis() - (long) msg.obj;
            if (imageElapsedMs >= IMAGE_DISPLAY_DURATION_MS) {
                switchToNextItem();
            } else {
                adapter.setIndicatorProgress(currentPosition, imageElapsedMs, IMAGE_DISPLAY_DURATION_MS);
                progressHandler.sendMessageDelayed(refreshImageProgressMsg(), IMAGE_PROGRESS_INTERVAL_MS);
            }
        } else {
            // A single page just shows a full indicator; no further tick is scheduled.
            adapter.setIndicatorProgress(0, IMAGE_DISPLAY_DURATION_MS, IMAGE_DISPLAY_DURATION_MS);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this view. Ticks
     * that arrive before an adapter exists are ignored.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (adapter == null) {
                return;
            }
            switch (msg.what) {
                case MSG_VIDEO_PROGRESS:
                    refreshTabProgressForVideo();
                    break;
                case MSG_IMAGE_PROGRESS:
                    refreshTabProgressForImage(msg);
                    break;
                default:
                    break;
            }
        }
    };
    //endregion

    //region ViewPager改变事件
    @Override
    public void onPageSelected(int position) {
        // The pager's raw position is stored as is; onNewSelectedPosition maps it to a page.
        currentPosition = position;
        onNewSelectedPosition();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
    //endregion

    //region AliYunPlayer事件
    @Override
    public void onPrepared() {
        new StringBuilder("onPrepared: ").append(seekOnPrepare);
        // Banner videos always play muted.
        player.setMuteMode(true);
        setCurrentPlayerStatus(PlayerState.Buffering);

        //恢复上次播放进度
        if (seekOnPrepare) {
            int time = (int) VideoPositionManager.getInstance().getVideoLastPlayPositionInMS(adapter.getEntity(currentPosition).id);
            // A saved position of zero or less means there is nothing to resume, so playback
            // starts from the beginning.
            if (time > 0) {
                player.seekTo(time);
            }
            seekOnPrepare = false;
        }

        player.start();
        // The first progress sample comes one interval after start.
        progressHandler.sendEmptyMessageDelayed(MSG_VIDEO_PROGRESS, VIDEO_PROGRESS_INTERVAL_MS);
    }

    @Override
    public void onFirstFrameStart() {
        setCurrentPlayerStatus(PlayerState.Playing);
        // Playback starts on its own after prepare, so a hidden view pauses it as soon as the
        // first frame appears.
        if (!isViewVisible()) {
            pauseVideoPlayer();
        }
    }

    @Override
    public void onLoadStart() {
        setCurrentPlayerStatus(PlayerState.Buffering);

    }

    @Override
    public void onLoadProgress(int i) {

    }

    @Override
    public void onLoadEnd() {
        setCurrentPlayerStatus(PlayerState.Playing);
        // Loading can finish while the view is hidden; in that case playback is paused right away.
        if (!isViewVisible()) {
            pauseVideoPlayer();
        }
    }

    @Override
    public void onError(int i, int i1, String s) {
        setCurrentPlayerStatus(PlayerState.Error);
    }

    @Override
    public void onSeekComplete() {

    }

    @Override
    public void onStopped() {
        setCurrentPlayerStatus(PlayerState.Stopped);
    }

    @Override
    public void onCompletion() {
        // The saved position is cleared so that the video starts from zero next time, and then the
        // carousel advances.
        setCurrentPlayerStatus(PlayerState.Stopped);

        //清除存储
        VideoIntroEntity entity = adapter.getEntity(currentPosition);
        if (entity != null) {
            VideoPositionManager.getInstance().removeVideoCurrentPosition(entity.id);
        }
        switchToNextItem();
    }

    @Override
    public void onReplaySuccess() {
        setCurrentPlayerStatus(PlayerState.Playing);
        // Restarts the progress loop immediately for the replayed video.
        progressHandler.sendEmptyMessage(MSG_VIDEO_PROGRESS);
        if (!isViewVisible()) {
            pauseVideoPlayer();
        }
    }
    //endregion

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        boolean wasVisible = isViewVisible();
        // Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
        windowVisible = visibility == View.VISIBLE;

        if (wasVisible != isViewVisible()) {
            onViewVisibilityChanged();
        }
    }

    @Override
    public void onObserverEvent(String event, Object data) {
        //region 监听网络状态变化
        switch (event) {
            case "NetworkStatusChanged":
                if (adapter == null) {
                    return;
                }
                // While a video plays, losing Wi-Fi advances at once, and the new page is shown as
                // an image. While an image shows, regaining Wi-Fi with a single page reruns the
                // selection so its video starts; a multi-page carousel picks up video at its next
                // page.
                if (displayMode == DisplayMode.Video) {
                    //视频状态下，需要断网时候立即切换
                    if (!canAutoPlayVideo()) {
                        switchToNextItem();
                    }
                } else {
                    //图片状态下，WiFi且无轮播，需要启动
                    if (canAutoPlayVideo() && !adapter.hasMultiplePages()) {
                        switchToNextItem();
                    }
                }
                break;
        }
        //endregion
    }
}
