/*
 * Adapts an embedded YouTube player view to the CKVideoPlayerView playback contract. The first
 * start initializes the player asynchronously. Later starts load the current videoInfo's YouTube
 * id directly. Player state callbacks become PlayerStatus values plus first-frame and replay
 * flags, playback seconds go to the event listener, and two playback errors are reported through
 * VideoApi. Once release() has nulled the view and player references, an initialization that
 * completes late is ignored.
 */
package com.garmetro.map.view.video;

import android.content.Context;
import android.util.AttributeSet;

import com.garmetro.map.R;
import com.garmetro.map.network.VideoApi;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

/**
 * YouTube Video Player View
 */

public class CKYTVideoPlayerView extends CKVideoPlayerView implements YouTubePlayerInitListener, YouTubePlayerListener {

    private static final String TAG = "CKYTVideoPlayerView";

    /**
     * Taken from the inflated layout and set to null by release(); onInitSuccess checks it to tell
     * whether the view is still live.
     */
    private YouTubePlayerView playerView;
    /**
     * Null until onInitSuccess hands over the player, and null again after release();
     * doStartPlayVideo uses this to choose between initializing and loading.
     */
    private YouTubePlayer youTubePlayer;

    /**
     * Holds the id of the video that last reached ENDED; onStateChange compares it with the
     * current video to detect a replay, and each doStartPlayVideo clears it.
     */
    private String replayVideoId;

    public CKYTVideoPlayerView(Context context) {
        this(context, null);
    }

