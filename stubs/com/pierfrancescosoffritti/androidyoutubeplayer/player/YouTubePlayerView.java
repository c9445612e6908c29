/*
 * Stand-in for android-youtube-player 8.x (not served in that version; plays through a web
 * player): a plain player that keeps its state on the main looper clock and reports ready,
 * state changes, duration and seconds to the app's listeners. It loads and draws nothing.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout {
    private final PlayerUIController uiController = new PlayerUIController();
    private final List<YouTubePlayerFullScreenListener> fullScreenListeners = new ArrayList<>();
    private boolean fullScreen;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Hands a new player to the listener on the next loop, then reports it ready. */
    public void initialize(final YouTubePlayerInitListener listener, boolean handleNetworkEvents) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                YouTubePlayer player = new YouTubePlayer();
                listener.onInitSuccess(player);
                player.ready();
            }
        });
    }

    public PlayerUIController getPlayerUIController() {
        return uiController;
    }

    public boolean addFullScreenListener(YouTubePlayerFullScreenListener listener) {
        return fullScreenListeners.add(listener);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void enterFullScreen() {
        fullScreen = true;
    }

    public void exitFullScreen() {
        fullScreen = false;
    }

    public void release() {
        fullScreenListeners.clear();
    }
}
