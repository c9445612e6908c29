/*
 * Hosts two interchangeable video players, one used for YouTube-hosted videos and one for
 * everything else, and chooses between them for each video. startPlayVideo resets all state, may
 * hold playback behind a cellular-data reminder, and then picks a player and starts it. Status and
 * progress callbacks from the current player drive play-duration reporting, a finish report, a
 * timed analytics funnel and a resume-from-last-position hint that hides itself after five
 * seconds; callbacks from a player that is not current are ignored. The host must forward activity
 * pause and resume, and must receive orientation, next-video and status-bar requests through
 * PlayerEventListener.
 */
package com.garmetro.map.view.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.entity.video.VideoEntity;
import com.garmetro.map.entity.video.VideoPlayInfoEntity;
import com.garmetro.map.manager.VideoPositionManager;
import com.garmetro.map.manager.YoutubeReachabilityChecker;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.VideoApi;
import com.garmetro.map.thirdPart.Analytics;

import java.util.Calendar;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerContainerView extends FrameLayout implements CKAliVideoPlayerView.PlayerViewEventListener, CKVideoPlayerView.PlayerEventListener, VideoLastPlayPositionHintView.HintListener, VideoPlayWithCellularDataReminderView.PlayReminderListener {
    private CKVideoPlayerView currentPlayer;
    private CKAliVideoPlayerView aliPlayerView;
    private CKYTVideoPlayerView ytPlayerView;
    private VideoLastPlayPositionHintView lastPlayPositionHintView;
    private VideoPlayWithCellularDataReminderView cellularReminderView;
    private VideoPlayInfoEntity playInfo;
    private PlayerEventListener eventListener;
    /**
     * Remembered so that each newly started player and both overlays get the current orientation.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Saved playback position read at each start; it decides whether the hint shows and is the
     * target of seek-back.
     */
    private int lastPlayPositionSecond;
    /**
     * Static, so it is shared by every instance. It is set to true only by the reminder's accept
     * button, and after that no instance shows the reminder again for the life of the process.
     */
    private static boolean allowCellularPlay;
    private PlayDurationReport durationReport;
    private VideoFrameReport frameReport;
    /**
     * Id of the last video whose finish was reported; it limits the finish report to once per id.
     */
    private String lastReportedVideoId;
    /**
     * True only when this view paused the player itself, so that resume does not restart a video
     * the user paused.
     */
    private boolean pausedByActivity;
    private boolean activityResumed = true;

    private static final int HINT_HIDE_MESSAGE = 1;
    private static final int HINT_DELAY_MILLIS = 5000;

    /**
     * Built without a Looper argument, this handler is bound to the thread that constructs the
     * view; it receives the delayed hide message posted when the hint appears.
     */
    private Handler hintHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            if (msg.what == HINT_HIDE_MESSAGE) {
                hideLastPlayPositionHint();
            }
        }
    };

    public VideoPlayerContainerView(Context context) {
        this(context, null);
    }

    public VideoPlayerContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayerContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_video_player_container_view, this);
        initView();
    }

    private void initView() {
        aliPlayerView = findViewById(R.id.aliPlayerView);
        aliPlayerView.setPlayerViewEventListener(this);
        aliPlayerView.setVisibility(INVISIBLE);
        aliPlayerView.setEventListener(this);

        ytPlayerView = findViewById(R.id.ytPlayerView);
        ytPlayerView.setVisibility(INVISIBLE);
        ytPlayerView.setEventListener(this);

        lastPlayPositionHintView = findViewById(R.id.lastPlayPositionHintView);
        lastPlayPositionHintView.setVisibility(GONE);
        lastPlayPositionHintView.setEventListener(this);

        cellularReminderView = findViewById(R.id.cellularPlayReminderView);
        cellularReminderView.setVisibility(GONE);

        // Pushes the starting orientation to the overlays, since no player is current yet.
        onOrientationChanged(getResources().getConfiguration().orientation);
    }

    public void onActivityPause(Activity activity) {
        activityResumed = false;

        if (currentPlayer == null) {
            return;
        }

        // Only a player that is actually Playing is paused and flagged, so a user pause survives
        // the background and foreground cycle.
        if (currentPlayer.playerStatus == CKVideoPlayerView.PlayerStatus.Playing) {
            currentPlayer.pause();
            pausedByActivity = true;
        }
    }

    public void onActivityResume(Activity activity) {
        activityResumed = true;

        if (currentPlayer == null) {
            return;
        }

        if (pausedByActivity) {
            currentPlayer.play();
            pausedByActivity = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // reset runs before release so that the pending duration report is sent while the current
        // player and its status are still known.
        reset();
        aliPlayerView.release();
        ytPlayerView.release();
    }

    public void onOrientationChanged(int orientation) {
        this.orientation = orientation;

        if (currentPlayer != null) {
            currentPlayer.onOrientationChanged(orientation);
        }

        if (cellularReminderView != null) {
            cellularReminderView.onOrientationChanged(orientation);
        }

        if (lastPlayPositionHintView != null) {
            lastPlayPositionHintView.onOrientationChanged(orientation);
        }
    }

    private void sendPendingDurationReport() {
        if (durationReport == null) {
            return;
        }

        // If the player is still playing, the open interval is closed first so that it is counted.
        if (currentPlayer != null && currentPlayer.playerStatus == CKVideoPlayerView.PlayerStatus.Playing) {
            durationReport.markStop();
        }
        // Integer division drops the remainder, so 3500 ms reports 3 seconds and anything under
        // 1000 ms sends nothing.
        long seconds = durationReport.totalPlayMillis / 1000;
        if (seconds > 0) {
            // "1" marks the YouTube player and "0" the other; the analytics event names use the
            // same convention.
            VideoApi.reportVideoDuration(durationReport.videoId, currentPlayer == ytPlayerView ? "1" : "0", durationReport.isReplay, seconds);
        }
        // Cleared so that a second call, for example from reset after Stopped, sends nothing
        // twice.
        durationReport = null;
    }

    private CKVideoPlayerView playerViewForVideo(VideoPlayInfoEntity entity) {
        // The YouTube player is used only when the video is flagged for it and the last
        // reachability check succeeded; with no check yet, or an unreachable result, the other
        // player is used.
        if (entity.video.is_yt) {
            YoutubeReachabilityChecker.CheckStatus lastCheckStatus = YoutubeReachabilityChecker.getInstance().getLastCheckStatus();
            if (lastCheckStatus != null && lastCheckStatus.isReachable()) {
                return ytPlayerView;
            }
        }
        return aliPlayerView;
    }

    public void startPlayVideo(VideoPlayInfoEntity playInfo) {
        reset();

        this.playInfo = playInfo;

        // When the reminder shows, playInfo is kept so that onPlayWithCellularDataClicked can
        // start the same video later.
        if (needShowCellularDataReminder()) {
            showCellularDataReminder();
        } else {
            CKVideoPlayerView playerView = playerViewForVideo(playInfo);
            doStartPlayWithPlayer(playerView);
        }
    }

    private void doStartPlayWithPlayer(CKVideoPlayerView playerView) {
        // Captured once per start, before any progress callbacks from the new playback.
        lastPlayPositionSecond = (int) VideoPositionManager.getInstance().getVideoLastPlayPositionSecond(playInfo.video.id);

        switchCurrentPlayer(playerView);
        // A fresh, non-replay report; it only starts counting when the status enters Playing.
        durationReport = new PlayDurationReport(playInfo.video.id, false);
        currentPlayer.startPlayVideo(playInfo);
        // Reapplies the remembered orientation to the player that just became current.
        onOrientationChanged(orientation);
        Analytics.onEvent(String.format("funnel_%s_video_load", currentPlayer == ytPlayerView ? "1" : "0"));

        // Cleared so that the first-frame callback of this load starts a new funnel timer.
        frameReport = null;
    }

    private void switchCurrentPlayer(CKVideoPlayerView playerView) {
        // Both players are reset and hidden, and only the chosen one is then shown.
        resetPlayers();
        currentPlayer = playerView;
        currentPlayer.setVisibility(VISIBLE);
    }

    private void resetPlayers() {
        ytPlayerView.reset();
        aliPlayerView.reset();

        ytPlayerView.setVisibility(INVISIBLE);
        aliPlayerView.setVisibility(INVISIBLE);
    }

    public void reset() {
        // Order matters: the report reads the current player's identity and status, so it must go
        // out before resetPlayers and before currentPlayer is nulled.
        sendPendingDurationReport();
        resetPlayers();
        currentPlayer = null;
        playInfo = null;
        pausedByActivity = false;

        cellularReminderView.setVisibility(GONE);

        if (frameReport != null) {
            // Stops the per-second funnel ticks for the video being left.
            frameReport.cancelTimer();
            frameReport = null;
        }
    }

    public void pause() {
        // Only the non-YouTube player responds; when the YouTube player is current, or none is,
        // pause and play do nothing.
        if (currentPlayer == aliPlayerView) {
            aliPlayerView.pause();
        }
    }

    public void play() {
        if (currentPlayer == aliPlayerView) {
            aliPlayerView.play();
        }
    }

    public void setEventListener(PlayerEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public interface PlayerEventListener {
        void onStatusBarVisibleChanged(boolean visible);
        void onPlayNextClicked();
        void onOrientationChangedByUser(int orientation);
    }

    private boolean needShowCellularDataReminder() {
        return !allowCellularPlay && NetworkMonitor.getInstance().getNetworkType() == ConnectivityManager.TYPE_MOBILE;
    }

    private void showCellularDataReminder() {
        cellularReminderView.setVisibility(VISIBLE);
        cellularReminderView.setEventListener(this);
    }

    private void hideLastPlayPositionHint() {
        // Drops any pending hide message, so that closing the hint early leaves no stale message
        // behind and the next hint's timer starts clean.
        hintHandler.removeMessages(HINT_HIDE_MESSAGE);
        lastPlayPositionHintView.setVisibility(GONE);
    }

    // CKVideoPlayerView.PlayerEventListener

    @Override
    public void onPlayerStatusChanged(CKVideoPlayerView player, CKVideoPlayerView.PlayerStatus oldStatus, CKVideoPlayerView.PlayerStatus newStatus) {
        // Events from a player that is no longer current, such as one just reset by a switch, are
        // ignored.
        if (currentPlayer != player) {
            return;
        }

        // If the YouTube player fails to initialise, playback moves to the other player. The
        // switch resets the failed player and replaces the duration report with a new one.
        if (player == ytPlayerView && newStatus == CKVideoPlayerView.PlayerStatus.InitFailed && playInfo != null) {
            doStartPlayWithPlayer(aliPlayerView);
        }

        if (durationReport != null) {
            // Leaving Playing closes the timed interval and entering Playing opens one; other
            // transitions do not change the total.
            if (oldStatus == CKVideoPlayerView.PlayerStatus.Playing && newStatus != CKVideoPlayerView.PlayerStatus.Playing) {
                durationReport.markStop();
            } else if (oldStatus != CKVideoPlayerView.PlayerStatus.Playing && newStatus == CKVideoPlayerView.PlayerStatus.Playing) {
                durationReport.markStart();
            }

            // Stopped and Error flush the report at once and clear it, so nothing more is counted
            // for this load until a replay creates a new report.
            if (newStatus == CKVideoPlayerView.PlayerStatus.Stopped || newStatus == CKVideoPlayerView.PlayerStatus.Error) {
                sendPendingDurationReport();
            }
        }

        // A player that reaches Playing while the activity is in the background is paused at once
        // and flagged, so it resumes with the activity.
        if (newStatus == CKVideoPlayerView.PlayerStatus.Playing && !activityResumed) {
            currentPlayer.pause();
            pausedByActivity = true;
        }
    }

    @Override
    public void onPlayerCurrentSecond(CKVideoPlayerView player, float currentSeconds) {
        if (player != currentPlayer) {
            return;
        }

        if (playInfo == null || currentPlayer == null) {
            return;

        }

        // The position is stored on every tick, truncated to whole seconds.
        VideoPositionManager.getInstance().setVideoCurrentPosition(playInfo.video.id, (long) currentSeconds);

        if (playInfo.video.id.equals(lastReportedVideoId)) {
            return;
        }

        // For example, with duration 300 and finish_sec 10 the finish is reported once the
        // position reaches 290.
        if (currentSeconds >= (playInfo.video.duration - playInfo.video.finish_sec)) {
            VideoApi.reportVideoFinish(playInfo.video.id, currentPlayer == ytPlayerView ? "1" : "0");
            lastReportedVideoId = playInfo.video.id;
        }
    }

    @Override
    public void onPlayerReplay(CKVideoPlayerView player) {
        // A replay gets its own report flagged as a replay, and it counts from the next entry into
        // Playing.
        durationReport = new PlayDurationReport(playInfo.video.id, true);
    }

    @Override
    public void onPlayerFirstFrameIsReady(CKVideoPlayerView player) {
        if (playInfo == null) {
            return;
        }

        VideoEntity video = playInfo.video;

        // The hint shows only for a position inside the middle of the video; with duration 300 and
        // finish_sec 10, a position of 120 shows it, while 5 or 295 hides it.
        if (lastPlayPositionSecond > video.finish_sec && lastPlayPositionSecond < (video.duration - video.finish_sec)) {
            lastPlayPositionHintView.setVisibility(VISIBLE);
            lastPlayPositionHintView.refreshLastPlayPositionHint(lastPlayPositionSecond);
            hintHandler.sendEmptyMessageDelayed(HINT_HIDE_MESSAGE, HINT_DELAY_MILLIS);
        } else {
            lastPlayPositionHintView.setVisibility(GONE);
        }

        // The funnel timer is created once per load; later first-frame callbacks reuse it.
        if (frameReport == null) {
            Analytics.onEvent(String.format("funnel_%s_video_first_frame", player == ytPlayerView ? "1" : "0"));
            frameReport = new VideoFrameReport(player == ytPlayerView);

            // The task runs on the Timer's own thread every 1000 ms, starting immediately.
            frameReport.timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The short-circuit skips the counter while the activity is paused, so time in
                    // the background does not count toward the thresholds.
                    if (activityResumed && frameReport != null && frameReport.reportThresholdAndCheckDone()) {
                        frameReport.cancelTimer();
                    }
                }
            }, 0, 1000);
        }
    }

    // VideoPlayWithCellularDataReminderView.PlayReminderListener

    @Override
    public void onPlayWithCellularDataClicked() {
        // Set statically, so the reminder is skipped for every later video and instance.
        allowCellularPlay = true;
        cellularReminderView.setVisibility(GONE);
        cellularReminderView.setEventListener(null);

        // Starts the video that was held back by startPlayVideo when the reminder appeared.
        if (playInfo != null) {
            CKVideoPlayerView playerView = playerViewForVideo(playInfo);
            doStartPlayWithPlayer(playerView);
        }
    }

    @Override
    public void onCellularDataReminderSetToPortraitClicked() {
        if (eventListener == null) {
            return;
        }
        eventListener.onOrientationChangedByUser(Configuration.ORIENTATION_PORTRAIT);
    }

    // CKAliVideoPlayerView.PlayerViewEventListener

    @Override
    public void onStatusBarVisibleChanged(boolean visible) {
        if (eventListener == null) {
            return;
        }
        eventListener.onStatusBarVisibleChanged(visible);
    }

    @Override
    public void onPlayNextClicked() {
        if (eventListener == null) {
            return;
        }
        eventListener.onPlayNextClicked();
    }

    @Override
    public void onSetToPortraitClicked() {
        if (eventListener == null) {
            return;
        }
        eventListener.onOrientationChangedByUser(Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onOrientationChangedClicked() {
        if (eventListener == null) {
            return;
        }
        // Requests the opposite of the current configuration orientation; any other value sends
        // nothing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            eventListener.onOrientationChangedByUser(Configuration.ORIENTATION_PORTRAIT);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            eventListener.onOrientationChangedByUser(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    // VideoLastPlayPositionHintView.HintListener

    @Override
    public void onCloseClicked() {
        hideLastPlayPositionHint();
    }

    @Override
    public void onSeekToLastPlayPositionClicked() {
        if (currentPlayer == null) {
            return;
        }
        // Seeks to the position captured at start, then dismisses the hint.
        currentPlayer.seekTo(lastPlayPositionSecond);
        hideLastPlayPositionHint();
    }

    // inner class

    static final class PlayDurationReport {
        String videoId;
        boolean isReplay;
        long totalPlayMillis;
        /**
         * Zero means no interval is open; markStart and markStop use it as that flag.
         */
        long startMillis;

        PlayDurationReport(String videoId, boolean isReplay) {
            this.videoId = videoId;
            this.isReplay = isReplay;
        }

        /**
         * Does nothing while an interval is already open, so repeated Playing events do not move
         * the start time.
         */
        final void markStart() {
            if (startMillis != 0) {
                // already marked start, do nothing
                return;
            }
            startMillis = Calendar.getInstance().getTimeInMillis();
        }

        /**
         * For example, a start at 1000 and a stop at 4500 add 3500 to the total and close the
         * interval.
         */
        final void markStop() {
            if (startMillis == 0) {
                // not marked start, do nothing
                return;
            }
            long stopMillis = Calendar.getInstance().getTimeInMillis();
            totalPlayMillis += (stopMillis - startMillis);
            startMillis = 0;
        }
    }

    /**
     * Counts seconds of foreground playback and fires one analytics event as each threshold of 10,
     * 30, 60 and 180 seconds is passed.
     */
    static final class VideoFrameReport {
        boolean isYtVideo;
        Timer timer;
        /**
         * Pushed in descending order, so peek returns the smallest threshold that is still
         * pending, starting with 10.
         */
        Stack<Integer> thresholds;
        long elapsedSeconds;

        VideoFrameReport(boolean isYtVideo) {
            this.isYtVideo = isYtVideo;
            elapsedSeconds = 0;
            thresholds = new Stack<>();
            thresholds.push(180);
            thresholds.push(60);
            thresholds.push(30);
            thresholds.push(10);
            timer = new Timer();
        }

        /**
         * Each tick adds one second and fires at most one event. At tick 10 the 10 s event fires
         * and is popped, so peek then returns 30, and so on; after the 180 s event the stack is
         * empty and the method returns true.
         */
        final boolean reportThresholdAndCheckDone() {
            elapsedSeconds++;
            int threshold = thresholds.peek();
            if (elapsedSeconds >= threshold) {
                Analytics.onEvent(String.format("funnel_%s_video_%ds", isYtVideo ? "1" : "0", threshold));
                thresholds.pop();
            }
            return thresholds.size() == 0;
        }

        final void cancelTimer() {
            if (timer != null) {
                timer.cancel();
            }
            // Nulled so that a second cancel, for example from reset after the task finished, is
            // harmless.
            timer = null;
        }
    }
}