    public CKYTVideoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CKYTVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CKYTVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The layout has to be inflated before initView, because initView looks up the player view
        // inside it.
        inflate(context, R.layout.view_video_youtube_player_view, this);
        initView();
    }

    private void initView() {
        playerView = findViewById(R.id.youtubePlayerView);
        // The isFullScreen checks make each callback request only the mode the view is not already
        // in.
        playerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                if (!playerView.isFullScreen()) {
                    playerView.enterFullScreen();
                }
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                if (playerView.isFullScreen()) {
                    playerView.exitFullScreen();
                }
            }
        });
        playerView.getPlayerUIController().showMenuButton(false);
        playerView.getPlayerUIController().showYouTubeButton(false);

        onOrientationChanged(getResources().getConfiguration().orientation);
    }

    @Override
    public void doStartPlayVideo() {
        // Without videoInfo there is no id to load, so the call does nothing.
        if (videoInfo == null) {
            return;
        }
        setIsReplay(false);
        replayVideoId = null;
        // On the first start there is no player yet: status becomes Initing, and the video is
        // loaded later in onInitSuccess.
        if (youTubePlayer == null) {
            setPlayerStatus(PlayerStatus.Initing);
            playerView.getPlayerUIController().showUI(true);
            playerView.initialize(this, true);
            return;
        }
        setPlayerStatus(PlayerStatus.Buffering);
        // The start offset of 0 means every start plays the video from its beginning.
        youTubePlayer.loadVideo(videoInfo.video.yt_id, 0);
    }

    @Override
    public void release() {
        // The listener is detached before the reference is dropped, so the player's later
        // callbacks no longer reach this view.
        if (youTubePlayer != null) {
            youTubePlayer.removeListener(this);
            youTubePlayer = null;
        }
        if (playerView != null) {
            playerView.release();
            playerView = null;
        }
    }

    @Override
    protected void play() {
        if (youTubePlayer != null) {
            youTubePlayer.play();
        }
    }

    @Override
    protected void pause() {
        if (youTubePlayer != null) {
            youTubePlayer.pause();
        }
    }

    @Override
    protected void seekTo(int time) {
        youTubePlayer.seekTo(time);
    }

    @Override
    public void reset() {
        // The player reference is kept, so the next doStartPlayVideo skips initialization and
        // loads the video directly.
        if (youTubePlayer != null) {
            youTubePlayer.stop();
        }
        setPlayerStatus(PlayerStatus.Stopped);
        setIsFirstFrameReady(false);
        setIsReplay(false);
    }

    // region: YouTubePlayerInitListener
    @Override
    public void onInitSuccess(YouTubePlayer youTubePlayer) {
        new StringBuilder("onInitSuccess: ").append(youTubePlayer);
        // If release() ran while initialization was pending, the new player is not adopted.
        if (playerView == null) {
            return;
        }
        this.youTubePlayer = youTubePlayer;
        this.youTubePlayer.addListener(this);

        setPlayerStatus(PlayerStatus.Inited);

        // This completes the first start that doStartPlayVideo deferred while the player was being
        // created.
        if (videoInfo != null) {
            setPlayerStatus(PlayerStatus.Buffering);
            youTubePlayer.loadVideo(videoInfo.video.yt_id, 0);
        }
    }

    @Override
    public void onInitFail() {
        if (playerView != null) {
            // Hides the player UI that doStartPlayVideo showed before initializing.
            playerView.getPlayerUIController().showUI(false);
        }
        setPlayerStatus(PlayerStatus.InitFailed);
    }
    // endregion

    // region: YouTubePlayerListener
    @Override
    public void onReady() {
        if (videoInfo != null) {
            // At this point youTubePlayer is set, so doStartPlayVideo takes its loadVideo branch.
            doStartPlayVideo();
        }
    }

    @Override
    public void onStateChange(PlayerConstants.PlayerState playerState) {
        new StringBuilder("onStateChange: ").append(playerState);

        // Example: a clip ends, so replayVideoId takes its id, and the switch below sets Stopped.
        // Pressing play then delivers PLAYING while the status is still Stopped, and the check
        // below marks a replay.
        if (playerState == PlayerConstants.PlayerState.ENDED) {
            if (videoInfo != null) {
                replayVideoId = videoInfo.video.id;
            }
        } else if (playerState == PlayerConstants.PlayerState.PLAYING) {
            if (!isFirstFrameReady()) {
                setIsFirstFrameReady(true);
            }
        }
        // This runs before the switch, so playerStatus still holds the state from before this
        // event.
        if ((playerState == PlayerConstants.PlayerState.PLAYING || playerState == PlayerConstants.PlayerState.BUFFERING)
                && playerStatus == PlayerStatus.Stopped && videoInfo != null && videoInfo.video.id.equals(replayVideoId)) {
            setIsReplay(true);
        }

        // States not listed here leave the current PlayerStatus unchanged.
        switch (playerState) {
            case ENDED:
                setPlayerStatus(PlayerStatus.Stopped);
                return;
            case PLAYING:
                setPlayerStatus(PlayerStatus.Playing);
                return;
            case PAUSED:
                setPlayerStatus(PlayerStatus.Paused);
                return;
            case BUFFERING:
                setPlayerStatus(PlayerStatus.Buffering);
                return;
            default:
        }
    }

    @Override
    public void onPlaybackQualityChange(PlayerConstants.PlaybackQuality playerQuality) {

    }

    @Override
    public void onPlaybackRateChange(PlayerConstants.PlaybackRate playbackRate) {

    }

    @Override
    public void onError(PlayerConstants.PlayerError error) {
        new StringBuilder("onError: ").append(error);
        // Only these two errors are reported as an invalid video; other errors are dropped.
        if (error == PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER
                || error == PlayerConstants.PlayerError.VIDEO_NOT_FOUND) {
            VideoApi.reportVideoInvalid(videoInfo.video.id, "code: " + error);
        }
    }

    @Override
    public void onCurrentSecond(float second) {
        // Forwards each playback-second tick to the registered listener together with this view.
        if (eventListener != null) {
            eventListener.onPlayerCurrentSecond(this, second);
        }
    }

    @Override
    public void onVideoDuration(float duration) {

    }

    @Override
    public void onVideoLoadedFraction(float loadedFraction) {

    }

    @Override
    public void onVideoId(String videoId) {
        new StringBuilder("onVideoId: ").append(videoId);
    }

    @Override
    public void onApiChange() {

    }

    @Override
    public void onOrientationChanged(int orientation) {

    }
    // endregion
}
